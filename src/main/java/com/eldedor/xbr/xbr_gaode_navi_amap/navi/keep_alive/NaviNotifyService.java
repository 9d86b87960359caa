package com.eldedor.xbr.xbr_gaode_navi_amap.navi.keep_alive;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.eldedor.xbr.xbr_gaode_navi_amap.INaviHelperServiceAIDL;
import com.eldedor.xbr.xbr_gaode_navi_amap.INaviServiceAIDL;
import com.eldedor.xbr.xbr_gaode_navi_amap.amap.utils.LogUtil;
import com.eldedor.xbr.xbr_gaode_navi_amap.navi.ForegroundServiceHelper;

/**
 * 前台通知保活的导航服务基类：以导航通知进入前台，绑定保活辅助服务并把通知 id 交给它；
 * 收到关闭广播时释放。
 */
public class NaviNotifyService extends Service {
    private static final String TAG = "NaviNotifyService";
    protected static final int NOTI_ID = 10086;

    private boolean mKeepAliveApplied = false;
    private ServiceConnection mHelperConnection;
    private NaviKeepAliveUtils.CloseServiceReceiver mCloseReceiver;

    private final INaviServiceAIDL.Stub mBinder = new INaviServiceAIDL.Stub() {
        @Override
        public void onFinishBind() {
            LogUtil.i(TAG, "onFinishBind==> helper bound");
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mCloseReceiver = new NaviKeepAliveUtils.CloseServiceReceiver(this);
        NaviKeepAliveUtils.registerReceiverCompat(this, mCloseReceiver, NaviKeepAliveUtils.getCloseServiceFilter());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * 进入前台（定位类型）并绑定保活辅助服务。
     */
    protected void applyNotiKeepMech() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTI_ID, NaviKeepAliveUtils.buildNotification(getApplicationContext()),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTI_ID, NaviKeepAliveUtils.buildNotification(getApplicationContext()));
            }
            mKeepAliveApplied = true;
            ForegroundServiceHelper.onForegroundServiceStarted();
        } catch (Exception e) {
            LogUtil.e(TAG, "applyNotiKeepMech", e);
            return;
        }
        bindHelper();
    }

    protected boolean isKeepAliveApplied() {
        return mKeepAliveApplied;
    }

    /** 重新发出前台通知。 */
    protected void refreshNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(NOTI_ID, NaviKeepAliveUtils.buildNotification(getApplicationContext()));
        }
    }

    private void bindHelper() {
        if (mHelperConnection != null) {
            return;
        }
        Intent intent = NaviKeepAliveUtils.getExplicitIntent(getApplicationContext(),
                new Intent(NaviKeepAliveUtils.NAVI_HELPER_SERVICE_ACTION));
        if (intent == null) {
            LogUtil.e(TAG, "bindHelper==> helper service not found");
            return;
        }
        mHelperConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    INaviHelperServiceAIDL.Stub.asInterface(service).onFinishBind(NOTI_ID);
                } catch (RemoteException e) {
                    LogUtil.e(TAG, "onFinishBind", e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                LogUtil.i(TAG, "helper service disconnected");
            }
        };
        bindService(intent, mHelperConnection, Context.BIND_AUTO_CREATE);
    }

    /** 关闭广播与系统都会调到这里，第二次不再重复释放。 */
    @Override
    public void onDestroy() {
        if (mHelperConnection != null) {
            try {
                unbindService(mHelperConnection);
            } catch (Exception e) {
                LogUtil.e(TAG, "unbindService", e);
            }
            mHelperConnection = null;
        }
        if (mCloseReceiver != null) {
            try {
                unregisterReceiver(mCloseReceiver);
            } catch (Exception e) {
                LogUtil.e(TAG, "unregisterReceiver", e);
            }
            mCloseReceiver = null;
        }
        if (mKeepAliveApplied) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            mKeepAliveApplied = false;
        }
        super.onDestroy();
    }
}
