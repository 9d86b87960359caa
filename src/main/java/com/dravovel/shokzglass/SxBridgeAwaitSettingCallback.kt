/*
 * Lets a thread block until a setting request ends. A result is stored in the shared ref before
 * the latch is released, while timeout and failure release it and leave the ref untouched.
 */
package com.dravovel.shokzglass

import com.lanbevel.sxaiglasses.core.callback.ResponseCallback
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal class SxBridgeAwaitSettingCallback(
    private val out: Ref.ObjectRef<Any?>,
    private val latch: CountDownLatch
) : ResponseCallback<Any?> {
    override fun onResult(data: Any?) { out.element = data; latch.countDown() }
    override fun timeOut() { latch.countDown() }
    override fun onFail() { latch.countDown() }
}
