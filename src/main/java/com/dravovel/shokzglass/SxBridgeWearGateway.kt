/*
 * Sends debug-event simulation, wear-status and expand-status requests through the debug and
 * glasses service workers, each with an 8-second timeout. Each answer is delivered once through
 * the bridge's SDK callback adapter. A cast or call that throws is logged with the bridge's tag
 * and reported as Failed straight away, so every call still produces a result.
 */
package com.dravovel.shokzglass

import android.util.Log
import com.lanbevel.sxaiglasses.services.debug.DebugService
import com.lanbevel.sxaiglasses.services.debug.worker.DebugServiceWorker
import com.lanbevel.sxaiglasses.services.glasses.GlassesService
import com.lanbevel.sxaiglasses.services.glasses.worker.GlassesServiceWorker

/** Routes wear, expand and debug-event calls to the SDK's glasses and debug services. */
internal class SxBridgeWearGateway(
    private val debug: DebugService,
    private val bridge: SxBridge,
    private val glasses: GlassesService,
) : SxWearGateway {
    /**
     * event is passed unchanged to simulateEvent, and the Int result is whatever the SDK returns
     * for it.
     */
    override fun simulate(event: Int, callback: (SxAsyncResult<Int>) -> Unit) {
        try {
            (debug.getWorker() as DebugServiceWorker).simulateEvent(event)
                .setTimeOutSecond(8)
                .setCallback(bridge.sdkCallback(callback))
        } catch (throwable: Exception) {
            Log.w(bridge.TAG, "simulateEvent($event) 异常: ${throwable.message}")
            // Reporting Failed here keeps the one-result-per-call contract even when the request
            // could not be set up.
            callback(SxAsyncResult.Failed)
        }
    }

    /**
     * Wear status comes back as an Int, while the expand status below comes back as a Boolean.
     */
    override fun queryWear(callback: (SxAsyncResult<Int>) -> Unit) {
        try {
            (glasses.getWorker() as GlassesServiceWorker).getGlassesWearStatus()
                .setTimeOutSecond(8)
                .setCallback(bridge.sdkCallback(callback))
        } catch (throwable: Exception) {
            Log.w(bridge.TAG, "getGlassesWearStatus 异常: ${throwable.message}")
            callback(SxAsyncResult.Failed)
        }
    }

    override fun queryExpand(callback: (SxAsyncResult<Boolean>) -> Unit) {
        try {
            (glasses.getWorker() as GlassesServiceWorker).getGlassesExpandStatus()
                .setTimeOutSecond(8)
                .setCallback(bridge.sdkCallback(callback))
        } catch (throwable: Exception) {
            Log.w(bridge.TAG, "getGlassesExpandStatus 异常: ${throwable.message}")
            callback(SxAsyncResult.Failed)
        }
    }
}
