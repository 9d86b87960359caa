/*
 * Reaches the BDConvert SDK only through reflection: init turns on SDK logging, installs a logging
 * lifecycle callback and starts the SDK, and postEvent reports events through ConvertReportHelper.
 * Every reflective step is wrapped in runCatching, so a missing class or method is logged instead
 * of thrown. Both public entry points return at once unless enabled is true. The enableLog flag
 * set by init also controls debug logging in postEvent and in the callback proxy, so init should
 * run before postEvent.
 */
package com.dravovel.agiapp.agi_app

import android.app.Activity
import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.lang.reflect.Proxy

/**
 * Reflection-based bridge to the BDConvert SDK: initialization, lifecycle callback logging
 * and event reporting. Only active for the tiktok channel.
 */
object TikTokActionBridge {

    private const val TAG = "TikTokActionBridge"
    private const val EVENT_REGISTER = "register"
    private const val EVENT_PURCHASE = "purchase"
    /**
     * Written only by init and read by postEvent and the proxy; it stays false if init returns
     * early.
     */
    private var enableLog = false

    /**
     * Compares two fixed strings ignoring case; init and postEvent do nothing unless this is true.
     */
    private val enabled: Boolean
        get() = "main".equals("tiktok", ignoreCase = true)

    fun init(context: Context, activity: Activity, logEnabled: Boolean) {
        if (!enabled) {
            return
        }
        enableLog = logEnabled
        runCatching {
            val bdConvertClass = Class.forName("com.bytedance.ads.convert.BDConvert")
            // INSTANCE is read as a static field with a null receiver, so BDConvert must expose
            // its singleton that way.
            val bdConvert = bdConvertClass.getField("INSTANCE").get(null)
            val config = bdConvertClass.getMethod("getConfig").invoke(bdConvert)
            // java.lang.Boolean.TYPE selects the primitive boolean parameter; the boxed Boolean
            // class would not match that signature.
            config.javaClass.getMethod("setEnableLog", java.lang.Boolean.TYPE)
                .invoke(config, enableLog)
            // The callback is set on the config before init is invoked, so callbacks raised during
            // init can reach it; a failure here is handled inside setCallback and does not stop
            // init.
            setCallback(config)
            bdConvertClass.getMethod("init", Context::class.java, Activity::class.java)
                .invoke(bdConvert, context, activity)
            Log.i(TAG, "TikTok init invoked, channel=main")
        }.onFailure { Log.e(TAG, "TikTok init failed", it) }
    }

    fun postEvent(eventName: String?, eventDes: String?, userCode: String?) {
        if (!enabled || eventName.isNullOrBlank()) {
            return
        }
        if (enableLog) {
            Log.d(TAG, "TikTok postEvent, eventName=$eventName, userCode=${userCode.orEmpty()}")
        }
        runCatching {
            val reportClass = Class.forName("com.bytedance.ads.convert.event.ConvertReportHelper")
            // register and purchase go to their own helpers with fixed arguments and return early,
            // so eventDes and userCode are not sent for them.
            when (eventName) {
                EVENT_REGISTER -> {
                    reportClass.getMethod(
                        "onEventRegister",
                        String::class.java,
                        java.lang.Boolean.TYPE,
                    ).invoke(null, "phone", true)
                    return@runCatching
                }
                EVENT_PURCHASE -> {
                    reportClass.getMethod(
                        "onEventPurchase",
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        java.lang.Integer.TYPE,
                        String::class.java,
                        String::class.java,
                        java.lang.Boolean.TYPE,
                        java.lang.Integer.TYPE,
                    ).invoke(null, "gift", "flower", "008", 1, "wechat", "¥", true, 1)
                    return@runCatching
                }
            }
            // Any other event name goes to onEventV3; JSONObject.put with a null value removes the
            // key, so a null eventDes or userCode is simply absent from the payload.
            val eventData = JSONObject().apply {
                put("event_des", eventDes)
                put("user_code", userCode)
            }
            // Invoked with a null receiver, which works only because, as with the other two
            // helpers, the method is looked up as a static one.
            reportClass.getMethod(
                "onEventV3",
                String::class.java,
                JSONObject::class.java,
            ).invoke(null, eventName, eventData)
        }.onFailure { Log.e(TAG, "TikTok postEvent failed, eventName=$eventName", it) }
    }

    /**
     * A failure here is logged only when enableLog is on, whereas init and postEvent failures are
     * always logged.
     */
    private fun setCallback(config: Any) {
        runCatching {
            val callbackClass = Class.forName(
                "com.bytedance.ads.convert.callback.BDConvertLifecycleCallback",
            )
            // The proxy implements the callback interface at runtime. hashCode, equals and
            // toString are answered locally with identity semantics, and every other call returns
            // null after optional logging.
            val callback = Proxy.newProxyInstance(
                callbackClass.classLoader,
                arrayOf(callbackClass),
            ) { proxy, method, args ->
                when (method.name) {
                    "hashCode" -> System.identityHashCode(proxy)
                    "equals" -> proxy === args?.getOrNull(0)
                    "toString" -> "TikTokActionBridgeCallback"
                    else -> {
                        if (enableLog) {
                            logCallback(method.name, args)
                        }
                        null
                    }
                }
            }
            config.javaClass.getMethod("setLifecycleCallback", callbackClass)
                .invoke(config, callback)
        }.onFailure {
            if (enableLog) {
                Log.e(TAG, "TikTok set callback failed", it)
            }
        }
    }

    /**
     * Argument positions follow each callback's parameter order; getOrNull yields null when args
     * is absent or shorter, and unknown method names log nothing.
     */
    private fun logCallback(name: String, args: Array<out Any?>?) {
        when (name) {
            "onInitSuccess" -> Log.d(TAG, "TikTok onInitSuccess")
            "onInitFailure" -> Log.e(
                TAG,
                "TikTok onInitFailure, reason=${args?.getOrNull(0)}, throwable=${args?.getOrNull(1)}",
            )
            "onOtherError" -> Log.e(
                TAG,
                "TikTok onOtherError, message=${args?.getOrNull(0)}, throwable=${args?.getOrNull(1)}",
            )
            "onEventSendSuccess" -> Log.d(
                TAG,
                "TikTok onEventSendSuccess, eventName=${args?.getOrNull(0)}, requestId=${args?.getOrNull(1)}",
            )
            "onEventSendFailure" -> Log.e(
                TAG,
                "TikTok onEventSendFailure, eventName=${args?.getOrNull(0)}, reason=${args?.getOrNull(1)}, requestId=${args?.getOrNull(2)}, throwable=${args?.getOrNull(3)}",
            )
        }
    }
}
