/*
 * Drives a firmware upgrade requested from Flutter. startTransfer checks its arguments and stores
 * one transfer as pending. It sends the transfer at once if the WiFi channel is active; otherwise
 * it connects first, and channelConnectStatusChange sends it when the channel becomes active.
 * Transfer listener callbacks become "onOtaEvent" calls tagged with currentFileId, and
 * receiveFinish, onError or close clear currentFileId and pending so a new transfer can start. The
 * remaining public methods query the glasses' setting or glasses service and answer the Flutter
 * result on the main thread with the device's value or a negative local code.
 */
package com.dravovel.shokzglass

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.lanbevel.sxaiglasses.core.callback.ResponseCallback
import com.lanbevel.sxaiglasses.services.glasses.GlassesService
import com.lanbevel.sxaiglasses.services.glasses.worker.GlassesServiceWorker
import com.lanbevel.sxaiglasses.services.setting.SettingService
import com.lanbevel.sxaiglasses.services.setting.worker.SettingServiceWorker
import com.lanbevel.wifi.transmission.WifiTransmissionSdk
import com.lanbevel.wifi.transmission.api.impl.TransmissionApi
import com.lanbevel.wifi.transmission.api.impl.WifiChannelApi
import com.lanbevel.wifi.transmission.callback.ITransmissionListener
import com.lanbevel.wifi.transmission.data.ApiEnum
import com.lanbevel.wifi.transmission.data.ChannelStatusData
import com.lanbevel.wifi.transmission.data.ErrorCode
import com.lanbevel.wifi.transmission.data.InitParams
import com.lanbevel.wifi.transmission.data.TransmissionFile
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * OTA 管理：经 WiFi 把升级包传给眼镜，并通过 channel 上报 "onOtaEvent" 事件。
 */
