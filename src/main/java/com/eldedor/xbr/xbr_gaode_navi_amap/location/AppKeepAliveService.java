/*
 * Runs continuous AMap location inside a foreground service and pushes each successful fix, as a
 * map, through the static sinkHolder. onCreate loads the persisted interval, takes a partial wake
 * lock and enters the foreground; only if that succeeds does it start the client and the watchdog.
 * onStartCommand can change the interval, which it persists and applies by rebuilding the client.
 * A watchdog on the main looper rebuilds the client when callbacks stop arriving. onDestroy tears
 * down the watchdog, the client and the wake lock, in that order.
 */
package com.eldedor.xbr.xbr_gaode_navi_amap.location;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.eldedor.xbr.xbr_gaode_navi_amap.location.keep_alive_service.utils.LocationUtil;
import com.eldedor.xbr.xbr_gaode_navi_amap.location.keep_alive_service.utils.Utils;

import java.util.Map;

public class AppKeepAliveService extends Service {
    /**
     * 接收定位结果的回调接口。
     */
    public interface SinkProxy {
        /**
         * Receives the map built by LocationUtil with pluginKey added; it is only called for fixes
         * whose error code is 0.
         */
        void success(Object data);
    }

    /**
     * 持有 SinkProxy，供 Service 推送定位结果。
     */
    public static class SinkHolder {
        /**
         * Volatile, so a proxy set from another thread is seen by emit.
         */
        private volatile SinkProxy proxy;

        public void set(SinkProxy p) {
            proxy = p;
        }

        void emit(Object data) {
            // Reads the field once so that a concurrent set(null) between the check and the call
            // cannot cause a NullPointerException.
            SinkProxy p = proxy;
            if (p != null) {
                p.success(data);
            }
        }
    }

    /**
     * Set from outside this class; while it is null, every fix is dropped.
     */
    public static SinkHolder sinkHolder;

    /** EXTRA: 定位间隔（毫秒） */
    public static final String EXTRA_INTERVAL_MS = "intervalMs";

    private static final String TAG = "AppKeepAliveService";
    private static final int NOTI_ID = 123322;

    private static final long DEFAULT_INTERVAL_MS = 3000L;
    /** 看门狗检查间隔 */
    private static final long WATCHDOG_INTERVAL_MS = 15_000L;
    private static final String PREFS_NAME = "app_keep_alive_service";
    private static final String PREF_KEY_INTERVAL_MS = "intervalMs";

    private AMapLocationClient mLocationClient;
    /**
     * Starts at 3000 until onCreate replaces it with the persisted value; startLocation and the
     * watchdog both read it.
     */
    private volatile long mIntervalMs = DEFAULT_INTERVAL_MS;
    private PowerManager.WakeLock mWakeLock;
    /**
     * While false, onStartCommand tries startForegroundSafely again.
     */
    private boolean mForegroundApplied = false;

    /** 最近一次收到定位回调的 elapsedRealtime（ms），用于看门狗判断定位是否挂死 */
    private volatile long mLastLocationAtMs = 0L;
    /** 看门狗启动的 elapsedRealtime（ms），首次定位完成前用作起点 */
    private long mServiceStartElapsedMs = 0L;

    private Handler mWatchdogHandler;
    private Runnable mWatchdogRunnable;

