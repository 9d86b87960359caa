/*
 * Connects a Flutter method channel to Android TextToSpeech to speak navigation prompts. Dart
 * calls init, speak, stop, setNavigationMuted and dispose, and receives onStart, onComplete,
 * onCancel and onError events keyed by its own request id. An engine is built asynchronously: its
 * init callback is posted to the main thread and ignored unless its generation is still current.
 * Only one utterance is tracked at a time, and listener callbacks for any other utterance id are
 * dropped. If speak fails, the engine is rebuilt once and the speak is retried before the engine
 * is marked unusable.
 */
package com.dravovel.agiapp.agi_app

import android.content.Context
import android.media.AudioAttributes
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Locale
import java.util.UUID

class NavigationTtsBridge(context: Context, messenger: BinaryMessenger) {
    private val appContext = context.applicationContext
    /**
     * TTS callbacks arrive on engine threads, so they are posted here to run on the same main
     * thread that handles Flutter method calls.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val channel = MethodChannel(messenger, CHANNEL)

    private var tts: TextToSpeech? = null
    /**
     * Set to true only after a successful init, and reset by markEngineBad and dispose.
     */
    private var engineReady = false
    private var muted = false
    private var disposed = false

    private var languageTag = "zh-CN"
    /**
     * User-scale speed, converted by resolveSpeechRate; the default 2.0 maps to an Android rate of
     * 1.0.
     */
    private var speed = 2.0f
    private var selectedEngine: String? = null

    /**
     * These three fields describe the single tracked utterance and are always cleared together by
     * clearActiveSpeech.
     */
    private var speaking = false
    private var activeRequestId: Long? = null
    private var activeUtteranceId: String? = null
    /**
     * Incremented by every startEngine and stopInternal, so an init callback captured under an
     * older value is ignored.
     */
    private var engineGeneration = 0
    /**
     * Engine that has been constructed but has not yet reported its init result.
     */
    private var pendingTts: TextToSpeech? = null
    /**
     * Flutter result waiting for the engine init; it is answered exactly once, or failed with
     * CANCELLED or DISPOSED.
     */
    private var engineResult: MethodChannel.Result? = null

