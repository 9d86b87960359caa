/*
 * Declares the WiFi-P2P calls the plugin depends on. enable and readIp answer through callbacks,
 * which may pass null.
 */
package com.dravovel.shokzglass

/**
 * 对 WiFi-P2P SDK 的最小依赖。
 */
interface SxP2pGateway {
    fun preflight(): String?
    fun prepare(listener: SxP2pListener): String?
    fun enable(enabled: Boolean, callback: (Int?) -> Unit)
    fun createGroup(ssidSuffix: String?)
    fun readIp(ssid: String, password: String, callback: (String?) -> Unit)
    fun close(): Boolean
    fun disableSkipReason(): String?
}
