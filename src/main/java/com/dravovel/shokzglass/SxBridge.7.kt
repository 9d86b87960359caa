package com.dravovel.shokzglass

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.lanbevel.sxaiglasses.core.callback.ResponseCallback
import com.lanbevel.sxaiglasses.looper.request.IRequest
import com.lanbevel.sxaiglasses.servers.bluetooth.BluetoothServer
import com.lanbevel.sxaiglasses.servers.bluetooth.callback.BluetoothConnectCallback
import com.lanbevel.sxaiglasses.servers.bluetooth.callback.ScanBluetoothDeviceListener
import com.lanbevel.sxaiglasses.services.bt.BluetoothService
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class SxBridge(
    private val context: Context,
    private val messenger: BinaryMessenger
) : MethodChannel.MethodCallHandler, ScanBluetoothDeviceListener, BluetoothConnectCallback {

    private val TAG = "SxBridge"

    private val mainHandler = Handler(Looper.getMainLooper())

    // connectClassicAudio 幂等哨兵：同一时刻只允许一次编排；
    // 另一次直达 result（success=false, action="busy"）。
    @Volatile private var classicAudioRunning = false

    @Volatile private var classicLinkUp = false

    @Volatile private var lastClassicMac: String? = null

    // 重配对自愈连续失败次数：达 3 次后本轮抑制自愈；重配对成功清零。
    @Volatile private var reBondFailures = 0

    private val bluetoothService = BluetoothService.INSTANCE

    private val glassesP2pNetwork = GlassesP2PNetwork.getInstance()

    // P2P/WiFi 由独立协调器处理。
    private val p2pCoordinator = SxP2pCoordinator(context, glassesP2pNetwork, bluetoothService, messenger)

    private fun p2pCachedFallback(): Map<String, Any?> {
        val snap = p2pCoordinator.snapshot()
        val ownerAddr = snap["groupOwnerAddress"] as? String
        // Both branches return "ip" and "gateway" keys. Here "ip" holds groupOwnerAddress and
        // "gateway" holds glassesIp, or "" when it is absent.
        if (ownerAddr != null) {
            return mapOf(
                "success" to true,
                "source" to "cached-group-info",
                "ip" to ownerAddr,
                "gateway" to ((snap["glassesIp"] as? String) ?: ""),
            )
        }
        return mapOf("success" to false, "error" to "no-p2p-network", "ip" to "", "gateway" to "")
    }

    /**
     * 经典蓝牙配对+直连一键编排。流程：
     *  1. 校验 BLE 已连
     *  2. 查询经典蓝牙 MAC（classicAddress）
     *  3. 经典链路已在线则短路，只补 HEADSET
     *  4. 通知眼镜连接经典蓝牙；未 bond 时 createBond，再等待经典链路；
     *     已 bond 仍未通时 pull 直连，必要时 removeBond + createBond 重配对自愈
     */
    private fun orchestrateClassicAudio(result: MethodChannel.Result) {
        val completed = booleanArrayOf(false)
        // The reply may run on a worker thread. It posts to the main looper because a Flutter
        // MethodChannel.Result must be answered on the platform thread.
        val reply: (Map<String, Any?>) -> Unit = { payload ->
            synchronized(this) {
                if (!completed[0]) completed[0] = true
            }
            Log.i(TAG, "connectClassicAudio 结果: $payload")
            mainHandler.post { result.success(payload) }
        }

        // 幂等哨兵：编排进行中时直接返回 busy
        if (classicAudioRunning) {
            Log.w(TAG, "connectClassicAudio: 编排进行中，忽略本次触发")
            reply(
                mapOf(
                    "success" to false,
                    "reason" to "busy",
                    "classicAddress" to (lastClassicMac ?: ""),
                    "alreadyBonded" to false,
                    "action" to "busy",
                )
            )
            return
        }
        // The whole sequence blocks the calling thread. In the worst BONDED path that is 10 + 10 +
        // 8 + 5 + 15 + 10 + 25 + 1.5 + 10 ≈ 95 s, plus the pull calls.
        classicAudioRunning = true
        try {
            orchestrateClassicAudioLocked(reply)
        } finally {
            // Cleared in finally so an exception does not leave every later call answered with
            // busy.
            classicAudioRunning = false
        }
    }

    private fun orchestrateClassicAudioLocked(reply: (Map<String, Any?>) -> Unit) {
        // 1. 校验 BLE 已连（查询异常按未连接处理）
        val ble = getBluetoothServer()
        val bleConnected = try {
            // A query exception is treated as not connected.
            ble?.worker?.connected() == true
        } catch (_: Exception) {
            false
        }
        if (!bleConnected) {
            Log.w(TAG, "connectClassicAudio: BLE 未连接，放弃")
            reply(
                mapOf(
                    "success" to false,
                    "reason" to "ble-not-connected",
                    "classicAddress" to (lastClassicMac ?: ""),
                    "alreadyBonded" to false,
                    "action" to "abort",
                )
            )
            return
        }
        subscribeClassicAudioEvents()

        // 2. 查询经典蓝牙 MAC
        val mac = queryClassicMac()
        // A null or empty MAC aborts before the adapter is touched.
        if (mac.isNullOrEmpty()) {
            reply(
                mapOf(
                    "success" to false,
                    "reason" to "no-classic-mac",
                    "classicAddress" to "",
                    "alreadyBonded" to false,
                    "action" to "abort",
                )
            )
            return
        }
        lastClassicMac = mac

        // 3. 拿 BluetoothDevice + adapter，bond 检查
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter
        var device: BluetoothDevice? = null
        if (adapter != null) {
            try {
                // getRemoteDevice throws on a malformed address. device then stays null, so bond
                // and pull steps are skipped, but the notify and the 10 s link wait still run.
                device = adapter.getRemoteDevice(mac)
            } catch (_: Exception) {
            }
        }
        val deviceNN = device
        val adapterNN = adapter
        val alreadyBonded = deviceNN?.bondState == BluetoothDevice.BOND_BONDED

        // 4. 已经在线 → 短路：经典链路已起且已 bond，或探测到已连 → 跳过编排，只补 HEADSET。
        if (classicLinkUp && alreadyBonded || probeClassicConnected(adapter, device)) {
            classicLinkUp = true
            val hfpAlready = if (deviceNN != null && adapterNN != null) {
                val done = isProfileConnected(adapterNN, deviceNN, BluetoothProfile.HEADSET, BluetoothHeadset::class.java)
                if (!done) connectProfile(adapterNN, deviceNN, BluetoothProfile.HEADSET, BluetoothHeadset::class.java, "HEADSET")
                // This reports the HEADSET state from before this call. The connect requested just
                // above is not awaited, so hfpConnected can be false right after a connect was
                // issued.
                done // 此处只确保 HEADSET
            } else false
            Log.i(TAG, "connectClassicAudio: 经典链路已在线，跳过编排 mac=$mac hfp=$hfpAlready")
            reply(
                mapOf(
                    "success" to true,
                    "classicAddress" to mac,
                    "alreadyBonded" to true,
                    "action" to "already-connected",
                    "notifyAccepted" to false,
                    "classicConnected" to true,
                    "reBonded" to false,
                    "hfpConnected" to hfpAlready,
                )
            )
            return
        }

        // 5. 发 notifyGlassesConnectBT，让眼镜连接经典蓝牙；未被接受不中止编排。
        val notifyAccepted = notifyConnectBt(timeoutSec = 8)
        // 随后补发 notifyGlassesBleConnected()，失败不中断编排。
        try {
            getAiBluetoothService()?.worker?.notifyGlassesBleConnected()
        } catch (e: Exception) {
            Log.w(TAG, "notifyGlassesBleConnected 异常: ${e.message}")
        }
        Log.i(TAG, "connectClassicAudio: notifyGlassesConnectBT accepted=$notifyAccepted mac=$mac bonded=$alreadyBonded")

        // 6. 未 bond 时发起 createBond
        var action = "notify-only"
        var reBonded = false
        // With no device, nothing is bonded and action stays "notify-only".
        if (!alreadyBonded && deviceNN != null) {
            try {
                val r = deviceNN.createBond()
                Log.i(TAG, "connectClassicAudio: createBond 发起=$r")
                action = if (r) "bond-initiated" else "bond-refused"
            } catch (e: Exception) {
                Log.w(TAG, "createBond 异常: ${e.message}")
                action = "bond-failed"
            }
        }
        // 探测：已 bond 且经典链路已连。
        val probeSnapshot = { deviceNN != null && deviceNN.bondState == BluetoothDevice.BOND_BONDED && probeClassicConnected(adapterNN, deviceNN) }
        var classicConnected = awaitClassicLink(timeoutMs = 10_000, probe = probeSnapshot)
        // 链路未起时按当前 bond 状态处理：配对中则等 bond 完成后 pull；已 bond 则 pull 直连，
        // 仍不通再判定不对称 bond 并重配对自愈。
        if (!classicConnected && deviceNN != null && adapterNN != null) {
            when (deviceNN.bondState) {
                BluetoothDevice.BOND_BONDING -> {
                    if (awaitBondState(deviceNN, BluetoothDevice.BOND_BONDED, 25_000)) {
                        Thread.sleep(1500)
                        pullClassicLink(adapterNN, deviceNN)
                        classicConnected = awaitClassicLink(timeoutMs = 8_000, probe = probeSnapshot)
                    } else {
                        action = "bond-failed"
                    }
                }
                BluetoothDevice.BOND_BONDED -> {
                    val connected = pullClassicLink(adapterNN, deviceNN)
                    classicConnected = awaitClassicLink(timeoutMs = 8_000, probe = probeSnapshot)
                    if (classicConnected) {
                        action = "profile-connected"
                    } else if (reBondFailures >= 3) {
                        Log.w(TAG, "connectClassicAudio: 自愈已连败 $reBondFailures 次，本轮抑制")
                        action = "re-bond-suppressed"
                    } else if (connected) {
                        // pull 已发起但链路仍未起：判定不对称 bond，removeBond + createBond 重配对自愈。
                        Log.w(TAG, "connectClassicAudio: 已 bond 且直连未通，判定不对称 bond，重配对自愈")
                        action = "re-bond-failed"
                        // Each step runs only if the previous one succeeded: remove the bond, wait
                        // up to 5 s for BOND_NONE, then get BLE back (up to 15 s). Any failure
                        // skips re-bond but still counts as a failure.
                        if (removeBondReflect(deviceNN) &&
                            awaitBondState(deviceNN, BluetoothDevice.BOND_NONE, 5000) &&
                            ensureBleConnected(ble, deviceNN)
                        ) {
                            // The accept result of this second notify is ignored.
                            notifyConnectBt(timeoutSec = 8)
                            try {
                                val ok = deviceNN.createBond()
                                if (ok && awaitBondState(deviceNN, BluetoothDevice.BOND_BONDED, 25_000)) {
                                    reBonded = true
                                    // This stays "re-bond-pending" if the link does not come up
                                    // within 10 s after the new bond. reBonded is still true and
                                    // still resets the counter.
                                    action = "re-bond-pending"
                                    Thread.sleep(1500)
                                    pullClassicLink(adapterNN, deviceNN)
                                    if (awaitClassicLink(timeoutMs = 10_000, probe = probeSnapshot)) {
                                        action = "re-bond-ok"
                                        classicConnected = true
                                    }
                                } else {
                                    Log.w(TAG, "connectClassicAudio: 重配对 createBond 发起=$ok")
                                }
                            } catch (e: Exception) {
                                Log.w(TAG, "重配对 createBond 异常: ${e.message}")
                            }
                        } else {
                            Log.w(TAG, "connectClassicAudio: removeBond/BLE 恢复未就绪，放弃本轮自愈")
                        }
                        // Only a successful re-bond clears the counter. A failed createBond, or a
                        // removeBond or BLE recovery that is not ready, each adds one, so after 3
                        // such rounds the BONDED branch suppresses self-heal.
                        reBondFailures = if (reBonded) 0 else reBondFailures + 1
                    } else {
                        // pull 被拒且链路未起：不判定不对称 bond，保留 bond，等佩戴后眼镜自连。
                        Log.w(TAG, "connectClassicAudio: 反射直连被平台拒绝且链路未起，跳过不对称 bond 判定（bond 保留，等佩戴后眼镜自连）")
                        action = "pull-blocked-await-wear"
                    }
                }
            }
        }
        reply(
            mapOf(
                "success" to true,
                "classicAddress" to mac,
                "alreadyBonded" to alreadyBonded,
                "action" to action,
                "notifyAccepted" to notifyAccepted,
                "classicConnected" to classicConnected,
                // 重配对自愈是否已重新 bond 成功。
                "reBonded" to reBonded,
            )
        )
    }

    private fun awaitClassicLink(timeoutMs: Long, probe: (() -> Boolean)? = null): Boolean {
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        var lastProbe = SystemClock.elapsedRealtime()
        while (!classicLinkUp) {
            val now = SystemClock.elapsedRealtime()
            // The probe runs at most once every 2 s, because lastProbe is pushed 2,000 ms ahead,
            // while classicLinkUp is rechecked every 200 ms. A 10,000 ms wait therefore probes
            // about 5 or 6 times.
            if (probe != null && now >= lastProbe) {
                lastProbe = now + 2_000
                if (probe()) {
                    classicLinkUp = true
                    return true
                }
            }
            if (now >= deadline) {
                return false
            }
            try {
                Thread.sleep(200)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                // On interrupt the interrupt flag is restored and the current link flag is
                // returned rather than false, so a link that came up just before still counts.
                return classicLinkUp
            }
        }
        return true
    }

    private fun notifyConnectBt(timeoutSec: Int): Boolean {
        // An array so the callback can write the result. It stays false on timeout, failure, a
        // null response or an exception.
        val notifyAccepted = arrayOf(false)
        try {
            val latch = CountDownLatch(1)
            getAiBluetoothService()?.getWorker()?.notifyGlassesConnectBT()
                ?.setTimeOutSecond(timeoutSec)
                ?.setCallback(object : ResponseCallback<IRequest<Boolean>?, Boolean> {
                    override fun onResponse(request: IRequest<Boolean>?, response: Boolean?) {
                        notifyAccepted[0] = response == true
                        latch.countDown()
                    }

                    override fun onTimeOut(request: IRequest<Boolean>?) {
                        latch.countDown()
                    }

                    override fun onFail(request: IRequest<Boolean>?) {
                        latch.countDown()
                    }
                })
            // Waits the request timeout plus 2 s, so the library's onTimeOut normally fires first.
            // If the service or worker is null, nothing counts the latch down and the call blocks
            // the full timeoutSec + 2 s.
            latch.await(timeoutSec.toLong() + 2, TimeUnit.SECONDS)
        } catch (e: Exception) {
            Log.w(TAG, "notifyGlassesConnectBT 异常: ${e.message}")
        }
        return notifyAccepted[0]
    }

    /**
     * 自愈前确保 BLE 链路在线。
     * 已连接直接 true；否则请求一次重连并轮询至 15s，超时 false。
     */
    private fun ensureBleConnected(server: BluetoothServer?, device: BluetoothDevice?): Boolean {
        // Worker exceptions count as not connected, so polling continues until the deadline.
        fun bleConnected(): Boolean {
            return try {
                server?.worker?.connected() == true
            } catch (_: Exception) {
                false
            }
        }
        if (bleConnected()) return true
        try {
            // A connect exception returns false at once, without polling.
            server?.worker?.connect(device)
        } catch (e: Exception) {
            Log.w(TAG, "自愈 BLE 重连异常: ${e.message}")
            return false
        }
        val deadline = SystemClock.elapsedRealtime() + 15_000
        while (SystemClock.elapsedRealtime() < deadline) {
            if (bleConnected()) return true
            try {
                Thread.sleep(500)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return false
            }
        }
        Log.w(TAG, "自愈 BLE 重连超时（15000ms）")
        return false
    }

    // 轮询 device.bondState 直达 target。
    private fun awaitBondState(
        device: BluetoothDevice,
        target: Int,
        timeoutMs: Long,
    ): Boolean {
        val start = SystemClock.elapsedRealtime()
        val deadline = start + timeoutMs
        while (true) {
            val now = device.bondState
            if (now == target) return true
            // 等 BONDED 时仍是 BOND_NONE 超 2s → 无需等满，直接放弃。
            if (target == BluetoothDevice.BOND_BONDED &&
                now == BluetoothDevice.BOND_NONE &&
                SystemClock.elapsedRealtime() - start > 2_000
            ) return false
            // Re-reads the state so a change during the last sleep still counts.
            if (SystemClock.elapsedRealtime() >= deadline) return device.bondState == target
            try {
                Thread.sleep(250)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return device.bondState == target
            }
        }
    }

    private fun dumpIntentExtras(intent: Intent): String {
        return try {
            // Never throws. It returns "" when there are no extras, and a marker string if reading
            // them fails.
            val s = intent.extras?.keySet()?.joinToString(", ") { k ->
                "$k=${intent.extras?.get(k)}"
            }
            s ?: ""
        } catch (e: Exception) {
            "extras读取异常: ${e.message}"
        }
    }

    // 反射调用隐藏 API removeBond 解除配对。
    private fun removeBondReflect(device: BluetoothDevice): Boolean {
        return try {
            val m = BluetoothDevice::class.java.getMethod("removeBond")
            m.isAccessible = true
            // Only a Boolean true result counts. Any reflection failure returns false, which skips
            // self-heal.
            val r = m.invoke(device)
            (r as? Boolean) == true
        } catch (e: Exception) {
            Log.w(TAG, "removeBond 反射失败: ${e.message}")
            false
        }
    }
}
