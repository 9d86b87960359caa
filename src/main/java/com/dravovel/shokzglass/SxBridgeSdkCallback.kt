/*
 * Converts the SDK's three response paths into one SxAsyncResult: Value, Failed or TimedOut.
 */
package com.dravovel.shokzglass

import com.lanbevel.sxaiglasses.core.callback.ResponseCallback
import java.util.concurrent.atomic.AtomicBoolean

internal class SxBridgeSdkCallback<T>(private val callback: (SxAsyncResult<T>) -> Unit) : ResponseCallback<T> {
    /**
     * Whichever of the three methods first wins compareAndSet delivers its outcome. Any later
     * call, such as a timeout arriving after a result, is dropped, so the caller sees exactly one
     * outcome.
     */
    private val completed = AtomicBoolean(false)

    override fun onResult(data: T) {
        if (completed.compareAndSet(false, true)) {
            callback(SxAsyncResult.Value(data))
        }
    }

    override fun onFail() {
        if (completed.compareAndSet(false, true)) {
            callback(SxAsyncResult.Failed)
        }
    }

    override fun timeOut() {
        if (completed.compareAndSet(false, true)) {
            callback(SxAsyncResult.TimedOut)
        }
    }
}
