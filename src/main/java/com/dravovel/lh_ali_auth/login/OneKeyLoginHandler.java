package com.dravovel.lh_ali_auth.login;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.dravovel.lh_ali_auth.common.ResultEvent;
import com.dravovel.lh_ali_auth.common.UIParams;
import com.mobile.auth.gatewayauth.AuthRegisterViewConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.ResultCode;
import com.mobile.auth.gatewayauth.TokenResultListener;

import io.flutter.plugin.common.EventChannel;

/**
 * 一键登录
 * 用密钥初始化号码认证 SDK，按 uiParams 配置授权页，拉起授权页取 token，
 * 每个结果以 {code, msg, data} 推给 Flutter
 */
public class OneKeyLoginHandler {
    private final Activity mActivity;
    private final UIParams mUIParams;
    private final PhoneNumberAuthHelper mAuthHelper;

    public OneKeyLoginHandler(Activity activity, EventChannel.EventSink eventSink, String secret,
                              JSONObject uiParams) {
        mActivity = activity;
        ResultEvent.eventSink = eventSink;
        // Keys missing from uiParams keep the defaults of UIParams.
        mUIParams = uiParams == null ? new UIParams() : uiParams.to(UIParams.class);
        mAuthHelper = PhoneNumberAuthHelper.getInstance(activity, new TokenResultListener() {
            @Override
            public void onTokenSuccess(String ret) {
                JSONObject tokenRet = JSON.parseObject(ret);
                String code = tokenRet.getString("code");
                // 600001 只表示授权页已拉起；拿到 token 后关闭授权页
                if (ResultCode.CODE_SUCCESS.equals(code)) {
                    mAuthHelper.quitLoginPage();
                }
                ResultEvent.showResult(code, tokenRet.getString("msg"), tokenRet.getString("token"));
            }

            @Override
            public void onTokenFailed(String ret) {
                JSONObject tokenRet = JSON.parseObject(ret);
                mAuthHelper.quitLoginPage();
                ResultEvent.showResult(tokenRet.getString("code"), tokenRet.getString("msg"), null);
            }
        });
        mAuthHelper.setAuthSDKInfo(secret);
    }

    /** Builds the auth page, then asks for the token; the outcome arrives through the listener. */
    public void startLogin(int timeout) {
        mAuthHelper.setAuthUIConfig(buildUIConfig());
        mAuthHelper.addAuthRegistViewConfig("skip", buildSkipView());
        mAuthHelper.getLoginToken(mActivity, timeout);
    }

    public String getCurrentCarrierName() {
        return mAuthHelper.getCurrentCarrierName();
    }

    public void quitPage() {
        mAuthHelper.quitLoginPage();
    }

    /** Image fields left unset fall back to the plugin's own drawables. */
    private AuthUIConfig buildUIConfig() {
        UIParams p = mUIParams;
        return new AuthUIConfig.Builder()
                .setPageBackgroundPath(orDefault(p.pageBackgroundPath, "background_image"))
                .setLogoImgPath(orDefault(p.logoImgPath, "logo"))
                .setLogoHeight(p.logoImgHeight)
                .setLogoWidth(p.logoImgWidth)
                .setLogoOffsetY(p.logoOffsetY)
                .setLogBtnText(p.logBtnText)
                .setLogBtnBackgroundPath(orDefault(p.logBtnBackgroundPath, "login_btn_bg"))
                .setNumberColor(Color.parseColor(p.numberColor))
                .setNumberSize(p.numberSize)
                .setSwitchAccText(p.switchAccText)
                .setSwitchAccTextColor(Color.parseColor(p.switchAccTextColor))
                .setSloganText(p.sloganText)
                .setSloganTextSize(p.sloganTextSize)
                .setSloganTextColor(Color.parseColor(p.sloganTextColor))
                .setPrivacyBefore(p.privacyBefore)
                .setAppPrivacyOne(p.protocolOneName, p.protocolOneURL)
                .setAppPrivacyTwo(p.protocolTwoName, p.protocolTwoURL)
                .setAppPrivacyColor(Color.parseColor(p.privacyBeforeColor), Color.parseColor(p.privacyColor))
                .setCheckedImgPath(orDefault(p.checkedImgPath, "icon_checked"))
                .setUncheckedImgPath(orDefault(p.unCheckedImgPath, "icon_unchecked"))
                .setProtocolShakePath(p.enableUncheckShake ? "protocol_shake" : null)
                .setWebNavColor(Color.parseColor(p.webNavColor))
                .setWebNavTextColor(Color.parseColor(p.webNavTextColor))
                .setNavReturnImgPath(orDefault(p.returnImgPath, "icon_back_white"))
                .setAuthPageActIn("in_activity", "out_activity")
                .setAuthPageActOut("in_activity", "out_activity")
                .create();
    }

    /** 页面底部的“跳过”：关闭授权页，按用户取消上报 */
    private AuthRegisterViewConfig buildSkipView() {
        TextView skip = new TextView(mActivity);
        skip.setText(mUIParams.skipText);
        skip.setTextColor(Color.parseColor(mUIParams.skipTextColor));
        skip.setTextSize(TypedValue.COMPLEX_UNIT_SP, mUIParams.skipTextSize);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                mUIParams.skipOffsetBottom, mActivity.getResources().getDisplayMetrics());
        skip.setLayoutParams(params);
        return new AuthRegisterViewConfig.Builder()
                .setView(skip)
                .setRootViewId(AuthRegisterViewConfig.RootViewId.ROOT_VIEW_ID_BODY)
                .setCustomInterface(context -> {
                    quitPage();
                    ResultEvent.showResult(ResultCode.CODE_ERROR_USER_CANCEL, mUIParams.skipText, null);
                })
                .build();
    }

    private static String orDefault(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }
}
