/*
 * Chooses SPP or COC; BaseServiceWorker treats a null answer as SPP.
 */
package com.lanbevel.sxaiglasses.core.runtime;

import com.lanbevel.sxaiglasses.core.data.ServerTypeEnum;

public interface TransportSelector {

    ServerTypeEnum getSppOrCocServerType();
}
