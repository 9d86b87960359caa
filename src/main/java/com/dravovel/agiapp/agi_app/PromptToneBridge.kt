/*
 * Plays short prompt tones through two SoundPools at once, one with media attributes and one with
 * voice-communication attributes, and can hold a tone back until Bluetooth SCO audio reports
 * connected. Flutter calls arrive on the channel handler, and postReply forwards each one to
 * toneHandler; the return value goes back as the reply. The SCO broadcast receiver and the timeout
 * runnable also run on toneHandler, so pendingScoTone and scoAudioState are read and written on
 * that one thread. dispose must be the last call: it detaches the channel and receiver, then
 * releases the pools and quits the thread.
 */
package com.dravovel.agiapp.agi_app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * 提示音通道：两套 SoundPool（USAGE_MEDIA 与 USAGE_VOICE_COMMUNICATION）同时播放同一提示音，
 * 并可在播放前等待蓝牙 SCO 连接（[SCO_TIMEOUT_MS] 内未连接则直接播）。
 *
 * 线程：指令与 SCO 广播回调均在 [toneHandler] 线程执行。
 */
class PromptToneBridge(context: Context, messenger: BinaryMessenger) {

    private val appContext = context.applicationContext
    private val channel = MethodChannel(messenger, CHANNEL)
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Dedicated looper thread; everything posted to toneHandler runs here in posting order, and
     * dispose quits it.
     */
    private val toneThread = HandlerThread("agi_prompt_tone").apply { start() }
    private val toneHandler = Handler(toneThread.looper)

    /** 单套 SoundPool + sampleId + 已就绪集合。 */
    private class TonePool(usage: Int) {
        // setMaxStreams(1) limits each pool to a single stream, so a new play on the same pool
        // competes with one still sounding.
        val pool: SoundPool = SoundPool.Builder()
            .setMaxStreams(1)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .build()
        // Maps a tone name to the sampleId returned by load; the entry exists before loading
        // finishes, so playNow also checks loaded.
        val ids = mutableMapOf<String, Int>()
        val loaded = mutableSetOf<Int>()
    }

    /** 双池：媒体音量（MEDIA）+ 通话音量（VOICE_COMMUNICATION）。 */
    private val pools: List<TonePool> = listOf(
        TonePool(AudioAttributes.USAGE_MEDIA),
        TonePool(AudioAttributes.USAGE_VOICE_COMMUNICATION),
    )

    /** 待 SCO 连接后播放的提示音名；null 表示无待播。 */
    private var pendingScoTone: String? = null
    /** 最近一次 SCO_AUDIO_STATE_UPDATED 广播的状态。 */
    private var scoAudioState = -1

    /** 等待 SCO 连接超时兜底：直接播放待播提示音。 */
    private val scoTimeoutRunnable = Runnable {
        // Returns quietly when the receiver already took the tone or releaseSco cleared it.
        // Example: the wait starts at 0 ms and no CONNECTED broadcast arrives, so this runs at
        // 1200 ms and plays anyway.
        val tone = pendingScoTone ?: return@Runnable
        pendingScoTone = null
        Log.w(TAG, "等待 SCO CONNECTED 超时(state=$scoAudioState)，兜底播 $tone")
        playNow(tone)
    }

