/*
 * Turns SDK callbacks into internal events: WiFi state, group credentials, connection formation
 * and errors.
 */
package com.dravovel.shokzglass

/**
 * SDK 回调 → 内部事件。
 */
interface SxP2pListener {
    fun wifiStatus(active: Boolean)
    fun group(ssid: String?, password: String?)
    fun connection(formed: Boolean, owner: Boolean, address: String?)
    fun error(code: Int, message: String?)
}
