/*
 * Routes Flutter method-channel calls about payments to an Alipay handler and a WeChat handler,
 * and answers install checks, the Alipay sandbox switch and Apple Pay queries directly.
 * onAttachedToEngine builds the channel and both handlers, so every call assumes the engine is
 * attached. The activity lifecycle callbacks track the current Activity: Alipay payments need it,
 * and the WeChat handler is also given it. Payment calls do not answer here; each handler keeps
 * the Flutter Result and answers it once the payment ends.
 */
package com.dravovel.lh_pay;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.dravovel.lh_pay.alipay.AlipayHandler;
import com.dravovel.lh_pay.wechat.WechatPayHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Bridges the "com.dravovel.lh_pay" channel to the Alipay and WeChat handlers. Apple Pay is answered
 * as unsupported or unavailable, since only Android flows are served.
 */
public class LhPayPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * Package names probed through PackageManager; the sandbox one only counts while the Alipay
     * sandbox flag is on.
     */
    private static final String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";
    private static final String ALIPAY_SANDBOX_PACKAGE = "com.eg.android.AlipayGphoneRC";

    private MethodChannel channel;
    private Context applicationContext;
    /**
     * Null between a detach and the next attach, and handlePayAlipay refuses payments during that
     * gap.
     */
    private Activity activity;
    private AlipayHandler alipayHandler;
    private WechatPayHandler wechatPayHandler;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // The Dart side must open a channel with exactly this name, or no calls arrive here.
        channel = new MethodChannel(binding.getBinaryMessenger(), "com.dravovel.lh_pay");
        channel.setMethodCallHandler(this);
        applicationContext = binding.getApplicationContext();
        alipayHandler = new AlipayHandler();
        // The WeChat handler gets the application context, so it does not depend on any Activity
        // being attached.
        wechatPayHandler = new WechatPayHandler(applicationContext);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "init":
                handleInit(call, result);
                break;
            case "payWechat":
                handlePayWechat(call, result);
                break;
            case "payAlipay":
                handlePayAlipay(call, result);
                break;
            case "payApplePay":
                // Apple Pay gets an error here, while isApplePayAvailable below simply answers
                // false.
                result.error("UNSUPPORTED", "Apple Pay 仅支持 iOS", null);
                break;
            case "isWechatInstalled":
                result.success(wechatPayHandler.isWechatInstalled());
                break;
            case "isAlipayInstalled":
                result.success(isAlipayInstalled());
                break;
            case "isAlipaySandboxEnabled":
                result.success(AlipayHandler.isSandboxEnabled());
                break;
            case "setAlipaySandboxEnabled":
                handleSetAlipaySandboxEnabled(call, result);
                break;
            case "isApplePayAvailable":
                result.success(false);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Returns false before the engine is attached, because the context is still null then.
     */
    private boolean isAlipayInstalled() {
        if (applicationContext == null) {
            return false;
        }
        PackageManager pm = applicationContext.getPackageManager();
        if (isPackageInstalled(pm, ALIPAY_PACKAGE)) {
            return true;
        }
        // Example: with the sandbox off and only the sandbox app installed, this returns false.
        return AlipayHandler.isSandboxEnabled() && isPackageInstalled(pm, ALIPAY_SANDBOX_PACKAGE);
    }

    private boolean isPackageInstalled(PackageManager pm, String packageName) {
        try {
            // Flags 0 asks for no extra package details; only whether the lookup throws matters.
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void handleSetAlipaySandboxEnabled(MethodCall call, MethodChannel.Result result) {
        // Only a real Boolean true enables the sandbox; a missing, null or non-Boolean value turns
        // it off.
        Object enabled = call.argument("enabled");
        AlipayHandler.setSandboxEnabled(Boolean.TRUE.equals(enabled));
        result.success(null);
    }

    private void handleInit(MethodCall call, MethodChannel.Result result) {
        String wechatAppId = call.argument("wechatAppId");
        String wechatUniversalLink = call.argument("wechatUniversalLink");
        // A missing or empty app id skips registration but still reports true, since pay registers
        // the app id again anyway.
        if (wechatAppId != null && !wechatAppId.isEmpty()) {
            wechatPayHandler.registerApp(wechatAppId, wechatUniversalLink);
        }
        result.success(true);
    }

    private void handlePayAlipay(MethodCall call, MethodChannel.Result result) {
        // The Activity check runs first, so a call with no Activity reports NO_ACTIVITY even when
        // orderInfo is also missing.
        if (activity == null) {
            result.error("NO_ACTIVITY", "当前没有可用的 Activity", null);
            return;
        }
        String orderInfo = call.argument("orderInfo");
        if (orderInfo == null || orderInfo.isEmpty()) {
            result.error("INVALID_PARAMS", "orderInfo 不能为空", null);
            return;
        }
        alipayHandler.pay(activity, orderInfo, result);
    }

    private void handlePayWechat(MethodCall call, MethodChannel.Result result) {
        String appId = call.argument("appId");
        String partnerId = call.argument("partnerId");
        String prepayId = call.argument("prepayId");
        String packageValue = call.argument("packageValue");
        String nonceStr = call.argument("nonceStr");
        String timeStamp = call.argument("timeStamp");
        String sign = call.argument("sign");

        // Only appId, partnerId and prepayId are checked; nonceStr, timeStamp and sign go to the
        // SDK as given, possibly null.
        if (appId == null || appId.isEmpty() ||
                partnerId == null || prepayId == null) {
            result.error("INVALID_PARAMS", "微信支付参数不完整", null);
            return;
        }

        // A missing packageValue falls back to the fixed "Sign=WXPay" value.
        wechatPayHandler.pay(appId, partnerId, prepayId,
                packageValue != null ? packageValue : "Sign=WXPay",
                nonceStr, timeStamp, sign, result);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // The same Activity is handed to the WeChat handler so that both handlers see the current
        // screen.
        activity = binding.getActivity();
        if (wechatPayHandler != null) {
            wechatPayHandler.setActivity(activity);
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // During a configuration change Alipay payments are refused until
        // onReattachedToActivityForConfigChanges supplies the new Activity.
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        activity = binding.getActivity();
        if (wechatPayHandler != null) {
            wechatPayHandler.setActivity(activity);
        }
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Clearing the handler stops the channel from delivering further calls to this plugin.
        channel.setMethodCallHandler(null);
        channel = null;
    }
}
