// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app.PayTask): billing can't be had here,
// so no payment is ever made.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/** Pays nothing: every order comes back as cancelled by the user, in the SDK's result map. */
public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "用户中途取消");
        result.put("result", "");
        return result;
    }
}
