/*
 * Shared helpers for the navigation keep-alive services. They hold the action strings that locate
 * the navigation and helper services and name the close broadcast. They also provide receiver
 * registration, the foreground notification and a receiver that tears a service down.
 * NaviHelperService combines them: getExplicitIntent with NAVI_SERVICE_ACTION to bind,
 * registerReceiverCompat with getCloseServiceFilter for CloseServiceReceiver, and
 * buildNotification for its foreground call.
 */
package com.eldedor.xbr.xbr_gaode_navi_amap.navi.keep_alive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.eldedor.xbr.xbr_gaode_navi_amap.location.keep_alive_service.utils.Utils;

public final class NaviKeepAliveUtils {

    public static final String NAVI_SERVICE_ACTION = "com.eldedor.xbr.xbr_gaode_navi_amap.navi.NaviForegroundService";
    public static final String NAVI_HELPER_SERVICE_ACTION = "com.eldedor.xbr.xbr_gaode_navi_amap.navi.NaviHelperService";
    public static final String NAVI_KEEP_ALIVE_ACTION = "com.eldedor.xbr.xbr_gaode_navi.NaviKeepAlive";
    /**
     * The close filter and the close broadcast intent are both built from this one action, so they
     * always match.
     */
    public static final String CLOSE_NAVI_SERVICE_ACTION = "com.eldedor.xbr.xbr_gaode_navi.CloseNaviService";

    private NaviKeepAliveUtils() {
    }

    public static Intent getExplicitIntent(Context context, Intent implicitIntent) {
        // Delegates resolution; the result can be null, which callers check before using it.
        return Utils.getExplicitIntent(context, implicitIntent);
    }

    public static IntentFilter getCloseServiceFilter() {
        return new IntentFilter(CLOSE_NAVI_SERVICE_ACTION);
    }

    public static Intent getCloseBroadcastIntent() {
        return new Intent(CLOSE_NAVI_SERVICE_ACTION);
    }

    public static void registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists from API 33; there the receiver accepts only broadcasts
        // from this app, while older versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    private static final String CHANNEL_ID = "navi_keep_alive_service";

    public static Notification buildNotification(Context context) {
        // NotificationChannel needs API 26 or higher; no version check is made here.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "导航服务", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("导航后台运行服务，保持定位和语音播报");
        channel.setShowBadge(false);
        channel.setSound(null, null);
        channel.enableLights(false);
        channel.enableVibration(false);

        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Running this on every build is harmless: an existing channel keeps the importance
            // and sound settings it already has.
            nm.createNotificationChannel(channel);
        }

        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // With no launch activity, an empty intent still gives PendingIntent.getActivity a
        // non-null intent.
        if (intent == null) {
            intent = new Intent();
        }
        // SINGLE_TOP with CLEAR_TOP brings an existing instance of the launch activity to the
        // front instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated builds reuse and refresh one
        // PendingIntent; API 31 and above require a mutability flag such as FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // On API 26 and above the channel's IMPORTANCE_LOW decides how the notification appears,
        // not setPriority; setOngoing keeps it from being swiped away.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle("导航中...")
                .setContentText("导航正在后台运行，点击返回")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(pendingIntent)
                .build();
    }

    public static class CloseServiceReceiver extends BroadcastReceiver {
        private final Service mService;

        public CloseServiceReceiver(Service service) {
            mService = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mService == null) {
                return;
            }
            // Runs the service's teardown directly without stopping it, so the system may later
            // call onDestroy again; NaviHelperService's null checks absorb that.
            mService.onDestroy();
        }
    }
}
