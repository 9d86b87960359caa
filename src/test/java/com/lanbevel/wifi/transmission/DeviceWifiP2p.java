package com.lanbevel.wifi.transmission;

import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * The host's Wi-Fi Direct service where Robolectric's ShadowWifiP2pManager has no answer:
 * clearing services, stopping discovery and cancelling a connect succeed, and closing a channel
 * has nothing to release.
 */
public class DeviceWifiP2p {

    @Implements(WifiP2pManager.class)
    public static class Manager extends ShadowWifiP2pManager {
        @Implementation
        protected void clearLocalServices(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
            succeed(listener);
        }

        @Implementation
        protected void clearServiceRequests(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
            succeed(listener);
        }

        @Implementation
        protected void stopPeerDiscovery(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
            succeed(listener);
        }

        @Implementation
        protected void cancelConnect(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
            succeed(listener);
        }

        private static void succeed(WifiP2pManager.ActionListener listener) {
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(listener::onSuccess);
            }
        }
    }

    @Implements(WifiP2pManager.Channel.class)
    public static class Channel {
        @Implementation
        protected void close() {
        }
    }
}
