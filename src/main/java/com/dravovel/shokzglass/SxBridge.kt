/*
 * Connects a Flutter MethodChannel to the glasses SDK. onMethodCall routes each Flutter command to
 * SDK services or to the system Bluetooth and connectivity APIs, moves blocking SDK waits to plain
 * threads and posts every reply back through mainHandler. SDK scan and connect-status callbacks
 * arrive through the listener interfaces this class implements and go to Flutter as onScanResult,
 * onConnectStatus and plugin notifications. A BLE reconnect loop on the main thread shares
 * bleAttemptGen, bleAttemptInFlight and bleBackoffStep with the connect callback, the Bluetooth
 * on/off receiver and a 30 s watchdog thread; the watchdog can declare the device dead and restart
 * the loop. Classic-audio pairing, Wi-Fi AP, Wi-Fi join and P2P handling reuse the same services,
 * and detach undoes the registrations made along the way.
 */
package com.dravovel.shokzglass

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.lanbevel.sxaiglasses.core.callback.ResponseCallback
import com.lanbevel.sxaiglasses.core.data.GlassesTypeEnum
import com.lanbevel.sxaiglasses.core.data.ServerTypeEnum
import com.lanbevel.sxaiglasses.core.data.ServiceTypeEnum
import com.lanbevel.sxaiglasses.looper.request.IRequest
import com.lanbevel.sxaiglasses.sdk.SxAiGlassesSdk
import com.lanbevel.sxaiglasses.sdk.data.InitParams
import com.lanbevel.sxaiglasses.servers.bluetooth.BluetoothServer
import com.lanbevel.sxaiglasses.servers.bluetooth.callback.BluetoothConnectCallback
import com.lanbevel.sxaiglasses.servers.bluetooth.callback.ScanBluetoothDeviceListener
import com.lanbevel.sxaiglasses.servers.bluetooth.data.BluetoothScanResult
import com.lanbevel.sxaiglasses.servers.spp.SppServer
import com.lanbevel.sxaiglasses.services.bt.BluetoothService
import com.lanbevel.sxaiglasses.services.debug.DebugService
import com.lanbevel.sxaiglasses.services.glasses.GlassesService
import com.lanbevel.sxaiglasses.services.glasses.worker.GlassesServiceWorker
import com.lanbevel.sxaiglasses.services.media.MediaService
import com.lanbevel.sxaiglasses.services.media.worker.MediaServiceWorker
import com.lanbevel.sxaiglasses.services.setting.SettingService
import com.lanbevel.sxaiglasses.services.setting.data.WifiApInfoMessage
import com.lanbevel.sxaiglasses.services.setting.data.WifiInfoMessage
import com.lanbevel.sxaiglasses.services.setting.worker.SettingServiceWorker
import com.lanbevel.sxaiglasses.services.touch.TouchService
import com.lanbevel.sxaiglasses.services.touch.worker.TouchServiceWorker
import com.lanbevel.wifi.transmission.WifiTransmissionSdk
import com.lanbevel.wifi.transmission.api.impl.WifiP2PChannelApi
import com.lanbevel.wifi.transmission.callback.IWifiListener
import com.lanbevel.wifi.transmission.data.ApiEnum
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * Flutter MethodChannel 与 SxAiGlasses SDK 之间的桥：扫描结果、连接状态回调与在线看门狗。
 *
 * Handles Flutter method calls and vendor scan and connect callbacks for the glasses. Results and
 * events go back to Flutter on `mainHandler`.
 */
