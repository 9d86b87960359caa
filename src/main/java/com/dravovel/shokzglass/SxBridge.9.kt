package com.dravovel.shokzglass

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.lanbevel.sxaiglasses.core.data.ServerTypeEnum
import com.lanbevel.sxaiglasses.sdk.SxAiGlassesSdk
import com.lanbevel.sxaiglasses.servers.bluetooth.callback.BluetoothConnectCallback
import com.lanbevel.sxaiglasses.servers.bluetooth.callback.ScanBluetoothDeviceListener
import com.lanbevel.sxaiglasses.servers.bluetooth.data.BluetoothScanResult
import com.lanbevel.sxaiglasses.servers.spp.SppServer
import com.lanbevel.sxaiglasses.services.glasses.GlassesService
import com.lanbevel.sxaiglasses.services.glasses.worker.GlassesServiceWorker
import io.flutter.plugin.common.MethodChannel

/**
 * Flutter MethodChannel 与 SxAiGlasses SDK 之间的桥：扫描结果、连接状态回调与在线看门狗。
 */
class SxBridge(
    private val context: Context,
    private val channel: MethodChannel,
    private val p2pCoordinator: SxP2pCoordinator,
    private val plugin: ShokzglassPlugin,
) : MethodChannel.MethodCallHandler, ScanBluetoothDeviceListener, BluetoothConnectCallback {

    val TAG = "SxBridge"

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile private var statusSubscribed = false
    @Volatile private var bleAttemptInFlight = false
    @Volatile private var bleReconnectEnabled = false
    @Volatile private var bleTargetAddress: String? = null
    private var connectedAddress: String? = null
    private var connectedName: String? = null

    // 在线看门狗状态：用 worker.connected() + 系统 GATT 表轮询判活，再由经典(SPP) 链路确认
    @Volatile private var watchdogStarted = false
    @Volatile private var watchdogMisses = 0
    @Volatile private var watchdogDead = false
    @Volatile private var classicLinkUp = false
    @Volatile private var lastClassicMac: String? = null
    private var watchdogThread: Thread? = null
    private var lastBattery = 0
    private var bondReceiver: BroadcastReceiver? = null
    private var bleStateReceiver: BroadcastReceiver? = null
    private val officialSubscriptions = SxOfficialSubscriptionLifecycle()

    private fun startOnlineWatchdog() {
        if (watchdogStarted) return
        watchdogStarted = true
        // Sleeps before the first round, so no check runs in the first 30 s. A daemon thread does
        // not keep the process alive. The catch below ends the loop when the thread is
        // interrupted.
        watchdogThread = Thread {
            while (!Thread.currentThread().isInterrupted) {
                try {
                    Thread.sleep(30000L)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    break
                }
                try {
                    // Exceptions are logged and swallowed so one failed round doesn't end the
                    // watchdog loop.
                    runWatchdogRound()
                } catch (e: Exception) {
                    Log.w(TAG, "D26 看门狗轮次异常: ${e.message}")
                }
            }
        }.apply {
            name = "sx-online-watchdog"
            isDaemon = true
            start()
        }
        Log.i(TAG, "D26 在线看门狗已启动（30000ms 周期，连续 2 轮全死判死）")
    }

    // P2P 组已建立且 BLE 就绪时，随看门狗每轮经 BLE 设置电量回调，顺带缓存电量
    private fun keepaliveP2p() {
        // Only an exact true for groupFormed continues; a missing key or any other value skips the
        // keepalive.
        if (p2pCoordinator.snapshot()["groupFormed"] != true) return
        if (!isBleReady()) return
        try {
            val svc: GlassesService = getGlassesService() ?: return
            val worker = svc.worker as GlassesServiceWorker
            val bridge = this
            // This callback only caches the battery value. The callback set in onConnectChange
            // also pushes it to Flutter.
            worker.batteryValue.setCallback { r ->
                if (r != null) bridge.lastBattery = r
            }
            Log.i(TAG, "P2P 保活: BLE getDeviceInfo 已发（随看门狗 30s 轮）")
        } catch (e: Exception) {
            Log.w(TAG, "P2P 保活发送异常（已吞，看门狗轮继续）: ${e.message}")
        }
    }

    /**
     * Runs on the watchdog thread every 30 s. Any live signal resets the miss count, and only two
     * rounds in a row with no signal declare the device dead, about 60 s after the last live
     * round. With no recorded address, the round does nothing and leaves the count alone.
     */
    private fun runWatchdogRound() {
        keepaliveP2p()
        val addr = connectedAddress ?: return
        if (isBleAlive(addr)) {
            // The dead-to-alive change pushes isActive=true once, using the last cached battery
            // value instead of a fresh reading.
            if (watchdogDead) {
                watchdogDead = false
                Log.i(TAG, "D26 看门狗: 活性恢复，补推 isActive=true ($addr)")
                mainHandler.post {
                    plugin.notifyFlutter("updateLEDeviceStatus", mapOf("isActive" to true, "battery" to lastBattery))
                }
            }
            if (watchdogMisses != 0) Log.i(TAG, "D26 看门狗: BLE 活跃，失联计数清零")
            watchdogMisses = 0
            return
        }
        // BLE 两个信号源都判死时，再由经典(SPP) 链路确认
        Log.i(TAG, "D26 看门狗: BLE 双源皆死 ($addr)，经典侧确认")
        if (verifyClassicLinkAlive(addr)) {
            if (watchdogMisses != 0) Log.i(TAG, "D26 看门狗: 经典链路验证存活，失联计数清零")
            watchdogMisses = 0
            return
        }
        watchdogMisses++
        Log.w(TAG, "D26 看门狗: 全源失联 ${watchdogMisses}/2 轮")
        // declareDeviceDead ignores repeat calls, so the count can keep going past 2 without
        // pushing again.
        if (watchdogMisses >= 2) {
            declareDeviceDead("连续 $watchdogMisses 轮无任何活性信号")
        }
    }

    /**
     * Checks the SDK worker first and falls back to the system GATT connected list, matching the
     * MAC without regard to case. Any exception counts as not alive.
     */
    private fun isBleAlive(addr: String): Boolean {
        try {
            val srv = getBluetoothServer()
            val w = srv?.worker
            if (w != null && w.connected()) return true
        } catch (e: Exception) {
            Log.w(TAG, "D26 worker.connected() 异常: ${e.message}")
        }
        // 兜底：查系统 GATT 已连接设备表
        try {
            val mgr = context.getSystemService(Context.BLUETOOTH_SERVICE) as? android.bluetooth.BluetoothManager
                ?: return false
            @SuppressLint("MissingPermission")
            val alive = mgr.getConnectedDevices(BluetoothProfile.GATT)
                .any { it.address.equals(addr, ignoreCase = true) }
            return alive
        } catch (e: Exception) {
            Log.w(TAG, "D26 系统 GATT 表查询异常: ${e.message}")
            return false
        }
    }

    /**
     * 本桥当前记录的已连接设备是否为指定 MAC（忽略大小写）。
     */
    fun ownsConnectedDevice(address: String?): Boolean =
        !address.isNullOrBlank() && connectedAddress?.equals(address, ignoreCase = true) == true

    /**
     * 经典(SPP) 链路活性验证：经典层已连时查 SPP worker 连接态；
     * 未连则对目标设备发起 SPP 建链，最多等待 8 秒。
     */
    private fun verifyClassicLinkAlive(addr: String): Boolean {
        val bm = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return false
        val adapter = bm.adapter ?: return false
        if (!adapter.isEnabled) return false
        val target: BluetoothDevice? = try { adapter.getRemoteDevice(addr) } catch (e: Exception) { null }
        // Returns false before any SPP work when there is no adapter, it is off, or the classic
        // probe fails. getRemoteDevice throws on a malformed address, so target becomes null and
        // no connect is tried.
        if (!probeClassicConnected(adapter, target)) return false
        val server = try {
            SxAiGlassesSdk.getInstance().getServer(ServerTypeEnum.SPP) as? SppServer
        } catch (e: Exception) {
            Log.w(TAG, "D26 getServer(SPP) 失败: ${e.message}"); null
        } ?: return false
        fun alive(): Boolean = try { server.worker.isConnected() } catch (e: Exception) { false }
        if (alive()) return true
        val dev = target ?: return false
        Log.i(TAG, "D26 看门狗: SPP 验证建链发起 $addr")
        try { server.worker.connect(dev) } catch (e: Exception) {
            Log.w(TAG, "D26 SPP 验证 connect 异常: ${e.message}"); return false
        }
        // This blocks the watchdog thread for up to 8000 ms, polling every 500 ms (about 16
        // checks). elapsedRealtime is used so wall-clock changes don't move the deadline. An
        // interrupt stops the wait and reports the link as not alive.
        val deadline = SystemClock.elapsedRealtime() + 8000L
        while (SystemClock.elapsedRealtime() < deadline) {
            if (alive()) return true
            try { Thread.sleep(500L) } catch (e: InterruptedException) { Thread.currentThread().interrupt(); break }
        }
        return false
    }

    private fun declareDeviceDead(reason: String) {
        // The watchdogDead flag makes this run once per outage. Later rounds keep raising the miss
        // count but push nothing more until onConnectChange(true) or a live round clears the flag.
        if (watchdogDead) return
        watchdogDead = true
        classicLinkUp = false
        officialSubscriptions.stop()
        Log.w(TAG, "D26 看门狗: 判定设备离线（$reason），推送 isActive=false")
        // Channel calls are made on the main looper, as Flutter MethodChannel requires.
        // bleAttemptInFlight is cleared in the same posted block so the flag and the rescheduled
        // attempt change together on the main thread.
        mainHandler.post {
            channel.invokeMethod("onConnectStatus", false)
            plugin.notifyFlutter(
                "updateLEDeviceStatus",
                mapOf("isActive" to false, "battery" to 0),
            )
            channel.invokeMethod(
                "onClassicAudioEvent",
                mapOf("event" to "disconnected", "address" to (lastClassicMac ?: ""), "source" to "watchdog"),
            )
            // 清除进行中标志并重新安排 BLE 重连尝试
            bleAttemptInFlight = false
            scheduleBleAttempt("watchdog-dead")
        }
    }

    override fun onScanResult(scanResult: BluetoothScanResult?) {
        if (scanResult == null) return
        val device = scanResult.device ?: return
        val mac = device.address
        if (mac.isNullOrEmpty()) return
        val name = scanResult.glassesName ?: ("GLASS_" + scanResult.glassesSn)
        // 绑定状态取自 SDK 的 pairStatus
        val isBound = scanResult.pairStatus?.name?.equals("PAIRED", ignoreCase = true) == true
        val map = mapOf(
            "name" to name,
            "address" to mac,
            "isBound" to isBound,
            "type" to 1,
            "isConnected" to false,
            // BluetoothDevice.BOND_BONDED / BOND_NONE
            "bondState" to if (isBound) 12 else 10,
        )
        mainHandler.post { channel.invokeMethod("onScanResult", map) }
    }

    override fun onConnectChange(device: BluetoothDevice?, connected: Boolean) {
        Log.d(TAG, "onConnectChange connected=$connected device=${device?.address}")
        if (connected) {
            // A null device keeps the previously recorded address and name.
            connectedAddress = device?.address ?: connectedAddress
            connectedName = device?.name ?: connectedName
            // 重新连上：清除离线标记与失联计数
            watchdogDead = false
            watchdogMisses = 0
            startOnlineWatchdog() // watchdogStarted 保幂等
            startOfficialSubscriptions()
        } else {
            officialSubscriptions.stop()
        }
        // Handler posts run in order, so the BLE attempt is settled before Flutter sees
        // onConnectStatus.
        mainHandler.post { settleBleAttemptOnConnect(connected) }
        mainHandler.post { channel.invokeMethod("onConnectStatus", connected) }
        if (connected) {
            // 电量回调：缓存电量并推送到 Flutter
            val worker = getGlassesService()
            if (worker != null) {
                try {
                    val w = (worker.worker as GlassesServiceWorker)
                    w.batteryValue.setCallback { r ->
                        if (r != null) lastBattery = r
                        mainHandler.post {
                            plugin.notifyFlutter(
                                "updateLEDeviceStatus",
                                mapOf("isActive" to true, "battery" to (r ?: 0)),
                            )
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "连接后取电量失败: ${e.message}")
                    mainHandler.post {
                        plugin.notifyFlutter(
                            "updateLEDeviceStatus",
                            mapOf("isActive" to true, "battery" to 0),
                        )
                    }
                }
            } else {
                mainHandler.post {
                    plugin.notifyFlutter(
                        "updateLEDeviceStatus",
                        mapOf("isActive" to true, "battery" to 0),
                    )
                }
            }
        } else {
            mainHandler.post {
                plugin.notifyFlutter(
                    "updateLEDeviceStatus",
                    mapOf("isActive" to false, "battery" to 0),
                )
            }
        }
    }

    override fun onConnecting(device: BluetoothDevice?) {
        Log.d(TAG, "onConnecting device=${device?.address}")
    }

    fun detach() {
        p2pCoordinator.detach()
        bleReconnectEnabled = false
        bleTargetAddress = null
        bleAttemptInFlight = false
        officialSubscriptions.stop()
        otaManager.close()
        try { getBluetoothServer()?.worker?.stopScanBluetoothServer(this) }
        catch (e: Exception) { Log.w(TAG, "detach stopScan 异常: ${e.message}") }
        try {
            // Unsubscribes only when a subscription was recorded. Each teardown step is wrapped on
            // its own so one failure doesn't skip the rest.
            if (statusSubscribed) getBluetoothServer()?.worker?.unsubscribeConnectStatus(this)
        } catch (e: Exception) { Log.w(TAG, "detach unsubscribe 异常: ${e.message}") }
        try { bondReceiver?.let { context.unregisterReceiver(it) } }
        catch (e: Exception) { Log.w(TAG, "detach unregisterReceiver 异常: ${e.message}") }
        // Cleared even if unregistering threw, so a later detach won't try it again.
        bondReceiver = null
        try { bleStateReceiver?.let { context.unregisterReceiver(it) } }
        catch (e: Exception) { Log.w(TAG, "detach unregisterBleStateReceiver 异常: ${e.message}") }
        bleStateReceiver = null
        // The interrupt ends the watchdog loop during its sleep. watchdogStarted is left as it is.
        watchdogThread?.interrupt()
        watchdogThread = null
        channel.setMethodCallHandler(null)
    }

    companion object {
        private fun p2pGroupName(ssidSuffix: String?): String {
            // " 01 " gives "SxAiGlasses-01"; null or blank gives "SxAiGlasses".
            val s = ssidSuffix?.trim() ?: ""
            return if (s.isEmpty()) "SxAiGlasses" else "SxAiGlasses-$s"
        }
    }
}
