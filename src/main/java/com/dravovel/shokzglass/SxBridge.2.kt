package com.dravovel.shokzglass

import android.content.Context
import android.os.Handler
import android.util.Log
import com.lanbevel.sxaiglasses.servers.bluetooth.callback.BluetoothConnectCallback
import com.lanbevel.sxaiglasses.servers.bluetooth.callback.ScanBluetoothDeviceListener
import com.lanbevel.sxaiglasses.services.glasses.worker.GlassesServiceWorker
import com.lanbevel.sxaiglasses.services.media.worker.MediaServiceWorker
import com.lanbevel.sxaiglasses.services.setting.worker.SettingServiceWorker
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

// The Flutter method-call dispatcher of the SxBridge class. The members used here but declared
// in the other parts of the class are listed below, one signature per line.
//   private fun getOtaManager(): SxOtaManager
//   private fun getBluetoothServer(): BluetoothServer?
//   private fun getGlassesService(): GlassesService?
//   private fun getSettingService(): SettingService?
//   private fun getMediaService(): MediaService?
//   private fun ensureSdkInit()
//   private fun adbFailure(error: String): Map<String, Any>
//   private fun wearFailure(error: String): Map<String, Any>
//   private fun queryAdbStatus(result: MethodChannel.Result)
//   private fun setAdbEnabled(enabled: Boolean, result: MethodChannel.Result)
//   private fun setWearState(worn: Boolean, result: MethodChannel.Result)
//   private fun refreshDiagnostics(result: MethodChannel.Result)
//   private fun startOfficialSubscriptions(): SxSubscriptionStart
//   private fun requestBleConnect(address: String, trigger: String): Boolean
//   private fun doAddWifi(call: MethodCall, result: MethodChannel.Result)
//   private fun <T> awaitSetting(tag: String, invoke: () -> IRequest<T>): T
//   private fun wakeGlassesWifi(ssid: String, result: MethodChannel.Result)
//   private fun wifiApFailure(error: String): Map<String, Any>
//   private fun connectWifiNetwork(ssid: String, pwd: String, result: MethodChannel.Result)
//   private fun releaseWifiJoin()
//   private fun readJoinedWifiNetworkInfo(): Map<String, Any>
//   private fun p2pStateMap(): Map<String, Any>
//   private fun readP2pNetworkInfo(): Map<String, Any>
//   private fun orchestrateClassicAudio(result: MethodChannel.Result)
//   private fun removePhoneSideGlassesBonds(targetAddress: String?): Int
//   private fun fetchDeviceInfo(result: MethodChannel.Result)
//   private fun buildBoundList(): List<Map<String, Any>>
class SxBridge(
    private val context: Context,
    private val mainHandler: Handler,
    private val TAG: String,
    private val officialSubscriptions: SxOfficialSubscriptionLifecycle,
    private val wifiJoinRelay: SxWifiJoinRelay,
    private val p2pCoordinator: SxP2pCoordinator
) : MethodChannel.MethodCallHandler,
    ScanBluetoothDeviceListener,
    BluetoothConnectCallback {

    // ------- 状态 -------
    private var pendingBtAddr: String? = null

    // 自动重连期望状态：目标地址与开关；disconnect/remove 时置 false 并清空。
    @Volatile
    private var bleReconnectEnabled = false

    @Volatile
    private var bleTargetAddress: String? = null

    // 当前是否有 BLE 连接尝试在进行，以及尝试的代号（disconnect 时递增以作废旧尝试）。
    @Volatile
    private var bleAttemptInFlight = false

    @Volatile
    private var bleAttemptGen = 0

    // 记录 SDK 是否已初始化。
    @Volatile
    private var sdkInited = false

    // 最近一次读到的电量，取不到时回它。
    private var lastBattery = 0

    /**
     * Flutter MethodChannel 入口。
     *
     * 先确保 SDK 已初始化（[ensureSdkInit]）；需要阻塞等待 worker 结果的命令走后台线程，
     * 结果经 mainHandler 回到主线程。
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Runs before every method, including "init", so "init" only reports the state this call
        // has already produced.
        ensureSdkInit()
        when (call.method) {
            "init" -> {
                // 只记录 btAddr，返回当前 SDK 初始化状态
                pendingBtAddr = call.argument<String>("btAddr")
                // Replies with the initialization flag only. The recorded btAddr is not used to
                // connect here.
                result.success(sdkInited)
            }
            "startScan" -> {
                val srv = getBluetoothServer()
                if (srv == null) {
                    result.success(false)
                    return
                }
                try {
                    // The bridge itself is the scan listener, and "stopScan" passes the same
                    // instance so the worker can match the registration.
                    srv.getWorker().scanBluetoothServer(this)
                    result.success(true)
                } catch (e: Exception) {
                    Log.e(TAG, "startScan 异常: ${e.message}", e)
                    result.success(false)
                }
            }
            "stopScan" -> {
                try {
                    getBluetoothServer()?.getWorker()?.stopScanBluetoothServer(this)
                } catch (e: Exception) {
                    Log.w(TAG, "stopScan 异常: ${e.message}")
                }
                // Always reports true, even without a BluetoothServer or when stopping throws, so
                // stopping twice is harmless.
                result.success(true)
            }
            "connect", "autoConnect" -> {
                val address = call.argument<String>("address")
                // A missing or empty address is rejected before requestBleConnect, leaving
                // reconnect state untouched.
                if (address.isNullOrEmpty()) {
                    result.success(false)
                    return
                }
                // The method name is passed as the trigger, so "connect" and "autoConnect" share
                // one path but stay distinguishable.
                result.success(requestBleConnect(address, call.method))
            }
            "disconnect" -> {
                // 先关自动重连、作废进行中的连接尝试并停官方订阅；仅在已连接时调用 worker.disconnect()，
                // 断链事件走 onConnectChange(false) 既有链路。
                bleReconnectEnabled = false
                bleTargetAddress = null
                bleAttemptInFlight = false
                // Bumping the generation lets an attempt started before this disconnect see it is
                // stale and drop its result, even if it finishes later.
                bleAttemptGen++
                officialSubscriptions.stop()
                val server = getBluetoothServer()
                if (server == null) {
                    Log.w(TAG, "disconnect: BluetoothServer 不可用，按已断开回执")
                    result.success(mapOf("success" to true, "bleWasConnected" to false))
                } else {
                    // The worker calls run on a background thread, and the reply is posted back
                    // through mainHandler.
                    Thread {
                        var wasConnected = false
                        try {
                            wasConnected = server.getWorker().connected()
                        } catch (e: Exception) {
                            Log.w(TAG, "disconnect: worker.connected() 异常: ${e.message}")
                        }
                        try {
                            if (wasConnected) {
                                server.getWorker().disconnect()
                                Log.i(TAG, "disconnect: worker.disconnect() 已发起（断链事件走 onConnectChange(false) 既有链）")
                            } else {
                                Log.i(TAG, "disconnect: worker 未连接，幂等 no-op")
                            }
                        } catch (e: Exception) {
                            Log.w(TAG, "disconnect: worker.disconnect() 异常: ${e.message}")
                        }
                        // 回执以"已发起"为准
                        val reported = wasConnected
                        mainHandler.post {
                            result.success(mapOf("success" to true, "bleWasConnected" to reported))
                        }
                    }.start()
                }
            }
            // 忘记设备：等眼镜侧删配对记录回执后回结果，超时按失败处理。
            "remove" -> {
                // Read before it is cleared below, because phone-side bond removal needs the old
                // target address.
                val targetAddr = bleTargetAddress
                bleReconnectEnabled = false
                bleTargetAddress = null
                officialSubscriptions.stop()
                val service = getSettingService()
                if (service == null) {
                    result.success(false)
                    return
                }
                Thread {
                    // 超时兜底（10s）：不让 Dart 永远等结果
                    val replied = AtomicBoolean(false)
                    val timeoutRunnable = Runnable {
                        if (replied.compareAndSet(false, true)) {
                            Log.w(TAG, "remove: 眼镜侧删配对记录挂起，超时按失败兜底")
                            result.success(false)
                        }
                    }
                    // If deleteBluetoothPairRecord has not finished after 10 s, Dart gets false.
                    // The thread still goes on and clears phone-side bonds afterwards.
                    mainHandler.postDelayed(timeoutRunnable, 10_000L)
                    // 删眼镜侧配对记录
                    val ok = awaitSetting("deleteBluetoothPairRecord") {
                        (service.getWorker() as SettingServiceWorker)
                            .deleteBluetoothPairRecord()
                    }
                    // 清手机侧眼镜 bond
                    val killedBonds = removePhoneSideGlassesBonds(targetAddr)
                    // Bonds are cleared whether or not the glasses-side delete succeeded, so ok
                    // describes only the glasses side.
                    if (replied.compareAndSet(false, true)) {
                        mainHandler.removeCallbacks(timeoutRunnable)
                        Log.i(TAG, "remove: 眼镜侧删配对记录完成 ok=$ok + 手机侧清 bond $killedBonds 个（BLE 链路按现状保持；眼镜被连着不广播，重配对前需重启眼镜恢复广播；四击场景眼镜侧 5s 后自行重启）")
                        mainHandler.post { result.success(ok) }
                    }
                }.start()
            }
            "getBoundList" -> {
                result.success(buildBoundList())
            }
            "setCustomizeWifiApInfo" -> {
                val ssid = call.argument<String>("ssid") ?: ""
                val password = call.argument<String>("password") ?: ""
                val service = getSettingService()
                // An empty password is allowed. Only a missing service or an empty SSID is
                // rejected, and the missing service is reported first.
                if (service == null || ssid.isEmpty()) {
                    result.success(wifiApFailure(if (service == null) "no-setting-service" else "invalid-argument"))
                    return
                }
                // awaitSetting 阻塞等待，放到后台线程
                Thread {
                    val ok = awaitSetting("setCustomizeWifiApInfo") {
                        (service.getWorker() as SettingServiceWorker).setCustomizeWifiApInfo(ssid, password)
                    }
                    Log.i(TAG, "setCustomizeWifiApInfo(ssid=$ssid) → $ok")
                    mainHandler.post {
                        // ok == true treats both null and false as failure.
                        result.success(if (ok == true) mapOf("success" to true) else wifiApFailure("set-wifi-ap-info-failed"))
                    }
                }.start()
            }
            "getWifiApInfo" -> {
                val service = getSettingService()
                if (service == null) {
                    result.success(wifiApFailure("no-setting-service"))
                    return
                }
                Thread {
                    val info =
                        awaitSetting("getWifiApInfo") {
                            (service.getWorker() as SettingServiceWorker).getWifiApInfo()
                        }
                    Log.i(TAG, "getWifiApInfo → $info")
                    mainHandler.post {
                        // Only whether info was read comes back to Dart. The info itself appears
                        // only in the log.
                        result.success(if (info != null) mapOf("success" to true) else wifiApFailure("get-wifi-ap-info-failed"))
                    }
                }.start()
            }
            "openOrCloseWifiAp" -> {
                val open = call.argument<Boolean>("open")
                val service = getSettingService()
                if (open == null || service == null) {
                    // When both the service and the flag are missing, "no-setting-service" is
                    // reported rather than "invalid-argument".
                    result.success(wifiApFailure(if (service == null) "no-setting-service" else "invalid-argument"))
                    return
                }
                Thread {
                    val ok = awaitSetting("openOrCloseWifiAp") {
                        (service.getWorker() as SettingServiceWorker).openOrCloseWifiAp(open)
                    }
                    Log.i(TAG, "openOrCloseWifiAp(open=$open) → $ok")
                    mainHandler.post {
                        result.success(if (ok == true) mapOf("success" to true) else wifiApFailure("open-or-close-wifi-ap-failed"))
                    }
                }.start()
            }
            "getDeviceInfo" -> {
                fetchDeviceInfo(result)
            }
            "refreshDiagnostics" -> {
                Thread { refreshDiagnostics(result) }.start()
            }
            "startOfficialSubscriptions" -> {
                result.success(startOfficialSubscriptions().toMap())
            }
            "stopOfficialSubscriptions" -> {
                val generation = officialSubscriptions.stop()
                result.success(mapOf("success" to true, "generation" to generation))
            }
            "getBattery" -> {
                // worker 异步回调，主线程回结果；无服务或异常时回上次电量
                val service = getGlassesService()
                if (service == null) {
                    result.success(lastBattery)
                    return
                }
                try {
                    @Suppress("UNCHECKED_CAST")
                    val request = (service.getWorker() as GlassesServiceWorker).getBatteryValue()
                    // The callback may arrive on any thread, so the reply is posted to the main
                    // thread.
                    request.setCallback { value ->
                        if (value != null) lastBattery = value
                        // A null value is still sent to Dart as null. lastBattery is only
                        // overwritten by non-null readings, so the fallback keeps the last real
                        // value (0 before any reading).
                        mainHandler.post { result.success(value) }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "getBattery 异常: ${e.message}", e)
                    // Failure falls back to the cached level instead of an error, so Dart cannot
                    // tell a stale value from a fresh one.
                    result.success(lastBattery)
                }
            }
            "getStreamingUrl" -> {
                val service = getMediaService()
                if (service == null) {
                    result.success(null)
                    return
                }
                Thread {
                    val url = awaitSetting("getStreamingUrl") {
                        (service.getWorker() as MediaServiceWorker).getStreamingUrl()
                    }
                    Log.i(TAG, "getStreamingUrl → $url")
                    mainHandler.post { result.success(url) }
                }.start()
            }
            "enableStreaming" -> {
                // A missing "enable" argument means disable.
                val enable = call.argument<Boolean>("enable") ?: false
                val service = getMediaService()
                if (service == null) {
                    result.success(false)
                    return
                }
                Thread {
                    val ok = awaitSetting("enableStreaming") {
                        (service.getWorker() as MediaServiceWorker).enableStreaming(enable)
                    }
                    Log.i(TAG, "enableStreaming(enable=$enable) → $ok")
                    mainHandler.post { result.success(ok == true) }
                }.start()
            }
            "startOtaTransfer" -> {
                // startTransfer reads its own arguments from the call.
                result.success(getOtaManager().startTransfer(call))
            }
            "getOtaDeviceInfo" -> {
                // 查询眼镜侧设备信息
                getOtaManager().getDeviceInfo(result)
            }
            "checkSupportUpgradeOta" -> {
                // 升级可用性判定
                getOtaManager()
                    .checkSupport(
                        call.argument<String>("version") ?: "",
                        result
                    )
            }
            "startUpgradeOta" -> {
                // 升级编排
                getOtaManager().startUpgrade(result)
            }
            "closeOta" -> {
                // 关 OTA session
                getOtaManager().close()
                // Always reports true, whatever close() did.
                result.success(true)
            }
            // ===== Wi-Fi 联网 =====
            "getJoinedWifiNetworkInfo" -> {
                result.success(readJoinedWifiNetworkInfo())
            }
            "getLastWifiSsid" -> {
                // 读记忆的上次 Wi-Fi SSID（SharedPreferences 同步读取），失败回空串
                val ssid = try {
                    // A missing key, a null value or a read error all yield "".
                    context.getSharedPreferences("sx_bridge_prefs", Context.MODE_PRIVATE)
                        .getString("last_wifi_ssid", "") ?: ""
                } catch (e: Exception) { Log.w(TAG, "读取 SSID 记忆失败: ${e.message}"); "" }
                result.success(ssid)
            }
            "connectWifiNetwork" -> {
                val ssid = call.argument<String>("ssid") ?: ""
                val pwd = call.argument<String>("password") ?: ""
                connectWifiNetwork(ssid, pwd, result)
            }
            "wakeGlassesWifi" -> {
                val ssid = call.argument<String>("ssid") ?: ""
                // wakeGlassesWifi replies on its own and is started on a background thread.
                Thread { wakeGlassesWifi(ssid, result) }.start()
            }
            "disconnectWifiNetwork" -> {
                releaseWifiJoin()
                Log.i(TAG, "disconnectWifiNetwork → 已释放网络请求与 per-connection 中继")
                result.success(mapOf("success" to true))
            }
            "addWifi" -> {
                doAddWifi(call, result)
            }
            // ===== Wi-Fi P2P =====
            "startP2pGroup" -> {
                p2pCoordinator.start(
                    { result.success(it) },
                    call.argument<String>("ssidSuffix")
                )
            }
            "closeP2pGroup" -> {
                p2pCoordinator.close { result.success(it) }
            }
            "getP2pState" -> {
                result.success(p2pStateMap())
            }
            "getP2pNetworkInfo" -> {
                result.success(readP2pNetworkInfo())
            }
            "startWifiJoinTcpServerRelay" -> {
                // Missing ports become 0 and are passed through to startInRelay unchecked.
                val listenPort = call.argument<Int>("listenPort") ?: 0
                val forwardPort = call.argument<Int>("forwardPort") ?: 0
                result.success(wifiJoinRelay.startInRelay(listenPort, forwardPort))
            }
            "stopWifiJoinTcpServerRelay" -> {
                val listenPort = call.argument<Int>("listenPort") ?: 0
                // A port of 0 or below short-circuits, so stopInRelay is never called and the
                // reply is success=false.
                val ok = listenPort > 0 && wifiJoinRelay.stopInRelay(listenPort)
                result.success(mapOf("success" to ok))
            }
            "ensureWifiJoinTcpRelay" -> {
                // 后台线程建立出端中继，主线程回结果
                val targetIp = call.argument<String>("targetIp") ?: ""
                // An empty IP or port 0 is passed through unchecked, and ensureOutRelay's map is
                // returned unchanged.
                val targetPort = call.argument<Int>("targetPort") ?: 0
                Thread {
                    val resMap = wifiJoinRelay.ensureOutRelay(targetIp, targetPort)
                    mainHandler.post { result.success(resMap) }
                }.start()
            }
            // ===== 经典蓝牙音频 =====
            "connectClassicAudio" -> {
                Thread { orchestrateClassicAudio(result) }.start()
            }
            // ===== ADB =====
            "getAdbEnableStatus" -> queryAdbStatus(result)
            "setAdbEnabled" -> {
                val enabled = call.argument<Boolean>("enabled")
                // A missing flag is rejected instead of defaulting, so ADB is never toggled on a
                // guess.
                if (enabled == null) result.success(adbFailure("invalid-argument"))
                else setAdbEnabled(enabled, result)
            }
            // ===== 佩戴状态 =====
            "setWearState" -> {
                val worn = call.argument<Boolean>("worn")
                // Same rule as setAdbEnabled: a missing "worn" is rejected, not defaulted.
                if (worn == null) result.success(wearFailure("invalid-argument"))
                else setWearState(worn, result)
            }
            else -> result.notImplemented()
        }
    }
}
