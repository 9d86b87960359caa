package com.eldedor.xbr.xbr_gaode_navi_amap;

import static com.dravovel.agiapp.agi_app.DartSide.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dravovel.agiapp.agi_app.DartSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;

/** The map views, navigation and speech through the plugin's channels and views. */
@RunWith(RobolectricTestRunner.class)
public class AMapViewsTest {
    private static final String CHANNEL = "xbr_gaode_navi_amap";
    private static final String EVENTS = "xbr_gaode_navi_amap/events";
    private DartSide dart;

    @Before
    public void launch() {
        dart = DartSide.launch(null);
    }

    @Test
    public void mapViewReportsLoadFixAndHeading() {
        dart.heading(0);
        dart.location(39.9085, 116.458, 5);
        assertEquals("success", dart.view("LHAMapWidget", 1, args("showMyLocation", true)).kind);
        dart.listen("LHAMapWidget/events", null);
        dart.location(39.9086, 116.4581, 5);
        dart.heading(90);
        assertEquals(true, dart.call("LHAMapWidget/methods", "moveLocation", null).value);
        dart.idle(700);
        List<String> types = types("LHAMapWidget/events");
        assertTrue(types.toString(), types.contains("onMapLoaded"));
        assertTrue(types.contains("onLocationChanged"));
        assertTrue(types.contains("onHeadingChanged"));
    }

    @Test
    public void closingAMapOpenedOverAnotherLeavesTheFirstAnswering() {
        dart.view("LHAMapWidget", 1, null);
        dart.view("LHAMapWidget", 2, null);
        dart.call("flutter/platform_views", "dispose", args("id", 2));
        assertEquals(true, dart.call("LHAMapWidget/methods", "moveLocation", null).value);
    }

    @Test
    public void transitRouteViewGuidesToAWalkingDestination() {
        dart.call(CHANNEL, "transitRouteSearch", args("points", List.of(point(39.914, 116.411), point(39.9092, 116.459)),
                "strategy", "0", "city", "010"));
        dart.location(39.914, 116.411, 5);
        dart.view("LHAMapTransitRouteWidget", 2, args("startLat", 39.914, "startLng", 116.411, "endLat", 39.9092, "endLng", 116.459));
        assertTrue(((String) dart.call("LHAMapTransitRouteWidget_2", "getBusRoutePoints", null).value).startsWith("116.4115,39.908;"));
        dart.call("LHAMapTransitRouteWidget_2", "setWalkingDestination", point(39.9086, 116.4108));
        dart.location(39.9130, 116.4109, 5);
        dart.idle(300);
        boolean guided = false;
        for (MethodCall call : dart.nativeCalls()) {
            guided |= call.method.equals("onDestinationDirectionGuideChanged")
                    && Math.abs(((Number) ((Map<?, ?>) call.arguments).get("bearing")).doubleValue() - 181) < 1;
        }
        assertTrue(guided);
    }

    @Test
    public void emulatedNavigationGuidesTurnsAndArrives() {
        dart.view("LHAMapNaviWidget", 3, null);
        dart.listen(EVENTS, null);
        Object reply = dart.call(CHANNEL, "startNavi", args("pointsJson", "[[39.9085,116.4580],[39.9085,116.4590],[39.9092,116.4590]]",
                "emulator", true)).value;
        assertEquals("SUCCESS", reply);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        dart.idle(50);
        assertTrue(texts().contains("前方50米左转"));
        assertTrue(types(EVENTS).contains("onArriveDestination"));
    }

    @Test
    public void selectedWalkRouteIsFollowedWithDetailGuidance() {
        Object body = dart.call(CHANNEL, "routeSearch", args("points", List.of(point(39.9080, 116.4570), point(39.9088, 116.4580)))).value;
        assertEquals(2, ((List<?>) ((Map<?, ?>) body).get("paths")).size());
        dart.call(CHANNEL, "setSelectNaviRoute", args("routeID", 1));
        dart.view("LHAMapNaviWidget", 3, null);
        dart.listen(EVENTS, null);
        dart.call(CHANNEL, "startNavi", args("pointsJson", "[[39.9080,116.4570],[39.9088,116.4580]]", "emulator", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(75));
        dart.idle(50);
        // the second path goes north first, so it turns right; "现在右转" is the detail guidance's wording
        List<Object> texts = texts();
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> ((String) t).matches("前方5\\d米右转")));
        assertTrue(texts.contains("现在右转"));
    }

    @Test
    public void speechGoesToTheEngineOrToFlutterTaskByTask() {
        dart.view("LHAMapNaviWidget", 3, null);
        dart.listen(EVENTS, null);
        dart.call(CHANNEL, "playTTS", args("text", "你好", "force", true));
        assertTrue(types(EVENTS).contains("onTtsPlayStart"));
        dart.call(CHANNEL, "setNaviTtsMode", args("mode", 1));
        dart.call(CHANNEL, "playTTS", args("text", "向左走", "force", false));
        dart.call(CHANNEL, "playTTS", args("text", "向前走", "force", false));
        assertEquals(1, ((Map<?, ?>) dart.call(CHANNEL, "getTTSStatusInfo", null).value).get("queued"));
        dart.call(CHANNEL, "completeNaviTts", args("id", 1, "canceled", false));
        assertEquals(List.of("向左走", "向前走"), taskTexts());
        dart.call(CHANNEL, "setNavigationMuted", args("muted", true));
        dart.call(CHANNEL, "playTTS", args("text", "静音", "force", false));
        assertEquals(2, taskTexts().size());
    }

    @Test
    public void previewSpeechAnswersOnceSpeakingStarts() {
        assertEquals("direct_amap_navi_after_tts_start", dart.call(CHANNEL, "playPreviewTTS", args("text", "前方路口右转")).value);
    }

    @Test
    public void fileLogAppearsWhenEnabled() throws Exception {
        dart.call(CHANNEL, "setAmapFileLogEnabled", args("enabled", false));
        assertEquals("SUCCESS", dart.call(CHANNEL, "setAmapFileLogEnabled", args("enabled", true)).value);
        File dir = Files.createTempDirectory("amaplog").toFile();
        dart.call(CHANNEL, "setAmapFileLogEnabled", args("enabled", true, "directory", dir.getPath(), "createNewFile", true));
        dart.call(CHANNEL, "stopNavi", null);
        assertTrue(new File(dir, "amap_android_log.txt").length() > 0);
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", dart.call(CHANNEL, "noSuchMethod", null).kind);
    }

    private List<String> types(String channel) {
        List<String> types = new ArrayList<>();
        for (Object event : dart.events(channel)) {
            types.add((String) ((Map<?, ?>) ((DartSide.Reply) event).value).get("type"));
        }
        return types;
    }

    private List<Object> texts() {
        return eventData("onGetNavigationText", "text");
    }

    private List<Object> taskTexts() {
        return eventData("onNaviTtsRequest", "text");
    }

    private List<Object> eventData(String type, String key) {
        List<Object> values = new ArrayList<>();
        for (Object event : dart.events(EVENTS)) {
            Map<?, ?> map = (Map<?, ?>) ((DartSide.Reply) event).value;
            if (type.equals(map.get("type"))) {
                values.add(((Map<?, ?>) map.get("data")).get(key));
            }
        }
        return values;
    }

    private static Map<String, Object> point(double latitude, double longitude) {
        return args("latitude", latitude, "longitude", longitude);
    }
}
