package com.eldedor.xbr.xbr_gaode_navi_amap.location.keep_alive_service.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.core.app.NotificationCompat;

import java.util.List;

public class Utils {
    private static final String CHANNEL_ID = "app_keep_alive_location";

    /**
     * 把隐式的服务 Intent 转为指向本应用内唯一匹配服务的显式 Intent；没有唯一匹配时返回 null。
     */
    public static Intent getExplicitIntent(Context context, Intent implicitIntent) {
        Intent query = new Intent(implicitIntent).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        if (services == null || services.size() != 1) {
            return null;
        }
        ResolveInfo info = services.get(0);
        Intent explicit = new Intent(implicitIntent);
        explicit.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
        return explicit;
    }

    /**
     * 后台定位服务的前台通知，点击回到应用。
     */
    public static Notification buildNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "定位服务", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.setSound(null, null);
            nm.createNotificationChannel(channel);
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            intent = new Intent();
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle("定位中...")
                .setContentText("正在后台获取位置")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();
    }
}
