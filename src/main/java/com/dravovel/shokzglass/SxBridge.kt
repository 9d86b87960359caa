package com.dravovel.shokzglass

import android.content.BroadcastReceiver
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.lanbevel.sxaiglasses.core.data.GlassesTypeEnum
import com.lanbevel.sxaiglasses.core.data.ServerTypeEnum
import com.lanbevel.sxaiglasses.core.data.ServiceTypeEnum
import com.lanbevel.sxaiglasses.sdk.SxAiGlassesSdk
import com.lanbevel.sxaiglasses.sdk.data.InitParams
import com.lanbevel.sxaiglasses.servers.bluetooth.BluetoothServer
import com.lanbevel.sxaiglasses.servers.bluetooth.callback.BluetoothConnectCallback
import com.lanbevel.sxaiglasses.servers.bluetooth.callback.ScanBluetoothDeviceListener
import com.lanbevel.sxaiglasses.services.bt.BluetoothService
import com.lanbevel.sxaiglasses.services.debug.DebugService
import com.lanbevel.sxaiglasses.services.glasses.GlassesService
import com.lanbevel.sxaiglasses.services.media.MediaService
import com.lanbevel.sxaiglasses.services.setting.SettingService
import com.lanbevel.sxaiglasses.services.setting.worker.SettingServiceWorker
import com.lanbevel.sxaiglasses.services.touch.TouchService
import com.lanbevel.wifi.transmission.callback.IWifiListener
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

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
         * Names ending in _SECONDS are whole seconds. Every other timing constant here is in
         * milliseconds.
         */
        private const val SDK_REQUEST_TIMEOUT_SECONDS = 8
        private const val DIAGNOSTIC_REQUEST_COUNT = 19
        private const val DIAGNOSTIC_WAIT_SECONDS = 10L

        private const val PREFS_NAME = "sx_bridge_prefs"
        private const val KEY_LAST_SSID = "last_wifi_ssid"

        private const val BOND_WAIT_MS = 25_000L
        private const val UNBOND_WAIT_MS = 5_000L
        private const val REMOVE_RECORD_TIMEOUT_MS = 10_000L
        private const val PROFILE_CONNECT_WAIT_MS = 8_000L
        private const val CLASSIC_LINK_WAIT_MS = 10_000L
        private const val MAX_REBOND_ATTEMPTS = 3
        private const val CLOCK_SYNC_LINK_COMPENSATION_MS = 3500L
        private const val CLOCK_SYNC_MIN_INTERVAL_MS = 60_000L

        private val BLE_BACKOFF_STEPS_MS = longArrayOf(3_000L, 5_000L, 10_000L, 30_000L)
        private const val BLE_ATTEMPT_TIMEOUT_MS = 35_000L

        private const val BLE_RECONNECT_WAIT_MS = 15_000L

        private const val WATCHDOG_INTERVAL_MS = 30_000L
        private const val WATCHDOG_PROBE_WAIT_MS = 8_000L
        private const val WATCHDOG_CONFIRM_ROUNDS = 2

        private const val AP_GUARD_ERROR = "ap-mode-active"
        private const val P2P_CMD_TIMEOUT_SECONDS = 10
        private const val P2P_DIRECT_NAME = "SxAiGlasses"
        private const val P2P_DIRECT_PASS = "sxaiglasses"

        /**
         * Trims the suffix, and a null or blank suffix gives the bare name. For example, " ab "
         * becomes "SxAiGlasses-ab" and null becomes "SxAiGlasses".
         */
        private fun p2pGroupName(ssidSuffix: String?): String {
            val suffix = ssidSuffix?.trim().orEmpty()
            return if (suffix.isEmpty()) P2P_DIRECT_NAME else "$P2P_DIRECT_NAME-$suffix"
        }
    }

    /**
     * Registers this bridge as the channel handler as soon as the field is initialised. This is
     * why channel is declared before otaManager and the coordinator, which use it.
     */
    private val channel = MethodChannel(binaryMessenger, CHANNEL_NAME).also { it.setMethodCallHandler(this) }
    private val mainHandler = Handler(Looper.getMainLooper())
    private val TAG = "SxBridge"
    /**
     * Created on first use. Services are passed as lambdas, so each call looks them up again
     * instead of holding an instance from construction time.
     */
    private val otaManager by lazy {
        SxOtaManager(context, channel, { getSettingService() }, { getGlassesService() })
    }

    private var lastBattery: Int = -1

    @Volatile private var sdkInited = false
    @Volatile private var statusSubscribed = false
    private var connectedAddress: String? = null
    private var connectedName: String? = null
    private var pendingBtAddr: String? = null

    private var bondReceiver: BroadcastReceiver? = null
    private var bleStateReceiver: BroadcastReceiver? = null
    @Volatile private var bondStartElapsedMs: Long = 0L
    @Volatile private var consecutiveBondFailures: Int = 0
    @Volatile private var lastBondFailureAtMs: Long = 0L
    @Volatile private var lastBondFailureDurationMs: Long = 0L
    @Volatile private var reBondFailures: Int = 0

    private val officialSubscriptions = SxOfficialSubscriptionLifecycle()

    @Volatile private var bleHangingDisconnectGen: Int = -1
    @Volatile private var bleAttemptGen: Int = 0
    @Volatile private var bleAttemptInFlight: Boolean = false
    @Volatile private var bleReconnectEnabled: Boolean = false

    @Volatile private var bleTargetAddress: String? = null

    @Volatile private var bleBackoffStep: Int = 0

    @Volatile private var lastClassicMac: String? = null
    @Volatile private var classicLinkUp: Boolean = false
    @Volatile private var classicAudioSubscribed: Boolean = false
    @Volatile private var classicAudioRunning: Boolean = false

    private var lastClockSyncAt: Long = 0L

    @Volatile private var watchdogStarted: Boolean = false
    @Volatile private var watchdogDead: Boolean = false
    @Volatile private var watchdogMisses: Int = 0
    private var watchdogThread: Thread? = null

    @Volatile private var wifiApActive: Boolean = false
    private var wifiJoinCallback: ConnectivityManager.NetworkCallback? = null
    @Volatile private var wifiJoinNetwork: Network? = null

    private var p2pSdkListener: IWifiListener? = null

    private val p2pCoordinator: SxP2pCoordinator = SxP2pCoordinator(
        gateway = object : SxP2pGateway {
            override fun enable(enabled: Boolean, callback: (Int?) -> Unit) {
                // With no setting service the callback gets null at once and no command is sent.
                val svc = getSettingService() ?: return callback(null)
                requestP2pCommand(callback) {
                    (svc.worker as SettingServiceWorker).enableWifiP2P(enabled)
                }
            }
            // Checks run in a fixed order and the first failure wins. A missing WifiManager counts
            // as WiFi being off. A null return means every check passed.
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
                otaManager.ensureWifiSdkInited()
                // Drops the previous SDK listener before registering a new one. Repeated prepare
                // calls then keep a single listener, and p2pSdkListener always holds the current
                // one.
                unregisterP2pListener()
                // Last error reported by the SDK, appended to the unsupported-P2P result.
                var lastSdkMessage: String? = null
                val sdkListener: IWifiListener = object : IWifiListener {
                    override val wifiListener: IWifiListener? get() = null
                    override fun onDisconnect() {}
                    override fun onWifiApConnected() {}
                    override fun onBatteryCharging(level: Int, isCharging: Boolean) {}
                    override fun onRemoteBattery(level: Int, isCharging: Boolean) {}
                    override fun onNetSpeed(kb: Int) {}
                    override fun onSavePath(path: String?) {}
                    override fun onConnectionFailure(reason: Int) {
                        lastSdkMessage = "onConnectionFailure:$reason"
                        listener.onEvent(mapOf("event" to "error", "error" to "onConnectionFailure:$reason"))
                    }
                    override fun onDisconnectWithReason(reason: Int) {
                        listener.onEvent(mapOf(
                            "event" to "disconnect", "error" to "onDisconnectWithReason:$reason"))
                    }
                    // A failed connect emits two events in order: onConnectResult with result
                    // false, then an error carrying the code.
                    override fun onConnectResult(connacked: Boolean, errorCode: Int) {
                        if (connacked) {
                            listener.onEvent(mapOf("event" to "onConnectResult", "result" to true))
                        } else {
                            lastSdkMessage = "onConnectResult:fail:$errorCode"
                            listener.onEvent(mapOf("event" to "onConnectResult", "result" to false))
                            listener.onEvent(mapOf("event" to "error", "error" to "onConnectResult:fail:$errorCode"))
                        }
                    }
                    override fun onFrmStreamResult(frmParams: ByteArray?) {
                        listener.onEvent(mapOf(
                            "event" to "frmUpgraded",
                            "params" to (frmParams?.let { String(it) }?: "")))
                    }
                    override fun onFrmPktResult(packetId: Int) {
                        listener.onEvent(mapOf("event" to "frmPktProgress", "packetId" to packetId))
                    }
                    override val wifiStatus: Int get() = 0
                    override fun onStaConnectedAP(mac: String?) {
                        listener.onEvent(mapOf("event" to "staConnected", "mac" to (mac ?: "")))
                    }
                    override fun onStaDisconnectAP(mac: String?) {
                        listener.onEvent(mapOf("event" to "staDisconnected", "mac" to (mac ?: "")))
                    }
                }
                p2pSdkListener = sdkListener
                getWifiP2pApi().registerWifiListener(sdkListener)

                // The listener is registered before supportP2P() is asked. Any onConnectionFailure
                // or failed onConnectResult reported before this point is stored in lastSdkMessage
                // and appended to the reason, for example "p2p-not-supported:
                // onConnectionFailure:3".
                if (!getWifiP2pApi().supportP2P()) {
                    val reason = lastSdkMessage?.trim().orEmpty()
                    return if (reason.isEmpty()) "p2p-not-supported" else "p2p-not-supported: $reason"
                }

                // Closes any P2P session left open, so a later createGroup starts from a closed
                // state. A null return means the gateway is ready.
                getWifiP2pApi().closeWifiP2P()
                return null
            }
            override fun createGroup(ssidSuffix: String?) {
                getWifiP2pApi().setDirectInfo(p2pGroupName(ssidSuffix), P2P_DIRECT_PASS)
                getWifiP2pApi().startWifiP2P(true)
            }
            override fun readIp(ssid: String, password: String, callback: (String?) -> Unit) {
                val svc = getSettingService() ?: return callback(null)
                requestP2pCommand(callback) {
                    (svc.worker as SettingServiceWorker).getWifiP2pIpAddress(ssid, password)
                }
            }
            // The listener is unregistered even if closeWifiP2P throws. False only reports that
            // the close call failed.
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
            // Only the BLE link and the setting service are required here; the WiFi switch, AP
            // mode and permissions are not checked.
            override fun disableSkipReason(): String? {
                if (!isBleReady()) return "ble-disconnected"
                if (getSettingService() == null) return "no-setting-service"
                return null
            }
        },
        finishOnMainThread = { complete -> mainHandler.post { complete() } },
        sendEvent = { event ->
            channel.invokeMethod("onP2pEvent", event)
            Unit
        },
    )

    /**
     * Passes a supplier, so the relay reads the current wifiJoinNetwork on each use rather than
     * the value at construction.
     */
    private val wifiJoinRelay = SxWifiJoinRelay(context) { wifiJoinNetwork }


    /**
     * Any SDK lookup failure or wrong server type yields null. Callers treat null as unavailable.
     * The service getters below follow the same rule.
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
     * Safe to call repeatedly. sdkInited is set only after init returns without throwing, so a
     * failed init is tried again on the next call. The connect-status subscription is attempted
     * only once init has succeeded.
     */
    private fun ensureSdkInit() {
        if (sdkInited) return
        try {
            val params = InitParams.Builder()
                .setLogEnable(true)
                .setGlassesType(GlassesTypeEnum.G401)
                .build()
            SxAiGlassesSdk.getInstance().init(context, params)
            sdkInited = true
            Log.i(TAG, "SxAiGlassesSdk init done (G401)")
        } catch (e: Exception) {
            Log.e(TAG, "SxAiGlassesSdk init 失败: ${e.message}", e)
        }
        // Uses its own flag so the subscription is made at most once and this bridge is never
        // registered twice.
        if (sdkInited && !statusSubscribed) {
            try {
                getBluetoothServer()?.worker?.subscribeConnectStatus(this)
                statusSubscribed = true
            } catch (e: Exception) {
                Log.w(TAG, "subscribeConnectStatus 失败: ${e.message}")
            }
        }
    }

}
