package com.dravovel.shokzglass

import android.content.Context
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

/**
 * Hosts the glasses bridge: SxBridge answers on its own channel "shokzglass.sx", while this
 * plugin's channel "shokzglass" carries the status pushes of notifyFlutter.
 */
class ShokzglassPlugin: FlutterPlugin {
  private lateinit var channel : MethodChannel
  lateinit var context: Context
    private set
  private var bridge: SxBridge? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    context = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "shokzglass")
    bridge = SxBridge(context, this, flutterPluginBinding.binaryMessenger)
    Log.i(TAG, "attached")
  }

  /** Called on the main thread. */
  fun notifyFlutter(method: String, args: Map<String, Any?>) {
    channel.invokeMethod(method, args)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    bridge?.detach()
    bridge = null
    Log.i(TAG, "detached")
  }

  companion object {
    private const val TAG = "ShokzGlassesPlugin"
  }
}
