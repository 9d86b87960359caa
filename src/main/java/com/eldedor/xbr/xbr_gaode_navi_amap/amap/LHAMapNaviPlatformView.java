package com.eldedor.xbr.xbr_gaode_navi_amap.amap;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.NaviType;
import com.amap.api.navi.TTSPlayListener;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.LatLonPoint;
import com.eldedor.xbr.xbr_gaode_navi_amap.amap.utils.ArrivalCompassBitmapFactory;
import com.eldedor.xbr.xbr_gaode_navi_amap.amap.utils.LogUtil;
import com.eldedor.xbr.xbr_gaode_navi_amap.navi.ForegroundServiceHelper;
import com.eldedor.xbr.xbr_gaode_navi_amap.navi.XbrAMapNaviPlugin;
import com.eldedor.xbr.xbr_gaode_navi_amap.search.PathDetailGuideItem;
import com.eldedor.xbr.xbr_gaode_navi_amap.search.WalkRouteCache;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 步行导航 View：地图上画出路线与当前位置，导航引擎按 XbrAMapNaviPlugin.startNavi 交来的点规划并导航，
 * 事件经 XbrAMapNaviPlugin.sendEvent 发给 Flutter（{type, data}）：onCalculateRouteSuccess、
 * onCalculateRouteFailure、onStartNavi、onLocationChange、onNaviInfoUpdate、onGetNavigationText、
 * onNaviTtsRequest（naviTtsMode 1：由 Flutter 播报，播完调用 completeNaviTts）、onTtsPlayStart、
 * onTtsPlayEnd、onArriveDestination、onStopNavi。
 * 播报：naviTtsMode 0 由引擎内置语音播报，1 交给 Flutter；静音、关闭 TTS 或暂停时不播报。
 * 起终点与步行搜索（routeSearch）中 setSelectNaviRoute 选中的路线一致时沿该路线规划，引导文案与播报
 * 改由该路线的 PathDetailGuideItem 分段生成（引擎内置语音关闭，经本 View 的播报队列播出）。
 * GPS 导航期间 RawGpsProbe 另行定位，记录原始定位与导航位置的距离。
 */
public class LHAMapNaviPlatformView implements PlatformView, DefaultLifecycleObserver, AMapNaviListener, TTSPlayListener {
    private static final String CLASS_NAME = "LHAMapNaviPlatformView";
    /** 模拟导航速度（km/h），步行快走 */
    private static final int EMULATOR_SPEED_KMH = 9;
    /** 位置精度超过该值（米）时不移动位置标记 */
    private static final float MAX_MOVEMENT_ACCURACY_METERS = 50f;
    private static final float NAVI_ZOOM = 18f;

    private final int viewId;
    private final Context context;
    private final XbrAMapNaviPlugin naviPlugin;
    private final AMapNavi aMapNavi;
    private FrameLayout container;
    private TextureMapView mapView;
    private AMap aMap;
    private Runnable disposeHook;
    private boolean disposed;
    private boolean mapCreated;
    private boolean hostResumed;

    private int directionMode;
    private int mapColorMode;
    private int distanceThreshold;
    private int naviTtsMode;
    private boolean navigationMuted;
    private boolean ttsEnabled = true;
    private boolean ttsPaused;
    private boolean accessibilityEnabled;

    private List<NaviLatLng> naviPoints;
    private boolean emulator;
    private MethodChannel.Result startResult;
    private boolean navigating;
    private int lastAnnouncedRemain;
    private Polyline routeLine;
    private Marker positionMarker;
    private Marker endMarker;
    /** 沿步行搜索选中路线导航时该路线的详情播报分段，否则 null */
    private List<PathDetailGuideItem> walkGuides;
    /** 当前所在分段及其已播阶段（1 进入本段，2 预告，3 现在转向） */
    private int guideIndex;
    private int guideStage;
    private RawGpsProbe rawGpsProbe;

    /** naviTtsMode 1：已发给 Flutter、等待 completeNaviTts 的播报 */
    private final Map<Long, String> pendingTtsTasks = new LinkedHashMap<>();
    /** 暂停或等待上一条完成时排队的播报 */
    private final Deque<String> ttsQueue = new ArrayDeque<>();
    private long nextTtsTaskId = 1;
    private String speakingText;

