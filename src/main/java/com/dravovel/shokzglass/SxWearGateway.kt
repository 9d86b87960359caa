/*
 * Callback-based queries of expand and wear state, plus event simulation, for the coordinator.
 */
package com.dravovel.shokzglass

interface SxWearGateway {
    fun queryExpand(callback: (SxAsyncResult<Boolean>) -> Unit)
    fun queryWear(callback: (SxAsyncResult<Int>) -> Unit)
    fun simulate(event: Int, callback: (SxAsyncResult<Int>) -> Unit)
}
