/*
 * Runs Alipay payments through the Alipay SDK's PayTask away from the main thread and turns the
 * SDK's status code into a map for Flutter. pay stores the Result, applies the sandbox or online
 * environment, and runs payV2 on a new thread. The outcome is then posted to the main looper,
 * where handlePayResult answers the Result once and clears it. The sandbox flag is static and
 * volatile, so all instances share it and any thread reads the latest value; it is applied to
 * EnvUtils both when toggled and before every payment.
 */
package com.dravovel.lh_pay.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付宝支付处理
 * 使用 PayTask.payV2 异步支付，结果通过 MethodChannel 回传给 Flutter
 */
public class AlipayHandler {

    private static final int SDK_PAY_FLAG = 1;
    /**
     * Static, so the switch holds for every handler instance; volatile, so the payment thread sees
     * changes made on the main thread.
     */
    private static volatile boolean sandboxEnabled = false;

    private MethodChannel.Result pendingResult;
    /**
     * Tied to the main looper so that replies to Flutter are sent on the main thread, as
     * MethodChannel requires.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == SDK_PAY_FLAG && msg.obj instanceof PayResult) {
                handlePayResult((PayResult) msg.obj);
            }
            return true;
        }
    });

    /** 设置支付宝沙箱环境开关 */
    public static void setSandboxEnabled(boolean enabled) {
        sandboxEnabled = enabled;
        applyAlipayEnv();
    }

    public static boolean isSandboxEnabled() {
        return sandboxEnabled;
    }

    private static void applyAlipayEnv() {
        if (sandboxEnabled) {
            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
        } else {
            EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE);
        }
    }

    /**
     * 调起支付宝支付
     *
     * @param activity 用于拉起支付界面的 Activity
     * @param orderInfo 支付参数字符串
     * @param result Flutter 回调
     */
    public void pay(Activity activity, String orderInfo, MethodChannel.Result result) {
        this.pendingResult = result;
        // Re-applying the environment here makes a sandbox toggle take effect for this payment.
        applyAlipayEnv();

        Runnable payRunnable = () -> {
            PayTask alipay = new PayTask(activity);
            // payV2 blocks until the Alipay flow ends, which is why it runs on its own thread and
            // not the main one.
            Map<String, String> payResult = alipay.payV2(orderInfo, true);
            PayResult payResultObj = new PayResult(
                    payResult.get("resultStatus"),
                    payResult.get("memo"),
                    payResult.get("result"),
                    payResult
            );
            // Each payment answers the caller that started it.
            handler.post(() -> {
                pendingResult = result;
                handlePayResult(payResultObj);
            });
        };

        new Thread(payRunnable).start();
    }

    /** 处理支付宝回调结果 */
    private void handlePayResult(PayResult payResult) {
        // After one reply pendingResult is null, so a second delivery for the same payment is
        // dropped.
        if (pendingResult == null) return;

        String status;
        String errorCode = null;
        String errorMessage = null;

        // Maps Alipay codes: 9000 gives success, 8000 and 6004 give processing with the memo, 6001
        // gives cancelled; an unlisted code such as "1234" gives failed, errorCode "1234" and
        // message "支付失败(1234)".
        if (!TextUtils.isEmpty(payResult.resultStatus)) {
            switch (payResult.resultStatus) {
                case "9000":
                    status = "success";
                    break;
                case "8000":
                case "6004":
                    // 正在处理中
                    status = "processing";
                    errorMessage = payResult.memo;
                    break;
                case "6001":
                    status = "cancelled";
                    break;
                case "4000":
                    status = "failed";
                    errorCode = payResult.resultStatus;
                    errorMessage = payResult.memo;
                    break;
                case "6002":
                    status = "failed";
                    errorCode = payResult.resultStatus;
                    errorMessage = "网络出错，请检查网络连接";
                    break;
                default:
                    status = "failed";
                    errorCode = payResult.resultStatus;
                    errorMessage = "支付失败(" + payResult.resultStatus + ")";
                    break;
            }
        } else {
            // A null or empty status gives failed with no errorCode, only a message.
            status = "failed";
            errorMessage = "支付结果为空";
        }

        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("status", status);
        if (errorCode != null) {
            resultMap.put("errorCode", errorCode);
        }
        if (errorMessage != null) {
            resultMap.put("errorMessage", errorMessage);
        }
        // The raw SDK map is copied into "extra" so Flutter receives every key, including ones not
        // mapped above.
        resultMap.put("extra", new HashMap<>(payResult.rawResult));
        pendingResult.success(resultMap);
        pendingResult = null;
    }

    /**
     * Holds the three named values from the payV2 map plus the whole map; a key the SDK left out
     * is null.
     */
    private static class PayResult {
        final String resultStatus;
        final String memo;
        final String result;
        final Map<String, String> rawResult;

        PayResult(String resultStatus, String memo, String result, Map<String, String> rawResult) {
            this.resultStatus = resultStatus;
            this.memo = memo;
            this.result = result;
            this.rawResult = rawResult;
        }
    }
}
