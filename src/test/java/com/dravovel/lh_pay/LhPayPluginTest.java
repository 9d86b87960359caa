package com.dravovel.lh_pay;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.dravovel.agiapp.agi_app.DartSide;
import com.dravovel.agiapp.homer.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LhPayPluginTest {
    private static final String CH = "com.dravovel.lh_pay";

    @Test
    public void initAnswersTrue() {
        assertEquals(true, DartSide.launch(null).call(CH, "init", Collections.singletonMap("wechatAppId", "wx1")).value);
    }

    @Test
    public void payAlipayAnswersWithTheWalletResult() throws Exception {
        DartSide dart = DartSide.launch(null);
        Map<?, ?> paid = (Map<?, ?>) dart.call(CH, "payAlipay", Collections.singletonMap("orderInfo", "biz=1")).value;
        assertEquals("cancelled", paid.get("status"));
        assertEquals("6001", ((Map<?, ?>) paid.get("extra")).get("resultStatus"));
        assertEquals("INVALID_PARAMS", dart.call(CH, "payAlipay", new HashMap<>()).code);
        onMain(() -> { dart.activity.getFlutterEngine().getPlugins().detachFromActivity(); return null; });
        assertEquals("NO_ACTIVITY", dart.call(CH, "payAlipay", Collections.singletonMap("orderInfo", "biz=1")).code);
    }

    @Test
    public void payWechatComesBackThroughWXPayEntryActivity() throws Exception {
        DartSide dart = DartSide.launch(null);
        install("com.tencent.mm");
        Map<?, ?> paid = payWechat(dart, null);
        assertEquals("cancelled", paid.get("status"));
        assertEquals("-2", paid.get("errorCode"));
        assertEquals("INVALID_PARAMS", dart.call(CH, "payWechat", Collections.singletonMap("appId", "wx1")).code);
    }

    @Test
    public void installChecksAskThePackageManager() {
        DartSide dart = DartSide.launch(null);
        assertEquals(false, dart.call(CH, "isWechatInstalled", null).value);
        install("com.tencent.mm");
        assertEquals(true, dart.call(CH, "isWechatInstalled", null).value);
        install("com.eg.android.AlipayGphoneRC");
        assertEquals(false, dart.call(CH, "isAlipayInstalled", null).value);
        dart.call(CH, "setAlipaySandboxEnabled", Collections.singletonMap("enabled", true));
        assertEquals(true, dart.call(CH, "isAlipaySandboxEnabled", null).value);
        assertEquals(true, dart.call(CH, "isAlipayInstalled", null).value);
        dart.call(CH, "setAlipaySandboxEnabled", Collections.singletonMap("enabled", false));
        assertEquals(false, dart.call(CH, "isAlipaySandboxEnabled", null).value);
    }

    @Test
    public void applePayIsUnsupported() {
        DartSide dart = DartSide.launch(null);
        assertEquals("UNSUPPORTED", dart.call(CH, "payApplePay", null).code);
        assertEquals(false, dart.call(CH, "isApplePayAvailable", null).value);
    }

    @Test
    @Config(shadows = PayingAlipay.class, instrumentedPackages = "com.alipay.sdk.app")
    public void alipayStatusCodesMapToResults() {
        DartSide dart = DartSide.launch(null);
        String[][] cases = {{"9000", "success"}, {"8000", "processing"}, {"6004", "processing"},
                {"6001", "cancelled"}, {"4000", "failed"}, {"6002", "failed"}, {"5000", "failed"}, {"", "failed"}};
        for (String[] c : cases) {
            Map<?, ?> r = (Map<?, ?>) dart.call(CH, "payAlipay", Collections.singletonMap("orderInfo", "status=" + c[0])).value;
            assertEquals(c[0], c[1], r.get("status"));
        }
    }

    @Test
    public void wechatErrorCodesMapToResults() throws Exception {
        DartSide dart = DartSide.launch(null);
        install("com.tencent.mm");
        Object[][] cases = {{0, "success"}, {-2, "cancelled"}, {-1, "failed"}, {-5, "failed"}};
        for (Object[] c : cases) {
            assertEquals(c[1], payWechat(dart, (Integer) c[0]).get("status"));
        }
    }

    /** The Alipay wallet paying as the test orders: it answers the result status the order info names. */
    @Implements(PayTask.class)
    public static class PayingAlipay {
        @Implementation
        protected Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
            Map<String, String> result = new HashMap<>();
            result.put("resultStatus", orderInfo.substring("status=".length()));
            result.put("memo", orderInfo);
            return result;
        }
    }

    /**
     * Sends payWechat and, as Android would, starts the activity the WeChat app answers to; the test
     * may replace the WeChat app's error code first.
     */
    private static Map<?, ?> payWechat(DartSide dart, Integer errCode) throws Exception {
        Map<String, Object> order = new HashMap<>();
        for (String key : new String[] {"appId", "partnerId", "prepayId", "nonceStr", "timeStamp", "sign"}) {
            order.put(key, key + "-1");
        }
        FutureTask<DartSide.Reply> pay = new FutureTask<>(() -> dart.call(CH, "payWechat", order));
        new Thread(pay).start();
        Intent answer = null;
        while (answer == null && !pay.isDone()) {
            answer = onMain(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
        if (errCode != null) {
            answer.putExtra(WXAPIFactory.EXTRA_ERR_CODE, errCode.intValue());
        }
        Intent sent = answer;
        onMain(() -> Robolectric.buildActivity(WXPayEntryActivity.class, sent).setup().get());
        return (Map<?, ?>) pay.get(15, TimeUnit.SECONDS).value;
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static <T> T onMain(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        new Handler(Looper.getMainLooper()).post(task);
        return task.get(15, TimeUnit.SECONDS);
    }
}
