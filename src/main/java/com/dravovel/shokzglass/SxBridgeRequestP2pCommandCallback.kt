package com.dravovel.shokzglass

import com.lanbevel.sxaiglasses.core.callback.ResponseCallback

internal class SxBridgeRequestP2pCommandCallback(
    private val callback: (Any?) -> Unit
) : ResponseCallback<Any?> {
    override fun onResult(data: Any?) = callback(data)
    /**
     * Timeout and failure both reach callback as null, the same as a null result.
     */
    override fun timeOut() = callback(null)
    override fun onFail() = callback(null)
}