    public LHAMapNaviPlatformView(int viewId, Context context, BinaryMessenger messenger,
                                  LifecycleProvider lifecycleProvider, XbrAMapNaviPlugin naviPlugin, Object args) {
        this.viewId = viewId;
        this.context = context;
        this.naviPlugin = naviPlugin;
        if (args instanceof Map) {
            Map<?, ?> params = (Map<?, ?>) args;
            directionMode = intArg(params.get("directionMode"), 0);
            distanceThreshold = intArg(params.get("distanceThreshold"), 20);
            naviTtsMode = intArg(params.get("naviTtsMode"), 0);
            navigationMuted = Boolean.TRUE.equals(params.get("navigationMuted"));
            mapColorMode = intArg(params.get("mapColorMode"), 0);
        }
        container = new FrameLayout(context);
        mapView = new TextureMapView(context);
        container.addView(mapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        aMap = mapView.getMap();
        aMap.getUiSettings().setZoomControlsEnabled(false);
        applyMapColorMode();
        aMapNavi = AMapNavi.getInstance(context.getApplicationContext());
        aMapNavi.addAMapNaviListener(this);
        aMapNavi.addTTSPlayListener(this);
        applyInnerVoice();
        // 之前 startNavi 交来的导航由新 View 接手
        naviPlugin.startPendingNavi(this);
    }

    private static int intArg(Object value, int fallback) {
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    // ---- PlatformView 与生命周期 ----

    @Override
    public View getView() {
        return container;
    }

    void setDisposeHook(Runnable hook) {
        disposeHook = hook;
    }

    void registerLifecycleObserver(LifecycleProvider lifecycleProvider) {
        if (lifecycleProvider != null && lifecycleProvider.getLifecycle() != null) {
            lifecycleProvider.getLifecycle().addObserver(this);
        }
    }

    @Override
    public void dispose() {
        if (disposed) {
            return;
        }
        LogUtil.i(CLASS_NAME, "dispose==> viewId=" + viewId);
        if (navigating || startResult != null) {
            stopNavi();
        }
        disposed = true;
        aMapNavi.removeAMapNaviListener(this);
        aMapNavi.removeTTSPlayListener(this);
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        if (container != null) {
            container.removeAllViews();
            container = null;
        }
        aMap = null;
        if (disposeHook != null) {
            Runnable hook = disposeHook;
            disposeHook = null;
            hook.run();
        }
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        if (!disposed && !mapCreated && mapView != null) {
            mapView.onCreate(null);
            mapCreated = true;
        }
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        hostResumed = true;
        if (!disposed && mapView != null) {
            mapView.onResume();
            applyRenderFps();
        }
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        hostResumed = false;
        if (!disposed && mapView != null) {
            mapView.onPause();
            applyRenderFps();
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        dispose();
    }

    private void applyRenderFps() {
        if (aMap != null) {
            aMap.setRenderFps(MapRenderFpsPolicy.resolveFps(container != null && container.getVisibility() == View.VISIBLE, hostResumed, !disposed));
        }
    }

    // ---- 导航 ----

    /**
     * 规划步行路线并开始导航；result 在导航开始或失败时回复（"SUCCESS" / "FAIL:..."）。
     */
    public void startNavi(List<NaviLatLng> points, int strategy, boolean emulator, int transportType, MethodChannel.Result result) {
        LogUtil.i(CLASS_NAME, "startNavi==> points=" + points.size() + ", emulator=" + emulator + ", transportType=" + transportType);
        if (navigating) {
            aMapNavi.stopNavi();
            stopRawGpsProbe("replaced");
            navigating = false;
        }
        answerStart("FAIL:replaced");
        naviPoints = selectedWalkPoints(points.get(0), points.get(points.size() - 1));
        walkGuides = naviPoints != null ? WalkRouteCache.getSelectedPathDetailGuides() : null;
        if (naviPoints == null) {
            naviPoints = new ArrayList<>(points);
        }
        guideIndex = -1;
        applyInnerVoice();
        this.emulator = emulator;
        startResult = result;
        lastAnnouncedRemain = 0;
        aMapNavi.calculateWalkRoute(naviPoints);
    }

    /**
     * 起终点与步行搜索选中的路线一致（WalkRouteCache 的容差内）时返回该路线的点，否则 null。
     */
    private static List<NaviLatLng> selectedWalkPoints(NaviLatLng from, NaviLatLng to) {
        int index = WalkRouteCache.getSelectedWalkPathIndex();
        if (!WalkRouteCache.hasWalkPaths() || index < 0 || index >= WalkRouteCache.getWalkPaths().size()) {
            return null;
        }
        List<NaviLatLng> points = new ArrayList<>();
        for (LatLonPoint p : WalkRouteCache.getWalkPaths().get(index).getPolyline()) {
            NaviLatLng last = points.isEmpty() ? null : points.get(points.size() - 1);
            // 相邻 step 首尾相接的同一点只取一次
            if (last == null || last.getLatitude() != p.getLatitude() || last.getLongitude() != p.getLongitude()) {
                points.add(new NaviLatLng(p.getLatitude(), p.getLongitude()));
            }
        }
        if (points.size() < 2) {
            return null;
        }
        NaviLatLng start = points.get(0);
        NaviLatLng end = points.get(points.size() - 1);
        boolean matched = WalkRouteCache.isWithinEndpointTolerance(from.getLatitude(), from.getLongitude(), start.getLatitude(), start.getLongitude())
                && WalkRouteCache.isWithinEndpointTolerance(to.getLatitude(), to.getLongitude(), end.getLatitude(), end.getLongitude());
        return matched ? points : null;
    }

    void stopNavi() {
        LogUtil.i(CLASS_NAME, "stopNavi==> navigating=" + navigating);
        aMapNavi.stopNavi();
        aMapNavi.stopSpeak();
        answerStart("FAIL:stopped");
        stopRawGpsProbe("stopNavi");
        boolean wasNavigating = navigating;
        navigating = false;
        naviPoints = null;
        walkGuides = null;
        clearRoute();
        WalkRouteCache.clearNaviPathGroup();
        clearTts();
        applyInnerVoice();
        if (wasNavigating) {
            ForegroundServiceHelper.stopForegroundService(context);
            naviPlugin.sendEvent("onStopNavi", viewData());
        }
    }

    /**
     * 有待开始的导航时接手；否则按当前起终点重新规划。
     */
    void refreshNavi() {
        if (naviPlugin.startPendingNavi(this)) {
            return;
        }
        if (naviPoints != null) {
            aMapNavi.calculateWalkRoute(naviPoints);
        }
    }

    private void answerStart(String status) {
        MethodChannel.Result result = startResult;
        startResult = null;
        if (result != null) {
            result.success(status);
        }
    }

    @Override
    public void onInitNaviSuccess() {
    }

    @Override
    public void onInitNaviFailure() {
        naviPlugin.sendEvent("onInitNaviFailure", viewData());
    }

    @Override
    public void onCalculateRouteSuccess(AMapCalcRouteResult result) {
        if (disposed || naviPoints == null) {
            return;
        }
        List<NaviLatLng> coords = aMapNavi.getNaviPath().getCoordList();
        NaviLatLng start = coords.get(0);
        NaviLatLng end = coords.get(coords.size() - 1);
        if (walkGuides != null) {
            // 沿选中的步行路线规划：路线已在引擎中
            WalkRouteCache.markEngineWalkRoutePlanned();
        } else {
            WalkRouteCache.saveNaviPathGroup(aMapNavi.getNaviPathGroup(), start.getLatitude(), start.getLongitude(),
                    end.getLatitude(), end.getLongitude(), false);
        }
        drawRoute(coords);
        Map<String, Object> data = viewData();
        data.put("length", aMapNavi.getNaviPath().getAllLength());
        data.put("time", aMapNavi.getNaviPath().getAllTime());
        naviPlugin.sendEvent("onCalculateRouteSuccess", data);
        if (emulator) {
            EmulatorSpeedHelper.set(aMapNavi, EMULATOR_SPEED_KMH, CLASS_NAME);
        }
        navigating = true;
        navigating = aMapNavi.startNavi(emulator ? NaviType.EMULATOR : NaviType.GPS);
        if (navigating) {
            // 导航期间以前台服务保活
            ForegroundServiceHelper.setNaviActive(true);
            ForegroundServiceHelper.startForegroundService(context);
            if (!emulator) {
                stopRawGpsProbe("replaced");
                rawGpsProbe = new RawGpsProbe(context, this::naviGapMeters);
                rawGpsProbe.start();
            }
        }
        answerStart(navigating ? "SUCCESS" : "FAIL:startNavi");
    }

    @Override
    public void onCalculateRouteFailure(AMapCalcRouteResult result) {
        if (disposed || naviPoints == null) {
            return;
        }
        Map<String, Object> data = viewData();
        data.put("code", result.getErrorCode());
        data.put("message", result.getErrorDescription());
        naviPlugin.sendEvent("onCalculateRouteFailure", data);
        answerStart("FAIL:" + result.getErrorDescription());
    }

    @Override
    public void onStartNavi(int type) {
        if (!disposed && naviPoints != null) {
            Map<String, Object> data = viewData();
            data.put("emulator", type == NaviType.EMULATOR);
            naviPlugin.sendEvent("onStartNavi", data);
        }
    }

    @Override
    public void onLocationChange(AMapNaviLocation location) {
        if (disposed || !navigating) {
            return;
        }
        // 模拟导航总是可信；真实定位精度不足时不移动标记
        if (!emulator && !NavigationSpeechPolicy.isReliableMovementLocation(true, location.getAccuracy(), MAX_MOVEMENT_ACCURACY_METERS)) {
            return;
        }
        LatLng at = new LatLng(location.getCoord().getLatitude(), location.getCoord().getLongitude());
        if (positionMarker == null) {
            positionMarker = aMap.addMarker(new MarkerOptions().position(at).anchor(0.5f, 0.5f).setFlat(true).zIndex(3));
        } else {
            positionMarker.setPosition(at);
        }
        positionMarker.setRotateAngle(360f - location.getBearing());
        // 方向模式 1：车头朝上，地图随前进方向旋转；0：正北朝上
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(at, NAVI_ZOOM));
        aMap.moveCamera(CameraUpdateFactory.changeBearing(directionMode == 1 ? location.getBearing() : 0f));
        Map<String, Object> data = viewData();
        data.put("latitude", at.latitude);
        data.put("longitude", at.longitude);
        data.put("bearing", location.getBearing());
        data.put("speed", location.getSpeed());
        naviPlugin.sendEvent("onLocationChange", data);
    }

    @Override
    public void onNaviInfoUpdate(NaviInfo info) {
        if (disposed || !navigating) {
            return;
        }
        Map<String, Object> data = viewData();
        data.put("pathRetainDistance", info.getPathRetainDistance());
        data.put("pathRetainTime", info.getPathRetainTime());
        data.put("curStep", info.getCurStep());
        data.put("curStepRetainDistance", info.getCurStepRetainDistance());
        data.put("iconType", info.getIconType());
        naviPlugin.sendEvent("onNaviInfoUpdate", data);
        int remain = info.getPathRetainDistance();
        if (walkGuides != null && WalkRouteCache.isEngineWalkRoutePlanned()) {
            guideWalk(remain);
        }
        // 无障碍模式：剩余距离跨过整百（100 米内整十）时播报
        if (accessibilityEnabled && NavigationSpeechPolicy.shouldAnnouncePathRemain(lastAnnouncedRemain, remain) && remain > distanceThreshold) {
            speak("剩余" + remain + "米", false);
        }
        lastAnnouncedRemain = remain;
        // 剩余距离在到达阈值内即视为到达
        if (remain <= distanceThreshold) {
            aMapNavi.stopNavi();
            speak("已到达目的地附近，本次导航结束", true);
            onArriveDestination();
        }
    }

    /**
     * 按步行详情分段引导：由已走距离（分段总长 - 剩余）定出当前分段与到其末端（转向点）的距离；
     * 进入分段时播直行提示，距转向点 PREVIEW_TURN_REMAIN（加容差）内预告，TURN_NOW_REMAIN 内「现在」转向；
     * 末段在预告距离内播终点接近提示（到达由剩余距离阈值播报）。
     */
    private void guideWalk(int pathRemain) {
        int along = PathDetailGuideItem.sumLengths(walkGuides) - pathRemain;
        int segmentEnd = 0;
        for (int i = 0; i < walkGuides.size(); i++) {
            PathDetailGuideItem item = walkGuides.get(i);
            PathDetailGuideItem next = i + 1 < walkGuides.size() ? walkGuides.get(i + 1) : null;
            segmentEnd += item.length;
            if (along >= segmentEnd && next != null) {
                continue;
            }
            int turnRemain = Math.max(0, segmentEnd - along);
            int stage = turnRemain <= PathDetailGuideItem.TURN_NOW_REMAIN ? 3
                    : turnRemain <= PathDetailGuideItem.PREVIEW_TURN_REMAIN + PathDetailGuideItem.PREVIEW_TURN_TRIGGER_TOLERANCE ? 2 : 1;
            if (next == null) {
                stage = Math.min(stage, 2);
            }
            if (i != guideIndex) {
                guideIndex = i;
                guideStage = 0;
            }
            if (stage <= guideStage) {
                return;
            }
            guideStage = stage;
            String text = stage == 1 ? item.buildStraightAnnounce(turnRemain)
                    : next == null ? item.buildEndApproachAnnounce(turnRemain, PathDetailGuideItem.TURN_NOW_REMAIN)
                    : item.buildAnnounce(turnRemain, next);
            sendNavigationText(text, item.resolveAnnounceIconType(next));
            speak(text, false);
            return;
        }
    }

    @Override
    public void onGetNavigationText(int type, String text) {
        // 有详情分段的步行路线由 guideWalk 引导
        if (disposed || !navigating || walkGuides != null) {
            return;
        }
        sendNavigationText(text, null);
        // 内置语音（模式 0）已由引擎播报；模式 1 交给 Flutter
        if (naviTtsMode == 1) {
            speak(text, false);
        }
    }

    private void sendNavigationText(String text, Integer iconType) {
        Map<String, Object> data = viewData();
        data.put("text", text);
        if (iconType != null) {
            data.put("iconType", iconType);
        }
        naviPlugin.sendEvent("onGetNavigationText", data);
    }

    /** RawGpsProbe 的 GapProvider：原始定位到当前导航位置的距离（米），尚无导航位置时 -1。 */
    private long naviGapMeters(double lat, double lng) {
        if (positionMarker == null) {
            return -1L;
        }
        float[] meters = new float[1];
        Location.distanceBetween(lat, lng, positionMarker.getPosition().latitude, positionMarker.getPosition().longitude, meters);
        return Math.round(meters[0]);
    }

    private void stopRawGpsProbe(String reason) {
        if (rawGpsProbe != null) {
            rawGpsProbe.stop(reason);
            rawGpsProbe = null;
        }
    }

    @Override
    public void onArriveDestination() {
        if (disposed || !navigating) {
            return;
        }
        navigating = false;
        stopRawGpsProbe("arrived");
        if (endMarker != null && positionMarker != null) {
            LatLng end = endMarker.getPosition();
            LatLng at = positionMarker.getPosition();
            float bearingToEnd = (float) Math.toDegrees(Math.atan2(end.longitude - at.longitude, end.latitude - at.latitude));
            float mapBearing = aMap.getCameraPosition().bearing;
            positionMarker.remove();
            positionMarker = aMap.addMarker(new MarkerOptions().position(at).anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(ArrivalCompassBitmapFactory.create(context, mapBearing, bearingToEnd - mapBearing))));
        }
        ForegroundServiceHelper.stopForegroundService(context);
        naviPlugin.sendEvent("onArriveDestination", viewData());
    }

    @Override
    public void onEndEmulatorNavi() {
        onArriveDestination();
    }

    private void drawRoute(List<NaviLatLng> coords) {
        clearRoute();
        if (aMap == null) {
            return;
        }
        List<LatLng> line = new ArrayList<>();
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        for (NaviLatLng c : coords) {
            LatLng p = new LatLng(c.getLatitude(), c.getLongitude());
            line.add(p);
            bounds.include(p);
        }
        routeLine = aMap.addPolyline(new PolylineOptions().addAll(line).width(18).color(0xFF2E7CF6));
        endMarker = aMap.addMarker(new MarkerOptions().position(line.get(line.size() - 1)).title("终点"));
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 80));
    }

    private void clearRoute() {
        if (routeLine != null) routeLine.remove();
        if (endMarker != null) endMarker.remove();
        if (positionMarker != null) positionMarker.remove();
        routeLine = null;
        endMarker = null;
        positionMarker = null;
    }

    private Map<String, Object> viewData() {
        Map<String, Object> data = new HashMap<>();
        data.put("viewId", viewId);
        return data;
    }

    // ---- 播报 ----

    private boolean voiceAllowed() {
        return ttsEnabled && !navigationMuted;
    }

    /** 内置语音只在模式 0 且允许播报、未暂停、不按步行详情分段引导时打开。 */
    private void applyInnerVoice() {
        aMapNavi.setUseInnerVoice(naviTtsMode == 0 && voiceAllowed() && !ttsPaused && walkGuides == null, true);
    }

    /**
     * 播报一句：暂停时排队；模式 1 发给 Flutter（一次一条），模式 0 由引擎播报。
     * 与排队中转向相反的旧提示被丢弃。
     */
    private void speak(String text, boolean interrupt) {
        if (!voiceAllowed() || text == null || text.isEmpty()) {
            return;
        }
        if (interrupt) {
            clearTts();
        }
        ttsQueue.removeIf(queued -> CrossingTurnClassifier.hasTurnDirectionConflict(queued, text));
        ttsQueue.addLast(text);
        drainTts();
    }

    private void drainTts() {
        while (!ttsPaused && !ttsQueue.isEmpty() && voiceAllowed()) {
            if (naviTtsMode == 1) {
                if (!pendingTtsTasks.isEmpty()) {
                    return;
                }
                long id = nextTtsTaskId++;
                String text = ttsQueue.pollFirst();
                pendingTtsTasks.put(id, text);
                Map<String, Object> data = viewData();
                data.put("id", id);
                data.put("text", text);
                naviPlugin.sendEvent("onNaviTtsRequest", data);
                return;
            }
            if (speakingText != null) {
                return;
            }
            String text = ttsQueue.pollFirst();
            if (!aMapNavi.playTTS(text, false)) {
                ttsQueue.addFirst(text);
                return;
            }
        }
    }

    private void clearTts() {
        ttsQueue.clear();
        pendingTtsTasks.clear();
        aMapNavi.stopSpeak();
        speakingText = null;
    }

    void playTTS(String text, boolean interrupt) {
        speak(text, interrupt);
    }

    void stopTTS() {
        clearTts();
    }

    void pauseTTS() {
        ttsPaused = true;
        aMapNavi.stopSpeak();
        speakingText = null;
        applyInnerVoice();
    }

    void resumeTTS() {
        ttsPaused = false;
        applyInnerVoice();
        drainTts();
    }

    void setTtsEnable(boolean enable) {
        ttsEnabled = enable;
        if (!enable) {
            clearTts();
        }
        applyInnerVoice();
    }

    void setNavigationMuted(boolean muted) {
        navigationMuted = muted;
        if (muted) {
            clearTts();
        }
        applyInnerVoice();
    }

    void setNaviTtsMode(int mode) {
        naviTtsMode = mode;
        clearTts();
        applyInnerVoice();
    }

    /** Flutter 播完（success）或放弃一条播报后，继续下一条。 */
    void completeNaviTts(long taskId, boolean success) {
        String text = pendingTtsTasks.remove(taskId);
        if (text == null) {
            return;
        }
        LogUtil.d(CLASS_NAME, "completeNaviTts==> id=" + taskId + ", success=" + success);
        drainTts();
    }

    Map<String, Object> getTTSStatusInfo() {
        Map<String, Object> status = new HashMap<>();
        status.put("naviTtsMode", naviTtsMode);
        status.put("ttsEnabled", ttsEnabled);
        status.put("navigationMuted", navigationMuted);
        status.put("paused", ttsPaused);
        status.put("speaking", speakingText);
        status.put("pendingTasks", pendingTtsTasks.size());
        status.put("queued", ttsQueue.size());
        status.put("navigating", navigating);
        return status;
    }

    @Override
    public void onPlayStart(String text) {
        // 预览播报走同一个引擎，不算导航播报
        if (disposed || XbrAMapNaviPlugin.isPreviewTtsText(text)) {
            return;
        }
        speakingText = text;
        Map<String, Object> data = viewData();
        data.put("text", text);
        naviPlugin.sendEvent("onTtsPlayStart", data);
    }

    @Override
    public void onPlayEnd(String text) {
        if (disposed) {
            return;
        }
        if (XbrAMapNaviPlugin.isPreviewTtsText(text)) {
            // 预览播完后播出其间排队的播报
            drainTts();
            return;
        }
        speakingText = null;
        Map<String, Object> data = viewData();
        data.put("text", text);
        naviPlugin.sendEvent("onTtsPlayEnd", data);
        drainTts();
    }

    // ---- 视图设置 ----

    void setDistanceThreshold(int threshold) {
        distanceThreshold = threshold;
    }

    void setAccessibilityEnabled(boolean enabled) {
        accessibilityEnabled = enabled;
    }

    void setDirectionMode(int mode) {
        directionMode = mode;
        if (aMap != null && mode != 1) {
            aMap.moveCamera(CameraUpdateFactory.changeBearing(0f));
        }
    }

    void setMapColorMode(int mode) {
        mapColorMode = mode;
        applyMapColorMode();
    }

    private void applyMapColorMode() {
        if (aMap != null) {
            aMap.setMapType(mapColorMode == 0 ? AMap.MAP_TYPE_NORMAL : AMap.MAP_TYPE_NIGHT);
        }
    }
}
