/*
 * Wraps the WeChat Open SDK: it creates the IWXAPI, registers app ids, sends a PayReq, and later
 * turns the result code into a status map for Flutter. Each constructor stores itself in a static
 * field, so the static onPayResult, called with the SDK's errCode, can reach the pending Result.
 * onPayResult posts to the main looper, answers that Result and clears it. At most one payment is
 * pending at a time: a new pay answers the older Result with "failed" before replacing it.
 */
package com.dravovel.lh_pay.wechat;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * 微信支付处理
 * 基于微信官方 SDK 实现，支持调起支付和结果回调
 */
public class WechatPayHandler {

    private IWXAPI wxApi;
    private MethodChannel.Result pendingResult;
    private Activity activity;
    /**
     * Overwritten by each new handler, so onPayResult always reports to the most recently created
     * one.
     */
    private static WechatPayHandler instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public WechatPayHandler(Context context) {
        // The app id is left null here and supplied later by registerApp; true turns on the SDK's
        // signature check.
        this.wxApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), null, true);
        instance = this;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void registerApp(String appId, String universalLink) {
        wxApi.registerApp(appId);
    }

    public boolean isWechatInstalled() {
        return wxApi.isWXAppInstalled();
    }

    public void pay(String appId, String partnerId, String prepayId,
                    String packageValue, String nonceStr,
                    String timeStamp, String sign,
                    MethodChannel.Result result) {
        // When WeChat is missing the caller is answered at once with notInstalled, and nothing is
        // left pending.
        if (!wxApi.isWXAppInstalled()) {
            result.success(resultMap("notInstalled", null, "未安装微信"));
            return;
        }

        // Registering the payment's own app id lets pay work even if init was called without one.
        wxApi.registerApp(appId);
        if (pendingResult != null) {
            pendingResult.success(resultMap("failed", null, "已有新的支付请求"));
        }
        this.pendingResult = result;

        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.packageValue = packageValue;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.sign = sign;

        // false means the request never reached WeChat, so the pending Result is cleared and
        // answered now rather than left waiting.
        boolean sent = wxApi.sendReq(req);
        if (!sent) {
            pendingResult = null;
            result.success(resultMap("failed", null, "调起微信支付失败"));
        }
    }

    public static void onPayResult(int errCode, String errStr) {
        WechatPayHandler self = instance;
        if (self == null) return;
        self.handler.post(() -> {
            // Null when nothing is pending or the payment was already answered, so repeated
            // callbacks are ignored.
            if (self.pendingResult == null) return;

            String status;
            String errorMessage = null;

            // ERR_OK gives success, ERR_USER_CANCEL gives cancelled, and ERR_COMM gives failed
            // with errStr or a default hint; an unlisted code such as 7 gives failed with
            // "未知错误(7)".
            switch (errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    status = "success";
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    status = "cancelled";
                    break;
                case BaseResp.ErrCode.ERR_COMM:
                    status = "failed";
                    errorMessage = errStr != null
                            ? errStr
                            : "支付失败，请检查签名或AppId配置";
                    break;
                default:
                    status = "failed";
                    errorMessage = "未知错误(" + errCode + ")";
                    break;
            }

            // errorCode is always the numeric code as text, even on success, for example "0".
            self.pendingResult.success(resultMap(status, String.valueOf(errCode), errorMessage));
            self.pendingResult = null;
        });
    }

    public IWXAPI getWxApi() {
        return wxApi;
    }

    public static WechatPayHandler getInstance() {
        return instance;
    }

    /**
     * Keys with null values are left out, so Flutter only sees errorCode or errorMessage when they
     * are set.
     */
    public static Map<String, Object> resultMap(String status, String errorCode, String errorMessage) {
        java.util.HashMap<String, Object> map = new java.util.HashMap<>();
        map.put("status", status);
        if (errorCode != null) {
            map.put("errorCode", errorCode);
        }
        if (errorMessage != null) {
            map.put("errorMessage", errorMessage);
        }
        return map;
    }
}
