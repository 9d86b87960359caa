package com.dravovel.shokzglass

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.lanbevel.sxaiglasses.core.callback.ResponseCallback
import com.lanbevel.sxaiglasses.looper.request.IRequest
import com.lanbevel.sxaiglasses.servers.bluetooth.callback.BluetoothConnectCallback
import com.lanbevel.sxaiglasses.servers.bluetooth.callback.ScanBluetoothDeviceListener
import com.lanbevel.sxaiglasses.services.glasses.worker.GlassesServiceWorker
import com.lanbevel.sxaiglasses.services.setting.worker.SettingServiceWorker
import com.lanbevel.sxaiglasses.services.touch.worker.TouchServiceWorker
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

class SxBridge(private val plugin: ShokzglassPlugin) :
    MethodChannel.MethodCallHandler,
    ScanBluetoothDeviceListener,
    BluetoothConnectCallback {

    internal val TAG = "ShokzGlassesPlugin"

    private val context: Context = plugin.context

    // 最近一次上报的电量
    private var lastBattery: Int = -1

    // 把 SDK 回调线程切回主线程再通知 Flutter
    private val mainHandler = Handler(Looper.getMainLooper())

    private var connectedAddress: String? = null
    private var connectedName: String? = null
    private val officialSubscriptions = SxOfficialSubscriptionLifecycle()

    // BLE 重连状态
    @Volatile
    private var bleTargetAddress: String? = null
    @Volatile
    private var bleReconnectEnabled: Boolean = false
    @Volatile
    private var bleBackoffStep: Int = 0

    companion object {
        // P2P 组名：后缀为空时使用默认名
        private fun p2pGroupName(ssidSuffix: String?): String {
        // Whitespace is trimmed, so " A1 " gives "SxAiGlasses-A1", and a null or blank suffix
        // gives "SxAiGlasses".
        val suffix = ssidSuffix?.trim() ?: ""
        return if (suffix.isEmpty()) "SxAiGlasses" else "SxAiGlasses-$suffix"
    }
    }

    private fun probeAudioProfiles(address: String?): Map<String, Any?> {
        // All four keys are always present, and null means the value could not be read.
        val result = hashMapOf<String, Any?>(
            "a2dpState" to null,
            "hfpState" to null,
            "scoAudioState" to null,
            "scoOn" to null
        )
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter ?: return result
        // A blank or malformed address returns the all-null result instead of throwing.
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
                // The proxy is closed even when a read throws, so a headset proxy is not left
                // open.
                adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset)
            }
        }
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // Null when no AudioManager is available.
        result["scoOn"] = audio?.isBluetoothScoOn
        return result
    }

    // 通过反射调用隐藏的 BluetoothHeadset.getAudioState
    private fun getHeadsetAudioState(headset: BluetoothHeadset, device: BluetoothDevice): Int? {
        return try {
            val method = headset.javaClass.getMethod("getAudioState", BluetoothDevice::class.java)
            // Yields null when the method is missing, fails, or returns a non-Int.
            method.invoke(headset, device) as? Int
        } catch (e: Exception) {
            Log.d(TAG, "HFP SCO audio state unavailable: ${e.message}")
            null
        }
    }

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

    private fun <T> collectDiagnostic(
        key: String,
        requestProvider: () -> IRequest<T>,
        values: ConcurrentHashMap<String, Any>,
        errors: MutableSet<String>,
        latch: CountDownLatch
    ) {
        // Guards against double settlement, since a callback and the catch block can both call
        // finish; the latch is counted down exactly once per key, so the waiting side never hangs
        // on it or over-counts.
        val done = AtomicBoolean(false)

        // 只结算一次：无值记为错误，有值写入结果
        fun finish(value: T? = null) {
            if (!done.compareAndSet(false, true)) return
            // A successful reply with null data is recorded as an error, the same as a failure.
            if (value == null) {
                errors.add(key)
            } else {
                values[key] = value
            }
            latch.countDown()
        }

        try {
            // Each diagnostic request times out after 8 seconds, which should end in onFailure and
            // settle the key.
            requestProvider().setTimeOutSecond(8).setCallback(object : ResponseCallback<T> {
                override fun onSuccess(data: T?) {
                    finish(data)
                }

                override fun onFailure(error: Exception?) {
                    finish()
                }
            })
        } catch (e: Exception) {
            Log.w(TAG, "诊断请求 $key 异常: ${e.message}")
            finish()
        }
    }

    private fun startOfficialSubscriptions(): SxSubscriptionStart {
        val address = connectedAddress
        // Subscriptions need both a known address and a ready BLE link. Failures still report the
        // current generation so the caller can tell which generation was refused.
        if (address.isNullOrBlank() || !isBleReady()) {
            return SxSubscriptionStart(false, officialSubscriptions.currentGeneration(), false, "ble-disconnected")
        }
        val service = getGlassesService()
            ?: return SxSubscriptionStart(false, officialSubscriptions.currentGeneration(), false, "no-glasses-service")
        val settingService = getSettingService()
            ?: return SxSubscriptionStart(false, officialSubscriptions.currentGeneration(), false, "no-setting-service")
        val touchService = getTouchService()
            ?: return SxSubscriptionStart(false, officialSubscriptions.currentGeneration(), false, "no-touch-service")
        val result = officialSubscriptions.start(address) { generation, eventAddress ->
            val requests = mutableListOf<IRequest<*>>()
            try {
                // The transform runs on the SDK callback thread, not the main thread, so
                // lastBattery is written from there.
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
                requests += subscribeOfficial("wifiInfo", (settingService.worker as SettingServiceWorker).connectWifiInfo, generation, eventAddress) {
                    mapOf("ssid" to it.ssid, "status" to it.status)
                }
                requests += subscribeOfficial("lightSleepTime", (settingService.worker as SettingServiceWorker).lightSleepTime, generation, eventAddress) { it }
                requests += subscribeOfficial("deepSleepTime", (settingService.worker as SettingServiceWorker).deepSleepTime, generation, eventAddress) { it }
                requests += subscribeOfficial("wearDeepSleepMode", (settingService.worker as SettingServiceWorker).isEnableWearDeepSleepMode, generation, eventAddress) { it }
                requests += subscribeOfficial("touch", (touchService.worker as TouchServiceWorker).subscribeTouchEvent(), generation, eventAddress) { it }
                // On success the start block returns one cancel action per subscription so the
                // lifecycle can undo them later.
                requests.map { request -> { request.cancel() } }
            } catch (e: Exception) {
                // If building any subscription throws, the ones already created are cancelled
                // before rethrowing, so no partial set stays active; a failing cancel does not
                // hide the original exception.
                requests.forEach { request -> runCatching { request.cancel() } }
                throw e
            }
        }
        Log.i(TAG, "D28 官方订阅 start success=${result.success} generation=${result.generation} reused=${result.reused}")
        return result
    }

    private fun <T> subscribeOfficial(
        eventType: String,
        request: IRequest<T>,
        generation: Int,
        address: String,
        transform: (T) -> Any? = { it }
    ): IRequest<T> {
        return request.setAlways().setCallback(object : ResponseCallback<T> {
            override fun onSuccess(data: T?) {
                // Null updates are skipped rather than forwarded to Flutter as null values.
                if (data == null) return
                publishOfficialEvent(eventType, transform(data), generation, address)
            }

            override fun onFailure(error: Exception?) {
                Log.w(TAG, "官方订阅 $eventType 失败: ${error?.message}")
            }
        })
    }

    internal fun publishOfficialEvent(eventType: String, value: Any?, generation: Int, address: String) {
        mainHandler.post {
            // Checked on the main thread just before delivery, so events queued from an older
            // generation or another address are dropped even if they were posted before a stop.
            if (!officialSubscriptions.accepts(generation, address)) return@post
            val data = mapOf(
                "eventType" to eventType,
                "value" to value,
                "receivedAt" to System.currentTimeMillis(),
                "generation" to generation
            )
            // Touch events go to their own Flutter method, and every other event type shares the
            // status method.
            if (eventType == "touch") {
                plugin.notifyFlutter("updateSxOfficialTouch", data)
            } else {
                plugin.notifyFlutter("updateSxOfficialStatus", data)
            }
        }
    }

    private fun maskAddr(address: String?): String {
        if (address.isNullOrEmpty()) return "?"
        // Keeps the first five and last two characters for logs, e.g. "AA:BB:CC:DD:EE:FF" becomes
        // "AA:BB…FF".
        return "${address.take(5)}…${address.takeLast(2)}"
    }

    // ---------- 显式连接请求统一入口 ----------
    // 记录目标地址、重置重连退避，注册蓝牙状态广播后安排一次 BLE 连接尝试。
    private fun requestBleConnect(address: String, trigger: String): Boolean {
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
        connectedAddress = address
        // Keeps the last known name when the device reports none.
        connectedName = device.name ?: connectedName
        // 用户显式请求重新连接，也视作"恢复主动重连模式"。
        bleReconnectEnabled = true
        // An explicit request restarts reconnection from the first backoff step.
        bleBackoffStep = 0

        registerBleStateReceiver()
        Log.i(
            TAG,
            "SxBLE[$trigger] 显式连接请求 target=${maskAddr(address)} btOn=${adapter?.isEnabled == true}"
        )
        scheduleBleAttempt(trigger)
        return true
    }

}
