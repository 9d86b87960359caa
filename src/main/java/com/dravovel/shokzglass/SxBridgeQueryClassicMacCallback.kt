/*
 * Stores the queried classic MAC string in the shared ref and releases the waiting latch. On
 * timeout or failure only the latch is released, so the ref keeps its prior value.
 */
package com.dravovel.shokzglass

import com.lanbevel.sxaiglasses.core.callback.ResponseCallback
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal class SxBridgeQueryClassicMacCallback(
    private val mac: Ref.ObjectRef<String?>,
    private val latch: CountDownLatch
) : ResponseCallback<String> {
    override fun onResult(data: String?) {
        mac.element = data
        latch.countDown()
    }
    override fun timeOut() {
        latch.countDown()
    }
    override fun onFail() {
        latch.countDown()
    }
}
