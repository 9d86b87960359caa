/*
 * Runs its own AMap location client that every two seconds logs each fix with the time since the
 * previous fix and the value from the GapProvider. The newest error-free sample is kept so that
 * getFix can hand out a recent, accurate one. start, stop and the location callback share the
 * object lock, while latest and started are volatile so that isStarted and getFix can read them
 * without locking. getFix returns null until start has delivered a fix, and again after stop
 * clears the sample.
 */
package com.eldedor.xbr.xbr_gaode_navi_amap.amap;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.eldedor.xbr.xbr_gaode_navi_amap.amap.utils.LogUtil;

final class RawGpsProbe {

    private static final String CLASS_NAME = "RawGpsProbe";
    private static final long INTERVAL_MS = 2000L;
    private static final long ERROR_LOG_INTERVAL_MS = 10_000L;

    /**
     * Returns the value logged as naviGap for a coordinate; without a provider, -1 is logged
     * instead.
     */
    interface GapProvider {
        long getGap(double lat, double lng);
    }

    static final class Fix {
        final double lat, lng;
        final float accuracy;
        final long ageMs;
        final float bearing;
        final float speed;

        Fix(double lat, double lng, float accuracy, long ageMs, float bearing, float speed) {
            this.lat = lat;
            this.lng = lng;
            this.accuracy = accuracy;
            this.ageMs = ageMs;
            this.bearing = bearing;
            this.speed = speed;
        }
    }

    private final Context context;
    private final GapProvider gapProvider;

    private AMapLocationClient client;
    private volatile Sample latest;
    private volatile boolean started;
    private long lastErrorLogAtMs;

    RawGpsProbe(Context context, GapProvider gapProvider) {
        // Holds the application context, so the client does not keep the context that was passed
        // in.
        this.context = context.getApplicationContext();
        this.gapProvider = gapProvider;
    }

    boolean isStarted() {
        return started;
    }

    synchronized void start() {
        // Either flag means a client already exists, so repeat calls do nothing.
        if (started || client != null) return;
        try {
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            option.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Transport);
            option.setInterval(INTERVAL_MS);
            option.setNeedAddress(false);
            option.setSensorEnable(false);
            option.setOnceLocation(false);
            option.setLocationCacheEnable(false);

            client = new AMapLocationClient(context);
            client.setLocationOption(option);
            client.setLocationListener(this::onLocation);
            // started is set before startLocation so that the first delivered fix passes
            // onLocation's guard.
            started = true;
            client.startLocation();
            LogUtil.i(CLASS_NAME, "rawGpsProbe: start, intervalMs=" + INTERVAL_MS);
        } catch (Throwable t) {
            // stop releases any partly built client and resets all fields, so a later start can
            // retry.
            stop("startFailed");
            LogUtil.e(CLASS_NAME, "rawGpsProbe: start failed", t);
        }
    }

    private synchronized void onLocation(AMapLocation location) {
        if (!started || location == null) return;
        long nowMs = System.currentTimeMillis();
        if (location.getErrorCode() != 0) {
            // Error fixes never replace latest, and their logging is throttled to one line per 10
            // s.
            if (nowMs - lastErrorLogAtMs >= ERROR_LOG_INTERVAL_MS) {
                lastErrorLogAtMs = nowMs;
                LogUtil.w(CLASS_NAME,
                        "rawGpsProbe: error=" + location.getErrorCode()
                                + ", detail=" + location.getLocationDetail());
            }
            return;
        }

        Sample previous = latest;
        Sample current = new Sample(location, nowMs);
        latest = current;
        // The first sample after start reports an interval of 0.
        long intervalMs = previous == null ? 0L : nowMs - previous.atMs;
        long gapMeters = gapProvider == null ? -1L
                : gapProvider.getGap(current.lat, current.lng);
        LogUtil.i(CLASS_NAME,
                "rawGpsProbe: coord=(" + current.lat + "," + current.lng + ")"
                        + ", accuracy=" + current.accuracy
                        + ", type=" + current.type
                        + ", speedMps=" + current.speed
                        + ", bearing=" + current.bearing
                        + ", intervalMs=" + intervalMs
                        + ", naviGap=" + gapMeters);
    }

    Fix getFix(long maxAgeMs, float maxAccuracyMeters) {
        // Reads the volatile field once, so every check below sees the same sample.
        Sample source = latest;
        if (source == null) return null;
        long ageMs = System.currentTimeMillis() - source.atMs;
        // A negative age, such as after the wall clock moves back, is rejected like a stale one.
        if (ageMs < 0 || ageMs > maxAgeMs) return null;
        // Only samples whose location type equals 1 are handed out; any failed check returns null.
        if (source.type != 1) return null;
        if (source.accuracy <= 0f || source.accuracy > maxAccuracyMeters) return null;
        return new Fix(
                source.lat,
                source.lng,
                source.accuracy,
                ageMs,
                source.bearing,
                source.speed);
    }

    synchronized void stop(String reason) {
        // Fields are reset before the client is torn down, so late callbacks are dropped by the
        // started check and getFix returns null at once.
        AMapLocationClient source = client;
        client = null;
        started = false;
        latest = null;
        lastErrorLogAtMs = 0L;
        // Calling stop again after the client is gone only resets state and logs nothing.
        if (source == null) return;
        try {
            source.stopLocation();
            source.onDestroy();
        } catch (Throwable t) {
            LogUtil.e(CLASS_NAME, "rawGpsProbe: stop failed, reason=" + reason, t);
        } finally {
            LogUtil.i(CLASS_NAME, "rawGpsProbe: stop, reason=" + reason);
        }
    }

    private static final class Sample {
        final double lat;
        final double lng;
        final float accuracy;
        final float bearing;
        final float speed;
        final int type;
        final long atMs;

        /**
         * atMs is the local receive time, not a time taken from the location itself.
         */
        Sample(AMapLocation location, long atMs) {
            this.lat = location.getLatitude();
            this.lng = location.getLongitude();
            this.accuracy = location.getAccuracy();
            this.bearing = location.getBearing();
            this.speed = location.getSpeed();
            this.type = location.getLocationType();
            this.atMs = atMs;
        }
    }
}
