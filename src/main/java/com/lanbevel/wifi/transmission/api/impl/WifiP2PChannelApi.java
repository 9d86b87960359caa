/*
 * Forwards Wi-Fi P2P operations to the WifiP2pHelper singleton. It keeps listener registration
 * free of duplicates and stores the direct-connection name and passphrase on the helper.
 */
package com.lanbevel.wifi.transmission.api.impl;

import android.net.wifi.p2p.WifiP2pDevice;

import com.lanbevel.wifi.transmission.callback.IWifiListener;

import sdkapi.Api;

import obdatec.WifiP2pHelper;

/**
 * Thin wrapper that passes P2P calls to the shared WifiP2pHelper.
 */
public class WifiP2PChannelApi implements Api {

    /**
     * Every instance holds the same singleton, so listeners and settings added through one
     * instance are visible through all of them.
     */
    private final WifiP2pHelper wifiManager;

    public WifiP2PChannelApi() {
        this.wifiManager = WifiP2pHelper.INSTANCE;
    }

    public boolean supportP2P() {
        return wifiManager.checkP2pAvailable();
    }

    public void registerWifiListener(IWifiListener listener) {
        // The contains check keeps a listener from being added twice.
        if (wifiManager.listeners.contains(listener)) {
            return;
        }
        wifiManager.listeners.add(listener);
    }

    public void unregisterWifiListener(IWifiListener listener) {
        // The contains check means that removing a listener which is not registered simply
        // returns.
        if (!wifiManager.listeners.contains(listener)) {
            return;
        }
        wifiManager.listeners.remove(listener);
    }

    public void startWifiP2P(boolean createGroup) {
        // The createGroup flag is passed through unchanged to the helper's open method.
        wifiManager.open(createGroup);
    }

    public void closeWifiP2P() {
        wifiManager.close();
    }

    public void scanWifiP2PDevice() {
        wifiManager.startDiscovery();
    }

    public void stopScanWifiP2PDevice() {
        wifiManager.stopDiscovery();
    }

    public void connectWifiP2PDevice(WifiP2pDevice device) {
        wifiManager.connect(device);
    }

    public void disconnectWifiP2PDevice() {
        wifiManager.cancelConnection();
    }

    public void setDeviceName(String name) {
        wifiManager.setDeviceName(name);
    }

    public void setDirectInfo(String ssid, String password) {
        // The values are only stored in helper fields, and nothing is started or sent by this
        // call.
        wifiManager.networkPrefix = ssid;
        wifiManager.groupPassphrase = password;
    }
}
