/*
 * Watches which Wi-Fi network the device joins and reports it to a WifiConnectionCallback.
 * startListening chooses the mechanism by API level: from Android Q it registers a
 * WifiNetworkCallback limited to Wi-Fi transport; below Q it registers a WifiStateChangeReceiver
 * for network-state broadcasts. Both helpers read this listener's callback and context fields when
 * an event arrives, so setCallback may come before or after startListening, and events are dropped
 * while no callback is set. stopListening uses the same API check to undo whichever registration
 * was made.
 */
package com.lanbevel.wifi.transmission.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.annotation.NonNull;

/**
 * 监听所连接 WiFi 的变化
 */
public class WifiConnectionListener {

    /**
     * Read directly by WifiNetworkCallback and WifiStateChangeReceiver at event time.
     */
    public WifiConnectionCallback callback;

    public WifiNetworkCallback networkCallback;

    public final Context context;

    public WifiStateChangeReceiver receiver;

    public WifiConnectionListener(@NonNull Context context) {
        this.context = context;
    }

    public void setCallback(WifiConnectionCallback callback) {
        this.callback = callback;
    }

    @SuppressLint("MissingPermission")
    public void startListening(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without the service nothing is registered and no error is reported.
            if (connectivityManager == null) {
                return;
            }
            networkCallback = new WifiNetworkCallback(WifiConnectionListener.this);
            connectivityManager.registerNetworkCallback(new NetworkRequest.Builder()
                    //仅监听WIFI网络状态，蜂窝网络、蓝牙、以太网等其他网络通知不会监听
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build(), networkCallback);
        } else {
            // The receiver is registered on the context given to the constructor, so it must be
            // unregistered on that same context.
            receiver = new WifiStateChangeReceiver(WifiConnectionListener.this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     *
     * @Description 注销监听
     */
    public void stopListening() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only unregisters; the stored callback and receiver fields are not cleared.
            if (connectivityManager != null && networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        } else {
            if (receiver != null) {
                context.unregisterReceiver(receiver);
            }
        }
    }

    /**
     * 连接监听回调
     *
     */
    public interface WifiConnectionCallback {
        /**
         * Receives the SSID with its surrounding double quotes removed; onFail is called by
         * WifiBindNetworkCallback when a requested network cannot be kept.
         */
        void onWifiConnected(String ssid);

        void onWifiDisconnected();

        void onFail();
    }
}
