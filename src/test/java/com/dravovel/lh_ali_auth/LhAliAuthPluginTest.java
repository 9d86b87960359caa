package com.dravovel.lh_ali_auth;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson2.JSONObject;
import com.dravovel.agiapp.agi_app.DartSide;
import com.dravovel.lh_ali_auth.common.ResultEvent;
import com.dravovel.lh_ali_auth.common.StatusAll;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LhAliAuthPluginTest {
    private static final String CH = "lh_ali_auth";
    private static final String EVENTS = "lh_ali_auth/event";

    @Test
    public void getPlatformVersionNamesTheAndroidRelease() {
        String version = (String) DartSide.launch(null).call(CH, "getPlatformVersion", null).value;
        assertTrue(version, version.startsWith("当前Android信息："));
    }

    @Test
    public void listenIsGreetedWithTheSdkVersion() {
        DartSide dart = DartSide.launch(null);
        dart.listen(EVENTS, null);
        Map<?, ?> greeting = (Map<?, ?>) ((DartSide.Reply) dart.events(EVENTS).get(0)).value;
        assertEquals("500004", greeting.get("code"));
        assertEquals(String.format(StatusAll.Status500004.getName(), PhoneNumberAuthHelper.getVersion()), greeting.get("msg"));
    }

    @Test
    public void initSdkAndOneKeyLoginNeedTheirPredecessors() {
        DartSide dart = DartSide.launch(null);
        assertEquals("500003", dart.call(CH, "oneKeyLogin", null).code);
        assertEquals("500003", dart.call(CH, "quitPage", null).code);
        assertEquals("500001", dart.call(CH, "initSdk", Collections.singletonMap("secret", "s1")).code);
    }

    /** oneKeyLogin answers nothing on success, so the call waits out DartSide's 15 s. */
    @Test
    public void oneKeyLoginOutcomeArrivesOnTheEventChannel() {
        DartSide dart = DartSide.launch(null);
        dart.listen(EVENTS, null);
        dart.call(CH, "initSdk", Collections.singletonMap("uiParams", Collections.singletonMap("numberSize", 22)));
        dart.call(CH, "oneKeyLogin", null);
        List<Object> events = dart.events(EVENTS);
        assertEquals("600011", ((Map<?, ?>) ((DartSide.Reply) events.get(events.size() - 1)).value).get("code"));
        assertEquals("success", dart.call(CH, "quitPage", null).kind);
    }

    @Test
    public void getCurrentCarrierNameNamesTheSimCarrier() {
        DartSide dart = DartSide.launch(null);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46001");
        assertEquals("中国联通", dart.call(CH, "getCurrentCarrierName", null).value);
    }

    @Test
    public void statusNamesAreLookedUpByCode() {
        assertEquals(StatusAll.Status500003.getName(), StatusAll.getName("500003"));
        assertEquals("", StatusAll.getName("600011"));
    }

    @Test
    public void resultsTakeTheStatusNameWhenTheyHaveNoMessage() {
        JSONObject noMsg = ResultEvent.resultFormatData("500001", null, null);
        assertEquals(StatusAll.Status500001.getName(), noMsg.get("msg"));
        assertEquals("", noMsg.get("data"));
        JSONObject withMsg = ResultEvent.resultFormatData("600000", "ok", "token");
        assertEquals("ok", withMsg.get("msg"));
        assertEquals("token", withMsg.get("data"));
    }
}
