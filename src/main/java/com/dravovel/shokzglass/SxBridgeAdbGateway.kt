/*
 * Forwards ADB status reads and enable/disable requests to the setting service's worker, each with
 * an 8-second timeout. The answer reaches the caller through the bridge's SDK callback adapter. An
 * exception while building the request is logged and turned into a Failed result instead.
 */
package com.dravovel.shokzglass

import android.util.Log
import com.lanbevel.sxaiglasses.services.setting.SettingService
import com.lanbevel.sxaiglasses.services.setting.worker.SettingServiceWorker

/**
 * Routes ADB status queries and toggles to the SDK's setting service.
 */
internal class SxBridgeAdbGateway(
    private val setting: SettingService,
    private val bridge: SxBridge,
) : SxAdbGateway {
    override fun query(callback: (SxAsyncResult<Boolean>) -> Unit) {
        try {
            (setting.getWorker() as SettingServiceWorker).getAdbEnableStatus()
                .setTimeOutSecond(8)
                .setCallback(bridge.sdkCallback(callback))
        } catch (throwable: Exception) {
            Log.w(bridge.TAG, "getAdbEnableStatus 异常: ${throwable.message}")
            // The callback is invoked directly on the calling thread, so the caller still gets a
            // result when the request could not be set up.
            callback(SxAsyncResult.Failed)
        }
    }

    /**
     * Follows the same pattern as query, but the result is the SDK's Int response to enableADB.
     */
    override fun set(enabled: Boolean, callback: (SxAsyncResult<Int>) -> Unit) {
        try {
            (setting.getWorker() as SettingServiceWorker).enableADB(enabled)
                .setTimeOutSecond(8)
                .setCallback(bridge.sdkCallback(callback))
        } catch (throwable: Exception) {
            Log.w(bridge.TAG, "enableADB 异常: ${throwable.message}")
            callback(SxAsyncResult.Failed)
        }
    }
}