    /** 监听系统广播 SCO 音频状态变化；state=CONNECTED 且有待播提示音时播放。 */
    private val scoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // -1 is stored when the extra is missing, the same value the field holds before any
            // broadcast.
            val state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)
            scoAudioState = state
            Log.i(TAG, "SCO 广播 state=$state")
            // Any other state, including CONNECTING, only updates scoAudioState and leaves a
            // pending tone waiting for the timeout.
            if (state != AudioManager.SCO_AUDIO_STATE_CONNECTED) return
            val tone = pendingScoTone ?: return
            pendingScoTone = null
            // SCO 刚连上：缓冲一小段后再播。
            toneHandler.removeCallbacks(scoTimeoutRunnable)
            toneHandler.postDelayed({
                Log.i(TAG, "SCO 已连接(缓冲 ${SCO_ROUTE_SETTLE_MS}ms)，播 $tone")
                playNow(tone)
            }, SCO_ROUTE_SETTLE_MS)
        }
    }

    init {
        // 每个池各自加载 begin/end，加载成功的 sampleId 记入该池的 loaded。
        for (p in pools) {
            // Status 0 means the sample decoded, and only then is its id added, so a failed sample
            // never becomes playable.
            p.pool.setOnLoadCompleteListener { _, sampleId, status ->
                if (status == 0) {
                    p.loaded.add(sampleId)
                } else {
                    Log.e(TAG, "提示音加载失败 sampleId=$sampleId status=$status")
                }
            }
            p.ids["begin"] = p.pool.load(appContext, R.raw.sound_begin, 1)
            p.ids["end"] = p.pool.load(appContext, R.raw.sound_end, 1)
        }

        // 监听 SCO 广播，回调在 toneHandler 线程执行
        val filter = IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
        // Passing toneHandler as the scheduler makes onReceive run on the tone thread, alongside
        // handlePlay and the timeout.
        appContext.registerReceiver(scoReceiver, filter, null, toneHandler)

        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "play" -> {
                    val name = call.argument<String>("name")
                    val waitSco = call.argument<Boolean>("waitSco") ?: false
                    // A missing name is answered with false straight away on the calling thread,
                    // without going through the tone thread.
                    if (name == null) {
                        result.success(false)
                        return@setMethodCallHandler
                    }
                    postReply(result) { handlePlay(name, waitSco) }
                }
                "prepareSco" -> postReply(result) { prepareSco() }
                "releaseSco" -> postReply(result) { releaseSco() }
                else -> result.notImplemented()
            }
        }
    }

    /** 在 [toneHandler] 线程执行 block 并回复 result；执行失败或无法投递时回复 null。 */
    private fun postReply(result: MethodChannel.Result, block: () -> Any?) {
        // post returns false once the looper has quit, for example after dispose; the caller then
        // still gets a null reply instead of none.
        val posted = toneHandler.post {
            try {
                result.success(block())
            } catch (t: Throwable) {
                Log.w(TAG, "提示音指令执行失败", t)
                // A failure of this fallback reply is swallowed so the exception does not escape
                // the tone thread's message.
                try {
                    result.success(null)
                } catch (_: Throwable) {
                }
            }
        }
        if (!posted) {
            try {
                result.success(null)
            } catch (_: Throwable) {
            }
        }
    }

    private fun handlePlay(name: String, waitSco: Boolean): Boolean {
        // 取消上一次等待 SCO 的超时兜底。
        toneHandler.removeCallbacks(scoTimeoutRunnable)
        // Without waitSco the result is playNow's: true only if some pool had the sample loaded.
        if (!waitSco) {
            return playNow(name)
        }
        // SCO 已连接则立即播放。
        val sco = scoAudioState
        if (sco == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            Log.i(TAG, "SCO 已连接(state=$sco)，立即播 $name")
            return playNow(name)
        }
        // SCO 未连接：记为待播，等 SCO 连接广播或超时。
        pendingScoTone = name
        // A newer waiting play replaces the pending name, so only the latest tone waits; the
        // returned true means queued, not played.
        toneHandler.postDelayed(scoTimeoutRunnable, SCO_TIMEOUT_MS)
        Log.i(TAG, "等待 SCO CONNECTED(state=$sco)再播 $name")
        return true
    }

    /**
     * 提前启动蓝牙 SCO，使后续播放时 SCO 尽可能已就绪。重复调用安全。
     */
    private fun prepareSco(): Boolean {
        // SCO 已连接或协商中时跳过 startBluetoothSco。
        val sco = scoAudioState
        // CONNECTING is skipped too, so a repeated call during negotiation does not call
        // startBluetoothSco again; -1 or DISCONNECTED starts it.
        if (sco == AudioManager.SCO_AUDIO_STATE_CONNECTED ||
            sco == AudioManager.SCO_AUDIO_STATE_CONNECTING
        ) {
            Log.i(TAG, "SCO 预启动跳过(state=$sco，已连接/协商中)")
            return true
        }
        audioManager.startBluetoothSco()
        Log.i(TAG, "SCO 预启动(state=$scoAudioState)")
        return true
    }

    /**
     * 释放蓝牙 SCO 通道，并取消待播提示音及其超时兜底。
     */
    private fun releaseSco(): Boolean {
        // Clearing both the runnable and the name stops both the timeout and a later CONNECTED
        // broadcast from playing the dropped tone; a settle-delay play the receiver has already
        // posted is not removed here.
        toneHandler.removeCallbacks(scoTimeoutRunnable)
        pendingScoTone = null
        audioManager.stopBluetoothSco()
        Log.i(TAG, "SCO 释放")
        return true
    }

    /** 在所有已加载该提示音的池上播放；至少播放一次时返回 true。 */
    private fun playNow(name: String): Boolean {
        var any = false
        for (p in pools) {
            val soundId = p.ids[name]
            if (soundId != null && p.loaded.contains(soundId)) {
                // Full left and right volume, priority 1, no loop and normal rate; the same tone
                // plays on both pools, so it sounds on both the media and the call audio usages.
                p.pool.play(soundId, 1f, 1f, 1, 0, 1f)
                any = true
            }
        }
        if (!any) {
            Log.w(TAG, "提示音未就绪: $name")
        }
        return any
    }

    /**
     * The channel handler and receiver are removed first so that no new work arrives. Pool release
     * is posted rather than run directly, so it follows commands already queued on the tone
     * thread. quitSafely still runs messages already due, including that release, but drops
     * delayed ones such as a settle-delay play.
     */
    fun dispose() {
        channel.setMethodCallHandler(null)
        pendingScoTone = null
        appContext.unregisterReceiver(scoReceiver)
        toneHandler.removeCallbacks(scoTimeoutRunnable)
        toneHandler.post {
            for (p in pools) {
                try {
                    p.pool.release()
                } catch (t: Throwable) {
                    Log.w(TAG, "SoundPool 释放失败", t)
                }
            }
        }
        toneThread.quitSafely()
    }

    companion object {
        private const val CHANNEL = "agi_prompt_tone"
        private const val TAG = "PromptToneBridge"

        /** 等待蓝牙 SCO 连接的最长时间，超时后直接播待播提示音。 */
        private const val SCO_TIMEOUT_MS = 1200L

        /** SCO 连接后延后播放的缓冲时间。 */
        private const val SCO_ROUTE_SETTLE_MS = 250L
    }
}
