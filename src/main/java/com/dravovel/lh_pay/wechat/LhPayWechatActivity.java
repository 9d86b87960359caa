package com.dravovel.lh_pay.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信支付结果页
 * 宿主包名下的 wxapi.WXPayEntryActivity 继承本类；微信回传的 Intent 交给 IWXAPI 解析，
 * 支付结果转给 WechatPayHandler，然后关闭页面
 */
public class LhPayWechatActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /** Without a handler or a WeChat answer in the intent there is nothing to show, so the page closes. */
    private void handleIntent(Intent intent) {
        WechatPayHandler handler = WechatPayHandler.getInstance();
        if (handler == null || !handler.getWxApi().handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof PayResp) {
            WechatPayHandler.onPayResult(resp.errCode, resp.errStr);
        }
        finish();
    }
}
