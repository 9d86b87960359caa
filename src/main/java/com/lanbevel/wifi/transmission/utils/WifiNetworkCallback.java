/*
 * Android Q and later half of WifiConnectionListener. When a Wi-Fi network becomes available, it
 * reads the current SSID from WifiManager and reports it. When a network is lost, it reports a
 * disconnect; both reports go through the listener's callback field.
 */
package com.lanbevel.wifi.transmission.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;

public final class WifiNetworkCallback extends ConnectivityManager.NetworkCallback {

    public final WifiConnectionListener listener;

    public WifiNetworkCallback(WifiConnectionListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public final void onAvailable(@NonNull Network network) {
        super.onAvailable(network);
        WifiManager wifiManager = (WifiManager) listener.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            String ssid = connectionInfo.getSSID();
            // "<unknown ssid>" is the platform's placeholder when the SSID cannot be read, and no
            // connect is reported then. Otherwise quotes are stripped, so "\"Cam01\"" becomes
            // "Cam01".
            if (listener.callback != null && !ssid.equals("<unknown ssid>")) {
                listener.callback.onWifiConnected(ssid.replace("\"", ""));
            }
        }
    }

    @Override
    public final void onLost(@NonNull Network network) {
        super.onLost(network);
        // Sent for any lost Wi-Fi network matched by the listener's request, without checking
        // which SSID it was.
        if (listener.callback != null) {
            listener.callback.onWifiDisconnected();
        }
    }
}
