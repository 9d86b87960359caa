package com.dravovel.shokzglass

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.util.Log
import com.lanbevel.sxaiglasses.core.callback.ResponseCallback
import com.lanbevel.sxaiglasses.looper.request.IRequest
import com.lanbevel.sxaiglasses.servers.bluetooth.callback.BluetoothConnectCallback
import com.lanbevel.sxaiglasses.servers.bluetooth.callback.ScanBluetoothDeviceListener
import com.lanbevel.sxaiglasses.services.setting.worker.SettingServiceWorker
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class SxBridge(
    private val context: Context,
    private val mainHandler: Handler,
    private val TAG: String,
) : MethodChannel.MethodCallHandler, ScanBluetoothDeviceListener, BluetoothConnectCallback {

    // BLE 重连状态：代次、在途标记、退避档位、目标地址
    @Volatile private var bleAttemptGen = 0
    @Volatile private var bleAttemptInFlight = false
    @Volatile private var bleBackoffStep = 0
    @Volatile private var bleReconnectEnabled = false
    @Volatile private var bleTargetAddress: String? = null
    // 主动断开悬挂连接时登记的代次，作废期内忽略该代次的断开回调；-1 表示无
    @Volatile private var bleHangingDisconnectGen = -1

    private fun scheduleBleAttempt(trigger: String) {
        // Posting to mainHandler keeps every read and write of the reconnect state on one thread.
        mainHandler.post {
            // 三闸：重连未开 / 无目标 / 已有动作在飞 → 跳过
            if (!bleReconnectEnabled) return@post
            val target = bleTargetAddress ?: return@post
            if (bleAttemptInFlight) {
                Log.i(TAG, "SxBLE[$trigger] 尝试在途，跳过（单飞）")
                return@post
            }
            // 手机蓝牙关闭：不重试（避免空转），等开启广播再恢复
            val bm = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val adapter = bm?.adapter
            if (adapter == null || !adapter.isEnabled) {
                Log.i(TAG, "SxBLE[$trigger] 蓝牙关闭，挂起重连（等待蓝牙开启广播）")
                return@post
            }
            // 已在线 → 清退避（不当失败）
            if (isBleAlive(target)) {
                Log.i(TAG, "SxBLE[$trigger] 双源判活已在线，清退避（gen=$bleAttemptGen）")
                bleBackoffStep = 0
                return@post
            }
            startBleAttempt(target, trigger)
        }
    }

    private fun startBleAttempt(target: String, trigger: String) {
        // The early returns come before the generation bump, so a missing worker, adapter or bad
        // address never leaves in-flight set.
        val worker = getBluetoothServer() ?: return
        // 用 adapter.getRemoteDevice 拿真实 BluetoothDevice
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            ?: return
        val adapter = manager.adapter ?: return
        val device: BluetoothDevice = try {
            // getRemoteDevice throws on a malformed address; that case ends the attempt quietly
            // with no retry scheduled.
            adapter.getRemoteDevice(target)
        } catch (e: Exception) {
            null
        } ?: return

        // 单进程单飞：递增代次，登记在途
        bleAttemptGen++
        val gen = bleAttemptGen
        bleAttemptInFlight = true
        Log.i(TAG, "SxBLE 开始尝试 gen=$gen trigger=$trigger target=${maskAddr(target)} backoffStep=$bleBackoffStep")

        // 发起 connect：
        // 1) worker 仍悬挂在连时先 disconnect，bleHangingDisconnectGen 标记作废期，忽略由此产生的断开回调。
        // 2) 过 2s 再 connect；另起 35s 超时：超时未回调即视为本次失败。
        // 3) worker.connect 异常按失败走退避。
        try {
            if (worker.worker.connected()) {
                Log.i(TAG, "SxBLE gen=$gen worker 悬挂在连，先断开再重连")
                // 断开前登记作废期，吞掉这次主动断开引起的 false
                bleHangingDisconnectGen = gen
                worker.worker.disconnect()
                mainHandler.postDelayed({
                    // The delayed connect is abandoned if a newer attempt has started or this one
                    // was already settled during the 2s wait.
                    if (bleAttemptGen != gen || !bleAttemptInFlight) return@postDelayed
                    // The hanging mark is cleared only here, right before the real connect, so the
                    // disconnect from this attempt is still being swallowed until then.
                    bleHangingDisconnectGen = -1 // 作废期过，放行这次尝试自己的失败处理
                    try {
                        worker.worker.connect(device)
                    } catch (e: Exception) {
                        Log.e(TAG, "SxBLE gen=$gen worker.connect 异常: ${e.message}", e)
                        onBleAttemptFailed(gen, "connect-异常")
                    }
                }, 2000)
            } else {
                worker.worker.connect(device)
            }
        } catch (e: Exception) {
            // This path returns before the timeout is armed; the failure exit alone schedules the
            // retry.
            Log.e(TAG, "SxBLE gen=$gen worker.connect 异常: ${e.message}", e)
            onBleAttemptFailed(gen, "connect-异常")
            return
        }
        // 超时闸：35s 内未收到接入/失败回调 → 视为本次尝试失败
        mainHandler.postDelayed({
            // The timer stays armed whatever happens; the generation and in-flight check makes it
            // a no-op once this attempt has been settled or replaced.
            if (bleAttemptGen == gen && bleAttemptInFlight) {
                Log.w(TAG, "SxBLE gen=$gen 尝试超时（35s 无连接回调）")
                onBleAttemptFailed(gen, "attempt-timeout")
            }
        }, 35000)
    }

    /** 失败出口：清在途 + 进退避 + 延迟后重新调度（带代次闸，杜绝旧失败打穿新周期）。 */
    private fun onBleAttemptFailed(gen: Int, reason: String) {
        mainHandler.post {
            // This gate drops a failure from an older generation or from an attempt already
            // settled, so it cannot add a second backoff timer.
            if (bleAttemptGen != gen || !bleAttemptInFlight) return@post
            bleAttemptInFlight = false
            // The step is clamped to the last slot, so delays run 3s, 5s, 10s, then 30s for every
            // later failure, while bleBackoffStep itself keeps counting.
            val i = bleBackoffStep.coerceAtMost(BLE_BACKOFF_STEPS_MS.size - 1)
            val delay = BLE_BACKOFF_STEPS_MS[i]
            bleBackoffStep++
            Log.i(TAG, "SxBLE gen=$gen 失败 reason=$reason，${delay / 1000}s 后重试（档位 $bleBackoffStep）")
            mainHandler.postDelayed({ scheduleBleAttempt("backoff") }, delay)
        }
    }

    /** 上次给眼镜对时的时间戳（≤60s 频控）。 */
    private var lastClockSyncAt = 0L

    private fun syncGlassesClockAfterConnect() {
        val now = System.currentTimeMillis()
        // The timestamp is set before the service check, so a sync skipped for lack of the service
        // still blocks another try for 60s.
        if (now - lastClockSyncAt < 60_000) return
        lastClockSyncAt = now
        val service = getSettingService() ?: run {
            Log.w(TAG, "SxBLE 时钟对齐跳过：SETTING 服务不可用"); return
        }
        // 在后台线程阻塞等待命令回调，不卡主线程
        Thread {
            // IRequest 返回的是受理码，不代表真实生效；注入时间补偿 3500ms。
            val offsetMs = 3500L
            val T0 = System.currentTimeMillis()
            val code = awaitSetting("setSystemTime") {
                (service.worker as SettingServiceWorker).setSystemTime(System.currentTimeMillis() + offsetMs, TimeZone.getDefault().id)
            }
            val T1 = System.currentTimeMillis()
            Log.i(TAG, "SxBLE 时钟对齐 setSystemTime → code=$code 链路≈${T1 - T0}ms（0=受理；补偿${offsetMs}ms，真实生效以取图恢复为准）")
        }.start()
    }

    private fun settleBleAttemptOnConnect(connected: Boolean) {
        if (connected) {
            if (bleAttemptInFlight) {
                Log.i(TAG, "SxBLE gen=$bleAttemptGen 真实连接成功，结算在途尝试并复位退避")
                bleAttemptInFlight = false
            }
            // Backoff resets on any connect, even one with no attempt in flight.
            bleBackoffStep = 0
            // 连接后顺带给眼镜对一次系统时间
            syncGlassesClockAfterConnect()
        } else if (bleAttemptInFlight) {
            // 作废期内（主动断开悬挂连接）的 false 忽略，其余视为本次尝试失败
            if (bleAttemptGen != bleHangingDisconnectGen) {
                onBleAttemptFailed(bleAttemptGen, "onConnectChange(false)")
            }
        } else if (bleReconnectEnabled && bleTargetAddress != null) {
            // 空闲态断开：重新调度重连
            scheduleBleAttempt("disconnected")
        }
    }

    private var bleStateReceiver: BroadcastReceiver? = null

    /** 注册手机蓝牙开关广播：开启→复位退避并重新调度；关闭→作废在途尝试等待重开 */
    private fun registerBleStateReceiver() {
        // This is registered once only; a failed registration leaves the field null, so a later
        // call tries again.
        if (bleStateReceiver != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                if (intent?.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                    BluetoothAdapter.STATE_ON -> {
                        Log.i(TAG, "SxBLE 手机蓝牙开启：复位退避并恢复重连")
                        // Backoff is reset so the first attempt after Bluetooth comes back waits
                        // for no earlier delay.
                        mainHandler.post { bleBackoffStep = 0; scheduleBleAttempt("bluetooth-on") }
                    }
                    BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF -> {
                        Log.i(TAG, "SxBLE 手机蓝牙关闭：作废在途尝试，挂起重连调度")
                        // Clearing in-flight makes pending timeouts and failures for the current
                        // generation no-ops; retries then stop at the adapter-enabled check.
                        mainHandler.post { bleAttemptInFlight = false }
                    }
                }
            }
        }
        try {
            context.registerReceiver(r, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
            bleStateReceiver = r
        } catch (e: Exception) {
            Log.w(TAG, "注册蓝牙开关广播失败: ${e.message}")
        }
    }

    @Volatile private var wifiApActive = false

    // ── Wi-Fi 配网 ────────────────────────────────────────────────
    private fun doAddWifi(call: MethodCall, result: MethodChannel.Result) {
        // AP 模式开启中拒绝 STA 配网：配网命令会拆 AP 拓扑并拉回 STA。
        // 拒绝→不发命令，返回 error 标记。
        if (wifiApActive) {
            Log.w(TAG, "addWifi: AP 模式开启中，拒绝 STA 配网（8582/8583 会拆 AP 拓扑拉回 STA）error=ap-mode-active")
            result.success(emptyResult(success = false) + ("error" to "ap-mode-active"))
            return
        }
        val ssid = call.argument<String>("ssid") ?: ""
        val password = call.argument<String>("password") ?: ""

        val wifiService = getSettingService()

        // 持久化最近配网的 SSID
        if (ssid.isNotEmpty()) {
            try {
                context.getSharedPreferences("sx_bridge_prefs", Context.MODE_PRIVATE)
                    .edit().putString("last_wifi_ssid", ssid).apply()
            } catch (e: Exception) {
                Log.w(TAG, "SSID 持久化失败: ${e.message}")
            }
        }

        if (wifiService == null) {
            result.success(emptyResult(success = false))
            return
        }
        try {
            // 配网链路耗时较长，超时放宽至 30s
            (wifiService.worker as SettingServiceWorker).addWifi(ssid, password)
                .setTimeOutSecond(30)
                .setCallback { status ->
                    Log.i(TAG, "addWifi 回调 status=$status ssid=$ssid")
                    // A null status counts as not connected.
                    val connected = status != null && status == 0
                    // The Flutter result is answered on the main handler thread, whichever thread
                    // runs the callback.
                    mainHandler.post { result.success(emptyResult(success = connected)) }
                }
        } catch (e: Exception) {
            Log.e(TAG, "addWifi 异常: ${e.message}", e)
            result.success(emptyResult(success = false))
        }
    }

    private fun emptyResult(success: Boolean): Map<String, Any> = mapOf(
        "success" to success,
        "deviceIp" to "",
        "gatewayIp" to "",
    )

    /**
     * 同步发起 SETTING 服务命令并阻塞等回调（最多 8s），返回回调结果；超时为 null，异常返回 null。
     * 在 Flutter UI 线程调用会阻塞。
     */
    private fun <T> awaitSetting(tag: String, issue: () -> IRequest<T>): T? {
        return try {
            val latch = CountDownLatch(1)
            var result: T? = null
            val callback = ResponseCallback<T> { r ->
                result = r
                latch.countDown()
            }
            issue().setTimeOutSecond(6).setCallback(callback)
            // The await result is ignored; if no callback arrives within 8s, result stays null and
            // null is returned.
            latch.await(8, TimeUnit.SECONDS)
            result
        } catch (e: Exception) {
            Log.w(TAG, "SxWake $tag 异常: ${e.message}")
            null
        }
    }

    /**
     * 诊断+恢复眼镜 WiFi 链：
     *   getWifiSwitchStatus  Wi-Fi 开关（0关）
     *   getConnectWifiInfo   当前连接 SSID + 状态
     *   isEnableWearDeepSleepMode  佩戴深度睡眠模式
     *   getLightSleepTime / getDeepSleepTime  休眠超时（秒）
     *   → Wi-Fi 开关为关则 openOrCloseWifi(true)；connectSavedWifi(ssid) 重连。
     * 成功=重连命令已受理。
     */
    private fun wakeGlassesWifi(ssid: String, result: MethodChannel.Result) {
        // AP 模式开启中拒绝 STA 恢复：connectSavedWifi/openOrCloseWifi 会拆 AP 拓扑并拉回 STA。
        if (wifiApActive) {
            Log.w(TAG, "wakeGlassesWifi: AP 模式开启中，拒绝 STA 唤醒链（openOrCloseWifi/connectSavedWifi 会拆 AP 拓扑）reason=ap-mode-active")
            mainHandler.post { result.success(mapOf("success" to false, "reason" to "ap-mode-active")) }
            return
        }
        val service = getSettingService() ?: run {
            mainHandler.post { result.success(mapOf("success" to false, "reason" to "no-service")) }
            return
        }
        // Each call can block up to 8s, so with all seven steps the caller may be held for about a
        // minute.
        val switchStatus = awaitSetting("getWifiSwitchStatus") { (service.worker as SettingServiceWorker).getWifiSwitchStatus() }
        val connectInfo = awaitSetting("getConnectWifiInfo") { (service.worker as SettingServiceWorker).getConnectWifiInfo() }
        val deepSleepMode = awaitSetting("isEnableWearDeepSleepMode") { (service.worker as SettingServiceWorker).isEnableWearDeepSleepMode() }
        val lightSleep = awaitSetting("getLightSleepTime") { (service.worker as SettingServiceWorker).getLightSleepTime() }
        val deepSleep = awaitSetting("getDeepSleepTime") { (service.worker as SettingServiceWorker).getDeepSleepTime() }
        Log.i(TAG, "SxWake 诊断快照: wifiSwitch=$switchStatus connectedSsid=${connectInfo?.ssid} connectStatus=${connectInfo?.status} wearDeepSleepMode=$deepSleepMode lightSleep=${lightSleep}s deepSleep=${deepSleep}s")

        // Wi-Fi is switched on only for an explicit 0; an unknown (null) switch state is left
        // alone.
        if (switchStatus != null && switchStatus == 0) {
            val code = awaitSetting("openOrCloseWifi") { (service.worker as SettingServiceWorker).openOrCloseWifi(true) }
            Log.i(TAG, "SxWake Wi-Fi 开关为关 → openOrCloseWifi(true)=$code")
        }
        val reconnectCode = awaitSetting("connectSavedWifi") { (service.worker as SettingServiceWorker).connectSavedWifi(ssid) }
        Log.i(TAG, "SxWake connectSavedWifi → code=$reconnectCode（0=已受理重连）")
        mainHandler.post {
            result.success(
                mapOf(
                    "success" to (reconnectCode == 0),
                    "wifiSwitch" to (switchStatus ?: -1),
                    "connectedSsid" to (connectInfo?.ssid ?: ""),
                    "connectStatus" to (connectInfo?.status ?: -1),
                    "code" to (reconnectCode ?: -1),
                )
            )
        }
    }

    companion object {
        // 重连失败后的退避档位（毫秒），超出末档后保持末档
        private val BLE_BACKOFF_STEPS_MS = longArrayOf(3000L, 5000L, 10000L, 30000L)
    }

}
