/*
 * Bridges Flutter to the phone-number one-key login SDK. Attaching to the engine registers a
 * method channel and an event channel; method calls are then dispatched by name, and the Activity
 * comes from the activity binding. The event sink stored in onListen is handed to
 * OneKeyLoginHandler when initSdk runs, so Dart must start listening first, or initSdk builds the
 * handler but answers with the Status500001 error. oneKeyLogin and quitPage depend on a handler
 * from an earlier initSdk and answer Status500003 without one.
 */
package com.dravovel.lh_ali_auth;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.dravovel.lh_ali_auth.common.ResultEvent;
import com.dravovel.lh_ali_auth.common.StatusAll;
import com.dravovel.lh_ali_auth.login.OneKeyLoginHandler;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * Acts as both the method handler and the stream handler. mActivity is set on activity attach and
 * later read by initSdk and getCurrentCarrierName.
 */
public class LhAliAuthPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
  private static final String TAG = "LhAliAuthPlugin";
  private Activity mActivity;
  private Context mContext;
  private MethodChannel channel;
  private OneKeyLoginHandler oneKeyLoginHandler;
  private static final String METHOD_CHANNEL = "lh_ali_auth"; // 设置统一绑定（MethodChannel）
  private static final String EVENT_CHANNEL = "lh_ali_auth/event"; // 设置统一绑定（EventChannel）

  /**
   * Holds the first sink given by onListen until onCancel clears it; initSdk passes the sink
   * current at that moment into the handler.
   */
  public EventChannel.EventSink _events;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    // Both channels share one binary messenger, and their names must match the channel names used
    // on the Dart side.
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), METHOD_CHANNEL);
    channel.setMethodCallHandler(this);
    EventChannel eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), EVENT_CHANNEL);
    eventChannel.setStreamHandler(this);
  }

  /**
   * 处理来自 Flutter 的方法调用：getPlatformVersion、initSdk、oneKeyLogin、getCurrentCarrierName、quitPage
   */
  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    switch (call.method) {
      case "getPlatformVersion":
        result.success("当前Android信息：" + Build.VERSION.RELEASE);
        break;
      case "initSdk":
        Log.d(TAG, "initSdk");
        String secret = call.argument("secret");
        // The UI parameter map is serialized to a JSON string and parsed back, because the handler
        // takes a fastjson2 JSONObject.
        Map<String, Object> arguments = call.argument("uiParams");
        //将开发者设置的UI参数集合转为JSON对象
        String uiParamJsonStr = JSON.toJSONString(arguments);
        JSONObject uiParamsObject = JSON.parseObject(uiParamJsonStr);
        //初始化SDK
        oneKeyLoginHandler = new OneKeyLoginHandler(mActivity, _events, secret,
            uiParamsObject);
        // The handler is created even when no sink exists yet; only the reply tells Dart that
        // listening had not started.
        if (null == _events) {
          result.error(StatusAll.Status500001.getValue(), StatusAll.Status500001.getName(), null);
        } else {
          result.success(null);
        }
        break;
      case "oneKeyLogin":
        Log.d(TAG, "oneKeyLogin");
        if (null != oneKeyLoginHandler) {
          oneKeyLoginHandler.startLogin(5000);
        } else {
          result.error(StatusAll.Status500003.getValue(), StatusAll.Status500003.getName(), null);
        }
        break;
      case "getCurrentCarrierName":
        // Without an initialized handler, the carrier name is read from an SDK helper instance
        // created with a null listener.
        OneKeyLoginHandler handler = oneKeyLoginHandler;
        String carrierName;
        if (handler == null) {
          carrierName = PhoneNumberAuthHelper
              .getInstance(mActivity, null).getCurrentCarrierName();
        } else {
          carrierName = handler.getCurrentCarrierName();
        }
        // Names containing the codes CMCC, CUCC or CTCC are replaced by fixed display strings,
        // checked in that order; any other name is returned unchanged.
        if (carrierName.contains("CMCC")) {
          carrierName = "\u4e2d\u56fd\u79fb\u52a8";
        } else if (carrierName.contains("CUCC")) {
          carrierName = "\u4e2d\u56fd\u8054\u901a";
        } else if (carrierName.contains("CTCC")) {
          carrierName = "\u4e2d\u56fd\u7535\u4fe1";
        }
        result.success(carrierName);
        break;
      case "quitPage":
        if (null != oneKeyLoginHandler) {
          oneKeyLoginHandler.quitPage();
          result.success(null);
        } else {
          result.error(StatusAll.Status500003.getValue(), StatusAll.Status500003.getName(), null);
        }
        break;
      default:
        result.notImplemented();
        break;
    }
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding activityPluginBinding) {
    // Re-run on reattach after a configuration change, so the recreated Activity replaces the
    // stored one.
    this.mActivity = activityPluginBinding.getActivity();
    this.mContext = mActivity.getBaseContext();
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
  }

  @Override
  public void onReattachedToActivityForConfigChanges(
      @NonNull ActivityPluginBinding activityPluginBinding) {
    // Reuses the attach path so mActivity and mContext point at the new Activity.
    onAttachedToActivity(activityPluginBinding);
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onDetachedFromActivity() {

  }

  @Override
  public void onListen(Object arguments, EventChannel.EventSink events) {
    // Each subscription first gets a Status500004 event whose text is built with String.format
    // from the SDK version.
    Log.d(TAG, "listen 初始化完毕！");
    events.success(ResultEvent.resultFormatData(StatusAll.Status500004.getValue(),
        String.format(StatusAll.Status500004.getName(), PhoneNumberAuthHelper.getVersion()), ""));
    // A second onListen while a sink is still held sends the event on the new sink but keeps the
    // old one stored.
    if (this._events == null) {
      this._events = events;
    }
  }

  @Override
  public void onCancel(Object arguments) {
    // Once cleared, a later initSdk reports Status500001 until Dart listens again.
    if (this._events != null) {
      this._events = null;
    }
  }

}
