package com.dravovel.agiapp.agi_app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.dravovel.agiapp.agi_app.DartSide.args;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The native_main channel and the two event channels, through MainActivity as the host starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    private static final String MAIN = "native_main";
    private DartSide dart;

    @Before
    public void launch() {
        dart = DartSide.launch(null);
    }

    private Object success(String method, Object arguments) {
        DartSide.Reply reply = dart.call(MAIN, method, arguments);
        assertEquals(method, "success", reply.kind);
        return reply.value;
    }

    @Test
    public void volumesAreSetAndReadBackPerStream() {
        assertEquals(true, success("setNaviSystemVolume", args("volume", 1)));
        assertEquals(1.0, (Double) success("getNaviSystemVolume", null), 1e-9);
        assertEquals(true, success("setAiTtsVolume", args("volume", 0.0)));
        assertEquals(0.0, (Double) success("getAiTtsVolume", null), 1e-9);
        assertEquals(1.0, (Double) success("getNaviSystemVolume", null), 1e-9);
        assertEquals("INVALID_ARGS", dart.call(MAIN, "setNaviSystemVolume", args("volume", 1.5)).code);
        assertEquals("INVALID_ARGS", dart.call(MAIN, "setAiTtsVolume", null).code);
    }

    @Test
    public void silentModeIsReportedAndLeft() {
        AudioManager audio = (AudioManager) dart.activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertEquals(true, success("isSystemSilent", null));
        assertEquals(true, success("exitSilentMode", null));
        assertEquals(false, success("isSystemSilent", null));
    }

    @Test
    public void screenReaderStateIsAnsweredAndStreamed() {
        AccessibilityManager am = (AccessibilityManager) dart.activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        assertEquals(false, success("isScreenReaderEnabled", null));
        dart.listen("native_main_event", null);
        dart.activity.runOnUiThread(() -> shadowOf(am).setTouchExplorationEnabled(true));
        dart.idle(50);
        assertEquals(true, success("isScreenReaderEnabled", null));
        List<Object> events = dart.events("native_main_event");
        assertEquals(2, events.size());
        assertEquals(false, ((DartSide.Reply) events.get(0)).value);
        assertEquals(true, ((DartSide.Reply) events.get(1)).value);
    }

    @Test
    public void volumeChangesAreSignalled() {
        dart.listen("voice_volume_event", null);
        assertEquals(true, success("setNaviSystemVolume", args("volume", 0.5)));
        dart.idle(50);
        List<Object> events = dart.events("voice_volume_event");
        assertEquals(Arrays.asList(false, true),
                Arrays.asList(((DartSide.Reply) events.get(0)).value, ((DartSide.Reply) events.get(1)).value));
    }

    @Test
    public void hfpConnectionComesFromTheHeadsetProfile() {
        BluetoothAdapter adapter = ((BluetoothManager) dart.activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(false);
        assertEquals(false, success("isHfpConnected", null));
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        assertEquals(true, success("isHfpConnected", null));
    }

    @Test
    public void settingsPagesOpen() {
        assertEquals(true, success("openBluetoothSettings", null));
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(dart.activity).getNextStartedActivity().getAction());
        assertEquals(true, success("openWifiSettings", null));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(dart.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void grantedP2pPermissionIsAnsweredAtOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        Map<?, ?> granted = (Map<?, ?>) success("requestP2pPermissions", null);
        assertEquals(true, granted.get("granted"));
        assertEquals(Manifest.permission.NEARBY_WIFI_DEVICES, granted.get("permission"));
    }

    @Test
    public void appControlsAnswer() {
        assertEquals(true, success("moveTaskToBack", args("nonRoot", true)));
        assertEquals(true, success("forceVibrate", args("duration", 40)));
        Vibrator vibrator = dart.activity.getSystemService(Vibrator.class);
        assertEquals(40L, shadowOf(vibrator).getMilliseconds());
        assertEquals(BuildConfig.BUILD_TIME, success("getBuildTime", null));
        assertEquals("DEBUG_ONLY", dart.call(MAIN, "pickG401OtaFile", null).code);
        assertEquals("notImplemented", dart.call(MAIN, "noSuchMethod", null).kind);
        assertEquals(true, success("forceCloseApp", null));
    }

    @Test
    public void analyticsBridgesAnswerWithoutTheirSdks() {
        assertEquals(true, success("initGdtAction", null));
        assertEquals(true, success("postGdtEvent", args("eventName", "register", "userCode", "u1")));
        assertEquals(true, success("setGdtUserUniqueId", args("userCode", "u1")));
        assertEquals(true, success("initTiktok", args("enableLog", true)));
        assertEquals(true, success("postTikTokEvent", args("eventName", "register", "eventDes", "d", "userCode", "u1")));
        assertEquals(true, success("umengPreInit", args("appKey", "k", "channel", "main")));
        assertEquals("INVALID_ARGS", dart.call(MAIN, "umengPreInit", args("appKey", "k")).code);
    }
}
