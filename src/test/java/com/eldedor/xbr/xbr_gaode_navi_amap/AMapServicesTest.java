package com.eldedor.xbr.xbr_gaode_navi_amap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.dravovel.agiapp.agi_app.DartSide;
import com.eldedor.xbr.xbr_gaode_navi_amap.location.AppKeepAliveService;
import com.eldedor.xbr.xbr_gaode_navi_amap.navi.ForegroundServiceHelper;
import com.eldedor.xbr.xbr_gaode_navi_amap.navi.NaviForegroundService;
import com.eldedor.xbr.xbr_gaode_navi_amap.navi.keep_alive.NaviHelperService;
import com.eldedor.xbr.xbr_gaode_navi_amap.navi.keep_alive.NaviKeepAliveUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** The keep-alive services during navigation and the background location service. */
@RunWith(RobolectricTestRunner.class)
public class AMapServicesTest {
    private static final String CHANNEL = "xbr_gaode_navi_amap";
    private DartSide dart;

    @Before
    public void launch() {
        dart = DartSide.launch(null);
        dart.location(39.9085, 116.458, 5);
    }

    private void startNavigation() {
        dart.view("LHAMapNaviWidget", 3, null);
        dart.call(CHANNEL, "startNavi", Map.of("pointsJson", "[[39.9085,116.4580],[39.9085,116.4590]]", "emulator", true));
        dart.idle(100);
    }

    @Test
    public void navigationKeepsTheServicesAliveUntilStopped() {
        startNavigation();
        NaviForegroundService navi = dart.service(NaviForegroundService.class);
        assertNotNull(shadowOf(navi).getLastForegroundNotification());
        assertTrue(ForegroundServiceHelper.isForegroundServiceRunning());
        assertNotNull(dart.service(NaviHelperService.class));
        dart.call(CHANNEL, "stopNavi", null);
        dart.idle(100);
        assertNull(dart.service(NaviForegroundService.class));
        assertNull(dart.service(NaviHelperService.class));
    }

    @Test
    public void theCloseBroadcastTakesTheServiceOutOfTheForeground() {
        startNavigation();
        NaviForegroundService navi = dart.service(NaviForegroundService.class);
        dart.activity.sendBroadcast(NaviKeepAliveUtils.getCloseBroadcastIntent().setPackage(dart.activity.getPackageName()));
        dart.idle(100);
        assertTrue(shadowOf(navi).isForegroundStopped());
    }

    @Test
    public void backgroundFixesReachDartUntilStopped() {
        dart.listen(CHANNEL + "/events", null);
        dart.call(CHANNEL, "startBackgroundLocation", Map.of("intervalMs", 1000));
        dart.idle(100);
        dart.location(39.9090, 116.4590, 5);
        dart.idle(100);
        List<Object> events = dart.events(CHANNEL + "/events");
        Map<?, ?> fix = (Map<?, ?>) ((DartSide.Reply) events.get(events.size() - 1)).value;
        assertEquals("xbr_gaode_background_location", fix.get("pluginKey"));
        assertEquals(39.909, (Double) fix.get("latitude"), 1e-9);
        dart.call(CHANNEL, "stopBackgroundLocation", null);
        dart.idle(100);
        assertNull(dart.service(AppKeepAliveService.class));
    }

    @Test
    public void theWatchdogRebuildsSilentLocation() {
        dart.call(CHANNEL, "startBackgroundLocation", Map.of("intervalMs", 1000));
        dart.idle(100);
        LocationManager locations = (LocationManager) dart.activity.getSystemService(Context.LOCATION_SERVICE);
        LocationListener before = shadowOf(locations).getRequestLocationUpdateListeners().get(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        List<LocationListener> after = shadowOf(locations).getRequestLocationUpdateListeners();
        assertEquals(1, after.size());
        assertNotSame(before, after.get(0));
    }
}
