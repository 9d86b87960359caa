/*
 * Turns an SDK response into a single nullable callback: results pass through unchanged, while
 * timeout and failure both report null.
 */
package com.dravovel.shokzglass

import com.lanbevel.sxaiglasses.core.callback.ResponseCallback

internal class SxBridgeRequestP2pCommandCallback<T>(
    private val callback: (T?) -> Unit
) : ResponseCallback<T> {
    override fun onResult(data: T?) = callback(data)
    override fun timeOut() = callback(null)
    override fun onFail() = callback(null)
}
