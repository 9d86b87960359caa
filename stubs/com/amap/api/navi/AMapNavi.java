// Stand-in for the AMap navigation SDK (com.amap.api.navi, from navi-3dmap, whose core is
// Android-only native code): the navigation engine. It plans a walking route through the given
// points (great-circle segments), then follows it: in emulator mode at the emulator speed, in GPS
// mode from Android's LocationManager. Once a second it reports the position and the guidance
// figures, announces turns (50 m ahead and at the turn) and the arrival through
// onGetNavigationText, and with the inner voice on "speaks" them through the TTS listeners
// (a device: start, then end after a time that grows with the text).
package com.amap.api.navi;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.AMapNaviPathGroup;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AMapNavi {
    private static final double WALK_SPEED = 1.2;
    private static final int TURN_NOTICE_METERS = 50;
    private static AMapNavi instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final LocationManager locationManager;
    private final List<AMapNaviListener> listeners = new ArrayList<>();
    private final List<TTSPlayListener> ttsListeners = new ArrayList<>();
    private final Runnable tick = this::emulatorTick;
    private final LocationListener gpsListener = fix -> follow(along(fix), fix.getSpeed() * 3.6f, fix.getAccuracy());
    private boolean ready;
    private boolean useInnerVoice = true;
    private int emulatorSpeedKmh = 9;
    private AMapNaviPathGroup pathGroup;
    private List<NaviLatLng> route = Collections.emptyList();
    private double[] cumulative = new double[0];
    private int naviType;
    private double travelled;
    private int announcedStep = -1;
    private int warnedStep = -1;
    private String speaking;
    private final Runnable speechEnd = this::endSpeech;

    private AMapNavi(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        main.post(() -> {
            ready = true;
            for (AMapNaviListener l : new ArrayList<>(listeners)) l.onInitNaviSuccess();
        });
    }

    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null) {
            instance = new AMapNavi(context);
        }
        return instance;
    }

    public void addAMapNaviListener(AMapNaviListener listener) {
        if (listener != null && !containsSame(listeners, listener)) listeners.add(listener);
    }

    public void removeAMapNaviListener(AMapNaviListener listener) { listeners.removeIf(l -> l == listener); }

    public void addTTSPlayListener(TTSPlayListener listener) {
        if (listener != null && !containsSame(ttsListeners, listener)) ttsListeners.add(listener);
    }

    public void removeTTSPlayListener(TTSPlayListener listener) { ttsListeners.removeIf(l -> l == listener); }

    /** By identity: listeners may be proxies whose equals answers nothing. */
    private static boolean containsSame(List<?> list, Object item) {
        for (Object o : list) {
            if (o == item) return true;
        }
        return false;
    }

    /** use: the engine speaks its guidance itself; callbackText is always on here. */
    public void setUseInnerVoice(boolean use, boolean callbackText) { useInnerVoice = use; }

    public void setListenToVoiceDuringCall(boolean listen) {
    }

    public void setEmulatorNaviSpeed(int kmh) { emulatorSpeedKmh = Math.max(1, kmh); }

    /** Speaks text; false before the engine is ready, for empty text, or while speaking unless forced. */
    public boolean playTTS(String text, boolean force) {
        if (!ready || text == null || text.trim().isEmpty() || (speaking != null && !force)) return false;
        stopSpeak();
        speaking = text;
        for (TTSPlayListener l : new ArrayList<>(ttsListeners)) l.onPlayStart(text);
        main.postDelayed(speechEnd, 300L + 150L * text.length());
        return true;
    }

    public void stopSpeak() {
        main.removeCallbacks(speechEnd);
        speaking = null;
    }

    private void endSpeech() {
        String text = speaking;
        speaking = null;
        for (TTSPlayListener l : new ArrayList<>(ttsListeners)) l.onPlayEnd(text);
    }

    /** A walking route through the points, reported to the listeners on the main looper. */
    public boolean calculateWalkRoute(List<NaviLatLng> points) {
        if (points == null || points.size() < 2) {
            main.post(() -> {
                for (AMapNaviListener l : new ArrayList<>(listeners)) {
                    l.onCalculateRouteFailure(new AMapCalcRouteResult(3, "起点或终点缺失", new int[0]));
                }
            });
            return false;
        }
        route = new ArrayList<>(points);
        cumulative = new double[route.size()];
        for (int i = 1; i < route.size(); i++) {
            cumulative[i] = cumulative[i - 1] + distance(route.get(i - 1), route.get(i));
        }
        int length = (int) Math.round(cumulative[cumulative.length - 1]);
        pathGroup = new AMapNaviPathGroup(Collections.singletonList(new AMapNaviPath(route, length, (int) Math.round(length / WALK_SPEED))));
        main.post(() -> {
            for (AMapNaviListener l : new ArrayList<>(listeners)) {
                l.onCalculateRouteSuccess(new AMapCalcRouteResult(0, "success", new int[] {12}));
            }
        });
        return true;
    }

    public AMapNaviPath getNaviPath() { return pathGroup == null ? null : pathGroup.getMainPath(); }

    public AMapNaviPathGroup getNaviPathGroup() { return pathGroup; }

    public boolean startNavi(int type) {
        if (pathGroup == null) return false;
        stopNavi();
        naviType = type;
        travelled = 0;
        announcedStep = -1;
        warnedStep = -1;
        for (AMapNaviListener l : new ArrayList<>(listeners)) l.onStartNavi(type);
        announce("开始导航，全程" + getNaviPath().getAllLength() + "米");
        if (type == NaviType.EMULATOR) {
            main.postDelayed(tick, 1000);
        } else {
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, gpsListener, Looper.getMainLooper());
            } catch (SecurityException e) {
                return false;
            }
        }
        return true;
    }

    public void stopNavi() {
        main.removeCallbacks(tick);
        locationManager.removeUpdates(gpsListener);
        naviType = 0;
    }

    private void emulatorTick() {
        follow(travelled + emulatorSpeedKmh / 3.6, emulatorSpeedKmh, 5f);
        if (naviType == NaviType.EMULATOR) main.postDelayed(tick, 1000);
    }

    /** Moves to a distance along the route and reports what a navigator reports there. */
    private void follow(double distanceAlong, float speedKmh, float accuracy) {
        double total = cumulative[cumulative.length - 1];
        travelled = Math.max(travelled, Math.min(total, distanceAlong));
        int step = 0;
        while (step < route.size() - 2 && cumulative[step + 1] <= travelled) step++;
        NaviLatLng at = interpolate(step, travelled);
        float bearing = (float) bearing(route.get(step), route.get(step + 1));
        int stepRemain = (int) Math.round(cumulative[step + 1] - travelled);
        int remain = (int) Math.round(total - travelled);
        boolean last = step == route.size() - 2;
        String turn = last ? null : turnName(step);
        for (AMapNaviListener l : new ArrayList<>(listeners)) {
            l.onLocationChange(new AMapNaviLocation(at, bearing, speedKmh, accuracy, System.currentTimeMillis()));
            l.onNaviInfoUpdate(new NaviInfo(remain, (int) Math.round(remain / WALK_SPEED), step, stepRemain, last ? 15 : iconType(turn)));
        }
        if (step > announcedStep && step > 0) {
            announcedStep = step;
            announce(turnName(step - 1));
        }
        if (turn != null && stepRemain <= TURN_NOTICE_METERS && warnedStep < step) {
            warnedStep = step;
            announce("前方" + stepRemain + "米" + turn);
        }
        if (remain <= 0) {
            int type = naviType;
            stopNavi();
            announce("到达目的地，本次导航结束");
            for (AMapNaviListener l : new ArrayList<>(listeners)) {
                l.onArriveDestination();
                if (type == NaviType.EMULATOR) l.onEndEmulatorNavi();
            }
        }
    }

    private void announce(String text) {
        for (AMapNaviListener l : new ArrayList<>(listeners)) l.onGetNavigationText(1, text);
        if (useInnerVoice) playTTS(text, true);
    }

    /** The turn at the end of a step, from the change of bearing to the next one. */
    private String turnName(int step) {
        double change = (bearing(route.get(step + 1), route.get(step + 2)) - bearing(route.get(step), route.get(step + 1)) + 540) % 360 - 180;
        if (Math.abs(change) < 30) return "直行";
        if (Math.abs(change) > 150) return "调头";
        return change > 0 ? "右转" : "左转";
    }

    private static int iconType(String turn) {
        switch (turn) {
            case "左转": return 2;
            case "右转": return 3;
            case "调头": return 8;
            default: return 9;
        }
    }

    private NaviLatLng interpolate(int step, double along) {
        NaviLatLng a = route.get(step);
        NaviLatLng b = route.get(step + 1);
        double length = cumulative[step + 1] - cumulative[step];
        double f = length <= 0 ? 1 : Math.min(1, (along - cumulative[step]) / length);
        return new NaviLatLng(a.getLatitude() + (b.getLatitude() - a.getLatitude()) * f,
                a.getLongitude() + (b.getLongitude() - a.getLongitude()) * f);
    }

    /** Distance along the route of the point nearest to a fix. */
    private double along(Location fix) {
        double best = Double.MAX_VALUE;
        double bestAlong = travelled;
        NaviLatLng p = new NaviLatLng(fix.getLatitude(), fix.getLongitude());
        for (int i = 0; i < route.size() - 1; i++) {
            double length = cumulative[i + 1] - cumulative[i];
            for (int k = 0; k <= 20; k++) {
                double along = cumulative[i] + length * k / 20;
                double d = distance(interpolate(i, along), p);
                if (d < best) {
                    best = d;
                    bestAlong = along;
                }
            }
        }
        return bestAlong;
    }

    static double distance(NaviLatLng a, NaviLatLng b) {
        double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
        double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.getLatitude()))
                * Math.cos(Math.toRadians(b.getLatitude())) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    static double bearing(NaviLatLng a, NaviLatLng b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }
}