class SxBridge(
    private val context: Context,
    private val plugin: ShokzglassPlugin,
    binaryMessenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler,
    ScanBluetoothDeviceListener,
    BluetoothConnectCallback {

    companion object {
        const val CHANNEL_NAME = "shokzglass.sx"

        /**
         * collectDiagnostic applies the 8 s per-request timeout. DIAGNOSTIC_REQUEST_COUNT sizes
         * the latch in refreshDiagnostics and must equal the number of collectDiagnostic calls
         * made there, currently 19. With one call more, the latch reaches zero before the last key
         * settles. With one call fewer, the latch never reaches zero, and every refresh ends as
         * diagnostic-timeout after DIAGNOSTIC_WAIT_SECONDS.
         */
        private const val SDK_REQUEST_TIMEOUT_SECONDS = 8
        private const val DIAGNOSTIC_REQUEST_COUNT = 19
        private const val DIAGNOSTIC_WAIT_SECONDS = 10L

        /**
         * doAddWifi writes the last non-empty SSID to this SharedPreferences file and key, and
         * getLastWifiSsid reads it back, defaulting to an empty string.
         */
        private const val PREFS_NAME = "sx_bridge_prefs"
        private const val KEY_LAST_SSID = "last_wifi_ssid"

        /**
         * awaitBondState polls against the two bond waits, and the remove reply deadline is armed
         * on mainHandler. The link waits bound awaitClassicLink: CLASSIC_LINK_WAIT_MS for the
         * first wait after notify or re-bond, PROFILE_CONNECT_WAIT_MS after a pullClassicLink.
         * MAX_REBOND_ATTEMPTS gates the re-bond path through reBondFailures. The two clock
         * constants are the offset added to phone time and the minimum gap between clock syncs.
         */
        private const val BOND_WAIT_MS = 25_000L
        private const val UNBOND_WAIT_MS = 5_000L
        private const val REMOVE_RECORD_TIMEOUT_MS = 10_000L
        private const val PROFILE_CONNECT_WAIT_MS = 8_000L
        private const val CLASSIC_LINK_WAIT_MS = 10_000L
        private const val MAX_REBOND_ATTEMPTS = 3
        private const val CLOCK_SYNC_LINK_COMPENSATION_MS = 3500L
        private const val CLOCK_SYNC_MIN_INTERVAL_MS = 60_000L

        // 重连失败后的退避档位（毫秒），超出末档后保持末档
        private val BLE_BACKOFF_STEPS_MS = longArrayOf(3_000L, 5_000L, 10_000L, 30_000L)
        /**
         * The timeout is measured from the moment startBleAttempt arms it. Worked backoff with the
         * steps above: the first failure waits 3 s (bleBackoffStep goes from 0 to 1), then 5 s, 10
         * s and 30 s. The fifth and later failures clamp the index to 3 and keep waiting 30 s
         * until a connect or Bluetooth turning on resets the step to 0. In the hanging-link path
         * the connect is sent 2 s late, which leaves about 33 s of this window for it.
         */
        private const val BLE_ATTEMPT_TIMEOUT_MS = 35_000L

        /**
         * ensureBleConnected polls every 500 ms inside this window, so it makes about 30 checks
         * before giving up.
         */
        private const val BLE_RECONNECT_WAIT_MS = 15_000L

        /**
         * A watchdog round runs every 30 s. When BLE looks dead, the SPP check can add up to
         * WATCHDOG_PROBE_WAIT_MS to the round. The device is declared dead only after
         * WATCHDOG_CONFIRM_ROUNDS failing rounds in a row, so at least about 60 s after the link
         * went quiet.
         */
        private const val WATCHDOG_INTERVAL_MS = 30_000L
        private const val WATCHDOG_PROBE_WAIT_MS = 8_000L
        private const val WATCHDOG_CONFIRM_ROUNDS = 2

        /**
         * The P2P preflight returns this when wifiApActive is set; doAddWifi and wakeGlassesWifi
         * report the same text as a literal.
         */
        private const val AP_GUARD_ERROR = "ap-mode-active"
        private const val P2P_CMD_TIMEOUT_SECONDS = 10
        private const val P2P_DIRECT_NAME = "SxAiGlasses"
        private const val P2P_DIRECT_PASS = "sxaiglasses"

        /**
         * Builds the P2P group name from the trimmed caller suffix. A null or blank suffix gives
         * P2P_DIRECT_NAME alone, and " A1 " gives P2P_DIRECT_NAME followed by "-A1".
         */
        private fun p2pGroupName(ssidSuffix: String?): String {
            val suffix = ssidSuffix?.trim().orEmpty()
            return if (suffix.isEmpty()) P2P_DIRECT_NAME else "$P2P_DIRECT_NAME-$suffix"
        }

        // 只结算一次：无值记为错误，有值写入结果
        internal fun finish(
            done: AtomicBoolean,
            errors: MutableSet<String>,
            key: String,
            values: ConcurrentHashMap<String, Any>,
            latch: CountDownLatch,
            value: Any? = null
        ) {
            // A diagnostic key can be settled both from the SDK callback and from the exception
            // path in collectDiagnostic. compareAndSet lets only the first of these record the
            // outcome and count the latch down, so each latch count stands for exactly one key.
            if (!done.compareAndSet(false, true)) return
            if (value == null) {
                errors.add(key)
            } else {
                values[key] = value
            }
            latch.countDown()
        }
    }

    /**
     * Registers this object as the handler during construction, so calls can arrive as soon as the
     * bridge exists; detach sets the handler back to null.
     */
    private val channel = MethodChannel(binaryMessenger, CHANNEL_NAME).also { it.setMethodCallHandler(this) }
    // 把 SDK 回调线程切回主线程再通知 Flutter
    private val mainHandler = Handler(Looper.getMainLooper())
    internal val TAG = "SxBridge"
    /**
     * Created on first use. The service getters are passed as lambdas, so the OTA manager looks up
     * the current SDK service each time it needs one rather than keeping one captured at
     * construction.
     */
    private val otaManager by lazy {
        SxOtaManager(context, channel, { getSettingService() }, { getGlassesService() })
    }

    // 最近一次读到的电量，取不到时回它。
    private var lastBattery: Int = 0

    // 记录 SDK 是否已初始化。
    @Volatile private var sdkInited = false
    /**
     * Only ensureSdkInit sets this, after subscribeConnectStatus succeeded. detach unsubscribes
     * only when it is true, so a bridge that never subscribed makes no unsubscribe call.
     */
    @Volatile private var statusSubscribed = false
    // 当前连接设备的 MAC 与名称。
    private var connectedAddress: String? = null
    private var connectedName: String? = null
    private var pendingBtAddr: String? = null

    // bond / ACL 广播接收器
    private var bondReceiver: BroadcastReceiver? = null
    /**
     * Non-null only after registerBleStateReceiver has registered the receiver. The null check
     * there prevents a second registration, and detach unregisters the receiver and clears the
     * field.
     */
    private var bleStateReceiver: BroadcastReceiver? = null
    // 最近一次进入 bonding 的时间（elapsedRealtime），用于计算 bonding→none 的耗时。
    @Volatile private var bondStartElapsedMs: Long = 0L
    // 连续配对失败次数；bonded 清零，bonding→none 递增。
    // 同时作为 onClassicAudioEvent(bond) 的 failCount 上报。
    @Volatile private var consecutiveBondFailures: Int = 0
    // 最近一次配对失败的耗时与发生时间。
    @Volatile private var lastBondFailureAtMs: Long = 0L
    @Volatile private var lastBondFailureDurationMs: Long = 0L
    // 重配对自愈连续失败次数：达 3 次后本轮抑制自愈；重配对成功清零。
    @Volatile private var reBondFailures: Int = 0

    /**
     * Holds the generation and address of the current official status subscriptions. stop() is
     * called on disconnect, remove, a switch to another address, a watchdog death, a lost
     * connection and detach. publishOfficialEvent drops any event whose generation or address this
     * object no longer accepts.
     */
    private val officialSubscriptions = SxOfficialSubscriptionLifecycle()

    // BLE 重连状态：代次、在途标记、退避档位、目标地址
    // 主动断开悬挂连接时登记的代次，作废期内忽略该代次的断开回调；-1 表示无
    @Volatile private var bleHangingDisconnectGen: Int = -1
    // 当前是否有 BLE 连接尝试在进行，以及尝试的代号（disconnect 时递增以作废旧尝试）。
    @Volatile private var bleAttemptGen: Int = 0
    /**
     * Single-flight flag for the reconnect loop: scheduleBleAttempt starts nothing while it is
     * true. startBleAttempt sets it. It is cleared by a real connection, onBleAttemptFailed, the
     * disconnect command, Bluetooth turning off, declareDeviceDead and detach.
     */
    @Volatile private var bleAttemptInFlight: Boolean = false
    // 自动重连期望状态：目标地址与开关；disconnect/remove 时置 false 并清空。
    @Volatile private var bleReconnectEnabled: Boolean = false

    /**
     * The address the reconnect loop aims at. null stops scheduling, because scheduleBleAttempt
     * returns when no target is set.
     */
    @Volatile private var bleTargetAddress: String? = null

    /**
     * Index into BLE_BACKOFF_STEPS_MS. It keeps growing past the last step and onBleAttemptFailed
     * clamps it on read, so its value also counts the failures since the last reset.
     */
    @Volatile private var bleBackoffStep: Int = 0

    // 眼镜经典蓝牙 MAC；系统广播只处理该地址的设备事件。
    @Volatile private var lastClassicMac: String? = null
    // 经典蓝牙链路是否已连接（由厂商连接事件与 ACL 广播更新）。
    @Volatile private var classicLinkUp: Boolean = false
    @Volatile private var classicAudioSubscribed: Boolean = false
    // connectClassicAudio 幂等哨兵：同一时刻只允许一次编排；
    // 另一次直达 result（success=false, action="busy"）。
    @Volatile private var classicAudioRunning: Boolean = false

    /** 上次给眼镜对时的时间戳（≤60s 频控）。 */
    private var lastClockSyncAt: Long = 0L

    // 在线看门狗状态：用 worker.connected() + 系统 GATT 表轮询判活，再由经典(SPP) 链路确认
    @Volatile private var watchdogStarted: Boolean = false
    // 为 true 时 buildBoundList 把设备视为未连接。
    @Volatile private var watchdogDead: Boolean = false
    /**
     * Counts consecutive watchdog rounds in which neither BLE nor the classic SPP check showed
     * life. Any live round and any new connection reset it to 0.
     */
    @Volatile private var watchdogMisses: Int = 0
    /**
     * The daemon thread started by startOnlineWatchdog; detach interrupts it, which ends its sleep
     * loop.
     */
    private var watchdogThread: Thread? = null

    /**
     * Set from the openOrCloseWifiAp result, and only when the SDK returned AP info. While it is
     * true, addWifi, wakeGlassesWifi and the P2P preflight refuse to run.
     */
    @Volatile private var wifiApActive: Boolean = false
    /**
     * Callback of the current requestNetwork call. releaseWifiJoin unregisters it, and
     * onUnavailable clears it.
     */
    private var wifiJoinCallback: ConnectivityManager.NetworkCallback? = null
    /** 已成功加入的网络（onAvailable 记录）。 */
    @Volatile private var wifiJoinNetwork: Network? = null

    /**
     * At most one SDK Wi-Fi listener stays registered, because prepare and close both remove the
     * previous one through unregisterP2pListener before doing anything else.
     */
    private var p2pSdkListener: IWifiListener? = null

    // P2P/WiFi 由独立协调器处理。
    private val p2pCoordinator: SxP2pCoordinator = SxP2pCoordinator(
        gateway = object : SxP2pGateway {
            // Without a setting service, the coordinator's callback gets null at once. Otherwise
            // requestP2pCommand sends the enable command with the 10 s P2P timeout and passes on
            // the SDK result, or null on an exception.
            override fun enable(enabled: Boolean, callback: (Int?) -> Unit) {
                val svc = getSettingService() ?: return callback(null)
                requestP2pCommand(callback) {
                    (svc.worker as SettingServiceWorker).enableWifiP2P(enabled)
                }
            }
            // The checks run in a fixed order and only the first failure is reported. For example,
            // with Wi-Fi off and BLE down the result is the wifi-disabled reason. null means every
            // check passed. The permission reason carries the permission name from
            // missingP2pRuntimePermission.
            override fun preflight(): String? {
                val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                if (wm == null || !wm.isWifiEnabled) return "wifi-disabled: WiFi switch is off"
                if (wifiApActive) return AP_GUARD_ERROR
                if (!isBleReady()) return "ble-disconnected"
                if (missingP2pRuntimePermission() != null) return "missing-permission:${missingP2pRuntimePermission()}"
                if (getSettingService() == null) return "no-setting-service"
                return null
            }
            override fun prepare(listener: SxP2pListener): String? {
                // The Wi-Fi transmission SDK is initialised through the OTA manager before
                // getWifiP2pApi is used. The new listener replaces any earlier one, so SDK events
                // reach only the current SxP2pListener.
                otaManager.ensureWifiSdkInited()
                unregisterP2pListener()
                // Last error reported by the SDK, appended to the unsupported-P2P result.
                val lastSdkMessage = Ref.ObjectRef<String?>()
                val sdkListener: IWifiListener = SxBridgeP2pPrepareListener(listener, lastSdkMessage)
                p2pSdkListener = sdkListener
                getWifiP2pApi().registerWifiListener(sdkListener)

                // The listener is registered before supportP2P() is asked. The message of any
                // onP2PError reported before this point is stored in lastSdkMessage and appended
                // to the reason, for example "p2p-not-supported: <message>".
                if (!getWifiP2pApi().supportP2P()) {
                    val reason = lastSdkMessage.element?.trim().orEmpty()
                    return if (reason.isEmpty()) "p2p-not-supported" else "p2p-not-supported: $reason"
                }

                // Only reached when P2P is supported: any existing group is closed before null
                // reports readiness.
                getWifiP2pApi().closeWifiP2P()
                return null
            }
            // The group name and the fixed pass are set before P2P starts, so the started group
            // uses them.
            override fun createGroup(ssidSuffix: String?) {
                getWifiP2pApi().setDirectInfo(p2pGroupName(ssidSuffix), P2P_DIRECT_PASS)
                getWifiP2pApi().startWifiP2P(true)
            }
            // Same pattern as enable. With no setting service the callback gets null; otherwise
            // the glasses are asked for their P2P IP for this ssid and password under the 10 s
            // timeout.
            override fun readIp(ssid: String, password: String, callback: (String?) -> Unit) {
                val svc = getSettingService() ?: return callback(null)
                requestP2pCommand(callback) {
                    (svc.worker as SettingServiceWorker).getWifiP2pIpAddress(ssid, password)
                }
            }
            // The listener is removed before closing, so events from the closing group are not
            // delivered. Returns false only when closeWifiP2P throws.
            override fun close(): Boolean {
                otaManager.ensureWifiSdkInited()
                unregisterP2pListener()
                try {
                    getWifiP2pApi().closeWifiP2P()
                    return true
                } catch (e: Exception) {
                    Log.w(TAG, "P2P closeWifiP2P 异常: ${e.message}")
                    return false
                }
            }
            // Gives the reason to skip the disable command, checking BLE readiness first and then
            // the setting service; null means the command can be sent.
            override fun disableSkipReason(): String? {
                if (!isBleReady()) return "ble-disconnected"
                if (getSettingService() == null) return "no-setting-service"
                return null
            }
        },
        dispatch = { complete -> mainHandler.post { complete() } },
        publish = { event ->
            channel.invokeMethod("onP2pEvent", event)
            Unit
        },
    )

    /**
     * The relay reads wifiJoinNetwork through this lambda each time it needs the joined network.
     * After releaseWifiJoin sets the field to null, new relays see no network.
     */
    private val wifiJoinRelay = SxWifiJoinRelay(context) { wifiJoinNetwork }

    /**
     * Each service getter asks the SDK singleton at call time and returns null both when the SDK
     * throws and when the returned object has the wrong type. Callers therefore only need a null
     * check. None of the getters caches its result.
     */
    private fun getBluetoothServer(): BluetoothServer? {
        return try {
            val server = SxAiGlassesSdk.getInstance().getServer(ServerTypeEnum.BLUETOOTH)
            if (server is BluetoothServer) server else null
        } catch (e: Exception) {
            Log.w(TAG, "getServer(BLUETOOTH) 失败: ${e.message}")
            null
        }
    }

    private fun getGlassesService(): GlassesService? {
        return try {
            val service = SxAiGlassesSdk.getInstance().getService(ServiceTypeEnum.GLASSES)
            if (service is GlassesService) service else null
        } catch (e: Exception) {
            Log.w(TAG, "getService(GLASSES) 失败: ${e.message}")
            null
        }
    }

    private fun getSettingService(): SettingService? {
        return try {
            val service = SxAiGlassesSdk.getInstance().getService(ServiceTypeEnum.SETTING)
            if (service is SettingService) service else null
        } catch (e: Exception) {
            Log.w(TAG, "getService(SETTING) 失败: ${e.message}")
            null
        }
    }

    private fun getTouchService(): TouchService? {
        return try {
            val service = SxAiGlassesSdk.getInstance().getService(ServiceTypeEnum.TOUCH)
            if (service is TouchService) service else null
        } catch (e: Exception) {
            Log.w(TAG, "getService(TOUCH) 失败: ${e.message}")
            null
        }
    }

    private fun getMediaService(): MediaService? {
        return try {
            val service = SxAiGlassesSdk.getInstance().getService(ServiceTypeEnum.MEDIA)
            if (service is MediaService) service else null
        } catch (e: Exception) {
            Log.w(TAG, "getService(MEDIA) 失败: ${e.message}")
            null
        }
    }

    private fun getDebugService(): DebugService? {
        return try {
            val service = SxAiGlassesSdk.getInstance().getService(ServiceTypeEnum.DEBUG)
            if (service is DebugService) service else null
        } catch (e: Exception) {
            Log.w(TAG, "getService(DEBUG) 失败: ${e.message}")
            null
        }
    }

    /**
     * This is the SDK's BLUETOOTH service, used here for the classic-audio notify and subscribe
     * calls. It is a different object from the BLUETOOTH server returned by getBluetoothServer.
     */
    private fun getAiBluetoothService(): BluetoothService? {
        return try {
            val service = SxAiGlassesSdk.getInstance().getService(ServiceTypeEnum.BLUETOOTH)
            if (service is BluetoothService) service else null
        } catch (e: Exception) {
            Log.w(TAG, "getService(BLUETOOTH) 失败: ${e.message}")
            null
        }
    }

    /**
     * Called at the top of every onMethodCall and returns at once when both flags are true. A
     * failed init leaves sdkInited false, so the next method call tries init again.
     */
    private fun ensureSdkInit() {
        if (sdkInited && statusSubscribed) return
        if (!sdkInited) try {
            val params = InitParams.Builder()
                .setLogEnable(true)
                .setGlassesType(GlassesTypeEnum.G401)
                .build()
            // The glasses type is fixed to G401, and SDK logging is turned on.
            SxAiGlassesSdk.getInstance().init(context, params)
            sdkInited = true
            Log.i(TAG, "SxAiGlassesSdk init done (G401)")
        } catch (e: Exception) {
            Log.e(TAG, "SxAiGlassesSdk init 失败: ${e.message}", e)
        }
        // Uses its own flag so the subscription is made at most once and this bridge is never
        // registered twice; a call that finds no server yet leaves it for the next call.
        if (sdkInited && !statusSubscribed) {
            try {
                getBluetoothServer()?.getWorker()?.let {
                    it.subscribeConnectStatus(this)
                    statusSubscribed = true
                }
            } catch (e: Exception) {
                Log.w(TAG, "subscribeConnectStatus 失败: ${e.message}")
            }
        }
    }

    // The Flutter method-call dispatcher of the SxBridge class. The members used here but declared
    // in the other parts of the class are listed below, one signature per line.
    //   private val otaManager: SxOtaManager
    //   private fun getBluetoothServer(): BluetoothServer?
    //   private fun getGlassesService(): GlassesService?
    //   private fun getSettingService(): SettingService?
    //   private fun getMediaService(): MediaService?
    //   private fun ensureSdkInit()
    //   private fun adbFailure(error: String): Map<String, Any?>
    //   private fun wearFailure(error: String): Map<String, Any?>
    //   private fun queryAdbStatus(result: MethodChannel.Result)
    //   private fun setAdbEnabled(enabled: Boolean, result: MethodChannel.Result)
    //   private fun setWearState(worn: Boolean, result: MethodChannel.Result)
    //   private fun refreshDiagnostics(result: MethodChannel.Result)
    //   private fun startOfficialSubscriptions(): SxSubscriptionStart
    //   private fun requestBleConnect(address: String, trigger: String): Boolean
    //   private fun doAddWifi(call: MethodCall, result: MethodChannel.Result)
    //   private fun <T> awaitSetting(tag: String, issue: () -> IRequest<T>): T?
    //   private fun wakeGlassesWifi(ssid: String, result: MethodChannel.Result)
    //   private fun wifiApFailure(error: String): Map<String, Any?>
    //   private fun connectWifiNetwork(ssid: String, pwd: String, result: MethodChannel.Result)
    //   private fun releaseWifiJoin()
    //   private fun readJoinedWifiNetworkInfo(): Map<String, Any?>
    //   private fun p2pStateMap(): Map<String, Any?>
    //   private fun readP2pNetworkInfo(): Map<String, Any?>
    //   private fun orchestrateClassicAudio(result: MethodChannel.Result)
    //   private fun removePhoneSideGlassesBonds(targetAddress: String?): Int
    //   private fun fetchDeviceInfo(result: MethodChannel.Result)
    //   private fun buildBoundList(): List<Map<String, Any>>
    /**
     * Flutter MethodChannel 入口。
     *
     * 先确保 SDK 已初始化（[ensureSdkInit]）；需要阻塞等待 worker 结果的命令走后台线程，
     * 结果经 mainHandler 回到主线程。
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        ensureSdkInit()
        when (call.method) {
            "init" -> {
                // 只记录 btAddr，返回当前 SDK 初始化状态
                pendingBtAddr = call.argument<String>("btAddr")
                // Replies with the SDK init state, which is false if init threw in the
                // ensureSdkInit call just above.
                result.success(sdkInited)
            }
            "startScan" -> {
                // Replies true once scanning has started; devices are reported later through
                // onScanResult.
                val srv = getBluetoothServer()
                if (srv == null) {
                    result.success(false)
                    return
                }
                try {
                    // This object is the scan listener. stopScan and detach pass the same object,
                    // so they stop this listener.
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
                result.success(true)
            }
            "connect", "autoConnect" -> {
                // Both method names share one path, and the method name becomes the trigger text
                // in logs. A missing or empty address is answered with false.
                val address = call.argument<String>("address")
                if (address.isNullOrEmpty()) {
                    result.success(false)
                    return
                }
                // true only means an attempt was scheduled; the connection result arrives later
                // through onConnectChange and onConnectStatus.
                result.success(requestBleConnect(address, call.method))
            }
            "disconnect" -> {
                // 先关自动重连、作废进行中的连接尝试并停官方订阅；仅在已连接时调用 worker.disconnect()，
                // 断链事件走 onConnectChange(false) 既有链路。
                bleReconnectEnabled = false
                bleTargetAddress = null
                bleAttemptInFlight = false
                // Bumping the generation makes the old attempt's delayed connect, timeout and
                // failure handler all see a stale generation and do nothing.
                bleAttemptGen++
                officialSubscriptions.stop()
                val server = getBluetoothServer()
                if (server == null) {
                    Log.w(TAG, "disconnect: BluetoothServer 不可用，按已断开回执")
                    result.success(mapOf("success" to true, "bleWasConnected" to false))
                } else {
                    // The worker calls run on a new thread. bleWasConnected is the connected()
                    // value read before disconnect is sent. If connected() throws, it is reported
                    // as false and no disconnect is sent. success is true in every branch.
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
                        // The reply is posted because this runs on the worker thread.
                        mainHandler.post {
                            result.success(mapOf("success" to true, "bleWasConnected" to reported))
                        }
                    }.start()
                }
            }
            // 忘记设备：等眼镜侧删配对记录回执后回结果，超时按失败处理。
            "remove" -> {
                // Read before it is cleared, because removePhoneSideGlassesBonds uses it to find
                // the bonded device by address. After an earlier disconnect command it is already
                // null, and only the name rules can match.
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
                    // Exactly one reply reaches Flutter. The timeout runnable and the worker
                    // thread race on replied, and whichever flips it first sends the reply.
                    // awaitSetting is bounded at 8 s, so the worker normally wins. Slow bond
                    // removal can push it past 10 s, though; false is then sent and the later
                    // result is dropped, while the bonds are still removed.
                    val timeoutRunnable = Runnable {
                        if (replied.compareAndSet(false, true)) {
                            Log.w(TAG, "remove: 眼镜侧删配对记录挂起，超时按失败兜底")
                            result.success(false)
                        }
                    }
                    mainHandler.postDelayed(timeoutRunnable, REMOVE_RECORD_TIMEOUT_MS)
                    // 删眼镜侧配对记录
                    val ok = awaitSetting("deleteBluetoothPairRecord") {
                        (service.getWorker() as SettingServiceWorker)
                            .deleteBluetoothPairRecord()
                    }
                    // 清手机侧眼镜 bond
                    val killedBonds = removePhoneSideGlassesBonds(targetAddr)
                    if (replied.compareAndSet(false, true)) {
                        mainHandler.removeCallbacks(timeoutRunnable)
                        Log.i(TAG, "remove: 眼镜侧删配对记录完成 ok=$ok + 手机侧清 bond $killedBonds 个（BLE 链路按现状保持；眼镜被连着不广播，重配对前需重启眼镜恢复广播；四击场景眼镜侧 5s 后自行重启）")
                        // ok is the SDK callback value, or null on timeout or failure, and is sent
                        // to Flutter unchanged.
                        mainHandler.post { result.success(ok) }
                    }
                }.start()
            }
            "getBoundList" -> {
                result.success(buildBoundList())
            }
            "setCustomizeWifiApInfo" -> {
                // Missing arguments become empty strings. An empty SSID is rejected, while an
                // empty password is passed on.
                val ssid = call.argument<String>("ssid") ?: ""
                val password = call.argument<String>("password") ?: ""
                val service = getSettingService()
                if (service == null || ssid.isEmpty()) {
                    // When both apply, a missing service is reported before a bad argument.
                    result.success(wifiApFailure(if (service == null) "no-setting-service" else "invalid-argument"))
                    return
                }
                // awaitSetting 阻塞等待，放到后台线程
                Thread { setCustomizeWifiApAndReply(ssid, service, password, result) }.start()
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
                        // Only the success flag goes to Flutter; the AP details are written to the
                        // log.
                        result.success(if (info != null) mapOf("success" to true) else wifiApFailure("get-wifi-ap-info-failed"))
                    }
                }.start()
            }
            "openOrCloseWifiAp" -> {
                // A missing open flag gives invalid-argument, unless the service is also missing,
                // in which case no-setting-service is reported.
                val open = call.argument<Boolean>("open")
                val service = getSettingService()
                if (open == null || service == null) {
                    result.success(wifiApFailure(if (service == null) "no-setting-service" else "invalid-argument"))
                    return
                }
                Thread { setWifiApStateAndReply(open, service, result) }.start()
            }
            "getDeviceInfo" -> {
                fetchDeviceInfo(result)
            }
            "refreshDiagnostics" -> {
                // Runs on its own thread because refreshDiagnostics blocks on a latch for up to 10
                // s and then on profile proxies.
                Thread { refreshDiagnostics(result) }.start()
            }
            "startOfficialSubscriptions" -> {
                result.success(startOfficialSubscriptions().toMap())
            }
            "stopOfficialSubscriptions" -> {
                // stop() returns the generation, which Flutter can compare with the generation
                // field of later events.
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
                    // A null value leaves lastBattery unchanged but is still sent as null. SDK
                    // failure and timeout become Flutter errors, while a thrown exception falls
                    // back to lastBattery.
                    request.setCallback(object : ResponseCallback<Int> {
                        override fun onResult(value: Int?) {
                            if (value != null) lastBattery = value
                            mainHandler.post { result.success(value) }
                        }
                        override fun onFail() { mainHandler.post { result.error("request-failed", "getBattery", null) } }
                        override fun timeOut() { mainHandler.post { result.error("request-timeout", "getBattery", null) } }
                    })
                } catch (e: Exception) {
                    Log.e(TAG, "getBattery 异常: ${e.message}", e)
                    result.success(lastBattery)
                }
            }
            "getStreamingUrl" -> {
                // Replies null when the media service is missing or awaitSetting got no value.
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
                // A missing enable argument counts as false.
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
                    // A null SDK result counts as false.
                    mainHandler.post { result.success(ok == true) }
                }.start()
            }
            "startOtaTransfer" -> {
                // OTA commands are handed to the lazily created SxOtaManager, which sends its own
                // replies except for startTransfer and closeOta.
                result.success(otaManager.startTransfer(call))
            }
            "getOtaDeviceInfo" -> {
                // 查询眼镜侧设备信息
                otaManager.getDeviceInfo(result)
            }
            "checkSupportUpgradeOta" -> {
                // 升级可用性判定
                otaManager
                    .checkSupport(
                        call.argument<String>("version") ?: "",
                        result
                    )
            }
            "startUpgradeOta" -> {
                // 升级编排
                otaManager.startUpgrade(result)
            }
            "closeOta" -> {
                // 关 OTA session
                otaManager.close()
                // After close returns, closeOta is always answered with true.
                result.success(true)
            }
            // ===== Wi-Fi 联网 =====
            "getJoinedWifiNetworkInfo" -> {
                result.success(readJoinedWifiNetworkInfo())
            }
            "getLastWifiSsid" -> {
                // 读记忆的上次 Wi-Fi SSID（SharedPreferences 同步读取），失败回空串
                val ssid = try {
                    // Synchronously reads the value stored by doAddWifi; any exception gives an
                    // empty string.
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .getString(KEY_LAST_SSID, "") ?: ""
                } catch (e: Exception) { Log.w(TAG, "读取 SSID 记忆失败: ${e.message}"); "" }
                result.success(ssid)
            }
            "connectWifiNetwork" -> {
                val ssid = call.argument<String>("ssid") ?: ""
                val pwd = call.argument<String>("password") ?: ""
                // Runs on the platform thread; connectWifiNetwork sends its own replies through
                // mainHandler.
                connectWifiNetwork(ssid, pwd, result)
            }
            "wakeGlassesWifi" -> {
                val ssid = call.argument<String>("ssid") ?: ""
                // wakeGlassesWifi makes up to seven blocking awaitSetting calls one after another,
                // each taking up to 8 s, which is why it runs on a thread.
                Thread { wakeGlassesWifi(ssid, result) }.start()
            }
            "disconnectWifiNetwork" -> {
                // Drops the joined network, closes the relays and unregisters the network
                // callback; always answered with success.
                releaseWifiJoin()
                Log.i(TAG, "disconnectWifiNetwork → 已释放网络请求与 per-connection 中继")
                result.success(mapOf("success" to true))
            }
            "addWifi" -> {
                doAddWifi(call, result)
            }
            // ===== Wi-Fi P2P =====
            "startP2pGroup" -> {
                // The coordinator calls the reply lambda, and its dispatch posts completions
                // through mainHandler.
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
                // Missing ports default to 0 and are passed to the relay as they are.
                val listenPort = call.argument<Int>("listenPort") ?: 0
                val forwardPort = call.argument<Int>("forwardPort") ?: 0
                result.success(wifiJoinRelay.startInRelay(listenPort, forwardPort))
            }
            "stopWifiJoinTcpServerRelay" -> {
                val listenPort = call.argument<Int>("listenPort") ?: 0
                // A port of 0 or less is answered with false without asking the relay.
                val ok = listenPort > 0 && wifiJoinRelay.stopInRelay(listenPort)
                result.success(mapOf("success" to ok))
            }
            "ensureWifiJoinTcpRelay" -> {
                // 后台线程建立出端中继，主线程回结果
                val targetIp = call.argument<String>("targetIp") ?: ""
                val targetPort = call.argument<Int>("targetPort") ?: 0
                // ensureOutRelay runs on a thread, and its result map is posted back.
                Thread {
                    val resMap = wifiJoinRelay.ensureOutRelay(targetIp, targetPort)
                    mainHandler.post { result.success(resMap) }
                }.start()
            }
            // ===== 经典蓝牙音频 =====
            "connectClassicAudio" -> {
                // The orchestration blocks for many seconds in all (notify, bond and link waits,
                // sleeps), so it runs on a new thread. A second call made during a run replies
                // busy.
                Thread { orchestrateClassicAudio(result) }.start()
            }
            // ===== ADB =====
            "getAdbEnableStatus" -> queryAdbStatus(result)
            "setAdbEnabled" -> {
                val enabled = call.argument<Boolean>("enabled")
                // A missing enabled flag is answered with the ADB failure map instead of calling
                // the coordinator.
                if (enabled == null) result.success(adbFailure("invalid-argument"))
                else setAdbEnabled(enabled, result)
            }
            // ===== 佩戴状态 =====
            "setWearState" -> {
                val worn = call.argument<Boolean>("worn")
                if (worn == null) result.success(wearFailure("invalid-argument"))
                else setWearState(worn, result)
            }
            else -> result.notImplemented()
        }
    }

    /** Map a (possibly-null) boolean SDK result to a Flutter reply — null/false ⇒ false. */
    private fun replyIsTrue(result: MethodChannel.Result, v: Boolean?) =
        result.success(v == true)

    /** Reply with `{success, bleWasConnected}`. */
    private fun replySuccessWithBle(result: MethodChannel.Result, alive: Boolean) =
        result.success(mapOf("success" to true, "bleWasConnected" to alive))

    /** Opens or closes the glasses' Wi-Fi AP, then replies on the main thread. */
    private fun setWifiApStateAndReply(enable: Boolean, service: SettingService, result: MethodChannel.Result) {
        // wifiApActive changes only when the SDK returned AP info; a failed or timed-out call
        // keeps the previous value. Example: open=true with info returned sets the flag, and every
        // later addWifi is refused with ap-mode-active until a close succeeds.
        val info = awaitSetting("openOrCloseWifiAp") {
            (service.worker as SettingServiceWorker).openOrCloseWifiAp(enable)
        }
        Log.i(TAG, "openOrCloseWifiAp($enable) → $info")
        if (info != null) {
            wifiApActive = enable
        }
        mainHandler.post { replyWifiAp(result, info) }
    }

    /**
     * success is simply whether AP info came back.
     */
    private fun replyWifiAp(result: MethodChannel.Result, info: WifiApInfoMessage.WifiApInfo?) =
        result.success(wifiApMap(info != null, info))

    /** Sets a custom AP ssid and key on the glasses, then replies on the main thread. */
    private fun setCustomizeWifiApAndReply(
        ssid: String,
        service: SettingService,
        key: String,
        result: MethodChannel.Result
    ) {
        // The SDK answers with a code, and only 0 counts as success; null is reported as -1.
        // Example: code 3 gives success false with code 3, and a timeout gives success false with
        // code -1.
        val code = awaitSetting("setCustomizeWifiApInfo") {
            (service.worker as SettingServiceWorker).setCustomizeWifiApInfo(ssid, key)
        }
        Log.i(TAG, "setCustomizeWifiApInfo ssid=$ssid → code=$code")
        mainHandler.post { replyCustomizeWifiAp(result, code) }
    }

    private fun replyCustomizeWifiAp(result: MethodChannel.Result, code: Int?) =
        result.success(wifiApMap(code == 0, null, code ?: -1))

    /** Enables or disables media streaming, then replies on the main thread. */
    private fun enableStreamingAndReply(enable: Boolean, service: MediaService, result: MethodChannel.Result) {
        val enabled = awaitSetting("enableStreaming") {
            (service.worker as MediaServiceWorker).enableStreaming(enable)
        }
        Log.i(TAG, "enableStreaming($enable) → $enabled")
        mainHandler.post { replyIsTrue(result, enabled) }
    }

    /** Reply with an SDK result code — null ⇒ -1. */
    private fun replyCode(result: MethodChannel.Result, code: Int?) =
        result.success(code ?: -1)

    /**
     * Ready means three things hold: an address is recorded, the watchdog has not declared the
     * device dead, and either the SDK worker or the system GATT table reports the device
     * connected. This gates ADB, wear, diagnostics, official subscriptions, the P2P checks and the
     * P2P keepalive.
     */
    private fun isBleReady(): Boolean {
        val connectedAddress = connectedAddress ?: return false
        return !watchdogDead && isBleAlive(connectedAddress)
    }

    /**
     * Uses the same keys as a successful ADB result, filled with nulls, so Flutter reads one
     * shape.
     */
    private fun adbFailure(error: String): Map<String, Any?> =
        mapOf("success" to false, "enabled" to null, "code" to null, "error" to error)

    private fun wearFailure(error: String): Map<String, Any?> =
        mapOf(
            "success" to false,
            "wearStatus" to null,
            "expandStatus" to null,
            "accepted" to null,
            "error" to error
        )

    /**
     * A new coordinator is built on each call. When BLE is not ready the reason is
     * ble-disconnected, even if the service is also missing. When BLE is ready but there is no
     * setting service, the reason is no-setting-service.
     */
    private fun queryAdbStatus(result: MethodChannel.Result) {
        val coordinator = createAdbCoordinator()
        if (isBleReady() && coordinator != null) {
            coordinator.query { value ->
                Log.i(
                    TAG,
                    "D28 ADB query success=${value.success} enabled=${value.enabled} code=${value.code} " +
                        "error=${value.error.ifEmpty { "none" }}"
                )
                // The coordinator's callback thread is not assumed to be the main thread, so the
                // reply is posted.
                mainHandler.post { result.success(value.toMap()) }
            }
            return
        }
        result.success(adbFailure(if (!isBleReady()) "ble-disconnected" else "no-setting-service"))
    }

    private fun setAdbEnabled(enabled: Boolean, result: MethodChannel.Result) {
        val coordinator = createAdbCoordinator()
        if (isBleReady() && coordinator != null) {
            coordinator.set(enabled) { value ->
                Log.i(
                    TAG,
                    "D28 ADB set target=$enabled success=${value.success} enabled=${value.enabled} " +
                        "code=${value.code} error=${value.error.ifEmpty { "none" }}"
                )
                mainHandler.post { result.success(value.toMap()) }
            }
            return
        }
        result.success(adbFailure(if (!isBleReady()) "ble-disconnected" else "no-setting-service"))
    }

    /**
     * Returns null without a setting service; the gateway receives both the service and this
     * bridge.
     */
    private fun createAdbCoordinator(): SxAdbCoordinator? {
        val settingService = getSettingService() ?: return null
        return SxAdbCoordinator(SxBridgeAdbGateway(settingService, this))
    }

    private fun setWearState(worn: Boolean, result: MethodChannel.Result) {
        val coordinator = createWearCoordinator()
        if (isBleReady() && coordinator != null) {
            coordinator.set(worn) { value ->
                Log.i(
                    TAG,
                    "D28 wear set target=$worn success=${value.success} wear=${value.wearStatus} " +
                        "expand=${value.expandStatus} accepted=${value.accepted} " +
                        "error=${value.error.ifEmpty { "none" }}"
                )
                mainHandler.post { result.success(value.toMap()) }
            }
            return
        }
        // service-unavailable covers a missing glasses service and a missing debug service alike.
        result.success(wearFailure(if (!isBleReady()) "ble-disconnected" else "service-unavailable"))
    }

    /**
     * Both the glasses service and the debug service are needed; if either is missing the result
     * is null.
     */
    private fun createWearCoordinator(): SxWearCoordinator? {
        val glassesService = getGlassesService() ?: return null
        val debugService = getDebugService() ?: return null
        return SxWearCoordinator(SxBridgeWearGateway(debugService, this, glassesService))
    }

    /**
     * Internal factory that wraps a lambda into an SxBridgeSdkCallback for code in this package.
     */
    internal fun <T> sdkCallback(function: (SxAsyncResult<T>) -> Unit) = SxBridgeSdkCallback(function)

    /** Collects all diagnostic values, waiting up to 10 s for the 19 requests, and replies on the main thread. */
    private fun refreshDiagnostics(result: MethodChannel.Result) {
        // Runs on a worker thread and posts every reply. BLE readiness is checked first, then both
        // services.
        if (!isBleReady()) {
            mainHandler.post { result.success(mapOf("success" to false, "error" to "ble-disconnected")) }
            return
        }
        val glassesService = getGlassesService()
        val settingService = getSettingService()
        if (glassesService == null || settingService == null) {
            mainHandler.post { result.success(mapOf("success" to false, "error" to "service-unavailable")) }
            return
        }
        // Callbacks can arrive on SDK threads, so results and failed keys go into concurrent
        // collections.
        val values = ConcurrentHashMap<String, Any>()
        val errors = ConcurrentHashMap.newKeySet<String>()
        val latch = CountDownLatch(DIAGNOSTIC_REQUEST_COUNT)
        collectDiagnostic("firmwareVersion", {
            (glassesService.worker as GlassesServiceWorker).firmwareVersion
        }, values, errors, latch)
        collectDiagnostic("systemVersion", {
            (glassesService.worker as GlassesServiceWorker).systemVersion
        }, values, errors, latch)
        collectDiagnostic("model", {
            (glassesService.worker as GlassesServiceWorker).glassesModel
        }, values, errors, latch)
        collectDiagnostic("battery", {
            (glassesService.worker as GlassesServiceWorker).batteryValue
        }, values, errors, latch)
        collectDiagnostic("chargingStatus", {
            (glassesService.worker as GlassesServiceWorker).batteryStatus
        }, values, errors, latch)
        collectDiagnostic("wearStatus", {
            (glassesService.worker as GlassesServiceWorker).glassesWearStatus
        }, values, errors, latch)
        collectDiagnostic("expandStatus", {
            (glassesService.worker as GlassesServiceWorker).glassesExpandStatus
        }, values, errors, latch)
        collectDiagnostic("cameraStatus", {
            (glassesService.worker as GlassesServiceWorker).cameraStatus
        }, values, errors, latch)
        collectDiagnostic("microphoneStatus", {
            (glassesService.worker as GlassesServiceWorker).microphoneStatus
        }, values, errors, latch)
        collectDiagnostic("networkAvailable", {
            (glassesService.worker as GlassesServiceWorker).checkNetworkIsAvailable()
        }, values, errors, latch)
        collectDiagnostic("classicAddress", {
            (glassesService.worker as GlassesServiceWorker).bluetoothAddress
        }, values, errors, latch)
        collectDiagnostic("batteryTemperature", {
            (settingService.worker as SettingServiceWorker).batteryTemperature
        }, values, errors, latch)
        collectDiagnostic("motherboardTemperature", {
            (settingService.worker as SettingServiceWorker).motherboardTemperature
        }, values, errors, latch)
        collectDiagnostic("availableStorageKb", {
            (settingService.worker as SettingServiceWorker).availableMemorySpace
        }, values, errors, latch)
        collectDiagnostic("wifiSwitchStatus", {
            (settingService.worker as SettingServiceWorker).wifiSwitchStatus
        }, values, errors, latch)
        collectDiagnostic("wifiInfo", {
            (settingService.worker as SettingServiceWorker).connectWifiInfo
        }, values, errors, latch)
        collectDiagnostic("lightSleepSeconds", {
            (settingService.worker as SettingServiceWorker).lightSleepTime
        }, values, errors, latch)
        collectDiagnostic("deepSleepSeconds", {
            (settingService.worker as SettingServiceWorker).deepSleepTime
        }, values, errors, latch)
        collectDiagnostic("wearDeepSleepEnabled", {
            (settingService.worker as SettingServiceWorker).isEnableWearDeepSleepMode()
        }, values, errors, latch)
        // completed is false if any of the 19 requests had not settled within 10 s; values that
        // did arrive are still reported. Example: 18 keys settle and wifiInfo never does. The
        // report keeps those 18 keys with success false and error diagnostic-timeout.
        val completed = latch.await(DIAGNOSTIC_WAIT_SECONDS, TimeUnit.SECONDS)
        // wifiInfo and classicAddress are taken out of the values, so neither raw object reaches
        // the report. Wi-Fi is flattened into wifiSsid and wifiStatus, and the classic address is
        // used only to probe the audio profiles.
        val wifiInfo = values.remove("wifiInfo") as? WifiInfoMessage.WifiInfo
        // A blank classic address from the glasses falls back to the last known one.
        val classicAddress = (values.remove("classicAddress") as? String)
            ?.takeUnless { it.isBlank() }
            ?: lastClassicMac
        val audioProfiles = probeAudioProfiles(classicAddress)
        val report = HashMap<String, Any?>()
        report.putAll(values)
        report.putAll(audioProfiles)
        // Example: every request settles, but battery failed and cameraStatus timed out. The
        // result is success false and error "diagnostic-failed:battery,cameraStatus", with the
        // keys sorted.
        report["success"] = completed && errors.isEmpty()
        report["error"] = when {
            !completed -> "diagnostic-timeout"
            errors.isNotEmpty() -> "diagnostic-failed:" + errors.sorted().joinToString(",")
            else -> ""
        }
        report["receivedAt"] = System.currentTimeMillis()
        report["wifiSsid"] = wifiInfo?.ssid ?: ""
        report["wifiStatus"] = wifiInfo?.status
        (report["battery"] as? Int)?.let { lastBattery = it }
        mainHandler.post { result.success(report) }
    }

    /**
     * All four keys are always present. They stay null when there is no adapter, no address or an
     * invalid address. The profile states are BluetoothProfile STATE_* values, read through
     * proxies that are closed after each read.
     */
    private fun probeAudioProfiles(address: String?): Map<String, Any?> {
        val result = hashMapOf<String, Any?>(
            "a2dpState" to null,
            "hfpState" to null,
            "scoAudioState" to null,
            "scoOn" to null
        )
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter ?: return result
        val device = try {
            address?.takeIf { it.isNotBlank() }?.let { adapter.getRemoteDevice(it) }
        } catch (e: Exception) {
            Log.w(TAG, "音频 profile 地址无效: ${e.message}")
            null
        } ?: return result

        result["a2dpState"] = getProfileConnectionState(
            adapter = adapter,
            device = device,
            profile = BluetoothProfile.A2DP,
            classType = BluetoothA2dp::class.java
        )
        getProfileProxy(adapter, BluetoothProfile.HEADSET, BluetoothHeadset::class.java)?.let { headset ->
            try {
                result["hfpState"] = headset.getConnectionState(device)
                // HFP/SCO 是麦克风上行通道；这里用 hidden API 读 SCO 状态。
                result["scoAudioState"] = getHeadsetAudioState(headset, device)
            } finally {
                adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset)
            }
        }
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // null when there is no AudioManager.
        result["scoOn"] = audio?.isBluetoothScoOn
        return result
    }

    // 通过反射调用隐藏的 BluetoothHeadset.getAudioState
    private fun getHeadsetAudioState(headset: BluetoothHeadset, device: BluetoothDevice): Int? {
        // null when the hidden method is absent, throws or returns something other than an Int.
        return try {
            val method = headset.javaClass.getMethod("getAudioState", BluetoothDevice::class.java)
            method.invoke(headset, device) as? Int
        } catch (e: Exception) {
            Log.d(TAG, "HFP SCO audio state unavailable: ${e.message}")
            null
        }
    }

    /**
     * Returns null when no proxy arrives within getProfileProxy's wait. The proxy is closed even
     * if the read throws.
     */
    private fun <T : BluetoothProfile> getProfileConnectionState(
        adapter: BluetoothAdapter,
        device: BluetoothDevice,
        profile: Int,
        classType: Class<T>
    ): Int? {
        val proxy = getProfileProxy(adapter, profile, classType) ?: return null
        return try {
            proxy.getConnectionState(device)
        } finally {
            adapter.closeProfileProxy(profile, proxy)
        }
    }

    /**
     * If building the request or setting its callback throws, the key is settled at once as an
     * error. The latch still gets its count, so refreshDiagnostics does not wait out the full 10 s
     * for that key.
     */
    private fun <T> collectDiagnostic(
        key: String,
        requestProvider: () -> IRequest<T>,
        values: ConcurrentHashMap<String, Any>,
        errors: MutableSet<String>,
        latch: CountDownLatch
    ) {
        val done = AtomicBoolean(false)

        try {
            // Each diagnostic request times out after 8 seconds, which should end in timeOut and
            // settle the key.
            requestProvider().setTimeOutSecond(SDK_REQUEST_TIMEOUT_SECONDS).setCallback(SxBridgeCollectDiagnosticCallback(done, errors, key, values, latch))
        } catch (e: Exception) {
            Log.w(TAG, "诊断请求 $key 异常: ${e.message}")
            finish(done, errors, key, values, latch)
        }
    }

    /**
     * Fails with the current generation and a reason, checked in this order: no connected address
     * or BLE not ready, then each missing service. Otherwise the subscription lifecycle decides
     * whether to start new subscriptions or keep the running ones.
     */
    private fun startOfficialSubscriptions(): SxSubscriptionStart {
        val address = connectedAddress
        if (address.isNullOrBlank() || !isBleReady()) {
            return SxSubscriptionStart(false, officialSubscriptions.currentGeneration(), false, "ble-disconnected")
        }
        val service = getGlassesService()
            ?: return SxSubscriptionStart(false, officialSubscriptions.currentGeneration(), false, "no-glasses-service")
        val settingService = getSettingService()
            ?: return SxSubscriptionStart(false, officialSubscriptions.currentGeneration(), false, "no-setting-service")
        val touchService = getTouchService()
            ?: return SxSubscriptionStart(false, officialSubscriptions.currentGeneration(), false, "no-touch-service")
        // The block receives the new generation and the address. Every event carries both, so
        // publishOfficialEvent can discard events that arrive after a stop. The block returns one
        // cancel action per request, 15 in all.
        val result = officialSubscriptions.start(address) { generation, eventAddress ->
            val requests = mutableListOf<IRequest<*>>()
            try {
                // Battery events also refresh lastBattery before they are published.
                requests += subscribeOfficial("battery", (service.worker as GlassesServiceWorker).batteryValue, generation, eventAddress) {
                    lastBattery = it
                    it
                }
                requests += subscribeOfficial("charging", (service.worker as GlassesServiceWorker).batteryStatus, generation, eventAddress) { it }
                requests += subscribeOfficial("wear", (service.worker as GlassesServiceWorker).glassesWearStatus, generation, eventAddress) { it }
                requests += subscribeOfficial("expand", (service.worker as GlassesServiceWorker).glassesExpandStatus, generation, eventAddress) { it }
                requests += subscribeOfficial("camera", (service.worker as GlassesServiceWorker).cameraStatus, generation, eventAddress) { it }
                requests += subscribeOfficial("microphone", (service.worker as GlassesServiceWorker).microphoneStatus, generation, eventAddress) { it }
                requests += subscribeOfficial("networkAvailable", (service.worker as GlassesServiceWorker).checkNetworkIsAvailable(), generation, eventAddress) { it }
                requests += subscribeOfficial("deepSleep", (service.worker as GlassesServiceWorker).subscribeEnterDeepSleep(), generation, eventAddress) { it }
                requests += subscribeOfficial("adbEnabled", (settingService.worker as SettingServiceWorker).adbEnableStatus, generation, eventAddress) { it }
                requests += subscribeOfficial("wifiSwitch", (settingService.worker as SettingServiceWorker).wifiSwitchStatus, generation, eventAddress) { it }
                // Wi-Fi info is turned into a plain map so it can cross the MethodChannel.
                requests += subscribeOfficial("wifiInfo", (settingService.worker as SettingServiceWorker).connectWifiInfo, generation, eventAddress) {
                    mapOf("ssid" to it.ssid, "status" to it.status)
                }
                requests += subscribeOfficial("lightSleepTime", (settingService.worker as SettingServiceWorker).lightSleepTime, generation, eventAddress) { it }
                requests += subscribeOfficial("deepSleepTime", (settingService.worker as SettingServiceWorker).deepSleepTime, generation, eventAddress) { it }
                requests += subscribeOfficial("wearDeepSleepMode", (settingService.worker as SettingServiceWorker).isEnableWearDeepSleepMode, generation, eventAddress) { it }
                requests += subscribeOfficial("touch", (touchService.worker as TouchServiceWorker).subscribeTouchEvent(), generation, eventAddress) { it }
                requests.map { request -> { request.cancel() } }
            } catch (e: Exception) {
                // If a later subscription throws, the ones already made are cancelled before the
                // exception is passed on, so no partial set keeps firing.
                requests.forEach { request -> runCatching { request.cancel() } }
                throw e
            }
        }
        Log.i(TAG, "D28 官方订阅 start success=${result.success} generation=${result.generation} reused=${result.reused}")
        return result
    }

    /**
     * setAlways is applied before the callback, as with the classic-audio subscriptions. The
     * callback object carries the event type, transform, generation and address, so each event can
     * be filtered and shaped before it is published.
     */
    private fun <T> subscribeOfficial(
        eventType: String,
        request: IRequest<T>,
        generation: Int,
        address: String,
        transform: (T) -> Any? = { it }
    ): IRequest<T> {
        return request.setAlways().setCallback(SxBridgeSubscribeOfficialCallback(eventType, this, transform, generation, address))
    }

    internal fun publishOfficialEvent(eventType: String, value: Any?, generation: Int, address: String) {
        mainHandler.post {
            // Checked on the main thread, in order with stop(). Once a stop has been handled, no
            // event from that generation or from a different address reaches Flutter.
            if (!officialSubscriptions.accepts(generation, address)) return@post
            val data = mapOf(
                "eventType" to eventType,
                "value" to value,
                "receivedAt" to System.currentTimeMillis(),
                "generation" to generation
            )
            // Touch events go to their own Flutter method; all other event types share
            // updateSxOfficialStatus.
            if (eventType == "touch") {
                plugin.notifyFlutter("updateSxOfficialTouch", data)
            } else {
                plugin.notifyFlutter("updateSxOfficialStatus", data)
            }
        }
    }

    /**
     * Masks addresses for logs only: "AA:BB:CC:DD:EE:FF" becomes "AA:BB…FF", and null or empty
     * gives "?".
     */
    private fun maskAddr(address: String?): String {
        if (address.isNullOrEmpty()) return "?"
        return "${address.take(5)}…${address.takeLast(2)}"
    }

    // ---------- 显式连接请求统一入口 ----------
    // 记录目标地址、重置重连退避，注册蓝牙状态广播后安排一次 BLE 连接尝试。
    private fun requestBleConnect(address: String, trigger: String): Boolean {
        // Returns false without changing any state when there is no server or getRemoteDevice
        // rejects the address.
        val server = getBluetoothServer()
        if (server == null) {
            Log.w(TAG, "SxBLE[$trigger] BluetoothServer 不可用，无法连接 ${maskAddr(address)}")
            return false
        }
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter
        val device = adapter?.let {
            try {
                it.getRemoteDevice(address)
            } catch (e: Exception) {
                null
            }
        }
        if (device == null) {
            Log.w(TAG, "SxBLE[$trigger] getRemoteDevice null: ${maskAddr(address)}")
            return false
        }

        // 换眼镜时提前撤官方订阅，复连后的新订阅绑定新地址。
        if (!connectedAddress.equals(address, ignoreCase = true)) {
            officialSubscriptions.stop()
        }
        bleTargetAddress = address
        // The address is recorded before any connection exists, so getBoundList and isBleReady
        // already refer to it. The name keeps its old value when the device has none.
        connectedAddress = address
        connectedName = device.name ?: connectedName
        // 用户显式请求重新连接，也视作"恢复主动重连模式"。
        bleReconnectEnabled = true
        // An explicit request restarts the backoff at 3 s.
        bleBackoffStep = 0

        registerBleStateReceiver()
        Log.i(
            TAG,
            "SxBLE[$trigger] 显式连接请求 target=${maskAddr(address)} btOn=${adapter?.isEnabled == true}"
        )
        // The attempt is posted to the main thread, so this method returns true before any gate in
        // scheduleBleAttempt has been checked.
        scheduleBleAttempt(trigger)
        return true
    }

    /**
     * All reconnect state is read and changed inside this post on the main thread, in order with
     * onBleAttemptFailed and settleBleAttemptOnConnect. The gates run in this order: reconnect
     * disabled, no target, an attempt in flight, Bluetooth off, target already alive.
     */
    private fun scheduleBleAttempt(trigger: String) {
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
            // Nothing is retried while Bluetooth is off; the STATE_ON broadcast schedules the next
            // attempt.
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

    /**
     * Runs on the main thread, called from scheduleBleAttempt. The early returns below come before
     * the generation changes, so those calls arm no timeout and change no state.
     */
    private fun startBleAttempt(target: String, trigger: String) {
        val worker = getBluetoothServer() ?: return
        // 用 adapter.getRemoteDevice 拿真实 BluetoothDevice
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            ?: return
        val adapter = manager.adapter ?: return
        val device: BluetoothDevice = try {
            adapter.getRemoteDevice(target)
        } catch (e: Exception) {
            null
        } ?: return

        // 单进程单飞：递增代次，登记在途
        bleAttemptGen++
        val gen = bleAttemptGen
        // From here until the attempt settles or fails, new schedules are skipped. gen identifies
        // this attempt in every delayed runnable below.
        bleAttemptInFlight = true
        Log.i(TAG, "SxBLE 开始尝试 gen=$gen trigger=$trigger target=${maskAddr(target)} backoffStep=$bleBackoffStep")

        // 发起 connect：
        // 1) worker 仍悬挂在连时先 disconnect，bleHangingDisconnectGen 标记作废期，忽略由此产生的断开回调。
        // 2) 过 2s 再 connect；另起 35s 超时：超时未回调即视为本次失败。
        // 3) worker.connect 异常按失败走退避。
        try {
            // Reached when BLE was judged not alive but the worker still reports connected, so the
            // link is dropped first. The disconnect callback that follows is ignored while
            // bleHangingDisconnectGen equals this generation.
            if (worker.getWorker().connected()) {
                Log.i(TAG, "SxBLE gen=$gen worker 悬挂在连，先断开再重连")
                // 断开前登记作废期，吞掉这次主动断开引起的 false
                bleHangingDisconnectGen = gen
                worker.getWorker().disconnect()
                // After 2 s the connect is sent only if this attempt is still current and in
                // flight. A disconnect command or a newer attempt in between cancels it.
                mainHandler.postDelayed({
                    if (bleAttemptGen != gen || !bleAttemptInFlight) return@postDelayed
                    bleHangingDisconnectGen = -1 // 作废期过，放行这次尝试自己的失败处理
                    try {
                        worker.getWorker().connect(device)
                    } catch (e: Exception) {
                        Log.e(TAG, "SxBLE gen=$gen worker.connect 异常: ${e.message}", e)
                        onBleAttemptFailed(gen, "connect-异常")
                    }
                }, 2000)
            } else {
                // Normal path: connect at once; success and failure arrive through
                // onConnectChange.
                worker.getWorker().connect(device)
            }
        } catch (e: Exception) {
            Log.e(TAG, "SxBLE gen=$gen worker.connect 异常: ${e.message}", e)
            onBleAttemptFailed(gen, "connect-异常")
            return
        }
        // 超时闸：35s 内未收到接入/失败回调 → 视为本次尝试失败
        mainHandler.postDelayed({
            if (bleAttemptGen == gen && bleAttemptInFlight) {
                Log.w(TAG, "SxBLE gen=$gen 尝试超时（35s 无连接回调）")
                onBleAttemptFailed(gen, "attempt-timeout")
            }
        }, BLE_ATTEMPT_TIMEOUT_MS)
    }

    /** 失败出口：清在途 + 进退避 + 延迟后重新调度（带代次闸，杜绝旧失败打穿新周期）。 */
    private fun onBleAttemptFailed(gen: Int, reason: String) {
        // Posted so that it always runs on the main thread. A stale generation, or an attempt that
        // already settled, makes it a no-op, so one attempt counts at most one failure. The retry
        // goes through scheduleBleAttempt, which checks every gate again after the delay.
        mainHandler.post {
            if (bleAttemptGen != gen || !bleAttemptInFlight) return@post
            bleAttemptInFlight = false
            val i = bleBackoffStep.coerceAtMost(BLE_BACKOFF_STEPS_MS.size - 1)
            val delay = BLE_BACKOFF_STEPS_MS[i]
            bleBackoffStep++
            Log.i(TAG, "SxBLE gen=$gen 失败 reason=$reason，${delay / 1000}s 后重试（档位 $bleBackoffStep）")
            mainHandler.postDelayed({ scheduleBleAttempt("backoff") }, delay)
        }
    }

    /**
     * Called on the main thread after a real connect. lastClockSyncAt is updated before the
     * service check, so a skipped sync also starts the 60 s window. Example: a sync at t=0, a
     * reconnect at t=40 s is skipped, and one at t=61 s syncs again. The glasses receive phone
     * time plus 3.5 s with the phone's default time zone id.
     */
    private fun syncGlassesClockAfterConnect() {
        val now = System.currentTimeMillis()
        if (now - lastClockSyncAt < CLOCK_SYNC_MIN_INTERVAL_MS) return
        lastClockSyncAt = now
        val service = getSettingService() ?: run {
            Log.w(TAG, "SxBLE 时钟对齐跳过：SETTING 服务不可用"); return
        }
        // 在后台线程阻塞等待命令回调，不卡主线程
        Thread {
            // IRequest 返回的是受理码，不代表真实生效；注入时间补偿 3500ms。
            val offsetMs = CLOCK_SYNC_LINK_COMPENSATION_MS
            val T0 = System.currentTimeMillis()
            val code = awaitSetting("setSystemTime") {
                (service.worker as SettingServiceWorker).setSystemTime(System.currentTimeMillis() + offsetMs, TimeZone.getDefault().id)
            }
            val T1 = System.currentTimeMillis()
            Log.i(TAG, "SxBLE 时钟对齐 setSystemTime → code=$code 链路≈${T1 - T0}ms（0=受理；补偿${offsetMs}ms，真实生效以取图恢复为准）")
        }.start()
    }

    /**
     * Runs on the main thread. A connect clears the in-flight attempt and the backoff. A
     * disconnect during an attempt fails it, except when it is the self-caused drop of a hanging
     * link. A disconnect while idle restarts the loop if reconnect is still enabled and a target
     * is set; the disconnect command clears both, so no reconnect follows it.
     */
    private fun settleBleAttemptOnConnect(connected: Boolean) {
        if (connected) {
            if (bleAttemptInFlight) {
                Log.i(TAG, "SxBLE gen=$bleAttemptGen 真实连接成功，结算在途尝试并复位退避")
                bleAttemptInFlight = false
            }
            bleBackoffStep = 0
            // 连接后顺带给眼镜对一次系统时间
            syncGlassesClockAfterConnect()
        } else if (bleAttemptInFlight) {
            // 作废期内（主动断开悬挂连接）的 false 忽略，其余视为本次尝试失败
            if (bleAttemptGen != bleHangingDisconnectGen) {
                // Fails the current generation, which schedules the next attempt after the backoff
                // delay.
                onBleAttemptFailed(bleAttemptGen, "onConnectChange(false)")
            }
        } else if (bleReconnectEnabled && bleTargetAddress != null) {
            // 空闲态断开：重新调度重连
            scheduleBleAttempt("disconnected")
        }
    }

    /** 注册手机蓝牙开关广播：开启→复位退避并重新调度；关闭→作废在途尝试等待重开 */
    private fun registerBleStateReceiver() {
        // Registered once per bridge, on the first explicit connect, and kept until detach.
        if (bleStateReceiver != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                if (intent?.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                    BluetoothAdapter.STATE_ON -> {
                        Log.i(TAG, "SxBLE 手机蓝牙开启：复位退避并恢复重连")
                        // Turning Bluetooth back on restarts the backoff at 3 s and schedules at
                        // once; scheduleBleAttempt still checks reconnect and target.
                        mainHandler.post { bleBackoffStep = 0; scheduleBleAttempt("bluetooth-on") }
                    }
                    BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF -> {
                        Log.i(TAG, "SxBLE 手机蓝牙关闭：作废在途尝试，挂起重连调度")
                        // Turning off only drops the in-flight mark. The old attempt's timeout
                        // then finds it false and does nothing, and the next STATE_ON starts a
                        // fresh attempt.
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

    // ── Wi-Fi 配网 ────────────────────────────────────────────────
    private fun doAddWifi(call: MethodCall, result: MethodChannel.Result) {
        // AP 模式开启中拒绝 STA 配网：配网命令会拆 AP 拓扑并拉回 STA。
        // 拒绝→不发命令，返回 error 标记。
        if (wifiApActive) {
            Log.w(TAG, "addWifi: AP 模式开启中，拒绝 STA 配网（8582/8583 会拆 AP 拓扑拉回 STA）error=ap-mode-active")
            result.success(emptyResult(success = false) + ("error" to "ap-mode-active"))
            return
        }
        // Missing arguments are sent as empty strings.
        val ssid = call.argument<String>("ssid") ?: ""
        val password = call.argument<String>("password") ?: ""

        val wifiService = getSettingService()

        // 持久化最近配网的 SSID
        if (ssid.isNotEmpty()) {
            // The SSID is stored before the service check and before any result, so even a failed
            // attempt updates the remembered SSID.
            try {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().putString(KEY_LAST_SSID, ssid).apply()
            } catch (e: Exception) {
                Log.w(TAG, "SSID 持久化失败: ${e.message}")
            }
        }

        // Without a setting service the reply is the failure map, not an error.
        if (wifiService == null) {
            result.success(emptyResult(success = false))
            return
        }
        // Only status 0 counts as connected. onFail and timeOut become Flutter errors rather than
        // a map, so Flutter receives either shape.
        try {
            // 配网链路耗时较长，超时放宽至 30s
            (wifiService.worker as SettingServiceWorker).addWifi(ssid, password)
                .setTimeOutSecond(30)
                .setCallback(object : ResponseCallback<Int> {
                    override fun onResult(status: Int?) {
                        Log.i(TAG, "addWifi 回调 status=$status ssid=$ssid")
                        val connected = status != null && status == 0
                        mainHandler.post { result.success(emptyResult(success = connected)) }
                    }
                    override fun onFail() { mainHandler.post { result.error("request-failed", "addWifi", null) } }
                    override fun timeOut() { mainHandler.post { result.error("request-timeout", "addWifi", null) } }
                })
        } catch (e: Exception) {
            Log.e(TAG, "addWifi 异常: ${e.message}", e)
            result.success(emptyResult(success = false))
        }
    }

    /**
     * deviceIp and gatewayIp are always empty strings here; only success varies.
     */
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
        // The SDK timeout is 6 s, below the 8 s await, so a responding SDK releases the latch
        // first; the await bound covers a callback that never arrives. The result is cast to T
        // unchecked, and any exception becomes null. This blocks the calling thread, so callers
        // run it off the main thread.
        return try {
            val latch = CountDownLatch(1)
            // The box lets the callback hand its value over from another thread. CountDownLatch
            // countDown and await make that value visible to the waiting thread.
            val result = Ref.ObjectRef<Any?>()
            @Suppress("UNCHECKED_CAST")
            issue().setTimeOutSecond(6).setCallback(SxBridgeAwaitSettingCallback(result, latch) as ResponseCallback<T>)
            // A timeout or failure releases the latch at once and leaves null; if no callback
            // arrives within 8s, null is returned as well.
            latch.await(8, TimeUnit.SECONDS)
            @Suppress("UNCHECKED_CAST")
            result.element as T?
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
            // The refusal is posted because this runs on a worker thread.
            Log.w(TAG, "wakeGlassesWifi: AP 模式开启中，拒绝 STA 唤醒链（openOrCloseWifi/connectSavedWifi 会拆 AP 拓扑）reason=ap-mode-active")
            mainHandler.post { result.success(mapOf("success" to false, "reason" to "ap-mode-active")) }
            return
        }
        val service = getSettingService() ?: run {
            mainHandler.post { result.success(mapOf("success" to false, "reason" to "no-service")) }
            return
        }
        // Five reads run one after another, each taking up to 8 s. Only switchStatus decides
        // anything; the other four are logged and partly returned to Flutter.
        val switchStatus = awaitSetting("getWifiSwitchStatus") { (service.worker as SettingServiceWorker).getWifiSwitchStatus() }
        val connectInfo = awaitSetting("getConnectWifiInfo") { (service.worker as SettingServiceWorker).getConnectWifiInfo() }
        val deepSleepMode = awaitSetting("isEnableWearDeepSleepMode") { (service.worker as SettingServiceWorker).isEnableWearDeepSleepMode() }
        val lightSleep = awaitSetting("getLightSleepTime") { (service.worker as SettingServiceWorker).getLightSleepTime() }
        val deepSleep = awaitSetting("getDeepSleepTime") { (service.worker as SettingServiceWorker).getDeepSleepTime() }
        Log.i(TAG, "SxWake 诊断快照: wifiSwitch=$switchStatus connectedSsid=${connectInfo?.ssid} connectStatus=${connectInfo?.status} wearDeepSleepMode=$deepSleepMode lightSleep=${lightSleep}s deepSleep=${deepSleep}s")

        // A switch status of 0 (off) triggers openOrCloseWifi(true), and null skips it. Its result
        // does not stop the reconnect that follows.
        if (switchStatus != null && switchStatus == 0) {
            val code = awaitSetting("openOrCloseWifi") { (service.worker as SettingServiceWorker).openOrCloseWifi(true) }
            Log.i(TAG, "SxWake Wi-Fi 开关为关 → openOrCloseWifi(true)=$code")
        }
        // The saved-network reconnect is always sent, even if opening Wi-Fi failed.
        val reconnectCode = awaitSetting("connectSavedWifi") { (service.worker as SettingServiceWorker).connectSavedWifi(ssid) }
        Log.i(TAG, "SxWake connectSavedWifi → code=$reconnectCode（0=已受理重连）")
        // Example: reconnectCode 0, switch 1 and no connection info give success true, wifiSwitch
        // 1, connectedSsid "", connectStatus -1 and code 0. A timed-out reconnect gives success
        // false and code -1.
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

    /** 眼镜热点信息转成回传 Flutter 的 map；info 为 null 时字符串字段为空、数值字段为 null。 */
    private fun wifiApMap(
        success: Boolean,
        info: WifiApInfoMessage.WifiApInfo?,
        code: Int? = null,
        error: String = "",
    ): Map<String, Any?> = mapOf(
        "success" to success,
        "ssid" to (info?.ssid ?: ""),
        "pwd" to (info?.pwd ?: ""),
        "ip" to (info?.ip ?: ""),
        "status" to info?.status,
        "encryptionType" to info?.encryptionType,
        "hidden" to info?.isHidden,
        "errorCode" to info?.errorCode,
        "code" to code,
        "error" to error,
    )

    /**
     * Failure map with empty strings, null numbers and the given error text.
     */
    private fun wifiApFailure(error: String): Map<String, Any?> = wifiApMap(false, null, error = error)

    // ── wifi-join：手机/平板主动加入热点网络 ────
    // Android 10+ 用 WifiNetworkSpecifier (NetworkRequest)；API 28 及以下返回 requires-api-29。

    /**
     * 请求加入指定 SSID 的热点（先释放上一次的请求）。
     * 成功（onAvailable）→ reply `{success:true, phase:"available"}`；不可用/拒绝（onUnavailable）→ `{success:false, error:"unavailable-or-rejected"}`。
     * requestNetwork 自带超时回调（onUnavailable），故不自加 postDelayed（避免与系统回调双调 reply）。
     * 每个请求只回复一次。
     */
    private fun connectWifiNetwork(ssid: String, pwd: String, result: MethodChannel.Result) {
        // Every reply is posted, since system network callbacks need not run on the main thread.
        fun reply(map: Map<String, Any?>) {
            mainHandler.post { result.success(map) }
        }

        // WifiNetworkSpecifier needs API 29, so older devices get requires-api-29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            reply(mapOf("success" to false, "error" to "requires-api-29"))
            return
        }
        if (ssid.isEmpty()) {
            reply(mapOf("success" to false, "error" to "invalid-argument"))
            return
        }
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: run {
                reply(mapOf("success" to false, "error" to "no-connectivity-service"))
                return
            }
        // Any earlier request is released first, so only one callback and one joined network exist
        // at a time.
        releaseWifiJoin()

        // Only WPA2 passphrase networks can be joined this way.
        val specifier = WifiNetworkSpecifier.Builder().setSsid(ssid).setWpa2Passphrase(pwd).build()
        // 热点本身不要求能上互联网，故去掉 INTERNET 能力。
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()

        // settled makes the first outcome the only reply. Later callbacks still update state but
        // never reply again.
        var settled = false
        val cb = object : ConnectivityManager.NetworkCallback() {
            // Every onAvailable stores the network, even after the reply has been sent.
            override fun onAvailable(network: Network) {
                Log.i(TAG, "wifiJoin onAvailable $network（仅保存 Network，per-connection 绑定）")
                wifiJoinNetwork = network
                if (!settled) { settled = true; reply(mapOf("success" to true, "phase" to "available")) }
            }
            // Clearing the field means a later releaseWifiJoin does not unregister this callback.
            override fun onUnavailable() {
                Log.i(TAG, "wifiJoin onUnavailable（拒绝/超时/无此网）")
                wifiJoinCallback = null
                if (!settled) { settled = true; reply(mapOf("success" to false, "error" to "unavailable-or-rejected")) }
            }
            // Only the relays are closed here. wifiJoinNetwork keeps the lost network until
            // releaseWifiJoin or the next request.
            override fun onLost(network: Network) {
                Log.i(TAG, "wifiJoin onLost $network（热点关闭/被踢/断开），释放中继资源")
                wifiJoinRelay.closeAll()
            }
        }
        wifiJoinCallback = cb
        try {
            // After 30 s without a match the system calls onUnavailable, which produces the
            // failure reply.
            cm.requestNetwork(request, cb, 30_000)   // 30s 超时
            Log.i(TAG, "connectWifiNetwork ssid=$ssid 请求已发（等系统弹窗/授权）")
        } catch (e: Exception) {
            // On an exception the callback field is cleared and the exception text is returned as
            // the error.
            wifiJoinCallback = null
            Log.w(TAG, "requestNetwork 异常: ${e.message}")
            if (!settled) {
                settled = true
                reply(mapOf("success" to false, "error" to "exception:${e.message}"))
            }
        }
    }

    /** 归还热点：清掉已加入的网络、关闭中继并注销网络回调。 */
    private fun releaseWifiJoin() {
        // The network is cleared before the relays close, so from then on the relay provider sees
        // null. Unregistering the callback then ends the system network request.
        wifiJoinNetwork = null; wifiJoinRelay.closeAll()
        val callback = wifiJoinCallback
        wifiJoinCallback = null
        callback?.let {
            try { (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.unregisterNetworkCallback(it) }
            catch (e: Exception) { Log.w(TAG, "unregisterNetworkCallback 失败: ${e.message}") }
        }
    }

    /** 读已加入网络（未加入时用 active 网络）的 LinkProperties，返回 IPv4 地址与默认网关。 */
    private fun readJoinedWifiNetworkInfo(): Map<String, Any?> {
        // Prefers the network joined through connectWifiNetwork and falls back to the active
        // network; source tells which one was used.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return mapOf("success" to false, "error" to "no-connectivity-service")
        val joined = wifiJoinNetwork
        val (active, source) = if (joined == null) Pair(cm.activeNetwork, "active") else Pair(joined, "wifi-join")
        if (active == null) return mapOf("success" to false, "error" to "no-network", "source" to source)
        return try {
            val lp = cm.getLinkProperties(active)
            // The first IPv4 link address becomes ip. The gateway comes from the first default
            // IPv4 route and can be empty while success is still true.
            val ip = lp?.linkAddresses?.firstOrNull { it.address is Inet4Address }?.address?.hostAddress ?: ""
            val gateway = lp?.routes?.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }?.gateway?.hostAddress ?: ""
            if (ip.isEmpty()) return mapOf("success" to false, "error" to "no-ipv4", "source" to source)
            mapOf("success" to true, "source" to source, "ip" to ip, "gateway" to gateway)
        } catch (e: Exception) {
            mapOf("success" to false, "error" to "exception:${e.message}", "source" to source)
        }
    }

    /** 发送 P2P 命令（10 秒超时）；构造或发送时出异常则回调 null。 */
    private fun <T> requestP2pCommand(callback: (T?) -> Unit, block: () -> IRequest<T>) {
        // Any exception while building or sending the command calls the callback with null, so the
        // coordinator always gets an answer.
        try {
            block().setTimeOutSecond(P2P_CMD_TIMEOUT_SECONDS).setCallback(SxBridgeRequestP2pCommandCallback(callback))
        } catch (e: Exception) {
            Log.w(TAG, "P2P 命令异常: ${e.message}")
            callback(null)
        }
    }

    /**
     * Fetched from the Wi-Fi transmission SDK on every use, without caching.
     */
    private fun getWifiP2pApi(): WifiP2PChannelApi {
        return WifiTransmissionSdk.geApi(ApiEnum.WIFI_P2P_CHANNEL) as WifiP2PChannelApi
    }

    private fun unregisterP2pListener() {
        p2pSdkListener?.let { getWifiP2pApi().unregisterWifiListener(it) }
        p2pSdkListener = null
    }

    /** 返回 P2P 所需但尚未授予的运行时权限；已授予时返回 null。 */
    private fun missingP2pRuntimePermission(): String? {
        // API 33 and later need NEARBY_WIFI_DEVICES; older versions need fine location.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.NEARBY_WIFI_DEVICES else Manifest.permission.ACCESS_FINE_LOCATION
        return if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) null else permission
    }

    private fun p2pStateMap(): Map<String, Any?> {
        // keepaliveActive = P2P group 已成立且 BLE 就绪。
        val snapshot = p2pCoordinator.snapshot()
        // keepaliveActive is true only when the coordinator reports a formed group and BLE is
        // ready.
        return mapOf(
            "state" to snapshot["state"],
            "keepaliveActive" to (snapshot["groupFormed"] == true && isBleReady()),
            "lastError" to snapshot["lastError"],
        )
    }

    /**
     * Three sources are tried in order: system LinkProperties of a p2p interface, then Java
     * NetworkInterface enumeration, then the coordinator's cached group info. An exception in one
     * source moves on to the next.
     */
    private fun readP2pNetworkInfo(): Map<String, Any?> {
        // When the coordinator knows the glasses IP, it is used as the gateway in preference to
        // other values.
        val glassesIp = p2pCoordinator.snapshot()["glassesIp"] as? String ?: ""

        // Source 1: iterate all networks; if LinkProperties.interfaceName startsWith "p2p", extract IPv4.
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (cm != null) for (network in cm.allNetworks) {
                val lp = try { cm.getLinkProperties(network) } catch (_: Exception) { null } ?: continue
                val ifName = lp.interfaceName ?: continue
                if (!ifName.startsWith("p2p")) continue
                val ip = lp.linkAddresses.firstOrNull { it.address is Inet4Address }?.address?.hostAddress ?: ""
                if (ip.isEmpty()) continue
                val gateway = lp.routes.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }?.gateway?.hostAddress ?: ""
                // Returns the first p2p network that has an IPv4 address. Example: interface
                // p2p-wlan0-0 gives the source "p2p-linkprops:p2p-wlan0-0".
                return mapOf("success" to true, "source" to "p2p-linkprops:$ifName", "ip" to ip, "gateway" to (glassesIp.takeIf { it.isNotEmpty() } ?: gateway))
            }
        } catch (e: Exception) {
            Log.w(TAG, "readP2pNetworkInfo ConnectivityManager 枚举异常: ${e.message}")
        }

        // Source 2: fall through to NetworkInterface enumeration
        try {
            // If there are no interfaces at all, the cached info is returned directly.
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return p2pCachedFallback()
            for (iface in java.util.Collections.list(interfaces)) {
                val name = iface.name ?: continue
                if (!name.startsWith("p2p")) continue
                if (!iface.isUp) continue
                // Only interfaces that are up and have a non-loopback IPv4 address count. The
                // gateway here is only the coordinator's glasses IP, which may be empty.
                val ip = iface.inetAddresses.toList()
                    .filterIsInstance<Inet4Address>()
                    .firstOrNull { !it.isLoopbackAddress }
                    ?.hostAddress ?: ""
                if (ip.isEmpty()) continue
                return mapOf("success" to true, "source" to "p2p-interface:$name", "ip" to ip, "gateway" to glassesIp)
            }
        } catch (e: Exception) {
            Log.w(TAG, "readP2pNetworkInfo NetworkInterface 枚举异常: ${e.message}")
        }

        // Source 3: cached fallback
        return p2pCachedFallback()
    }

    /**
     * Uses the cached group owner address as ip. Without one, the result is a failure with empty
     * ip and gateway.
     */
    private fun p2pCachedFallback(): Map<String, Any?> {
        val snap = p2pCoordinator.snapshot()
        val ownerAddr = snap["groupOwnerAddress"] as? String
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
        // The busy check and the claim happen together under synchronized(this), so of two
        // concurrent calls only one runs the orchestration and the other gets a busy reply.
        // classicAudioRunning is cleared in finally, so an exception does not block later calls.
        val completed = booleanArrayOf(false)
        val reply: (Map<String, Any?>) -> Unit = { payload ->
            synchronized(this) {
                if (!completed[0]) completed[0] = true
            }
            Log.i(TAG, "connectClassicAudio 结果: $payload")
            mainHandler.post { result.success(payload) }
        }

        // 幂等哨兵：编排进行中时直接返回 busy
        val busy = synchronized(this) { classicAudioRunning.also { if (!it) classicAudioRunning = true } }
        if (busy) {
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
        classicAudioRunning = true
        try {
            orchestrateClassicAudioLocked(reply)
        } finally {
            classicAudioRunning = false
        }
    }

    /**
     * Every outcome calls reply exactly once. Outcomes are an abort before a MAC is known, success
     * with action already-connected, or success with the final action and link state at the end.
     */
    private fun orchestrateClassicAudioLocked(reply: (Map<String, Any?>) -> Unit) {
        // 1. 校验 BLE 已连（查询异常按未连接处理）
        val ble = getBluetoothServer()
        val bleConnected = try {
            // Only the SDK worker is asked here, not the GATT fallback that isBleAlive uses; an
            // exception counts as not connected.
            ble?.getWorker()?.connected() == true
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
        // Subscribes to vendor and system classic events before any wait, so classicLinkUp can
        // change while awaitClassicLink polls.
        subscribeClassicAudioEvents()

        // 2. 查询经典蓝牙 MAC
        val mac = queryClassicMac()
        // queryClassicMac waits up to 10 s; a null or empty MAC aborts.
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
        // Must be stored here because the broadcast receiver ignores every device whose address is
        // not this exact string.
        lastClassicMac = mac

        // 3. 拿 BluetoothDevice + adapter，bond 检查
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter
        var device: BluetoothDevice? = null
        // An address that getRemoteDevice rejects leaves device null; the bond and profile steps
        // below are then skipped.
        if (adapter != null) {
            try {
                device = adapter.getRemoteDevice(mac)
            } catch (_: Exception) {
            }
        }
        val deviceNN = device
        val adapterNN = adapter
        // false when no device could be made from the MAC.
        val alreadyBonded = deviceNN?.bondState == BluetoothDevice.BOND_BONDED

        // 4. 已经在线 → 短路：经典链路已起且已 bond，或探测到已连 → 跳过编排，只补 HEADSET。
        if (classicLinkUp && alreadyBonded || probeClassicConnected(adapter, device)) {
            // Short-circuits when the link flag is up and the device is bonded, or when A2DP or
            // HEADSET reports any state other than disconnected. hfpConnected is the HEADSET state
            // read before any connect call here, so it is false even when a connect was just sent.
            classicLinkUp = true
            val hfpAlready = if (deviceNN != null && adapterNN != null) {
                val done = isProfileConnected(adapterNN, deviceNN, BluetoothProfile.HEADSET, BluetoothHeadset::class.java)
                if (!done) connectProfile(adapterNN, deviceNN, BluetoothProfile.HEADSET, BluetoothHeadset::class.java, "HEADSET")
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
            // notifyConnectBt above may block for up to 10 s, and a refusal does not stop the
            // orchestration; this follow-up notify only logs when it fails.
            getAiBluetoothService()?.getWorker()?.notifyGlassesBleConnected()
        } catch (e: Exception) {
            Log.w(TAG, "notifyGlassesBleConnected 异常: ${e.message}")
        }
        Log.i(TAG, "connectClassicAudio: notifyGlassesConnectBT accepted=$notifyAccepted mac=$mac bonded=$alreadyBonded")

        // 6. 未 bond 时发起 createBond
        var action = "notify-only"
        // action starts as notify-only and is overwritten as steps run, so the reply names the
        // last step reached.
        var reBonded = false
        // createBond returns true only if bonding started; action then becomes bond-initiated,
        // otherwise bond-refused, or bond-failed on an exception.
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
        // The probe is evaluated again on each poll, so it sees bond and profile changes during
        // the wait. It needs BONDED plus a connected A2DP or HEADSET profile.
        var classicConnected = awaitClassicLink(timeoutMs = CLASSIC_LINK_WAIT_MS, probe = probeSnapshot)
        // 链路未起时按当前 bond 状态处理：配对中则等 bond 完成后 pull；已 bond 则 pull 直连，
        // 仍不通再判定不对称 bond 并重配对自愈。
        if (!classicConnected && deviceNN != null && adapterNN != null) {
            // The second chance depends on the bond state at this point. BOND_NONE matches no
            // branch and falls through without further action.
            when (deviceNN.bondState) {
                BluetoothDevice.BOND_BONDING -> {
                    // Example: createBond started, and bonding is still running after the first 10
                    // s. If BONDED arrives within 25 s, the code pauses 1.5 s, pulls the profiles
                    // and gives the link 8 s more. action stays bond-initiated even if that
                    // connects.
                    if (awaitBondState(deviceNN, BluetoothDevice.BOND_BONDED, BOND_WAIT_MS)) {
                        Thread.sleep(1500)
                        pullClassicLink(adapterNN, deviceNN)
                        classicConnected = awaitClassicLink(timeoutMs = PROFILE_CONNECT_WAIT_MS, probe = probeSnapshot)
                    } else {
                        action = "bond-failed"
                    }
                }
                BluetoothDevice.BOND_BONDED -> {
                    // connected is true if any profile connect call was accepted. Below, it
                    // decides whether a missing link counts as an asymmetric bond.
                    val connected = pullClassicLink(adapterNN, deviceNN)
                    classicConnected = awaitClassicLink(timeoutMs = PROFILE_CONNECT_WAIT_MS, probe = probeSnapshot)
                    if (classicConnected) {
                        action = "profile-connected"
                    } else if (reBondFailures >= MAX_REBOND_ATTEMPTS) {
                        // Checked before the re-bond path. reBondFailures is reset only by a
                        // successful re-bond at the end of that path.
                        Log.w(TAG, "connectClassicAudio: 自愈已连败 $reBondFailures 次，本轮抑制")
                        action = "re-bond-suppressed"
                    } else if (connected) {
                        // pull 已发起但链路仍未起：判定不对称 bond，removeBond + createBond 重配对自愈。
                        Log.w(TAG, "connectClassicAudio: 已 bond 且直连未通，判定不对称 bond，重配对自愈")
                        // action advances from re-bond-failed to re-bond-pending (bonded again) to
                        // re-bond-ok (link up), so the reply tells how far self-repair got.
                        action = "re-bond-failed"
                        // Each step must pass before the next one runs: removeBond accepted, bond
                        // state NONE within 5 s, then BLE connected within 15 s.
                        if (removeBondReflect(deviceNN) &&
                            awaitBondState(deviceNN, BluetoothDevice.BOND_NONE, UNBOND_WAIT_MS) &&
                            ensureBleConnected(ble, deviceNN)
                        ) {
                            // The glasses are notified again before bonding anew; the result of
                            // this notify is not used.
                            notifyConnectBt(timeoutSec = 8)
                            try {
                                val ok = deviceNN.createBond()
                                // Waits up to 25 s for BONDED, then pauses 1.5 s, pulls the
                                // profiles and allows 10 s for the link.
                                if (ok && awaitBondState(deviceNN, BluetoothDevice.BOND_BONDED, BOND_WAIT_MS)) {
                                    reBonded = true
                                    action = "re-bond-pending"
                                    Thread.sleep(1500)
                                    pullClassicLink(adapterNN, deviceNN)
                                    if (awaitClassicLink(timeoutMs = CLASSIC_LINK_WAIT_MS, probe = probeSnapshot)) {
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
                        // Example: three rounds without a successful re-bond raise the count to 3,
                        // and the next BONDED-but-no-link call returns re-bond-suppressed. A round
                        // that re-bonded resets the count to 0, even if the link did not come up.
                        reBondFailures = if (reBonded) 0 else reBondFailures + 1
                    } else {
                        // pull 被拒且链路未起：不判定不对称 bond，保留 bond，等佩戴后眼镜自连。
                        Log.w(TAG, "connectClassicAudio: 反射直连被平台拒绝且链路未起，跳过不对称 bond 判定（bond 保留，等佩戴后眼镜自连）")
                        // Reached when no profile connect was accepted; the bond is kept.
                        action = "pull-blocked-await-wear"
                    }
                }
            }
        }
        // From here success is true whatever happened; the real state is in action and
        // classicConnected.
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

    /**
     * classicLinkUp is set by vendor and ACL events; this loop polls it every 200 ms until the
     * deadline.
     */
    private fun awaitClassicLink(timeoutMs: Long, probe: (() -> Boolean)? = null): Boolean {
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        // The probe runs on the first pass and then at most once every 2 s. Example: with a 10 s
        // timeout it runs at about 0, 2, 4, 6, 8 and 10 s, and each run adds its own proxy waits.
        // A true probe also sets classicLinkUp.
        var lastProbe = SystemClock.elapsedRealtime()
        while (!classicLinkUp) {
            val now = SystemClock.elapsedRealtime()
            if (probe != null && now >= lastProbe) {
                lastProbe = now + 2_000
                if (probe()) {
                    classicLinkUp = true
                    return true
                }
            }
            // The deadline is checked after the flag and the probe, so a link found in the final
            // pass still returns true.
            if (now >= deadline) {
                return false
            }
            try {
                Thread.sleep(200)
            } catch (_: InterruptedException) {
                // The interrupt flag is restored and the current link flag is returned.
                Thread.currentThread().interrupt()
                return classicLinkUp
            }
        }
        return true
    }

    private fun notifyConnectBt(timeoutSec: Int): Boolean {
        // A box so the callback can write the result. It stays false on timeout, failure, a
        // null response or an exception.
        val notifyAccepted = Ref.BooleanRef()
        try {
            val latch = CountDownLatch(1)
            getAiBluetoothService()?.getWorker()?.notifyGlassesConnectBT()
                ?.setTimeOutSecond(timeoutSec)
                ?.setCallback(SxBridgeNotifyConnectBtCallback(notifyAccepted, latch))
            // The extra 2 s lets the SDK's own timeout fire first. If there is no Bluetooth
            // service, nothing counts down, so the full wait passes and the result is false.
            latch.await(timeoutSec.toLong() + 2, TimeUnit.SECONDS)
        } catch (e: Exception) {
            Log.w(TAG, "notifyGlassesConnectBT 异常: ${e.message}")
        }
        return notifyAccepted.element
    }

    /**
     * 自愈前确保 BLE 链路在线。
     * 已连接直接 true；否则请求一次重连并轮询至 15s，超时 false。
     */
    private fun ensureBleConnected(server: BluetoothServer?, device: BluetoothDevice?): Boolean {
        // Connects the worker directly, outside the reconnect loop, so this call sets no
        // generation, in-flight mark or timeout.
        fun bleConnected(): Boolean {
            return try {
                server?.getWorker()?.connected() == true
            } catch (_: Exception) {
                false
            }
        }
        if (bleConnected()) return true
        try {
            server?.getWorker()?.connect(device)
        } catch (e: Exception) {
            Log.w(TAG, "自愈 BLE 重连异常: ${e.message}")
            return false
        }
        // Polls every 500 ms for up to 15 s; an interruption returns false.
        val deadline = SystemClock.elapsedRealtime() + BLE_RECONNECT_WAIT_MS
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
        // Polls every 250 ms. Example: createBond returned true but no pairing happened, so the
        // state stays NONE. Just over 2 s later the method returns false instead of waiting the
        // full 25 s. Other targets and states wait until the deadline and then read the state once
        // more.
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
            if (SystemClock.elapsedRealtime() >= deadline) return device.bondState == target
            try {
                Thread.sleep(250)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return device.bondState == target
            }
        }
    }

    /**
     * Formats the intent extras as key=value pairs for the bond-failure log. Errors are turned
     * into text rather than thrown.
     */
    private fun dumpIntentExtras(intent: Intent): String {
        return try {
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
        // removeBond is a hidden BluetoothDevice method reached through reflection. The result is
        // true only when it returns Boolean true, and any reflection error gives false.
        return try {
            val m = BluetoothDevice::class.java.getMethod("removeBond")
            m.isAccessible = true
            val r = m.invoke(device)
            (r as? Boolean) == true
        } catch (e: Exception) {
            Log.w(TAG, "removeBond 反射失败: ${e.message}")
            false
        }
    }

    /**
     * 清掉手机系统侧与眼镜相关的 bond 记录（反射 removeBond）。
     * 地址匹配 targetAddress，或名称像眼镜的已配对设备都会被清掉。
     *
     * @param targetAddress 目标地址；为 null 时仅按名称关键字匹配。
     * @return 实际清掉的数量
     */
    private fun removePhoneSideGlassesBonds(targetAddress: String?): Int {
        // Returns how many removals were accepted; 0 when there is no adapter or the bonded set
        // cannot be read.
        var removed = 0
        try {
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
                ?.adapter ?: return 0
            val bonded: Set<BluetoothDevice>? = try {
                adapter.bondedDevices
            } catch (e: Exception) {
                Log.w(TAG, "remove: 枚举 bondedDevices 失败: ${e.message}")
                return 0
            }
            bonded?.forEach { device ->
                val name = try { device.name ?: "" } catch (_: SecurityException) { "" }
                // Matches the target address ignoring case, or a glasses-like name. A name hidden
                // by a SecurityException becomes empty, and then only the address can match.
                val isTarget = targetAddress != null &&
                    device.address.equals(targetAddress, ignoreCase = true)
                if (isTarget || isSxGlassesBondName(name)) {
                    val ok = removeBondReflect(device)
                    if (ok) removed++
                    Log.i(TAG, "remove: 手机侧清 bond ${device.address} name=$name " +
                        "ok=$ok")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "remove: 手机侧 bond 清理异常: ${e.message}")
        }
        return removed
    }

    /**
     * Example: "glass_1234" uppercases to "GLASS_1234" and matches. "HomeR-X" uppercases to
     * "HOMER-X", which contains HOMER, so it matches. "Glasses" does not match, since it lacks the
     * underscore.
     */
    private fun isSxGlassesBondName(name: String): Boolean {
        val upper = name.uppercase()
        // 名称以 GLASS_ 或 AI_G401 开头，或包含 HOMER，即视为眼镜。
        return upper.startsWith("GLASS_") || upper.startsWith("AI_G401") ||
            upper.contains("HOMER")
    }

    /**
     * 查询经典蓝牙 A2DP / HEADSET 连接态，任一非断开即返回 true。
     */
    private fun probeClassicConnected(adapter: BluetoothAdapter?, device: BluetoothDevice?): Boolean {
        // The Triple only turns null arguments into a false return. A2DP is checked first, and
        // HEADSET only when A2DP is disconnected. Each check opens and closes its own proxy.
        Triple(
            adapter ?: return false,
            device ?: return false,
            true
        ).let { (ad, dev, _) ->
            val a2dp = isProfileConnected(ad, dev, BluetoothProfile.A2DP, BluetoothA2dp::class.java)
            if (a2dp) return true
            val hfp = isProfileConnected(ad, dev, BluetoothProfile.HEADSET, BluetoothHeadset::class.java)
            return hfp
        }
    }

    /**
     * Opens a proxy, reads the state and closes the proxy in finally. If no proxy arrives within 2
     * s, the profile counts as not connected.
     */
    private fun <T : BluetoothProfile> isProfileConnected(
        adapter: BluetoothAdapter, device: BluetoothDevice, profileId: Int, profileClass: Class<T>
    ): Boolean {
        val proxy = getProfileProxy(adapter, profileId, profileClass) ?: return false
        return try {
            // Any state other than STATE_DISCONNECTED counts, so connecting and disconnecting also
            // return true.
            proxy.getConnectionState(device) != BluetoothProfile.STATE_DISCONNECTED
        } finally {
            adapter.closeProfileProxy(profileId, proxy)
        }
    }

    /**
     * The proxy arrives asynchronously through SxBridgeProfileListener, and the latch waits at
     * most 2 s. If no proxy arrives in time, the box is still null and cast returns null. A proxy
     * of another class makes cast throw, which is caught and gives null.
     */
    private fun <T : BluetoothProfile> getProfileProxy(
        adapter: BluetoothAdapter, profileId: Int, profileClass: Class<T>
    ): T? {
        val box = Ref.ObjectRef<BluetoothProfile?>()
        return try {
            val latch = CountDownLatch(1)
            val listener = SxBridgeProfileListener(box, latch)
            // false means the adapter refused to bind the profile, so no wait happens.
            val ok = adapter.getProfileProxy(context, listener, profileId)
            if (!ok) return null
            // 最多等 2 秒拿 proxy
            latch.await(2, TimeUnit.SECONDS)
            profileClass.cast(box.element)
        } catch (e: Exception) {
            Log.w(TAG, "getProfileProxy($profileId) 异常: ${e.message}")
            null
        }
    }

    /**
     * 拉起经典蓝牙链路：先在 SPP 未连接时发起 SPP 连接，
     * 再对尚未连接的 A2DP / HEADSET 反射调用 connect(device)。
     *
     * @return 是否有 profile 成功发起了连接
     */
    private fun pullClassicLink(adapter: BluetoothAdapter, device: BluetoothDevice): Boolean {
        // Returns true if an A2DP or HEADSET connect call was accepted. The SPP connect is sent
        // first when the SPP worker is not connected, but it does not affect the return value.
        var kicked = false
        try {
            val spp = SxAiGlassesSdk.getInstance().getServer(ServerTypeEnum.SPP) as? SppServer
            if (spp != null && !spp.getWorker().isConnected) {
                Log.i(TAG, "D24 SPP 官方通道连接发起 ${device.address}")
                spp.getWorker().connect(device)
            }
        } catch (e: Exception) {
            Log.w(TAG, "SPP connect 异常: ${e.message}")
        }
        // 1) A2DP 音频
        if (!isProfileConnected(adapter, device, BluetoothProfile.A2DP, BluetoothA2dp::class.java)) {
            kicked = connectProfile(adapter, device, BluetoothProfile.A2DP, BluetoothA2dp::class.java, "A2DP") || kicked
        }
        // 2) HEADSET 免提
        if (!isProfileConnected(adapter, device, BluetoothProfile.HEADSET, BluetoothHeadset::class.java)) {
            kicked = connectProfile(adapter, device, BluetoothProfile.HEADSET, BluetoothHeadset::class.java, "HEADSET") || kicked
        }
        return kicked
    }

    /** 对指定 profile 取 proxy 并反射 connect(device)。 */
    private fun <T : BluetoothProfile> connectProfile(
        adapter: BluetoothAdapter, device: BluetoothDevice, profileId: Int,
        profileClass: Class<T>, tag: String
    ): Boolean {
        // The proxy is closed in finally, whether the connect call succeeds, fails or throws.
        val proxy = getProfileProxy(adapter, profileId, profileClass) ?: return false
        return try {
            invokeProfileConnect(proxy, device, tag)
        } finally {
            adapter.closeProfileProxy(profileId, proxy)
        }
    }

    private fun invokeProfileConnect(proxy: BluetoothProfile, device: BluetoothDevice, tag: String): Boolean {
        return try {
            val m = proxy.javaClass.getMethod("connect", BluetoothDevice::class.java)
            m.isAccessible = true
            // The hidden connect(BluetoothDevice) returns a boxed Boolean; anything other than
            // true, including null, counts as not accepted.
            val ok = m.invoke(proxy, device) == true
            Log.i(TAG, "D24 profile 直连 $tag 发起=$ok")
            ok
        } catch (e: Exception) {
            // 反射失败只记录日志并返回 false
            Log.w(TAG, "D24 profile 直连 $tag 反射失败: ${e.message}")
            false
        }
    }

    /** 同步查询眼镜经典蓝牙 MAC（最多等待 10 秒），取不到或为空时返回 null。 */
    private fun queryClassicMac(): String? {
        // The SDK timeout is 8 s and the latch waits 10 s, so an SDK timeout returns first. An
        // exception, no answer or an empty address all give null.
        val service = getGlassesService() ?: return null
        val box = Ref.ObjectRef<String?>()
        try {
            val latch = CountDownLatch(1)
            val worker = service.getWorker() as GlassesServiceWorker
            worker.getBluetoothAddress()
                .setTimeOutSecond(8)
                .setCallback(SxBridgeQueryClassicMacCallback(box, latch))
            latch.await(10, TimeUnit.SECONDS)
        } catch (e: Exception) {
            Log.w(TAG, "getBluetoothAddress 异常: ${e.message}")
        }
        return box.element?.takeIf { it.isNotEmpty() }
    }

    /**
     * 订阅厂商经典蓝牙事件（连接 / 配对模式），并注册系统 bond / ACL 广播，
     * 统一通过 onClassicAudioEvent 上报 Flutter。
     * classicAudioSubscribed 保证只订阅一次；广播接收器由 bondReceiver 持有。
     */
    private fun subscribeClassicAudioEvents() {
        // The flag is set before subscribing, so each subscription and the receiver are tried once
        // per bridge, even if one of them throws.
        if (classicAudioSubscribed) return
        classicAudioSubscribed = true

        // 厂商经典蓝牙连接事件：置 classicLinkUp 并上报。
        try {
            getAiBluetoothService()?.getWorker()?.subscribeConnectedBT()
                ?.setAlways()
                ?.setCallback(object : ResponseCallback<String> {
                    override fun onResult(data: String?) {
                        // data 为已连接设备的 MAC
                        Log.i(TAG, "D16 厂商事件: 经典蓝牙已连接 mac=$data")
                        // Set on any vendor connected event, without checking the address against
                        // lastClassicMac.
                        classicLinkUp = true
                        mainHandler.post {
                            channel.invokeMethod("onClassicAudioEvent",
                                mapOf("event" to "connected", "address" to (data ?: "")))
                        }
                    }
                })
        } catch (e: Exception) { Log.w(TAG, "subscribeConnectedBT 异常: ${e.message}") }

        // 厂商配对模式事件。
        try {
            // Pair-mode events are only forwarded, and null counts as not entered.
            getAiBluetoothService()?.getWorker()?.subscribeEnterPairMode()
                ?.setAlways()
                ?.setCallback(object : ResponseCallback<Boolean> {
                    override fun onResult(data: Boolean?) {
                        Log.i(TAG, "D16 厂商事件: 配对模式 entered=$data")
                        mainHandler.post {
                            channel.invokeMethod("onClassicAudioEvent",
                                mapOf("event" to "pairMode", "entered" to (data == true)))
                        }
                    }
                })
        } catch (e: Exception) { Log.w(TAG, "subscribeEnterPairMode 异常: ${e.message}") }

        // 系统广播：BOND_STATE_CHANGED 跟踪配对结果，ACL_CONNECTED / ACL_DISCONNECTED 跟踪经典链路。
        try {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context?, intent: Intent?) {
                    intent ?: return
                    @Suppress("DEPRECATION")
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    // The address must match lastClassicMac exactly. Before the first successful
                    // MAC query the field is null, so every event is dropped.
                    if (device == null || device.address != lastClassicMac) return
                    when (intent.action) {
                        BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                            val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)
                            val stateStr = when (state) {
                                BluetoothDevice.BOND_BONDING -> "bonding"
                                BluetoothDevice.BOND_BONDED -> "bonded"
                                BluetoothDevice.BOND_NONE -> "none"
                                else -> "unknown"
                            }
                            var failed = false
                            var durationMs = 0L
                            // Failure bookkeeping. Example: BONDING at t=1000 ms, then NONE at
                            // t=4200 ms, gives failed=true, durationMs=3200 and a failCount one
                            // higher. NONE without BONDING before it is not a failure, and BONDED
                            // resets the count.
                            when (state) {
                                BluetoothDevice.BOND_BONDING -> bondStartElapsedMs = SystemClock.elapsedRealtime()
                                BluetoothDevice.BOND_BONDED -> { bondStartElapsedMs = 0L; consecutiveBondFailures = 0 }
                                BluetoothDevice.BOND_NONE -> {
                                    if (bondStartElapsedMs > 0L) {
                                        // 先经过 bonding 再回到 none，记为一次配对失败。
                                        failed = true
                                        durationMs = (SystemClock.elapsedRealtime() - bondStartElapsedMs)
                                        bondStartElapsedMs = 0L
                                        consecutiveBondFailures += 1
                                        lastBondFailureDurationMs = durationMs
                                        lastBondFailureAtMs = android.os.SystemClock.elapsedRealtime()
                                        Log.w(TAG, "D16 配对失败签名: bonding→none 耗时=${durationMs}ms 连败=${consecutiveBondFailures} extras=${dumpIntentExtras(intent)}")
                                    }
                                }
                            }
                            Log.i(TAG, "D16 系统事件: bond ${device.address} -> $stateStr")
                            mainHandler.post {
                                channel.invokeMethod("onClassicAudioEvent",
                                    mapOf("event" to "bond", "state" to stateStr,
                                        "address" to device.address,
                                        "failed" to failed,
                                        "failCount" to consecutiveBondFailures,
                                        "durationMs" to durationMs))
                            }
                        }
                        // Both ACL events update classicLinkUp, which awaitClassicLink and the
                        // already-online check read.
                        BluetoothDevice.ACTION_ACL_CONNECTED -> {
                            classicLinkUp = true
                            Log.i(TAG, "D24 系统事件: ACL 已连接 ${device.address}")
                            mainHandler.post {
                                channel.invokeMethod("onClassicAudioEvent",
                                    mapOf("event" to "connected", "address" to device.address, "source" to "acl"))
                            }
                        }
                        BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                            classicLinkUp = false
                            Log.i(TAG, "D24 系统事件: ACL 断开 ${device.address}")
                            mainHandler.post {
                                channel.invokeMethod("onClassicAudioEvent",
                                    mapOf("event" to "disconnected", "address" to device.address, "source" to "acl"))
                            }
                        }
                    }
                }
            }
            // classicAudioSubscribed ensures this is registered only once; detach unregisters it
            // through bondReceiver.
            context.registerReceiver(receiver, IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
                addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            })
            bondReceiver = receiver
        } catch (e: Exception) { Log.w(TAG, "注册 bond/ACL 广播失败: ${e.message}") }
    }

    /**
     * 拉取眼镜电量，并附带当前连接设备的地址与名称；结果在主线程返回。
     * 取不到服务或出错时只返回最近一次的电量。
     */
    private fun fetchDeviceInfo(result: MethodChannel.Result) {
        // Falls back to the cached battery, without address or name, when the glasses service is
        // missing or the request throws.
        val service = getGlassesService()
        if (service == null) {
            result.success(mapOf("battery" to lastBattery))
            return
        }
        try {
            val worker = service.worker as GlassesServiceWorker
            val batteryRequest = worker.getBatteryValue()
            // 电量回调里回主线程返回 result。
            batteryRequest.setCallback(object : ResponseCallback<Int> {
                override fun onResult(battery: Int?) {
                    if (battery != null) lastBattery = battery
                    val addr = connectedAddress
                    val name = connectedName
                    // A null battery becomes -1 in the map but keeps the cache. Address and name
                    // are read when the callback fires, not when the request was made.
                    val map = mapOf(
                        "battery" to (battery ?: -1),
                        "address" to (addr ?: ""),
                        "name" to (name ?: ""),
                    )
                    mainHandler.post { result.success(map) }
                }
                override fun onFail() { mainHandler.post { result.error("request-failed", "getDeviceInfo", null) } }
                override fun timeOut() { mainHandler.post { result.error("request-timeout", "getDeviceInfo", null) } }
            })
        } catch (e: Exception) {
            Log.e(TAG, "getDeviceInfo 异常: ${e.message}", e)
            result.success(mapOf("battery" to lastBattery))
        }
    }

    /**
     * 列出已绑定设备：只包含当前连接的这一台，没有连接时返回空列表。
     * bondState=12（BOND_BONDED）。
     */
    private fun buildBoundList(): List<Map<String, Any>> {
        // Returns at most one entry, for the recorded address. That address is set as soon as a
        // connect is requested, so the device can appear with isConnected false before it ever
        // connected.
        val addr = connectedAddress ?: return emptyList()
        // watchdog 未判死且 BLE 仍存活才算已连接。
        val alive = !watchdogDead && isBleAlive(addr)
        // The name falls back to "GLASS" when none is known.
        return listOf(
            mapOf(
                "name" to (connectedName ?: "GLASS"),
                "address" to addr,
                "isBound" to true,
                "type" to 1,
                "isConnected" to alive,
                "bondState" to 12, // BOND_BONDED
            )
        )
    }

    /**
     * Started on the first real connection and not again on later ones; the first round runs 30 s
     * after start.
     */
    private fun startOnlineWatchdog() {
        if (watchdogStarted) return
        watchdogStarted = true
        watchdogThread = Thread {
            while (!Thread.currentThread().isInterrupted) {
                try {
                    Thread.sleep(WATCHDOG_INTERVAL_MS)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    break
                }
                try {
                    runWatchdogRound()
                } catch (e: Exception) {
                    Log.w(TAG, "D26 看门狗轮次异常: ${e.message}")
                }
            }
        }.apply {
            name = "sx-online-watchdog"
            // A daemon thread, so it does not keep the process alive; it ends when detach
            // interrupts it.
            isDaemon = true
            start()
        }
        Log.i(TAG, "D26 在线看门狗已启动（30000ms 周期，连续 2 轮全死判死）")
    }

    // P2P 组已建立且 BLE 就绪时，随看门狗每轮经 BLE 设置电量回调，顺带缓存电量
    private fun keepaliveP2p() {
        // Runs at the start of each watchdog round, on the watchdog thread. It only attaches a
        // callback to the battery request, and any value received refreshes lastBattery.
        if (p2pCoordinator.snapshot()["groupFormed"] != true) return
        if (!isBleReady()) return
        try {
            val svc: GlassesService = getGlassesService() ?: return
            val worker = svc.worker as GlassesServiceWorker
            val bridge = this
            worker.batteryValue.setCallback { r ->
                if (r != null) bridge.lastBattery = r
            }
            Log.i(TAG, "P2P 保活: BLE getDeviceInfo 已发（随看门狗 30s 轮）")
        } catch (e: Exception) {
            Log.w(TAG, "P2P 保活发送异常（已吞，看门狗轮继续）: ${e.message}")
        }
    }

    /**
     * Example: round 1 finds BLE dead and the SPP check fails, so misses becomes 1. Round 2 finds
     * the same, misses becomes 2, and the device is declared dead. If round 2 finds BLE alive
     * instead, misses returns to 0, and if the device had been declared dead, Flutter gets
     * isActive=true again.
     */
    private fun runWatchdogRound() {
        keepaliveP2p()
        val addr = connectedAddress ?: return
        if (isBleAlive(addr)) {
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
        // Only reached when both BLE sources report dead; a live classic link keeps the device
        // counted as online.
        if (verifyClassicLinkAlive(addr)) {
            if (watchdogMisses != 0) Log.i(TAG, "D26 看门狗: 经典链路验证存活，失联计数清零")
            watchdogMisses = 0
            return
        }
        watchdogMisses++
        Log.w(TAG, "D26 看门狗: 全源失联 ${watchdogMisses}/2 轮")
        if (watchdogMisses >= WATCHDOG_CONFIRM_ROUNDS) {
            declareDeviceDead("连续 $watchdogMisses 轮无任何活性信号")
        }
    }

    /**
     * Uses two sources: the SDK worker's connected flag, then the system list of GATT-connected
     * devices, matched ignoring case. An exception in the first is logged and the second is tried;
     * an exception in the second gives false.
     */
    private fun isBleAlive(addr: String): Boolean {
        try {
            val srv = getBluetoothServer()
            val w = srv?.getWorker()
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
        // The SPP check runs only when the system already reports A2DP or HEADSET as connected;
        // otherwise the result is false without trying SPP. An SPP link that is already up counts
        // at once. Otherwise one connect is sent and polled every 500 ms for up to 8 s.
        val bm = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return false
        val adapter = bm.adapter ?: return false
        if (!adapter.isEnabled) return false
        val target: BluetoothDevice? = try { adapter.getRemoteDevice(addr) } catch (e: Exception) { null }
        if (!probeClassicConnected(adapter, target)) return false
        val server = try {
            SxAiGlassesSdk.getInstance().getServer(ServerTypeEnum.SPP) as? SppServer
        } catch (e: Exception) {
            Log.w(TAG, "D26 getServer(SPP) 失败: ${e.message}"); null
        } ?: return false
        fun alive(): Boolean = try { server.getWorker().isConnected() } catch (e: Exception) { false }
        if (alive()) return true
        val dev = target ?: return false
        Log.i(TAG, "D26 看门狗: SPP 验证建链发起 $addr")
        try { server.getWorker().connect(dev) } catch (e: Exception) {
            Log.w(TAG, "D26 SPP 验证 connect 异常: ${e.message}"); return false
        }
        val deadline = SystemClock.elapsedRealtime() + WATCHDOG_PROBE_WAIT_MS
        while (SystemClock.elapsedRealtime() < deadline) {
            if (alive()) return true
            try { Thread.sleep(500L) } catch (e: InterruptedException) { Thread.currentThread().interrupt(); break }
        }
        return false
    }

    /**
     * Runs on the watchdog thread. watchdogDead makes it act once, until a connection or a live
     * round clears the flag. It stops official subscriptions and drops classicLinkUp at once.
     * Then, on the main thread, it tells Flutter that BLE is disconnected, the device is inactive
     * with battery 0 and classic audio is disconnected, and it restarts the reconnect loop, which
     * still needs reconnect enabled and a target.
     */
    private fun declareDeviceDead(reason: String) {
        if (watchdogDead) return
        watchdogDead = true
        classicLinkUp = false
        officialSubscriptions.stop()
        Log.w(TAG, "D26 看门狗: 判定设备离线（$reason），推送 isActive=false")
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

    /**
     * Called by the SDK for each scanned device. Entries without a device or MAC are dropped, and
     * a missing glasses name becomes "GLASS_" plus the serial. Scanned devices are always reported
     * as not connected, and the bound state comes from the SDK pair status named PAIRED.
     */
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

    /**
     * Called by the SDK on its own thread. Address and name are updated only from a non-null
     * device, so a null device keeps the last ones. On connect, the watchdog and the official
     * subscriptions start synchronously on this thread. The reconnect settle and the Flutter
     * status are posted in that order, so the loop state is settled before Flutter hears the
     * status.
     */
    override fun onConnectChange(device: BluetoothDevice?, connected: Boolean) {
        Log.d(TAG, "onConnectChange connected=$connected device=${device?.address}")
        if (connected) {
            connectedAddress = device?.address ?: connectedAddress
            connectedName = device?.name ?: connectedName
            // 重新连上：清除离线标记与失联计数
            watchdogDead = false
            watchdogMisses = 0
            startOnlineWatchdog() // watchdogStarted 保幂等
            startOfficialSubscriptions()
        } else {
            // Any disconnect stops the official subscriptions, including the self-caused drop of a
            // hanging link.
            officialSubscriptions.stop()
        }
        mainHandler.post { settleBleAttemptOnConnect(connected) }
        mainHandler.post { channel.invokeMethod("onConnectStatus", connected) }
        if (connected) {
            // 电量回调：缓存电量并推送到 Flutter
            val worker = getGlassesService()
            // When connected, updateLEDeviceStatus is pushed once the battery value arrives. With
            // no service, or on an exception, it is pushed at once with battery 0.
            if (worker != null) {
                try {
                    val w = (worker.worker as GlassesServiceWorker)
                    // A null battery is pushed as 0 but leaves lastBattery unchanged.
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

    /**
     * Only logged; an in-flight attempt keeps waiting for onConnectChange or its timeout.
     */
    override fun onConnecting(device: BluetoothDevice?) {
        Log.d(TAG, "onConnecting device=${device?.address}")
    }

    /**
     * Turns off reconnect and P2P and stops subscriptions and OTA. It then removes the scan and
     * status listeners, both receivers and the watchdog, and clears the channel handler last.
     */
    fun detach() {
        p2pCoordinator.detach()
        bleReconnectEnabled = false
        bleTargetAddress = null
        bleAttemptInFlight = false
        officialSubscriptions.stop()
        otaManager.close()
        try { getBluetoothServer()?.getWorker()?.stopScanBluetoothServer(this) }
        catch (e: Exception) { Log.w(TAG, "detach stopScan 异常: ${e.message}") }
        try {
            // Unsubscribes only if ensureSdkInit had subscribed.
            if (statusSubscribed) getBluetoothServer()?.getWorker()?.unsubscribeConnectStatus(this)
        } catch (e: Exception) { Log.w(TAG, "detach unsubscribe 异常: ${e.message}") }
        try { bondReceiver?.let { context.unregisterReceiver(it) } }
        catch (e: Exception) { Log.w(TAG, "detach unregisterReceiver 异常: ${e.message}") }
        bondReceiver = null
        try { bleStateReceiver?.let { context.unregisterReceiver(it) } }
        catch (e: Exception) { Log.w(TAG, "detach unregisterBleStateReceiver 异常: ${e.message}") }
        bleStateReceiver = null
        // Interrupting ends the watchdog's sleep and its loop.
        watchdogThread?.interrupt()
        watchdogThread = null
        channel.setMethodCallHandler(null)
    }
}
