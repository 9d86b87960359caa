/*
 * Hosts the Flutter UI and answers Dart over the "native_main" method channel, plus two event
 * streams: one carries the touch-exploration state and one pulses when system volume changes.
 * configureFlutterEngine wires the two bridges, the channels and the stream handlers, and each
 * method call is routed by name to a private helper. The helpers read or write AudioManager
 * streams and ringer mode, query the Bluetooth headset profile, open settings pages, vibrate, or
 * forward to GdtActionBridge, TikTokActionBridge or UMConfigure. Calls that wait on the system
 * park their MethodChannel.Result in a field until the matching callback, or onDestroy, answers
 * it. onCreate also installs, once per process, a main-thread loop that survives a few known
 * framework exceptions.
 */
package com.dravovel.agiapp.agi_app

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Log
import android.view.accessibility.AccessibilityManager
import com.umeng.commonsdk.UMConfigure
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlin.math.roundToInt
import kotlin.system.exitProcess

class MainActivity: FlutterActivity() {
    companion object {
        private const val TAG = "MainActivity"
        /**
         * Request codes used to match the permission and activity-result callbacks back to the
         * call that started them.
         */
        private const val REQUEST_CODE_P2P_PERMISSION = 7201
        private const val REQUEST_G401_OTA_FILE = 40119
        /**
         * Kept in the companion object, so it is shared by every MainActivity instance in the
         * process; a recreated activity sees true and skips installing a second loop.
         */
        private var recoverableLoopInstalled = false
    }