    /**
     * Each callback compares against activeUtteranceId, so events from a stopped or replaced
     * utterance do nothing.
     */
    private val progressListener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String) {
            handler.post { if (utteranceId == activeUtteranceId) emit("onStart", activeRequestId) }
        }

        override fun onDone(utteranceId: String) {
            handler.post { if (utteranceId == activeUtteranceId) finishSpeech("onComplete") }
        }

        override fun onStop(utteranceId: String, interrupted: Boolean) {
            handler.post { if (utteranceId == activeUtteranceId) finishSpeech("onCancel") }
        }

        @Deprecated("Deprecated in Android API")
        override fun onError(utteranceId: String) {
            handler.post { if (utteranceId == activeUtteranceId) finishSpeech("onError") }
        }

        override fun onError(utteranceId: String, errorCode: Int) {
            handler.post { if (utteranceId == activeUtteranceId) finishSpeech("onError") }
        }
    }

    init {
        channel.setMethodCallHandler(::onMethodCall)
    }

    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "init" -> {
                val args = call.arguments as? Map<*, *>
                // A missing or blank language, or a non-numeric speed, keeps the previous value.
                languageTag = args?.get("language")?.toString()?.takeIf { it.isNotBlank() } ?: languageTag
                speed = (args?.get("speed") as? Number)?.toFloat() ?: speed
                // A blank engine name becomes null, which means reuse the current engine or use
                // the system default.
                val engine = args?.get("engine")?.toString()?.takeIf { it.isNotBlank() }
                ensureEngine(engine, result)
            }

            "speak" -> {
                // force lets a prompt play even while muted.
                val force = call.argument<Boolean>("force") ?: false
                if (!force && muted) {
                    result.success(false)
                    return
                }
                val id = call.argument<Number>("id")?.toLong()
                val text = call.argument<String>("text")
                if (id == null || text.isNullOrBlank()) {
                    result.error("INVALID_ARGS", "导航 TTS 参数无效", null)
                    return
                }
                speakText(
                    call = call,
                    id = id,
                    text = text,
                    result = result,
                    retried = false
                )
            }

            "stop" -> {
                stopInternal()
                result.success(true)
            }

            "setNavigationMuted" -> {
                muted = call.argument<Boolean>("muted") ?: false
                Log.i(TAG, "导航 TTS 静音状态: muted=$muted")
                // Muting also cancels the current utterance and any engine init still waiting.
                if (muted) stopInternal()
                result.success(true)
            }

            "dispose" -> {
                dispose()
                result.success(true)
            }

            else -> result.notImplemented()
        }
    }

    private fun ensureEngine(requestedEngine: String?, result: MethodChannel.Result) {
        if (disposed) {
            result.error("DISPOSED", "导航 TTS 已释放", null)
            return
        }
        // Reuses the ready engine but re-applies the settings, because init may have changed the
        // language or speed.
        if (engineReady && (requestedEngine == null || requestedEngine == selectedEngine)) {
            applySpeechSettings(tts)
            result.success(true)
            return
        }
        startEngine(requestedEngine, result)
    }

    private fun startEngine(requestedEngine: String?, result: MethodChannel.Result) {
        // Only one init request waits at a time: the earlier caller gets CANCELLED and its
        // half-built engine is shut down.
        engineResult?.error("CANCELLED", "导航 TTS 引擎切换被新的请求替换", null)
        engineResult = result
        pendingTts?.shutdown()
        pendingTts = null
        // The generation is captured in the listener so handleEngineInit can detect that a newer
        // start or a stop happened.
        val generation = engineGeneration + 1
        engineGeneration = generation
        try {
            val listener = TextToSpeech.OnInitListener { status ->
                handler.post { handleEngineInit(generation, requestedEngine, status) }
            }
            pendingTts = if (requestedEngine.isNullOrBlank()) {
                TextToSpeech(appContext, listener)
            } else {
                TextToSpeech(appContext, listener, requestedEngine)
            }
        } catch (error: Throwable) {
            engineResult = null
            result.error("INIT_FAILED", error.message, null)
        }
    }

    private fun handleEngineInit(generation: Int, requestedEngine: String?, status: Int) {
        if (generation != engineGeneration) return
        // pendingTts is null when markEngineBad cleared it without bumping the generation.
        val newTts = pendingTts ?: return
        if (disposed) {
            pendingTts = null
            newTts.shutdown()
            return
        }
        pendingTts = null
        // A failed init answers success(false), not an error, and leaves any previous engine in
        // place.
        if (status != TextToSpeech.SUCCESS) {
            newTts.shutdown()
            val pending = engineResult
            engineResult = null
            pending?.success(false)
            return
        }

        applySpeechSettings(newTts)
        val oldTts = tts
        // Before the old engine is shut down, its tracked utterance is reported as onCancel.
        if (oldTts != null && oldTts !== newTts) {
            finishSpeech("onCancel")
            oldTts.stop()
            oldTts.shutdown()
        }
        tts = newTts
        // With no engine requested, the actual default name is stored, so a later init naming that
        // engine reuses it.
        selectedEngine = requestedEngine ?: newTts.defaultEngine
        engineReady = true
        Log.i(TAG, "导航 TTS 引擎就绪: requested=${requestedEngine ?: "system"}, actual=$selectedEngine")
        val pending = engineResult
        engineResult = null
        pending?.success(true)
    }

    private fun applySpeechSettings(target: TextToSpeech?) {
        if (target == null) return
        try {
            val locale = Locale.forLanguageTag(languageTag)
            // The locale is set only if the engine can speak it; otherwise the engine keeps its
            // current language.
            if (target.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE) {
                target.language = locale
            }
        } catch (_: Throwable) {
        }
        try {
            val rate = resolveSpeechRate(speed)
            target.setSpeechRate(rate)
            Log.i(
                TAG,
                "导航 TTS 语速: user=$speed, android=$rate, engine=$selectedEngine"
            )
        } catch (_: Throwable) {
        }
        applyAudioUsage(target)
        try {
            target.setOnUtteranceProgressListener(progressListener)
        } catch (_: Throwable) {
        }
    }

    private fun speakText(
        call: MethodCall,
        id: Long,
        text: String,
        result: MethodChannel.Result,
        retried: Boolean
    ) {
        // Mute and disposal are checked again because retrySpeak reaches this method after an
        // asynchronous engine rebuild.
        val force = call.argument<Boolean>("force") ?: false
        if (disposed || (!force && muted)) {
            result.success(false)
            return
        }

        val engine = tts
        if (!engineReady || engine == null) {
            result.error("NOT_READY", "导航 TTS 引擎尚未就绪", null)
            return
        }

        applyAudioUsage(engine)

        if (speaking) {
            // Only one utterance is tracked at a time; cancel the current one first.
            finishSpeech("onCancel")
            // stop runs after finishSpeech has cleared the active id, so the engine's onStop for
            // the old utterance is ignored and does not emit a second onCancel.
            engine.stop()
        }

        // A random UUID is added so two speaks with the same request id still get distinct
        // utterance ids.
        val utteranceId = "navi_${id}_${UUID.randomUUID()}"
        activeRequestId = id
        activeUtteranceId = utteranceId
        speaking = true
        val params = Bundle().apply { putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId) }
        val status = engine.speak(text, TextToSpeech.QUEUE_ADD, params, utteranceId)
        if (status != TextToSpeech.SUCCESS) {
            Log.w(TAG, "导航 TTS speak 失败: id=$id, result=$status")
            clearActiveSpeech()
            // On the first failure the engine is rebuilt and the speak retried; a second failure
            // marks the engine bad and returns false.
            if (!retried) {
                retrySpeak(call, id, text, result)
                return
            }
            markEngineBad("speak failed after retry")
            result.success(false)
            return
        }
        result.success(true)
    }

    private fun retrySpeak(
        call: MethodCall,
        id: Long,
        text: String,
        originalResult: MethodChannel.Result
    ) {
        // The engine name is read before markEngineBad; that call leaves selectedEngine unchanged,
        // so the same engine is rebuilt.
        val engine = selectedEngine
        Log.w(TAG, "导航 TTS speak失败，重建后重试: id=$id, engine=$engine")
        markEngineBad("speak failed")
        // The wrapper sends the rebuild outcome back into a single retry, and forwards errors and
        // notImplemented to the original caller unchanged.
        startEngine(engine, object : MethodChannel.Result {
            override fun success(value: Any?) {
                if (value == true) {
                    speakText(call, id, text, originalResult, retried = true)
                } else {
                    originalResult.success(false)
                }
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                originalResult.error(errorCode, errorMessage, errorDetails)
            }

            override fun notImplemented() {
                originalResult.notImplemented()
            }
        })
    }

    /**
     * Tracked speech is cleared without emitting any event, so Dart gets no onCancel for it.
     */
    private fun markEngineBad(reason: String) {
        Log.w(TAG, "导航 TTS 标记引擎不可用: reason=$reason, engine=$selectedEngine")
        engineReady = false
        pendingTts?.shutdown()
        pendingTts = null
        tts?.stop()
        tts?.shutdown()
        tts = null
        clearActiveSpeech()
    }

    private fun clearActiveSpeech() {
        speaking = false
        activeRequestId = null
        activeUtteranceId = null
    }

    /**
     * Bumping the generation makes any in-flight init callback a no-op, and its waiting caller is
     * failed with CANCELLED.
     */
    private fun stopInternal() {
        Log.i(TAG, "导航 TTS stop: id=${activeRequestId ?: "none"}, engine=$selectedEngine")
        finishSpeech("onCancel")
        tts?.stop()
        engineGeneration++
        val pending = engineResult
        engineResult = null
        pendingTts?.shutdown()
        pendingTts = null
        pending?.error("CANCELLED", "导航 TTS 待播请求已停止", null)
    }

    private fun finishSpeech(event: String) {
        // Returning early when nothing is speaking makes each utterance emit at most one terminal
        // event.
        if (!speaking) return
        val id = activeRequestId
        clearActiveSpeech()
        emit(event, id)
    }

    private fun emit(method: String, requestId: Long?) {
        // dispose calls finishSpeech before it sets disposed, so its onCancel gets posted; inside
        // the post disposed is already true, but onCancel is still let through.
        if (requestId == null || disposed) return
        handler.post {
            if (!disposed || method == "onCancel") {
                channel.invokeMethod(method, mapOf("id" to requestId))
            }
        }
    }

    /**
     * Fails any waiting init, shuts down both engines and detaches the channel handler; a second
     * call returns immediately.
     */
    fun dispose() {
        if (disposed) return
        finishSpeech("onCancel")
        disposed = true
        engineResult?.error("DISPOSED", "导航 TTS 已释放", null)
        engineResult = null
        pendingTts?.shutdown()
        pendingTts = null
        tts?.stop()
        tts?.shutdown()
        tts = null
        engineReady = false
        channel.setMethodCallHandler(null)
    }

    /**
     * The speed is clamped to 1..5 and mapped linearly: 2.0 becomes 0.5 + 1.0 * 0.5 = 1.0, 1.0 or
     * less becomes 0.5, and 5.0 or more becomes 2.5.
     */
    private fun resolveSpeechRate(value: Float): Float =
        0.5f + ((value - 1.0f).coerceIn(0.0f, 4.0f) * 0.5f)

    /**
     * This is applied during setup and again before each speak.
     */
    private fun applyAudioUsage(target: TextToSpeech) {
        try {
            target.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(voiceUsage())
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
        } catch (_: Throwable) {
        }
    }

    /**
     * Prompts are played with notification usage and speech content type.
     */
    private fun voiceUsage(): Int = AudioAttributes.USAGE_NOTIFICATION

    companion object {
        private const val TAG = "NavigationTtsBridge"
        private const val CHANNEL = "agi_navigation_tts"
    }
}
