/*
 * Marker type for service workers; BaseService stores one from buildWorker.
 */
package com.lanbevel.sxaiglasses.core.worker;

public interface IServiceWorker {
}
