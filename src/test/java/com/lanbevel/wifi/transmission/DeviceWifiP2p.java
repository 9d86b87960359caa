package com.lanbevel.wifi.transmission;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.InetAddress;

/**
 * The host's Wi-Fi Direct service where Robolectric's ShadowWifiP2pManager has no answer:
 * clearing services, stopping discovery and cancelling a connect succeed, a created group forms,
 * and closing a channel has nothing to release.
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

        /**
         * The platform forms the group asked for with this device as its owner (on this machine,
         * 127.0.0.1) and broadcasts the new connection.
         */
        @Implementation(minSdk = Build.VERSION_CODES.Q)
        @Override
        protected void createGroup(WifiP2pManager.Channel c, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
            WifiP2pGroup group = new WifiP2pGroup();
            group.setNetworkName(config.getNetworkName());
            group.setPassphrase(config.getPassphrase());
            setGroupInfo(c, group);
            WifiP2pInfo info = new WifiP2pInfo();
            info.groupFormed = info.isGroupOwner = true;
            info.groupOwnerAddress = InetAddress.getLoopbackAddress();
            setConnectionInfo(c, info);
            succeed(listener);
            new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO,
                            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P,
                                    0, true, NetworkInfo.State.CONNECTED))));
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