    @Override
    public void onCreate() {
        super.onCreate();
        // Loaded before the client starts, so a sticky restart with a null intent keeps the last
        // requested interval.
        mIntervalMs = loadPersistedInterval();
        acquireWakeLock();
        // On failure neither the client nor the watchdog starts; the wake lock stays held until
        // releaseWakeLock runs.
        if (!startForegroundSafely()) {
            Log.w(TAG, "startForeground failed on create, stopping self");
            stopSelf();
            return;
        }
        startLocation();
        startWatchdog();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The interval is persisted and the client rebuilt only when the value changes. For
        // example, running at 3000 with an extra of 5000 rebuilds the client, while another 3000
        // does nothing. With no client, the new value is just stored and the startLocation below
        // picks it up.
        if (intent != null && intent.hasExtra(EXTRA_INTERVAL_MS)) {
            long interval = intent.getLongExtra(EXTRA_INTERVAL_MS, DEFAULT_INTERVAL_MS);
            if (mLocationClient == null) {
                mIntervalMs = interval;
                persistInterval(mIntervalMs);
            } else {
                if (interval != mIntervalMs) {
                    mIntervalMs = interval;
                    persistInterval(mIntervalMs);
                    restartLocationWithInterval(mIntervalMs);
                }
            }
        }
        if (!mForegroundApplied) {
            if (!startForegroundSafely()) {
                Log.w(TAG, "startForeground failed, stopping self");
                releaseWakeLock();
                stopSelf();
                // NOT_STICKY stops the system from recreating the service after this failure. The
                // START_STICKY below lets it be recreated with a null intent.
                return START_NOT_STICKY;
            }
        }
        if (mLocationClient == null) {
            startLocation();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The watchdog is stopped first, so it cannot rebuild the client after stopLocation has
        // cleared it.
        stopWatchdog();
        stopLocation();
        releaseWakeLock();
        super.onDestroy();
    }

    /**
     * 看门狗：定期检查 mLocationClient 是否仍在推送定位；若长时间无结果（定位挂死）则只重建
     * 定位客户端。
     */
    private void startWatchdog() {
        if (mWatchdogHandler != null) {
            return;
        }
        mServiceStartElapsedMs = SystemClock.elapsedRealtime();
        mWatchdogHandler = new Handler(Looper.getMainLooper());
        mWatchdogRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    long now = SystemClock.elapsedRealtime();
                    // The threshold is three times the larger of the interval and 3000 ms: an
                    // interval of 1000 gives 9000 ms, and 10000 gives 30000 ms. Because checks run
                    // every 15 s, a stall is caught at the first tick past the threshold.
                    long staleThresholdMs = Math.max(mIntervalMs, DEFAULT_INTERVAL_MS) * 3;
                    final boolean clientActive = (mLocationClient != null);
                    final boolean locationStale = mLastLocationAtMs > 0
                            && (now - mLastLocationAtMs) > staleThresholdMs;
                    // Covers a client that has never called back. mLastLocationAtMs is not reset
                    // on rebuild, so a rebuilt client that stays silent is rebuilt again at each
                    // later tick.
                    final boolean initialGraceExpired =
                            mLastLocationAtMs == 0
                                    && (now - mServiceStartElapsedMs) > staleThresholdMs;
                    if (clientActive && (locationStale || initialGraceExpired)) {
                        Log.w(TAG, "watchdog: location stale, elapsed="
                                + (now - Math.max(mLastLocationAtMs, mServiceStartElapsedMs))
                                + "ms, restarting client");
                        restartLocationWithInterval(mIntervalMs);
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "watchdog error: " + t);
                }
                // stopWatchdog nulls the handler, so a run already in progress does not schedule
                // another.
                if (mWatchdogHandler != null) {
                    mWatchdogHandler.postDelayed(this, WATCHDOG_INTERVAL_MS);
                }
            }
        };
        mWatchdogHandler.postDelayed(mWatchdogRunnable, WATCHDOG_INTERVAL_MS);
    }

    private void stopWatchdog() {
        if (mWatchdogHandler != null && mWatchdogRunnable != null) {
            mWatchdogHandler.removeCallbacks(mWatchdogRunnable);
        }
        mWatchdogHandler = null;
        mWatchdogRunnable = null;
    }

    private boolean startForegroundSafely() {
        try {
            Notification notification = Utils.buildNotification(getApplicationContext());
            // From API 29 on, the location foreground-service type is passed explicitly.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                startForeground(NOTI_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTI_ID, notification);
            }
            mForegroundApplied = true;
            return true;
        } catch (Exception e) {
            mForegroundApplied = false;
            Log.w(TAG, "startForeground failed: " + e);
            return false;
        }
    }

    private void persistInterval(long intervalMs) {
        try {
            getApplicationContext()
                    .getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .edit()
                    .putLong(PREF_KEY_INTERVAL_MS, intervalMs)
                    .apply();
        } catch (Exception e) {
            Log.w(TAG, "persistInterval failed: " + e);
        }
    }

    private long loadPersistedInterval() {
        try {
            return getApplicationContext()
                    .getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .getLong(PREF_KEY_INTERVAL_MS, DEFAULT_INTERVAL_MS);
        } catch (Exception e) {
            Log.w(TAG, "loadPersistedInterval failed: " + e);
            return DEFAULT_INTERVAL_MS;
        }
    }

    /**
     * Does nothing if a client exists. The client runs continuously at mIntervalMs with high
     * accuracy and sensors on, no address lookup and no location cache. If construction throws,
     * the field stays null and a later onStartCommand tries again.
     */
    private void startLocation() {
        if (mLocationClient != null) {
            return;
        }
        try {
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            option.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Transport);
            option.setInterval(mIntervalMs);
            option.setNeedAddress(false);
            option.setSensorEnable(true);
            option.setOnceLocation(false);
            option.setLocationCacheEnable(false);

            mLocationClient = new AMapLocationClient(getApplicationContext());
            mLocationClient.setLocationOption(option);
            mLocationClient.setLocationListener(this::onLocationChanged);
            mLocationClient.startLocation();
            Log.i(TAG, "startLocation ok, interval=" + mIntervalMs);
        } catch (Exception e) {
            Log.w(TAG, "startLocation failed: " + e);
        }
    }

    /**
     * startLocation reads mIntervalMs, which every caller sets before calling this.
     */
    private void restartLocationWithInterval(long intervalMs) {
        stopLocation();
        startLocation();
    }

    private void onLocationChanged(AMapLocation location) {
        // The timestamp is updated before the error check, so failing callbacks still count as
        // alive to the watchdog; only silence triggers a rebuild.
        mLastLocationAtMs = SystemClock.elapsedRealtime();
        SinkHolder holder = sinkHolder;
        if (holder == null || location == null || location.getErrorCode() != 0) {
            return;
        }
        try {
            Map<String, Object> result = LocationUtil.buildLocationResultMap(location);
            result.put("pluginKey", "xbr_gaode_background_location");
            holder.emit(result);
        } catch (Exception e) {
            Log.w(TAG, "emit location failed: " + e);
        }
    }

    private void stopLocation() {
        if (mLocationClient != null) {
            try {
                mLocationClient.stopLocation();
                mLocationClient.onDestroy();
            } catch (Exception e) {
                Log.w(TAG, "stopLocation failed: " + e);
            }
            // Cleared even when shutdown throws, so startLocation can build a fresh client.
            mLocationClient = null;
        }
    }

    private void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AppKeepAliveService:WakeLock");
                // Not reference counted, so one release frees it however often it was acquired.
                // The lock is taken with no timeout.
                mWakeLock.setReferenceCounted(false);
                mWakeLock.acquire();
            }
        } catch (Exception e) {
            Log.w(TAG, "acquireWakeLock failed: " + e);
        }
    }

    private void releaseWakeLock() {
        // isHeld guards against releasing a lock that was never acquired or is already released.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        mWakeLock = null;
    }
}
