/*
 * Captures a Bluetooth profile proxy for a thread waiting on the latch. A disconnect also releases
 * the latch, leaving the proxy ref unset unless a connect came first.
 */
package com.dravovel.shokzglass

import android.bluetooth.BluetoothProfile
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal class SxBridgeProfileListener(
    private val proxy: Ref.ObjectRef<BluetoothProfile?>,
    private val latch: CountDownLatch
) : BluetoothProfile.ServiceListener {
    override fun onServiceConnected(profile: Int, proxyProfile: BluetoothProfile) {
        proxy.element = proxyProfile
        latch.countDown()
    }

    override fun onServiceDisconnected(profile: Int) = latch.countDown()
}
