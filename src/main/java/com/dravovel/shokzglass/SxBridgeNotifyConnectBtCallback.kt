/*
 * Records whether a connect notification was accepted and releases the waiting latch. accepted
 * becomes true only for a non-null true result, and timeout or failure release the latch without
 * touching it.
 */
package com.dravovel.shokzglass

import com.lanbevel.sxaiglasses.core.callback.ResponseCallback
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal class SxBridgeNotifyConnectBtCallback(
    private val accepted: Ref.BooleanRef,
    private val latch: CountDownLatch
) : ResponseCallback<Boolean> {
    override fun onResult(data: Boolean?) {
        accepted.element = data == true
        latch.countDown()
    }
    override fun timeOut() {
        latch.countDown()
    }
    override fun onFail() {
        latch.countDown()
    }
}
