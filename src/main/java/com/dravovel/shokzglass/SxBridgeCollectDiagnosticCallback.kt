/*
 * Feeds one diagnostic request's outcome into a shared collection. A result, a failure and a
 * timeout all go to SxBridge.finish with the same completed flag, error set, key, value map and
 * latch. Only onResult also passes the data.
 */
package com.dravovel.shokzglass

import com.lanbevel.sxaiglasses.core.callback.ResponseCallback
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

internal class SxBridgeCollectDiagnosticCallback<T>(
    private val completed: AtomicBoolean,
    private val errors: MutableSet<String>,
    private val key: String,
    private val values: ConcurrentHashMap<String, Any>,
    private val latch: CountDownLatch
) : ResponseCallback<T> {
    override fun onResult(data: T) = SxBridge.finish(completed, errors, key, values, latch, data)
    override fun onFail() = SxBridge.finish(completed, errors, key, values, latch)
    override fun timeOut() = SxBridge.finish(completed, errors, key, values, latch)
}
