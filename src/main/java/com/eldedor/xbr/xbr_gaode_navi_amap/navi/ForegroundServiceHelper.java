/*
 * Decides whether to start, refresh or stop the navigation foreground service, keeping
 * process-wide static flags for the running state, for whether navigation is active, and for
 * whether the app is in the foreground. Callers feed state through the setters, and the service
 * reports back through onForegroundServiceStarted and onForegroundServiceStartFailed.
 * startForegroundService and refreshForegroundService call each other, but only on opposite values
 * of the running flag, so a call follows just one of the two paths. A main-looper handler holds
 * delayed start retries, and stopForegroundService cancels them and clears the flags.
 */
package com.eldedor.xbr.xbr_gaode_navi_amap.navi;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.eldedor.xbr.xbr_gaode_navi_amap.amap.utils.LogUtil;
import com.eldedor.xbr.xbr_gaode_navi_amap.navi.keep_alive.NaviKeepAliveUtils;

import java.util.List;

/**
 * 前台服务辅助类
 * <p>
 * 统一管理前台服务的启动/刷新/停止，避免重复逻辑。
 * <p>
 * 关键优化：解决Android 12+后台启动前台服务被拒绝导致崩溃的问题。
 * 使用前后台状态标志位做前置检查。
 */
public class ForegroundServiceHelper {
    private static final String TAG = "ForegroundServiceHelper";
    /**
     * Set true only by onForegroundServiceStarted, and cleared on a failed start request, when the
     * service is destroyed, and on stop; requesting a start does not set it.
     */
    private static boolean mIsForegroundServiceRunning = false;
    private static boolean mNaviActive = false;

    /**
     * App是否在前台
     */
    private static boolean mAppInForeground = true;
    /**
     * Main-looper handler, so delayed start retries run on the main thread; stopForegroundService
     * removes all its pending messages.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * 设置App前台状态
     */
    public static void setAppInForeground(boolean inForeground) {
        mAppInForeground = inForeground;
        LogUtil.i(TAG, "setAppInForeground==> " + inForeground);
    }

    public static void setNaviActive(boolean active) {
        mNaviActive = active;
        LogUtil.i(TAG, "setNaviActive==> " + active);
    }

    /**
     * 前台服务启动失败时调用（由NaviForegroundService.onDestroy通知）
     */
    public static void onForegroundServiceStartFailed() {
        mIsForegroundServiceRunning = false;
        LogUtil.i(TAG, "onForegroundServiceStartFailed==> reset running flag");
    }

    /**
     * 前台服务成功启动后调用
     */
    public static void onForegroundServiceStarted() {
        mIsForegroundServiceRunning = true;
        LogUtil.i(TAG, "onForegroundServiceStarted==> confirmed");
    }

    /**
     * 启动前台服务（带前置条件检查）
     * <p>
     * 两种安全策略：
     * 1. 后台Android 12+：检测App进程前后台状态，跳过后台启动
     * 2. 前台Android 14+：检测定位权限是否已授予，未授予则延时重试
     */
    public static void startForegroundService(Context context) {
        if (context == null) return;

        Context appContext = context.getApplicationContext();

        // When the service is already running, a second start sends only the refresh intent
        // instead of another startForegroundService call.
        if (mIsForegroundServiceRunning) {
            refreshForegroundService(appContext);
            return;
        }

        // On Android 12+ a background app may not start a foreground service, so the request is
        // dropped instead of risking the system rejecting it.
        if (!canStartLocationForegroundService(appContext)) {
            LogUtil.i(TAG, "startForegroundService==> skipped, app in background on Android 12+");
            return;
        }

        // Android 14+: 未授予定位权限时延时重试
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (!hasLocationPermission(appContext)) {
                LogUtil.i(TAG, "startForegroundService==> 定位权限未授予，延时启动");
                // Retries every 500 ms with the caller's context. Each retry re-runs every check
                // above, so the chain ends when permission is granted, the running flag turns
                // true, the app is judged background, or stopForegroundService removes the pending
                // callback.
                mHandler.postDelayed(() -> startForegroundService(context), 500);
                return;
            }
        }

