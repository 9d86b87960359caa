/*
 * Bridges a Flutter method channel to a native library that encodes and decodes byte messages.
 * Calls are routed by method name, and encode and decode turn their arguments into a ByteArray for
 * the JNI functions before replying with the native result or an error code. The handler is set on
 * attach and cleared on detach.
 */
package com.example.flutter_vitasync_protocol

import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class FlutterVitasyncProtocolPlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel

  companion object {
    /**
     * Runs when the class is first initialised, so the native symbols behind the external
     * functions are bound before any call can reach them.
     */
    init {
      System.loadLibrary("vitasync_protocol_native")
    }
  }

  /**
   * A null return from either function is turned into an error reply by onMethodCall.
   */
  external fun encodeNative(tag1: Int, tag2: Int, value: ByteArray?): ByteArray?
  external fun decodeNative(input: ByteArray): Map<String, Any>?

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_vitasync_protocol")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
      "encode" -> {
        // A missing tag becomes 0, and a Dart double such as 3.7 is truncated to 3.
        val tag1 = (call.argument<Number>("tag1") ?: 0).toInt()
        val tag2 = (call.argument<Number>("tag2") ?: 0).toInt()
        
        val valueAny = call.argument<Any>("value")
        val valueAsByteArray = when (valueAny) {
            is ByteArray -> valueAny
            is List<*> -> valueAny.filterIsInstance<Number>().map { it.toByte() }.toByteArray()
            // An absent value is passed to encodeNative as null rather than rejected.
            null -> null
            else -> {
                result.error("INVALID_VALUE", "Unsupported value type: ${valueAny::class}", null)
                return
            }
        }
        
        val encoded = encodeNative(tag1, tag2, valueAsByteArray)
        
        if (encoded != null) {
          result.success(encoded)
        } else {
          result.error("ENCODE_FAILED", "Native encoding failed", null)
        }
      }
      "decode" -> {
        val inputAny = call.argument<Any>("input")
        val byteArray = when (inputAny) {
            is ByteArray -> inputAny
            is List<*> -> inputAny.filterIsInstance<Number>().map { it.toByte() }.toByteArray()
            else -> null
        }
        // A missing input and an unsupported type both arrive here as null and get the same
        // INVALID_INPUT reply.
        if (byteArray == null) {
          result.error("INVALID_INPUT", "Input is null", null)
          return
        }
        
        val decoded = decodeNative(byteArray)
        if (decoded != null) {
          result.success(decoded)
        } else {
          result.error("DECODE_FAILED", "Native decoding failed", null)
        }
      }
      else -> result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Once cleared, the channel no longer calls into this instance after the engine is gone.
    channel.setMethodCallHandler(null)
  }
}
