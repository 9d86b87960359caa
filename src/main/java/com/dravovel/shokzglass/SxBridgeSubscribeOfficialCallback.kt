/*
 * Forwards each event from one official SDK subscription to the bridge, tagged with the
 * subscription's generation and device address. Failure or timeout is reported as a
 * subscriptionError event named after the event type.
 */
package com.dravovel.shokzglass

import com.lanbevel.sxaiglasses.core.callback.ResponseCallback

internal class SxBridgeSubscribeOfficialCallback<T>(
    private val eventType: String,
    private val bridge: SxBridge,
    private val transform: (T) -> Any?,
    private val generation: Int,
    private val address: String
) : ResponseCallback<T> {
    override fun onResult(data: T?) {
        if (data == null) return
        // deepSleep true 才是进入休眠；false 是唤醒，忽略。
        if (eventType == "deepSleep" && data != true) return
        // transform runs only for non-null data that passed the deepSleep filter.
        bridge.publishOfficialEvent(eventType, transform(data), generation, address)
    }
    override fun onFail() {
        // For example, with eventType "deepSleep" a failure publishes subscriptionError with the
        // value "deepSleep-failed".
        bridge.publishOfficialEvent("subscriptionError", "$eventType-failed", generation, address)
    }
    override fun timeOut() {
        bridge.publishOfficialEvent("subscriptionError", "$eventType-timeout", generation, address)
    }
}
