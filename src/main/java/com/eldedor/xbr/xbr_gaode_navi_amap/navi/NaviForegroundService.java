/*
 * Navigation foreground service that holds a partial wake lock for its whole lifetime and applies
 * the inherited notification keep-alive mechanism on creation and on later start commands.
 * onStartCommand lets the parent handle the intent first, then refreshes or reapplies keep-alive
 * depending on the action ForegroundServiceHelper sent. onDestroy tells that helper the service is
 * gone so its running flag drops to false.
 */
package com.eldedor.xbr.xbr_gaode_navi_amap.navi;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import com.eldedor.xbr.xbr_gaode_navi_amap.amap.utils.LogUtil;
import com.eldedor.xbr.xbr_gaode_navi_amap.navi.keep_alive.NaviNotifyService;

/**
 * 导航前台服务
 * <p>
 * 继承NaviNotifyService获得前台服务保活能力。
 */
public class NaviForegroundService extends NaviNotifyService {
    private static final String TAG = "NaviForegroundService";

    private final IBinder mLocalBinder = new NaviForegroundBinder();
    private PowerManager.WakeLock mWakeLock;

    public class NaviForegroundBinder extends Binder {
        public NaviForegroundService getService() {
            return NaviForegroundService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i(TAG, "onCreate==>");
        acquireWakeLock();
        applyNotiKeepMech();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        LogUtil.i(TAG, "onStartCommand==> action=" + action);

        // The parent runs first and its return value is passed back unchanged, so the restart
        // behaviour comes from NaviNotifyService.
        int result = super.onStartCommand(intent, flags, startId);

        // The keep-alive action sent by ForegroundServiceHelper.refreshForegroundService refreshes
        // the existing notification; any other start applies the mechanism only if it is not yet
        // in place.
        if ("com.eldedor.xbr.xbr_gaode_navi.NaviKeepAlive".equals(action)) {
            if (isKeepAliveApplied()) {
                refreshNotification();
            } else {
                applyNotiKeepMech();
            }
        } else if (!isKeepAliveApplied()) {
            applyNotiKeepMech();
        }

        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder binder = super.onBind(intent);
        // Falls back to the local binder, which gives bound callers this instance, when the parent
        // returns none.
        return binder != null ? binder : mLocalBinder;
    }

    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy==>");
        // Resets the helper's running flag on every destroy, not only after a failed start, so the
        // next start request launches the service again.
        ForegroundServiceHelper.onForegroundServiceStartFailed();
        releaseWakeLock();
        super.onDestroy();
    }

    private void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                mWakeLock = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "NaviForegroundService:WakeLock"
                );
                // Not reference counted, so the single release in onDestroy frees it however many
                // times acquire ran; acquired with no timeout, it stays held until then.
                mWakeLock.setReferenceCounted(false);
                mWakeLock.acquire();
                LogUtil.i(TAG, "acquireWakeLock==> acquired");
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "acquireWakeLock", e);
        }
    }

    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
            LogUtil.i(TAG, "releaseWakeLock==> released");
        }
    }
}
