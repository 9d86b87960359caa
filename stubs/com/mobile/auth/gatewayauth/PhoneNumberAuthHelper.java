// Stand-in for Aliyun's phone-number auth SDK (com.mobile.auth.gatewayauth.PhoneNumberAuthHelper):
// sign-in can't be had here. It reads the carrier from the phone's TelephonyManager, keeps the
// secret and the page settings it is given, shows no page and never grants a token: every token
// request fails through the listener's onTokenFailed, as the SDK reports a failed request.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class PhoneNumberAuthHelper {
    private final Context context;
    private final TokenResultListener listener;
    private final Map<String, AuthRegisterViewConfig> customViews = new HashMap<>();
    private String secret;
    private AuthUIConfig uiConfig;

    private PhoneNumberAuthHelper(Context context, TokenResultListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        return new PhoneNumberAuthHelper(context, listener);
    }

    public static String getVersion() {
        return "stand-in";
    }

    public void setAuthSDKInfo(String secret) {
        this.secret = secret;
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        uiConfig = config;
    }

    public void addAuthRegistViewConfig(String viewId, AuthRegisterViewConfig config) {
        customViews.put(viewId, config);
    }

    /** CMCC, CUCC or CTCC for the SIM's mainland operator codes, else the SIM's operator name ("" for none). */
    public String getCurrentCarrierName() {
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (phone.getSimOperator()) {
            case "46000": case "46002": case "46004": case "46007": case "46008": case "46020":
                return "CMCC";
            case "46001": case "46006": case "46009":
                return "CUCC";
            case "46003": case "46005": case "46011":
                return "CTCC";
            default:
                String name = phone.getSimOperatorName();
                return name == null ? "" : name;
        }
    }

    /** No carrier gateway answers here: the request fails, later, on the main thread. */
    public void getLoginToken(Context context, int timeout) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("code", ResultCode.CODE_GET_TOKEN_FAIL).put("msg", "获取token失败");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onTokenFailed(ret.toString());
            }
        });
    }

    /** No page is shown, so there is none to close. */
    public void quitLoginPage() {
    }
}