class SxOtaManager(
    private val context: Context,
    private val channel: MethodChannel,
    private val settingService: () -> SettingService?,
    private val glassesService: () -> GlassesService?,
) : ITransmissionListener {
    /**
     * Events and delayed replies are posted through this main-looper handler, so
     * channel.invokeMethod and result.success run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Nothing resets this flag, so WifiTransmissionSdk.init runs at most once per instance, even
     * after close.
     */
    private var initialized = false
    private var listenerRegistered = false
    /**
     * Non-null from startTransfer until receiveFinish, onError or close. While it is null,
     * listener callbacks return without emitting anything.
     */
    private var currentFileId: Long? = null

    /**
     * Holds the transfer from startTransfer until sendPending takes it. Together with
     * currentFileId, it blocks a second startTransfer.
     */
    private var pending: OtaTransfer? = null

    /**
     * Both getters fetch and cast the API again on every access, so they are only used after
     * ensureInitialized has run.
     */
    private val wifiApi: WifiChannelApi
        get() = WifiTransmissionSdk.geApi(ApiEnum.WIFI_CHANNEL) as WifiChannelApi

    private val transmissionApi: TransmissionApi
        get() = WifiTransmissionSdk.geApi(ApiEnum.FILE_TRANSMISSION) as TransmissionApi

    /** 与 [startTransfer] 相同的 init/注册逻辑。 */
    fun ensureWifiSdkInited() {
        ensureInitialized()
    }

    /**
     * The two flags are kept apart because close unregisters the listener but leaves initialized
     * set. A later call then registers the listener again without running init again.
     */
    private fun ensureInitialized() {
        if (!initialized) {
            WifiTransmissionSdk.init(
                context,
                InitParams.Builder()
                    .setThreadCount(2)
                    .useOldAgreement(false)
                    .build()
            )
            initialized = true
            Log.i(TAG, "WifiTransmissionSdk init G401 useOldAgreement=false")
        }
        if (!listenerRegistered) {
            transmissionApi.registerTransmissionListener(this)
            listenerRegistered = true
        }
    }

    /**
     * Returns false, starting nothing, when a transfer is already in progress or an argument is
     * missing or invalid. Returns true once the transfer is queued; the outcome arrives later as
     * onOtaEvent events.
     */
    fun startTransfer(call: MethodCall): Boolean {
        ensureInitialized()
        // WiFi 传输同一时间只允许一个。
        if (pending != null || currentFileId != null) return false
        val deviceIp = call.argument<String>("deviceIp")?.trim().orEmpty()
        val path = call.argument<String>("path")?.trim().orEmpty()
        val version = call.argument<String>("version")?.trim().orEmpty()
        // Read as Number because a Dart int may arrive as either Integer or Long; a missing fileId
        // rejects the call.
        val fileId = call.argument<Number>("fileId")?.toLong() ?: return false
        val file = File(path)
        // A blank path gives File(""), whose isFile is false, so a missing path is rejected here
        // along with empty files.
        if (deviceIp.isEmpty() || version.isEmpty() || !file.isFile || file.length() <= 0L) return false

        // Both fields are set before connecting, because channelConnectStatusChange emits nothing
        // and sends nothing unless currentFileId is set.
        pending = OtaTransfer(deviceIp, path, version, fileId)
        currentFileId = fileId
        emit("channel", fileId, mapOf("message" to "connectServer($deviceIp)"))
        // An already active channel is reused, so no connection status change is awaited.
        if (wifiApi.isActive) {
            sendPending()
        } else {
            // 先关闭可能残留的旧连接，再连接设备。
            wifiApi.close()
            wifiApi.connectServer(deviceIp)
        }
        return true
    }

    private fun sendPending() {
        val transfer = pending ?: return
        // Cleared before the SDK call, so a second status change that arrives during the send
        // finds nothing to send.
        pending = null
        // The transfer id fills both id positions; the name "update.zip" and type "zip" are fixed
        // for every upgrade.
        val file = TransmissionFile(
            transfer.fileId,
            "update.zip",
            "zip",
            transfer.fileId,
            transfer.path,
            0
        )
        file.setVersion(transfer.version)
        Log.i(TAG, "transmissionFile id=${transfer.fileId} version=${transfer.version} path=${transfer.path}")
        transmissionApi.transmissionFile(file)
    }

    /**
     * Every status change is reported. The send happens only if the channel is now active and the
     * transfer has not been sent yet.
     */
    override fun channelConnectStatusChange(data: ChannelStatusData?) {
        val fileId = currentFileId ?: return
        emit("channel", fileId, mapOf("message" to (data?.toString() ?: "channel status changed")))
        if (wifiApi.isActive && pending != null) sendPending()
    }

    override fun uploadStart(file: TransmissionFile?) {
        val fileId = currentFileId ?: return
        emit("uploadStart", fileId)
    }

    override fun uploading(progress: Int) {
        val fileId = currentFileId ?: return
        emit("uploading", fileId, mapOf("progress" to progress))
    }

    /**
     * Only logged; Flutter learns the end of a transfer from receiveFinish instead.
     */
    override fun uploadComplete(file: TransmissionFile?) {
        Log.i(TAG, "uploadComplete id=${file?.fileId}")
    }

    override fun receiveFinish(type: Int, fileId: Long, success: Boolean) {
        // For example, with current id 7, a late receiveFinish for id 5 is logged and ignored,
        // leaving transfer 7 running.
        if (currentFileId == null || fileId != currentFileId) {
            Log.w(TAG, "ignore stale receiveFinish id=$fileId current=$currentFileId")
            return
        }
        emit("receiveFinish", fileId, mapOf("success" to success, "fileType" to type))
        currentFileId = null
        pending = null
    }

    override fun onError(errorCode: ErrorCode?, msg: String?) {
        val fileId = currentFileId ?: return
        // With both arguments null, the message reads "UNKNOWN: ".
        emit("error", fileId, mapOf("message" to "${errorCode ?: "UNKNOWN"}: ${msg.orEmpty()}"))
        currentFileId = null
        pending = null
    }

    /**
     * Replies with the device's Int, -1000 if there is no service or the version is blank, -1001
     * after the 10 s timeout, or -1002 on failure. The early -1000 reply is sent on the caller's
     * thread; the others are posted to the main thread.
     */
    fun checkSupport(version: String, result: MethodChannel.Result) {
        val service = settingService()
        if (service == null || version.isBlank()) {
            result.success(ERROR_NOT_READY)
            return
        }
        (service.worker as SettingServiceWorker).checkSupportUpgradeOTA(version)
            .setTimeOutSecond(10)
            .setCallback(object : ResponseCallback<Int> {
                override fun onResult(data: Int) {
                    reply(result, data)
                }

                override fun timeOut() {
                    reply(result, ERROR_TIMEOUT)
                }

                override fun onFail() {
                    reply(result, ERROR_CALL_FAILED)
                }
            })
    }

    /**
     * Uses the same reply codes as checkSupport, without the version check.
     */
    fun startUpgrade(result: MethodChannel.Result) {
        val service = settingService()
        if (service == null) {
            result.success(ERROR_NOT_READY)
            return
        }
        (service.worker as SettingServiceWorker).startUpgradeOTA()
            .setTimeOutSecond(10)
            .setCallback(object : ResponseCallback<Int> {
                override fun onResult(data: Int) {
                    reply(result, data)
                }

                override fun timeOut() {
                    reply(result, ERROR_TIMEOUT)
                }

                override fun onFail() {
                    reply(result, ERROR_CALL_FAILED)
                }
            })
    }

    /**
     * Runs three queries one after another: firmware version, then system version, then model. A
     * timeout or failure at any step replies with an empty map. Only full success replies with all
     * three strings.
     */
    fun getDeviceInfo(result: MethodChannel.Result) {
        val service = glassesService()
        if (service == null) {
            result.success(emptyMap<String, String>())
            return
        }
        (service.worker as GlassesServiceWorker).getFirmwareVersion()
            .setTimeOutSecond(10)
            .setCallback(object : ResponseCallback<String> {
                override fun onResult(firmware: String) {
                    (service.worker as GlassesServiceWorker).getSystemVersion()
                        .setTimeOutSecond(10)
                        .setCallback(object : ResponseCallback<String> {
                            override fun onResult(system: String) {
                                (service.worker as GlassesServiceWorker).getGlassesModel()
                                    .setTimeOutSecond(10)
                                    .setCallback(object : ResponseCallback<String> {
                                        override fun onResult(model: String) {
                                            reply(
                                                result,
                                                mapOf(
                                                    "firmwareVersion" to firmware,
                                                    "systemVersion" to system,
                                                    "model" to model,
                                                )
                                            )
                                        }

                                        override fun timeOut() {
                                            reply(result, emptyMap<String, String>())
                                        }

                                        override fun onFail() {
                                            reply(result, emptyMap<String, String>())
                                        }
                                    })
                            }

                            override fun timeOut() {
                                reply(result, emptyMap<String, String>())
                            }

                            override fun onFail() {
                                reply(result, emptyMap<String, String>())
                            }
                        })
                }

                override fun timeOut() {
                    reply(result, emptyMap<String, String>())
                }

                override fun onFail() {
                    reply(result, emptyMap<String, String>())
                }
            })
    }

    /**
     * Closes the channel only if the SDK was initialised. Clearing currentFileId makes later
     * listener callbacks for the old transfer emit nothing.
     */
    fun close() {
        if (listenerRegistered) {
            transmissionApi.unregisterTransmissionListener(this)
            listenerRegistered = false
        }
        if (initialized) {
            wifiApi.close()
        }
        currentFileId = null
        pending = null
    }

    private fun emit(type: String, fileId: Long, extra: Map<String, Any> = emptyMap()) {
        // The extra entries are added after type and fileId, so the payload is, for example,
        // {type: "uploading", fileId: 7, progress: 40}.
        val payload = mutableMapOf<String, Any>("type" to type, "fileId" to fileId)
        payload.putAll(extra)
        mainHandler.post { channel.invokeMethod("onOtaEvent", payload) }
    }

    private fun reply(result: MethodChannel.Result, value: Any?) {
        mainHandler.post { result.success(value) }
    }

    private data class OtaTransfer(val deviceIp: String, val path: String, val version: String, val fileId: Long)

    companion object {
        private const val TAG = "SxOtaManager"
        /**
         * Local codes sent through the result when the device call could not be made or went
         * unanswered.
         */
        private const val ERROR_NOT_READY = -1000
        private const val ERROR_TIMEOUT = -1001
        private const val ERROR_CALL_FAILED = -1002
    }
}
