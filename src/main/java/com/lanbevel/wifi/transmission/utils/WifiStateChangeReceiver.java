/*
 * Broadcast-based half of WifiConnectionListener, used below Android Q. On each network-state
 * broadcast it reads the current SSID: a real SSID is reported as connected and the "<unknown
 * ssid>" placeholder as disconnected. Disconnects are inferred from the placeholder, and each
 * broadcast produces a report, so the same state can be reported several times in a row.
 */
package com.lanbevel.wifi.transmission.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;

/**
 * WiFi 状态变化广播接收器
 */
public final class WifiStateChangeReceiver
        extends BroadcastReceiver
{
    public final WifiConnectionListener listener;

    public WifiStateChangeReceiver(WifiConnectionListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public final void onReceive(Context context, @NonNull Intent intent) {
        String action = intent.getAction();
        // Any other action is ignored.
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {//监听连接网络变化的广播
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                // Read from WifiManager rather than the intent extras, so it reflects the state at
                // the moment of handling.
                String ssid = connectionInfo.getSSID();
                //如果连接上Wifi了
                if (!ssid.equals("<unknown ssid>")) {
                    if (listener.callback != null) {
                        // Quotes are stripped the same way as in WifiNetworkCallback.
                        listener.callback.onWifiConnected(ssid.replace("\"", ""));
                    }
                } else {
                    if (listener.callback != null) {
                        // Also fires while a connection is still being set up and no SSID is
                        // readable yet.
                        listener.callback.onWifiDisconnected();
                    }
                }
            }
        }
    }
}
