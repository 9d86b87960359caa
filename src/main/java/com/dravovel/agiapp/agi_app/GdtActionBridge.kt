/*
 * Forwards register and login events to an analytics SDK that is reached only through reflection,
 * so a missing SDK class is logged instead of thrown. init starts the SDK once, using a channel id
 * read through another reflected helper, and then replays events that were queued in pendingEvents
 * while it was not started. Before each event is sent, postEvent sets the user id.
 */
package com.dravovel.agiapp.agi_app

import android.content.Context
import android.util.Log

object GdtActionBridge {
    private const val TAG = "GdtActionBridge"
    private const val ACTION_REGISTER = "register"
    private const val ACTION_LOGIN = "login"

    /**
     * Holds events that arrive before init succeeds, in the order they arrived, as name and user
     * code pairs. The list is not synchronized.
     */
    private val pendingEvents = mutableListOf<Pair<String?, String?>>()
    private var started = false

    /**
     * True only when the left-hand literal lowercases to gdt. As shown it compares main, so each
     * public method returns at its first guard.
     */
    val enabled: Boolean
        get() = "main".lowercase() == "gdt"

    fun init(context: Context) {
        if (!enabled || started) return

        // Any reflection failure, including a missing class, is caught below and leaves started
        // false, so later events keep queuing.
        try {
            val channelId = readChannelId(context)
            val clazz = Class.forName("com.qq.gdt.action.GDTAction")
            clazz.getMethod(
                "init",
                Context::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
            ).invoke(null, context.applicationContext, "", "", channelId)
            // start runs only after init returned without throwing.
            clazz.getMethod("start").invoke(null)

            started = true
            Log.i(TAG, "GDTAction init success, channelId=$channelId")
            // Replay events posted before the SDK was started
            val pending = pendingEvents.toList()
            pendingEvents.clear()
            pending.forEach { (eventName, userCode) ->
                postEvent(eventName, userCode)
            }
        } catch (t: Throwable) {
            Log.e(TAG, "GDTAction init failed", t)
        }
    }

    /**
     * The cast accepts a null channel. A missing helper class throws here, and init catches it.
     */
    private fun readChannelId(context: Context): String? {
        val readerClass = Class.forName("com.tencent.vasdolly.helper.ChannelReaderUtil")
        return readerClass.getMethod("getChannel", Context::class.java)
            .invoke(null, context) as String?
    }

    fun setUserId(userCode: String?) {
        // Blank ids are skipped. Before start, the id is applied when the queued event replays.
        if (!enabled || !started || userCode.isNullOrBlank()) return

        try {
            val clazz = Class.forName("com.qq.gdt.action.GDTAction")
            clazz.getMethod("setUserUniqueId", String::class.java)
                .invoke(null, userCode)
        } catch (t: Throwable) {
            Log.e(TAG, "GDTAction setUserUniqueId failed", t)
        }
    }

    fun postEvent(eventName: String?, userCode: String?) {
        if (!enabled || eventName.isNullOrBlank()) return

        if (!started) {
            pendingEvents += eventName to userCode
            return
        }

        // Runs before every event, so a non-blank userCode is always set first.
        setUserId(userCode)
        try {
            val clazz = Class.forName("com.qq.gdt.action.ActionUtils")
            when (eventName) {
                ACTION_REGISTER -> {
                    // javaPrimitiveType selects the overload that takes a primitive boolean. The
                    // arguments are fixed at Mobile and true.
                    clazz.getMethod("onRegister", String::class.java, Boolean::class.javaPrimitiveType)
                        .invoke(null, "Mobile", true)
                }

                ACTION_LOGIN -> {
                    clazz.getMethod("onLogin", String::class.java, Boolean::class.javaPrimitiveType)
                        .invoke(null, "Mobile", true)
                }

                else -> {
                    Log.w(TAG, "GDTAction postEvent ignored, eventName=$eventName")
                    // The return skips the success log for names that are not recognised.
                    return
                }
            }
            Log.i(TAG, "GDTAction postEvent success, eventName=$eventName, userCode=${userCode ?: ""}")
        } catch (t: Throwable) {
            Log.e(TAG, "GDTAction postEvent failed, eventName=$eventName", t)
        }
    }
}