        startForegroundServiceInternal(appContext);
    }

    /**
     * 刷新前台服务通知
     */
    public static void refreshForegroundService(Context context) {
        if (context == null) return;
        Context appContext = context.getApplicationContext();

        // The action string matches the one NaviForegroundService.onStartCommand checks, so the
        // running service refreshes its notification or reapplies its keep-alive mechanism.
        if (mIsForegroundServiceRunning) {
            try {
                Intent intent = new Intent(appContext, NaviForegroundService.class);
                intent.setAction("com.eldedor.xbr.xbr_gaode_navi.NaviKeepAlive");
                appContext.startService(intent);
                LogUtil.i(TAG, "refreshForegroundService==> refresh intent sent");
            } catch (Throwable t) {
                LogUtil.e(TAG, "refreshForegroundService", t);
            }
        } else if (mNaviActive && canStartLocationForegroundService(appContext)) {
            startForegroundService(appContext);
        }
    }

    /**
     * Android 12+后台启动前台服务检查
     */
    private static boolean canStartLocationForegroundService(Context context) {
        // Below Android 12 there is no background start restriction to guard against.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        if (mAppInForeground) {
            return true;
        }
        // 标志位为false时再做一次ActivityManager兜底检查（仅在调用点执行一次，非轮询）
        return isAppProcessForeground(context);
    }

    /**
     * 一次性检查App进程是否在前台（非轮询，仅在调用点执行）
     */
    private static boolean isAppProcessForeground(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE);
            if (am == null) return false;

            List<ActivityManager.RunningAppProcessInfo> processes =
                    am.getRunningAppProcesses();

            int myPid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == myPid) {
                    // Lower importance values mean more visible, so foreground (100) and visible
                    // (200) processes pass, while service or cached processes do not.
                    return process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "isAppProcessForeground", e);
        }
        // No ActivityManager, an exception, or no entry for this pid all count as background.
        return false;
    }

    /**
     * 检查定位权限是否已授予（Android 14 FOREGROUND_SERVICE_LOCATION要求）
     */
    private static boolean hasLocationPermission(Context context) {
        // Either fine or coarse location is enough to pass.
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 实际启动前台服务
     */
    private static void startForegroundServiceInternal(Context context) {
        try {
            Intent intent = new Intent(context, NaviForegroundService.class);
            intent.setAction("com.eldedor.xbr.xbr_gaode_navi_amap.navi.NaviForegroundService");
            // The running flag is not set here; it turns true only when the service calls
            // onForegroundServiceStarted.
            context.startForegroundService(intent);

            Intent helperIntent = new Intent();
            helperIntent.setAction("com.eldedor.xbr.xbr_gaode_navi_amap.navi.NaviHelperService");
            // The helper service is started only when getExplicitIntent returns an intent for this
            // action.
            Intent explicitIntent = NaviKeepAliveUtils.getExplicitIntent(context, helperIntent);
            if (explicitIntent != null) {
                context.startService(explicitIntent);
            }
            LogUtil.i(TAG, "startForegroundService==> start requested");
        } catch (Throwable t) {
            LogUtil.e(TAG, "startForegroundService", t);
            mIsForegroundServiceRunning = false;
        }
    }

    /**
     * 停止前台服务
     */
    public static void stopForegroundService(Context context) {
        if (context == null) return;
        Context appContext = context.getApplicationContext();

        try {
            Intent broadcastIntent = NaviKeepAliveUtils.getCloseBroadcastIntent();
            // Restricting the broadcast to this package keeps the close signal inside the app.
            broadcastIntent.setPackage(appContext.getPackageName());
            appContext.sendBroadcast(broadcastIntent);

            Intent helperIntent = new Intent();
            helperIntent.setAction("com.eldedor.xbr.xbr_gaode_navi_amap.navi.NaviHelperService");
            Intent explicitIntent = NaviKeepAliveUtils.getExplicitIntent(appContext, helperIntent);
            if (explicitIntent != null) {
                appContext.stopService(explicitIntent);
            }
            appContext.stopService(new Intent(appContext, NaviForegroundService.class));
            LogUtil.i(TAG, "stopForegroundService==> stopped");
        } catch (Throwable t) {
            LogUtil.e(TAG, "stopForegroundService", t);
        } finally {
            // The finally block cancels pending start retries and clears both flags even if a stop
            // call throws, so a later refresh does not restart the service.
            mHandler.removeCallbacksAndMessages(null);
            mIsForegroundServiceRunning = false;
            mNaviActive = false;
        }
    }

    public static boolean isForegroundServiceRunning() {
        return mIsForegroundServiceRunning;
    }

    public static boolean isNaviActive() {
        return mNaviActive;
    }
}