    private val CHANNEL = "native_main"
    private val EVENT_CHANNEL = "native_main_event"
    private val VOICE_VOLUME_EVENT_CHANNEL = "voice_volume_event"
    /**
     * Set by the touch-exploration stream's onListen and cleared on cancel and in onDestroy;
     * touchExplorationListener pushes through it only while it is non-null.
     */
    private var eventSink: EventChannel.EventSink? = null
    private var methodChannel: MethodChannel? = null
    private var voiceVolumeSink: EventChannel.EventSink? = null
    private var navigationTtsBridge: NavigationTtsBridge? = null
    private var promptToneBridge: PromptToneBridge? = null
    private var d12DebugChannel: MethodChannel? = null
    /**
     * Non-null means a permission prompt is outstanding; while it is set, further
     * requestP2pPermissions calls are refused with IN_PROGRESS.
     */
    private var pendingP2pPermissionResult: MethodChannel.Result? = null
    /**
     * Answered and cleared by onActivityResult, or failed with ACTIVITY_DESTROYED in onDestroy.
     */
    private var pendingOtaFileResult: MethodChannel.Result? = null
    /**
     * Tracks whether volumeReceiver is registered, so register and unregister can be called
     * repeatedly without registering twice or unregistering a receiver that is not registered.
     */
    private var volumeReceiverRegistered = false
    /**
     * Assigned in configureFlutterEngine; onDestroy checks isInitialized before using it.
     */
    private lateinit var accessibilityManager: AccessibilityManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        protectFromRecoverableFrameworkCrashes()
    }

    // 在主线程上重新运行 Looper，吞掉可恢复的框架异常，其余异常照常抛出
    private fun protectFromRecoverableFrameworkCrashes() {
        // The wrapper is installed once per process; later activity instances reuse it.
        if (recoverableLoopInstalled) return
        recoverableLoopInstalled = true
        // The posted block runs inside the main Looper's own dispatch, and the nested
        // Looper.loop() takes over message processing from there. When a message handler throws,
        // the exception escapes this inner loop instead of the outer one, so it can be inspected
        // and the loop restarted.
        Handler(Looper.getMainLooper()).post {
            while (true) {
                try {
                    Looper.loop()
                } catch (throwable: Throwable) {
                    // Anything not matched by recoverableMainThreadExceptionReason is rethrown and
                    // crashes the process as usual; matched ones are only logged, and the while
                    // loop re-enters Looper.loop().
                    if (recoverableMainThreadExceptionReason(throwable) == null) throw throwable
                    Log.w(
                        TAG,
                        "捕获可恢复的主线程框架异常，重启 Looper 继续运行",
                        throwable,
                    )
                }
            }
        }
    }

    /**
     * Walks the cause chain from the thrown object downward and returns a reason for the first
     * RuntimeException whose message matches a known pattern, or null if none does. For example, a
     * wrapper whose cause is an IllegalStateException saying "Unbalanced
     * drawPending/pendingDrawFinished" returns the SurfaceView reason, even if the wrapper itself
     * is not a RuntimeException.
     */
    private fun recoverableMainThreadExceptionReason(throwable: Throwable?): String? {
        var cursor: Throwable? = throwable
        while (cursor != null) {
            if (cursor is RuntimeException) {
                val message = cursor.message.orEmpty()
                when {
                    message.contains("FlutterJNI is not attached to native") -> {
                        return "FlutterJNI 已分离但仍在调度帧"
                    }
                    message.contains("Unbalanced drawPending/pendingDrawFinished") -> {
                        return "SurfaceView drawPending/pendingDrawFinished 不平衡"
                    }
                    // Both substrings must appear in the same message; "Unsupported value" alone
                    // does not count as recoverable.
                    message.contains("Unsupported value") &&
                        message.contains("ProcessCameraProvider") -> {
                        return "camerax Pigeon 无法序列化 ProcessCameraProvider"
                    }
                }
            }
            // Non-RuntimeException links and non-matching messages are skipped, and the walk moves
            // on to the cause until the chain ends.
            cursor = cursor.cause
        }
        return null
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Both bridges use the engine's binary messenger and are disposed in onDestroy.
        navigationTtsBridge = NavigationTtsBridge(
            this,
            flutterEngine.dartExecutor.binaryMessenger,
        )
        promptToneBridge = PromptToneBridge(
            this,
            flutterEngine.dartExecutor.binaryMessenger,
        )

        // 初始化 Method Channel
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).also { channel ->
            channel.setMethodCallHandler { call, result ->
                when (call.method) {
                    "getNaviSystemVolume" -> {
                        val volume = getNaviSystemVolume()
                        result.success(volume)
                    }
                    "getAiTtsVolume" -> {
                        result.success(getAiTtsVolume())
                    }
                    "setNaviSystemVolume" -> {
                        // Read as Number so that both an int and a double from Dart are accepted;
                        // 1 becomes 1.0f, while a missing value or 1.2 is rejected with
                        // INVALID_ARGS before AudioManager is touched.
                        val volume = (call.argument<Number>("volume"))?.toFloat()
                        if (volume == null || volume !in 0f..1f) {
                            result.error("INVALID_ARGS", "音量值必须在 0.0-1.0 之间", null)
                        } else {
                            result.success(setNaviSystemVolume(volume))
                        }
                    }
                    "setAiTtsVolume" -> {
                        val volume = (call.argument<Number>("volume"))?.toFloat()
                        if (volume == null || volume !in 0f..1f) {
                            result.error("INVALID_ARGS", "音量值必须在 0.0-1.0 之间", null)
                        } else {
                            result.success(setAiTtsVolume(volume))
                        }
                    }
                    "moveTaskToBack" -> {
                        // The Boolean returned by moveTaskToBack is not passed on; Dart always
                        // receives true. A missing nonRoot argument defaults to false.
                        val nonRoot = call.argument<Boolean>("nonRoot") ?: false
                        moveTaskToBack(nonRoot)
                        result.success(true)
                    }
                    "isScreenReaderEnabled" -> {
                        // Looks the service up on each call rather than reading the
                        // accessibilityManager field, which is only assigned after this handler is
                        // installed.
                        val enabled = (getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager).isTouchExplorationEnabled
                        android.util.Log.i("YLog", "读屏模式isTouchExplorationEnabled: $enabled")
                        result.success(enabled)
                    }
                    "isSystemSilent" -> {
                        result.success(isSystemSilent())
                    }
                    "exitSilentMode" -> {
                        result.success(exitSilentMode())
                    }
                    "isHfpConnected" -> {
                        // Answered asynchronously; queryHfpConnected sends the result later from a
                        // Bluetooth callback or a timeout.
                        queryHfpConnected(result)
                    }
                    "getBuildTime" -> {
                        try {
                            result.success("20261027102643")
                        } catch (e: Exception) {
                            result.error("ERROR", "获取构建时间失败", e.message)
                        }
                    }
                    "forceVibrate" -> {
                        // A missing duration defaults to 100 ms; the reply is true whether or not
                        // the device actually vibrated.
                        val duration = call.argument<Int>("duration")?.toLong() ?: 100L
                        forceVibrate(duration)
                        result.success(true)
                    }
                    "openBluetoothSettings" -> {
                        openBluetoothSettings(result)
                    }
                    "requestP2pPermissions" -> {
                        requestP2pPermissions(result)
                    }
                    "openWifiSettings" -> {
                        openWifiSettings(result)
                    }
                    "forceCloseApp" -> {
                        // 先返回成功，再异步强制关闭，确保 Flutter 端收到响应
                        result.success(true)
                        // 延迟执行，给 Flutter 一些时间处理响应
                        Handler(Looper.getMainLooper()).postDelayed({
                            forceCloseApp()
                        }, 150)
                    }
                    "initGdtAction" -> {
                        GdtActionBridge.init(applicationContext)
                        result.success(true)
                    }
                    "postGdtEvent" -> {
                        val eventName = call.argument<String>("eventName")
                        val userCode = call.argument<String>("userCode")
                        GdtActionBridge.postEvent(eventName, userCode)
                        result.success(true)
                    }
                    "setGdtUserUniqueId" -> {
                        val userCode = call.argument<String>("userCode")
                        GdtActionBridge.setUserId(userCode)
                        result.success(true)
                    }
                    "initTiktok" -> {
                        val enableLog = call.argument<Boolean>("enableLog") ?: false
                        TikTokActionBridge.init(this, this, enableLog)
                        result.success(true)
                    }
                    "postTikTokEvent" -> {
                        val eventName = call.argument<String>("eventName")
                        val eventDes = call.argument<String>("eventDes")
                        val userCode = call.argument<String>("userCode")
                        TikTokActionBridge.postEvent(eventName, eventDes, userCode)
                        result.success(true)
                    }
                    "umengPreInit" -> {
                        val appKey = call.argument<String>("appKey")
                        val channel = call.argument<String>("channel")
                        // Both arguments are required. Logging is switched on before preInit on
                        // every successful call.
                        if (appKey != null && channel != null) {
                            UMConfigure.setLogEnabled(true)
                            UMConfigure.preInit(this, appKey, channel)
                            Log.i("YLog", "友盟预初始化 umengPreInit() success, channel = $channel")
                            result.success(true)
                        } else {
                            result.error("INVALID_ARGS", "appKey or channel is null", null)
                        }
                    }
                    "pickG401OtaFile" -> pickG401OtaFile(result)
                    else -> result.notImplemented()
                }
            }
        }

        // Must be assigned before the event channel below can call onListen, which uses it
        // immediately.
        accessibilityManager = getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

        EventChannel(flutterEngine.dartExecutor.binaryMessenger, EVENT_CHANNEL)
            .setStreamHandler(
                object : EventChannel.StreamHandler {
                    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                        this@MainActivity.eventSink = events

                        if (events != null) {
                            // Sends the current state at once, so Dart gets an initial value
                            // without waiting for a change.
                            events.success(accessibilityManager.isTouchExplorationEnabled)
                        }

                        // The same listener instance is removed in onCancel and in onDestroy, so
                        // it is not left registered on the system service.
                        accessibilityManager.addTouchExplorationStateChangeListener(touchExplorationListener)
                    }
                    override fun onCancel(arguments: Any?) {
                        this@MainActivity.eventSink = null
                        accessibilityManager.removeTouchExplorationStateChangeListener(touchExplorationListener)
                    }
                },
            )

        // 语音系统音量变化事件通道
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, VOICE_VOLUME_EVENT_CHANNEL)
            .setStreamHandler(
                object : EventChannel.StreamHandler {
                    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                        voiceVolumeSink = events
                        // The receiver is registered only while Dart listens and is unregistered
                        // in onCancel and onDestroy.
                        registerVolumeReceiver()
                        // The first event is false, meaning no change yet; volumeReceiver only
                        // ever sends true, so Dart must re-read the volumes through the getters.
                        voiceVolumeSink?.success(false)
                    }
                    override fun onCancel(arguments: Any?) {
                        voiceVolumeSink = null
                        unregisterVolumeReceiver()
                    }
                },
            )
    }

    /**
     * Replies with a map {granted, permission}, either at once when the permission is already held
     * or later from onRequestPermissionsResult.
     */
    private fun requestP2pPermissions(result: MethodChannel.Result) {
        if (pendingP2pPermissionResult != null) {
            result.error("IN_PROGRESS", "已有 P2P 权限申请任务", null)
            return
        }

        // API 33 and above ask for NEARBY_WIFI_DEVICES; older versions fall back to
        // ACCESS_FINE_LOCATION.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.NEARBY_WIFI_DEVICES
        } else {
            Manifest.permission.ACCESS_FINE_LOCATION
        }

        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            result.success(mapOf("granted" to true, "permission" to permission))
            return
        }

        // Parked until the system reports the user's choice under REQUEST_CODE_P2P_PERMISSION.
        pendingP2pPermissionResult = result
        requestPermissions(arrayOf(permission), REQUEST_CODE_P2P_PERMISSION)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // Other request codes, or this code with nothing pending, fall through to super.
        if (requestCode == REQUEST_CODE_P2P_PERMISSION) {
            val result = pendingP2pPermissionResult
            if (result != null) {
                // An empty grantResults array, as when the prompt is interrupted, counts as not
                // granted.
                val granted = grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED
                if (pendingP2pPermissionResult != null) {
                    result.success(
                        mapOf(
                            "granted" to granted,
                            "permission" to permissions.firstOrNull().orEmpty(),
                        ),
                    )
                }
                // Cleared so the next requestP2pPermissions call is no longer refused as in
                // progress.
                pendingP2pPermissionResult = null
                return
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        // Pending Dart calls are failed before teardown so their futures complete instead of
        // waiting forever.
        pendingOtaFileResult?.error("ACTIVITY_DESTROYED", "文件选择已中断", null)
        pendingOtaFileResult = null
        pendingP2pPermissionResult?.error("ACTIVITY_DESTROYED", "P2P 权限申请已中断", null)
        pendingP2pPermissionResult = null
        unregisterVolumeReceiver()
        eventSink = null
        if (::accessibilityManager.isInitialized) {
            accessibilityManager.removeTouchExplorationStateChangeListener(touchExplorationListener)
        }
        navigationTtsBridge?.dispose()
        navigationTtsBridge = null
        promptToneBridge?.dispose()
        promptToneBridge = null
        d12DebugChannel = null
        super.onDestroy()
    }

    /**
     * Replies false at once when there is no adapter or Bluetooth is off. Otherwise it binds the
     * HEADSET profile proxy and replies true if at least one headset device is connected.
     */
    private fun queryHfpConnected(result: MethodChannel.Result) {
        val btManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = btManager.adapter
        if (adapter == null || !adapter.isEnabled) {
            result.success(false)
            return
        }

        // 只回复一次结果
        var delivered = false

        fun deliver(connected: Boolean) {
            if (delivered) return
            delivered = true
            android.util.Log.i("YLog", "isHfpConnected=$connected")
            result.success(connected)
        }

        val listener = object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                var connected = false
                try {
                    // A proxy that is not a BluetoothHeadset, a null device list, an empty list or
                    // a SecurityException all count as not connected.
                    val headset = proxy as? BluetoothHeadset
                    val devices = headset?.connectedDevices
                    connected = devices != null && devices.isNotEmpty()
                } catch (_: SecurityException) {
                    connected = false
                }
                try {
                    // The proxy is only needed for this one read, so it is closed before replying;
                    // close failures are ignored.
                    adapter.closeProfileProxy(profile, proxy)
                } catch (_: Throwable) {
                    // ignore
                }
                deliver(connected)
            }

            override fun onServiceDisconnected(profile: Int) {
                deliver(false)
            }
        }

        // getProfileProxy returns false when binding cannot start, and then false is sent at once.
        // Otherwise a delayed deliver(false) answers after 5000 ms if neither callback has fired;
        // if a reply was already sent, it is a no-op.
        val requested = adapter.getProfileProxy(this, listener, BluetoothProfile.HEADSET)
        if (!requested) {
            deliver(false)
            return
        }

        // 兜底防止长时间 pending
        Handler(Looper.getMainLooper()).postDelayed({ deliver(false) }, 5000)
    }

    private fun pickG401OtaFile(result: MethodChannel.Result) {
        result.error("DEBUG_ONLY", "G401 OTA 文件选择仅 Debug 可用", null)
    }

    /**
     * Only REQUEST_G401_OTA_FILE is handled here, and only when a Result is waiting; other codes
     * are left to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_G401_OTA_FILE) {
            val result = pendingOtaFileResult ?: return
            pendingOtaFileResult = null
            val uri = data?.data
            // A cancelled pick, or a result without a URI, completes with null rather than an
            // error.
            if (resultCode != Activity.RESULT_OK || uri == null) {
                result.success(null)
                return
            }
            // The copy runs off the main thread, and both outcomes are posted back with
            // runOnUiThread before the Result is answered. The file is always copied to
            // cacheDir/d19_source.zip, replacing any earlier copy. The name comes from
            // DISPLAY_NAME, with "OTA package" used when the column or row is missing.
            Thread {
                try {
                    val target = File(cacheDir, "d19_source.zip")
                    contentResolver.openInputStream(uri).use { input ->
                        requireNotNull(input) { "无法读取所选文件" }
                        target.outputStream().use { output -> input.copyTo(output) }
                    }
                    val name = contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                        val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
                    } ?: "OTA package"
                    runOnUiThread {
                        result.success(
                            mapOf(
                                "path" to target.absolutePath,
                                "name" to name,
                                "bytes" to target.length(),
                            ),
                        )
                    }
                } catch (error: Exception) {
                    runOnUiThread {
                        result.error("COPY_FAILED", "复制 OTA 文件失败", error.message)
                    }
                }
            }.start()
            return
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so that later getIntent() calls see it rather than the launch
        // intent.
        setIntent(intent)
        dispatchD12DebugGlassKey(intent)
        dispatchD18DebugSxParam(intent)
    }

    /// 获取 AI 识别音量
    /// 返回值: 0.0-1.0 之间的百分比
    private fun getAiTtsVolume(): Double {
        // Reports STREAM_MUSIC as a fraction of its maximum; for example, level 9 of 15 returns
        // 0.6. A maximum of zero or less returns 0.0 instead of dividing by zero.
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        if (maxVolume <= 0) return 0.0
        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        return currentVolume.toDouble() / maxVolume
    }

    /// 设置 AI 识别音量
    /// [value]: 0.0-1.0 之间的百分比
    /// 使用 STREAM_MUSIC（媒体音量）
    /// 返回是否成功
    private fun setAiTtsVolume(value: Float): Boolean {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return try {
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // roundToInt rounds half up, so with a maximum of 15, a value of 0.5 gives 7.5 and the
            // target becomes 8.
            val targetVolume = (maxVolume * value).roundToInt()
            // Flags 0 means no volume UI and no feedback sound.
            audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                targetVolume,
                0,
            )
            val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            android.util.Log.i(
                "YLog",
                "设置AI识别音量: value=${(value * 100).roundToInt()}%, stream=media, max=$maxVolume, target=$targetVolume, after=$currentVolume",
            )
            // Re-reads the level and reports success only if the system actually applied the
            // target; a clamped or ignored change returns false.
            currentVolume == targetVolume
        } catch (e: SecurityException) {
            android.util.Log.w("YLog", "系统静音策略拒绝设置AI识别音量: ${e.message}")
            false
        }
    }

    /// 获取导航播报音量（通知流）
    /// 返回值: 0.0-1.0 之间的百分比
    private fun getNaviSystemVolume(): Double {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Same calculation as getAiTtsVolume, applied to STREAM_NOTIFICATION.
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)
        if (maxVolume <= 0) return 0.0
        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
        return currentVolume.toDouble() / maxVolume
    }

    /// 系统是否处于静音/震动
    private fun isSystemSilent(): Boolean {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Both silent and vibrate modes count as silent, since anything other than
        // RINGER_MODE_NORMAL returns true.
        return audioManager.ringerMode != AudioManager.RINGER_MODE_NORMAL
    }

    /// 尝试解除系统静音/震动，恢复正常响铃
    /// 抛 SecurityException 时返回 false，否则返回实际生效结果
    private fun exitSilentMode(): Boolean {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Already normal returns true without writing, so no policy check can fail here.
        if (audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            return true
        }
        return try {
            audioManager.ringerMode = AudioManager.RINGER_MODE_NORMAL
            // Reads the mode back after writing, because the write may be ignored without
            // throwing.
            val success = audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL
            android.util.Log.i("YLog", "解除系统静音: success=$success")
            success
        } catch (e: SecurityException) {
            android.util.Log.w("YLog", "解除系统静音失败: SecurityException")
            false
        }
    }

    private val volumeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only this action is acted on. The event carries no level, just true, to signal that
            // some stream changed.
            if (intent?.action == "android.media.VOLUME_CHANGED_ACTION") {
                // 通知 Flutter 层音量变化
                voiceVolumeSink?.success(true)
            }
        }
    }

    private fun registerVolumeReceiver() {
        if (!volumeReceiverRegistered) {
            try {
                val filter = IntentFilter("android.media.VOLUME_CHANGED_ACTION")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On API 33 and above the receiver is registered with the RECEIVER_EXPORTED
                    // flag; older versions use the two-argument overload.
                    registerReceiver(volumeReceiver, filter, Context.RECEIVER_EXPORTED)
                } else {
                    @Suppress("UnspecifiedRegisterReceiverFlag")
                    registerReceiver(volumeReceiver, filter)
                }
                // Set only after registration succeeds, so a failed attempt leaves it false and a
                // later onListen tries again.
                volumeReceiverRegistered = true
            } catch (_: Throwable) {
                // ignore
            }
        }
    }

    private fun unregisterVolumeReceiver() {
        if (volumeReceiverRegistered) {
            try {
                unregisterReceiver(volumeReceiver)
                volumeReceiverRegistered = false
            } catch (_: Throwable) {
                // The flag is cleared even when unregisterReceiver throws, so a later
                // registerVolumeReceiver is not blocked by a stale true.
                volumeReceiverRegistered = false
            }
        }
    }

    /// 设置导航系统音量
    /// [value]: 0.0-1.0 之间的百分比
    /// 返回是否成功
    private fun setNaviSystemVolume(value: Float): Boolean {
        // Mirrors setAiTtsVolume on STREAM_NOTIFICATION, including rounding to the nearest level,
        // the read-back check and returning false on SecurityException.
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return try {
            // 使用 STREAM_NOTIFICATION 而不是 STREAM_MUSIC
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)
            val targetVolume = (maxVolume * value).roundToInt()
            audioManager.setStreamVolume(
                AudioManager.STREAM_NOTIFICATION,
                targetVolume,
                0,
            )
            val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
            android.util.Log.i(
                "YLog",
                "设置导航播报音量: value=${(value * 100).roundToInt()}%, stream=notification, max=$maxVolume, target=$targetVolume, after=$currentVolume",
            )
            currentVolume == targetVolume
        } catch (e: SecurityException) {
            android.util.Log.w("YLog", "系统静音策略拒绝设置导航播报音量: ${e.message}")
            false
        }
    }

    /// 跳转到系统蓝牙设置页面
    private fun openBluetoothSettings(result: MethodChannel.Result) {
        // If startActivity throws, for example because no activity handles the settings action,
        // Dart receives OPEN_FAILED with the exception message.
        try {
            val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
            startActivity(intent)
            android.util.Log.i("YLog", "跳转系统蓝牙设置页成功")
            result.success(true)
        } catch (e: Exception) {
            android.util.Log.i("YLog", "跳转系统蓝牙设置失败: ${e.message}")
            result.error("OPEN_FAILED", "无法打开系统蓝牙设置", e.message)
        }
    }

    /// 跳转到系统 Wi-Fi 设置页面
    private fun openWifiSettings(result: MethodChannel.Result) {
        try {
            val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
            startActivity(intent)
            android.util.Log.i("YLog", "跳转系统 Wi-Fi 设置页成功")
            result.success(true)
        } catch (e: Exception) {
            android.util.Log.i("YLog", "跳转系统 Wi-Fi 设置失败: ${e.message}")
            result.error("OPEN_FAILED", "无法打开系统 Wi-Fi 设置", e.message)
        }
    }

    /// 尝试强制振动一次
    private fun forceVibrate(duration: Long) {
        try {
            // API 31 and above obtain the default vibrator from VibratorManager; older versions
            // use the VIBRATOR_SERVICE lookup.
            val vibrator: Vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vm.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }

            // Without vibrator hardware nothing happens and no error is raised, and the same holds
            // for any exception, which is only printed.
            if (vibrator.hasVibrator()) {
                vibrator.vibrate(
                    VibrationEffect.createOneShot(
                        duration,
                        VibrationEffect.DEFAULT_AMPLITUDE,
                    ),
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 强制关闭应用
     * 完全退出应用进程，不留后台
     */
    private fun forceCloseApp() {
        // finishAffinity closes this task's activities first. killProcess normally ends the
        // process without returning, so exitProcess runs only if it does return.
        try {
            // 方式1: 关闭所有 Activity
            finishAffinity()
            
            // 方式2: 杀死应用进程
            Process.killProcess(Process.myPid())
            
            // 方式3: 强制退出虚拟机（作为最后的手段）
            exitProcess(0)
        } catch (e: Exception) {
            android.util.Log.e(TAG, "强制关闭应用失败", e)
        }
    }

    private fun dispatchD12DebugGlassKey(intent: Intent?) {
    }

    private fun dispatchD18DebugSxParam(intent: Intent?) {
    }

    /**
     * Stored as a single instance so that the object added in onListen is the same one removed in
     * onCancel and onDestroy. It forwards each state change to eventSink when a listener is
     * attached.
     */
    private val touchExplorationListener =
        AccessibilityManager.TouchExplorationStateChangeListener { isEnabled ->
            eventSink?.success(isEnabled)
        }
}
