/*
 * Keeps the navigation foreground service company from a separate helper service. onCreate binds
 * to the service resolved from NaviKeepAliveUtils.NAVI_SERVICE_ACTION and, once connected, calls
 * onFinishBind on it through INaviServiceAIDL. On disconnect below Android 12 it restarts that
 * service. The binder handed to clients briefly runs this service in the foreground under a
 * caller-given notification id. A close broadcast, registered in onCreate, or the system leads to
 * onDestroy, which unbinds and unregisters.
 */
package com.eldedor.xbr.xbr_gaode_navi_amap.navi.keep_alive;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.eldedor.xbr.xbr_gaode_navi_amap.INaviHelperServiceAIDL;
import com.eldedor.xbr.xbr_gaode_navi_amap.INaviServiceAIDL;
import com.eldedor.xbr.xbr_gaode_navi_amap.amap.utils.LogUtil;

public class NaviHelperService extends Service {
    private static final String TAG = "NaviHelperService";
    /**
     * Kept so onDestroy can unbind; set to null after teardown so a later onDestroy skips it.
     */
    private ServiceConnection mInnerConnection;
    private HelperBinder mBinder;
    /**
     * Calls onDestroy when the close broadcast arrives; nulled after unregistering so a second
     * onDestroy does not unregister again.
     */
    private NaviKeepAliveUtils.CloseServiceReceiver mCloseReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        startBind();
        mCloseReceiver = new NaviKeepAliveUtils.CloseServiceReceiver(this);
        NaviKeepAliveUtils.registerReceiverCompat(this, mCloseReceiver,
                NaviKeepAliveUtils.getCloseServiceFilter());
    }

    @Override
    public void onDestroy() {
        // The null checks and null-outs let onDestroy run twice, once from the close receiver and
        // once from the system, without repeating work.
        if (mInnerConnection != null) {
            try {
                unbindService(mInnerConnection);
            } catch (Exception e) {
                LogUtil.e(TAG, "unbindService", e);
            }
            mInnerConnection = null;
        }
        if (mCloseReceiver != null) {
            try {
                unregisterReceiver(mCloseReceiver);
            } catch (Exception e) {
                LogUtil.e(TAG, "unregisterReceiver", e);
            }
            mCloseReceiver = null;
        }
        super.onDestroy();
    }

    private void startBind() {
        mInnerConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                LogUtil.i(TAG, "navi service disconnected");
                // On API 31 and above nothing is restarted here; with BIND_AUTO_CREATE the
                // connection stays registered and onServiceConnected fires again when the service
                // next runs.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    Intent intent = new Intent();
                    intent.setAction(NaviKeepAliveUtils.NAVI_SERVICE_ACTION);
                    intent = NaviKeepAliveUtils.getExplicitIntent(getApplicationContext(), intent);
                    if (intent != null) {
                        startService(intent);
                    }
                }
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Wraps the remote binder and tells the navigation service that the helper's bind
                // has completed.
                INaviServiceAIDL naviService = INaviServiceAIDL.Stub.asInterface(service);
                try {
                    naviService.onFinishBind();
                } catch (RemoteException e) {
                    LogUtil.e(TAG, "onFinishBind", e);
                }
            }
        };
        Intent intent = new Intent();
        intent.setAction(NaviKeepAliveUtils.NAVI_SERVICE_ACTION);
        intent = NaviKeepAliveUtils.getExplicitIntent(getApplicationContext(), intent);
        // The explicit intent may be null, in which case no bind is made.
        if (intent == null) {
            LogUtil.e(TAG, "startBind==> explicitIntent is null");
            return;
        }
        bindService(intent, mInnerConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // One binder is created lazily and returned for every bind.
        if (mBinder == null) {
            mBinder = new HelperBinder();
        }
        return mBinder;
    }

    private class HelperBinder extends INaviHelperServiceAIDL.Stub {

        @Override
        public void onFinishBind(int notificationId) {
            // A process name equal to the package name means the service runs in the app's default
            // process, where the foreground call is skipped.
            final String processName = getApplicationInfo().processName;
            if (processName.equals(getPackageName())) {
                LogUtil.i(TAG, "onFinishBind==> skip notification swap in main process");
                return;
            }
            // Posts the notification under notificationId and leaves the foreground at once,
            // removing it; ids are per app, so this also replaces and removes any notification
            // already shown under that id.
            startForeground(notificationId, NaviKeepAliveUtils.buildNotification(getApplicationContext()));
            stopForeground(true);
        }
    }
}
