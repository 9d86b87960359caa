/*
 * Exposes a list of IntPair command routes; BaseService implements it.
 */
package com.lanbevel.sxaiglasses.core.dispatch;

import java.util.List;

import lorradex.IntPair;

public interface CmdRouteProvider {

    List<IntPair> getCmdRoutes();
}
