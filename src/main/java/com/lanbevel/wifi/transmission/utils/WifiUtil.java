/*
 * Static Wi-Fi helpers: joining a network by SSID and password, checking whether Wi-Fi is enabled,
 * scanning and reading results, getting the gateway IP, testing the current SSID, and undoing a
 * bound network. The shared state is the static bindingCallback. On Android Q and later,
 * connectToWiFi replaces it and files a network request. The WifiBindNetworkCallback then binds
 * the process when the network appears, and unbindNetwork unregisters it and clears the binding.
 * Below Q, the connection goes through WifiConfiguration and WifiManager, with no callback and no
 * result reported.
 */
package com.lanbevel.wifi.transmission.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import com.lanbevel.wifi.transmission.utils.WifiConnectionListener.WifiConnectionCallback;

import java.util.List;

/**
 * 连接WiFi的工具类
 */
public class WifiUtil {

    //绑定的网络回调
    public static WifiBindNetworkCallback bindingCallback;

    /**
     * 连接某个 WiFi
     *
     * @param SSID                   ssid
     * @param password               密码
     * @param context                上下文
     * @param connectWiFiCallback 连接我们自己的WiFi回调
     */
    @SuppressLint({"MissingPermission", "WifiManagerPotentialLeak"})
    public static void connectToWiFi(String SSID, String password, Context context, WifiConnectionCallback connectWiFiCallback) {
        // The application context is used for system services; the caller's context is kept only
        // for the bind callback.
        Context applicationContext = context.getApplicationContext();
        WifiManager wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
        // Returns without notifying the callback.
        if (wifiManager == null) {
            return;
        }

        //10 以上版本，连接 Wifi 方式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //设置wifi网络详细参数
            WifiNetworkSpecifier specifier =
                    new WifiNetworkSpecifier.Builder()
                            //要连接的WiFi热点名
                            .setSsid(SSID)
                            //要连接WiFi的密码
                            .setWpa2Passphrase(password)
                            .build();
            //构建网络请求参数
            NetworkRequest request =
                    new NetworkRequest.Builder()
                            //指明WiFi网络
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            //指明该网络不具备互联网功能
                            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            //设置wifi网络
                            .setNetworkSpecifier(specifier)
                            .build();
            //获取网络连接系统服务
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            //发起网络请求链接请求
            if (bindingCallback != null) {
                // Drops the previous request so that only one is outstanding; the old callback
                // receives no further events.
                connectivityManager.unregisterNetworkCallback(bindingCallback);
            }
            // The callback receives the caller's context so that it can call unbindNetwork on
            // loss.
            bindingCallback = new WifiBindNetworkCallback(connectivityManager, connectWiFiCallback, context);
            // The request stays registered until it is unregistered; WifiBindNetworkCallback binds
            // the process on onAvailable and reports onFail on onLost or onUnavailable.
            connectivityManager.requestNetwork(request, bindingCallback);
        } else {//低版本连接Wifi方式
            WifiConfiguration wifiConfig = new WifiConfiguration();
            // WifiConfiguration expects the SSID and passphrase inside double quotes, for example
            // Cam01 becomes "\"Cam01\"".
            wifiConfig.SSID = "\"" + SSID + "\"";
            wifiConfig.preSharedKey = "\"" + password + "\"";

            int netId = wifiManager.addNetwork(wifiConfig);
            // addNetwork returns -1 when the configuration is rejected; in that case nothing else
            // happens and the caller is not told.
            if (netId != -1) {
                wifiManager.disconnect();
                // The true flag disables other configured networks, so the reconnect that follows
                // targets this one.
                wifiManager.enableNetwork(netId, true);
                wifiManager.reconnect();
            }
        }

    }

    /**
     * 检查wifi状态
     * @param context context
     * @return 启用状态
     */
    @SuppressLint("WifiManagerPotentialLeak")
    public static boolean enableWifi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Also false when the Wi-Fi service is unavailable.
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /**
     * 开始扫描热点
     * @param context context
     * @return 是否成功发起扫描
     */
    @SuppressLint("WifiManagerPotentialLeak")
    public static boolean scanWiFi(Context context) {
        WifiManager mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!mWifiManager.isWifiEnabled()) {
            // Turns Wi-Fi on first when it is off, because a scan needs it.
            mWifiManager.setWifiEnabled(true);
        }

        // True only means the scan request was accepted; the results are read later through
        // getScanWifiList.
        return mWifiManager.startScan();
    }

    /**
     * 扫描到的WiFi列表
     * @param context context
     * @return list
     */
    @SuppressLint({"MissingPermission", "WifiManagerPotentialLeak"})
    public static List<ScanResult> getScanWifiList(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            // Returns the results of the most recent scan the system holds; null is returned only
            // when the service is missing.
            return wifiManager.getScanResults();
        }
        return null;
    }

    /**
     * 获取wifi网关ip
     */
    @SuppressLint({"MissingPermission", "WifiManagerPotentialLeak"})
    public static String getWifiHotspotDeviceIp(Context context) {
        try {
            //系统中获取系统wifi服务
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            //获取不到wifi服务时返回空
            if (wifiManager == null) {
                // An empty string is returned for a missing service, missing DHCP info or any
                // exception.
                return "";
            }
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            if (dhcpInfo != null) {
                int address = dhcpInfo.gateway;
                // The gateway int stores the first octet in its lowest byte, for example
                // 0x0101A8C0 gives 192.168.1.1. Masking each shifted value with 0xFF removes sign
                // extension.
                return ((address & 0xFF)
                        + "." + ((address >> 8) & 0xFF)
                        + "." + ((address >> 16) & 0xFF)
                        + "." + (address >> 24 & 0xFF));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 判断某个WiFi热点是否连接
     * @param context context
     * @param wiFiSSID ssid
     * @return true，已连接
     */
    @SuppressLint({"MissingPermission", "WifiManagerPotentialLeak"})
    public static boolean wifiIsConnect(Context context, String wiFiSSID) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            // A substring test on the raw quoted SSID, so "Cam" also matches "\"Cam01\"".
            return connectionInfo != null && connectionInfo.getSSID().contains(wiFiSSID);
        } else {
            return false;
        }
    }

    /**
     * 解绑wifi网络，并使用移动网络
     *
     * @param context 上下文
     */
    @SuppressLint({"WifiManagerPotentialLeak", "NewApi"})
    public static void unbindNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (bindingCallback != null) {
            // Removes the outstanding network request so that its callback stops firing.
            connectivityManager.unregisterNetworkCallback(bindingCallback);
        }
        bindingCallback = null;
        // Passing null restores the system's default network choice for the process.
        connectivityManager.bindProcessToNetwork(null);//使用正常网络
    }

}
