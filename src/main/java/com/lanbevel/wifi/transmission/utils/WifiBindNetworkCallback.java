/*
 * Callback for the Wi-Fi request made by WifiUtil.connectToWiFi. When the requested network
 * appears, the whole process is bound to it. If it is lost or never becomes available, the
 * callback reports onFail and WifiUtil.unbindNetwork unregisters this callback and clears the
 * process binding.
 */
package com.lanbevel.wifi.transmission.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import androidx.annotation.NonNull;

import com.lanbevel.wifi.transmission.utils.WifiConnectionListener.WifiConnectionCallback;

public final class WifiBindNetworkCallback extends ConnectivityManager.NetworkCallback {

    public final ConnectivityManager connectivityManager;
    public final WifiConnectionCallback callback;
    public final Context context;

    public WifiBindNetworkCallback(ConnectivityManager connectivityManager, WifiConnectionCallback callback, Context context) {
        super();
        this.connectivityManager = connectivityManager;
        this.callback = callback;
        this.context = context;
    }

    @Override
    public final void onAvailable(@NonNull Network network) {
        super.onAvailable(network);
        //将绑定的wifi网络设置为进程默认网络
        connectivityManager.bindProcessToNetwork(network);
    }

    @Override
    public final void onLost(@NonNull Network network) {
        super.onLost(network);
        // The failure is reported before the binding is undone.
        callback.onFail();
        WifiUtil.unbindNetwork(context);
    }

    @Override
    public final void onUnavailable() {
        super.onUnavailable();
        callback.onFail();
        WifiUtil.unbindNetwork(context);
    }
}
