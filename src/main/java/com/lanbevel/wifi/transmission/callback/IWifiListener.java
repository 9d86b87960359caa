package com.lanbevel.wifi.transmission.callback;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;

import java.util.List;

/**
 * @description: p2p状态回调
 */ public interface IWifiListener {
    /***
     * 扫描p2p到的结果
     */
    void scanWifiResult(List<WifiP2pDevice> list);

    /**
     * 连接状态变化
     */
    void wifiConnectChange(WifiP2pInfo wifiP2pInfo);

    /**
     * wifi状态变化
     */
    void wifiStatusChange(boolean enable );

    /**
     * 错误回调
     */
    void onP2PError(int errorCode, String errorDesc);

    /**
     * 组建群组成功
     *
     * @param wifiName 热点名称
     * @param password 热点密码
     */
    void createGroupSuccess(String wifiName, String password);
}
