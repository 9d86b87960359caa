package com.dravovel.shokzglass

import android.os.Handler
import android.util.Log
import com.lanbevel.sxaiglasses.servers.bluetooth.callback.BluetoothConnectCallback
import com.lanbevel.sxaiglasses.servers.bluetooth.callback.ScanBluetoothDeviceListener
import com.lanbevel.sxaiglasses.services.glasses.worker.GlassesServiceWorker
import com.lanbevel.sxaiglasses.services.media.MediaService
import com.lanbevel.sxaiglasses.services.media.worker.MediaServiceWorker
import com.lanbevel.sxaiglasses.services.setting.SettingService
import com.lanbevel.sxaiglasses.services.setting.data.WifiApInfoMessage
import com.lanbevel.sxaiglasses.services.setting.data.WifiInfoMessage
import com.lanbevel.sxaiglasses.services.setting.worker.SettingServiceWorker
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class SxBridge :
    MethodChannel.MethodCallHandler,
    ScanBluetoothDeviceListener,
    BluetoothConnectCallback {

    private var connectedAddress: String? = null

    @Volatile
    private var lastClassicMac: String? = null

    @Volatile
    private var watchdogDead = false

    @Volatile
    private var wifiApActive = false

    private val mainHandler: Handler

    internal val TAG: String

    private var lastBattery = 0

    /** Map a (possibly-null) boolean SDK result to a Flutter reply — null/false ⇒ false. */
    private fun replyIsTrue(result: MethodChannel.Result, v: Boolean?) =
        result.success(v == true)

    /** Reply with `{success, bleWasConnected}`. */
    private fun replySuccessWithBle(result: MethodChannel.Result, alive: Boolean) =
        result.success(mapOf("success" to true, "bleWasConnected" to alive))

    /** Opens or closes the glasses' Wi-Fi AP, then replies on the main thread. */
    private fun setWifiApStateAndReply(enable: Boolean, service: SettingService, result: MethodChannel.Result) {
        val info = awaitSetting("openOrCloseWifiAp") {
            (service.worker as SettingServiceWorker).openOrCloseWifiAp(enable)
        }
        Log.i(TAG, "openOrCloseWifiAp($enable) → $info")
        // Only a non-null AP info counts as success. On failure the recorded AP state keeps its
        // previous value.
        if (info != null) {
            wifiApActive = enable
        }
        // Flutter requires the result on the main thread. The SDK wait above may run on another
        // thread.
        mainHandler.post { replyWifiAp(result, info) }
    }

    private fun replyWifiAp(result: MethodChannel.Result, info: WifiApInfoMessage.WifiApInfo?) =
        result.success(wifiApMap(info != null, info))

    /** Sets a custom AP ssid and key on the glasses, then replies on the main thread. */
    private fun setCustomizeWifiApAndReply(
        ssid: String,
        service: SettingService,
        key: String,
        result: MethodChannel.Result
    ) {
        val code = awaitSetting("setCustomizeWifiApInfo") {
            (service.worker as SettingServiceWorker).setCustomizeWifiApInfo(ssid, key)
        }
        Log.i(TAG, "setCustomizeWifiApInfo ssid=$ssid → code=$code")
        mainHandler.post { replyCustomizeWifiAp(result, code) }
    }

    /**
     * Only code 0 counts as success. A missing code is reported as -1 so Flutter always receives
     * an Int.
     */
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

    private fun isBleReady(): Boolean {
        // Copied to a local so the null check holds for the call below. No address means not
        // ready, whatever the watchdog says.
        val connectedAddress = connectedAddress ?: return false
        // A dead watchdog overrides a live BLE link.
        return !watchdogDead && isBleAlive(connectedAddress)
    }

    /**
     * Every field other than success and error is null, so a failure reply never carries a stale
     * ADB state.
     */
    private fun adbFailure(error: String): Map<String, Any?> =
        mapOf("success" to false, "enabled" to null, "code" to null, "error" to error)

    /**
     * Every field other than success and error is null, so a failure carries no wear state.
     */
    private fun wearFailure(error: String): Map<String, Any?> =
        mapOf(
            "success" to false,
            "wearStatus" to null,
            "expandStatus" to null,
            "accepted" to null,
            "error" to error
        )

    private fun queryAdbStatus(result: MethodChannel.Result) {
        val coordinator = createAdbCoordinator()
        if (isBleReady() && coordinator != null) {
            coordinator.query { value ->
                Log.i(
                    TAG,
                    "D28 ADB query success=${value.success} enabled=${value.enabled} code=${value.code} " +
                        "error=${value.error.ifEmpty { "none" }}"
                )
                mainHandler.post { result.success(value.toMap()) }
            }
            return
        }
        // The error names the first unmet condition. If BLE is ready, the coordinator must have
        // been null for lack of a setting service.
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

    private fun createAdbCoordinator(): SxAdbCoordinator? {
        // Without a setting service there is no coordinator, and callers report
        // "no-setting-service".
        val settingService = getSettingService() ?: return null
        return SxAdbCoordinator(object : SxAdbGateway {
        })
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
        // Reported as "service-unavailable" because the coordinator needs both the glasses and the
        // debug service.
        result.success(wearFailure(if (!isBleReady()) "ble-disconnected" else "service-unavailable"))
    }

    private fun createWearCoordinator(): SxWearCoordinator? {
        // Both services are required. Either one missing yields null.
        val glassesService = getGlassesService() ?: return null
        val debugService = getDebugService() ?: return null
        return SxWearCoordinator(object : SxWearGateway {
        })
    }

    internal fun <T> sdkCallback(function: (SxAsyncResult<T>) -> Unit) = object {
    }

    /** Collects all diagnostic values, waiting up to 10 s for the 19 requests, and replies on the main thread. */
    private fun refreshDiagnostics(result: MethodChannel.Result) {
        if (!isBleReady()) {
            // Replies are posted even on early exit, so every path answers on the main thread.
            mainHandler.post { result.success(mapOf("success" to false, "error" to "ble-disconnected")) }
            return
        }
        val glassesService = getGlassesService()
        val settingService = getSettingService()
        if (glassesService == null || settingService == null) {
            mainHandler.post { result.success(mapOf("success" to false, "error" to "service-unavailable")) }
            return
        }
        // Both collections are concurrent so the collectors can fill them while this thread waits
        // on the latch. ConcurrentHashMap cannot hold null values.
        val values = ConcurrentHashMap<String, Any>()
        val errors = ConcurrentHashMap.newKeySet<String>()
        // The count must equal the number of collectDiagnostic calls below (19). Adding a value
        // without raising it lets the wait end before that value is in. Adding one without a call
        // makes every refresh wait the full 10 s and report a timeout.
        val latch = CountDownLatch(19)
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
        // Blocks this thread for up to 10 s. On timeout, whatever values arrived are still
        // reported, but success is false.
        val completed = latch.await(10L, TimeUnit.SECONDS)
        // wifiInfo and classicAddress are taken out of the map so they are not copied into the
        // report as-is. wifiInfo is flattened into wifiSsid and wifiStatus below.
        val wifiInfo = values.remove("wifiInfo") as? WifiInfoMessage.WifiInfo
        // A blank classic address from the glasses falls back to the last known one.
        val classicAddress = (values.remove("classicAddress") as? String)
            ?.takeUnless { it.isBlank() }
            ?: lastClassicMac
        // Profile keys are added after the collected values, so a profile key with the same name
        // overwrites a collected value.
        val audioProfiles = probeAudioProfiles(classicAddress)
        val report = HashMap<String, Any?>()
        report.putAll(values)
        report.putAll(audioProfiles)
        // Written after both putAll calls, so these fields always win over any collected or
        // profile key with the same name.
        report["success"] = completed && errors.isEmpty()
        report["error"] = when {
            !completed -> "diagnostic-timeout"
            // Sorted so the message is stable whatever order failures arrive in, e.g.
            // "diagnostic-failed:battery,model".
            errors.isNotEmpty() -> "diagnostic-failed:" + errors.sorted().joinToString(",")
            else -> ""
        }
        report["receivedAt"] = System.currentTimeMillis()
        report["wifiSsid"] = wifiInfo?.ssid ?: ""
        report["wifiStatus"] = wifiInfo?.status
        (report["battery"] as? Int)?.let { lastBattery = it }
        // MethodChannel.Result must be answered on the platform main thread, and this method may
        // be running elsewhere while it blocks on the latch.
        mainHandler.post { result.success(report) }
    }
}
