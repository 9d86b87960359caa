/*
 * Flutter plugin that serves the lhbase method channel. One call reports the Android release
 * string, and the other asks the accessibility service to speak a given text. The application
 * context is captured on attach for the system service lookup and cleared on detach, together with
 * the call handler.
 */
package com.example.lhbase

import android.content.Context
import android.os.Build
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class LhbasePlugin: FlutterPlugin, MethodCallHandler {
  // The MethodChannel that handles the communication between Flutter and native Android
  //
  // This local reference serves to register the plugin with the Flutter Engine and unregister it
  // when the plugin is detached from the Flutter Engine
  private lateinit var channel : MethodChannel
  /**
   * Nullable because detach clears it. announceText handles null by sending nothing.
   */
  private var context: Context? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    context = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "lhbase")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getPlatformVersion") {
      result.success("Android ${Build.VERSION.RELEASE}")
    } else if (call.method == "announce") {
      // The safe cast yields null for arguments that are not strings, such as a number or a map,
      // and those take the INVALID_ARG branch.
      val message = call.arguments as? String
      if (message != null) {
        announceText(message)
        // Success is returned even when nothing was announced because accessibility was off.
        result.success(null)
      } else {
        result.error("INVALID_ARG", "Expected a string", null)
      }
    } else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    context = null
  }

  private fun announceText(message: String) {
    val accessibilityManager = context?.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
    // No event is sent unless an accessibility service is enabled.
    if (accessibilityManager != null && accessibilityManager.isEnabled) {
      // Takes an event from the framework's pool. Its type, text and package are filled in before
      // it is sent.
      val event = AccessibilityEvent.obtain()
      event.eventType = AccessibilityEvent.TYPE_ANNOUNCEMENT
      event.className = "android.widget.Toast"
      event.packageName = context?.packageName
      event.text.add(message)
      accessibilityManager.sendAccessibilityEvent(event)
    }
  }
}
