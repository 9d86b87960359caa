package com.dravovel.agiapp.agi_app;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

/**
 * The host's connectivity service towards the glasses' hotspot: a request for the Wi-Fi network
 * whose SSID and passphrase are those of the glasses' hotspot, while it is on, is granted a network
 * on this machine (127.0.0.1); any other request ends unavailable once its timeout has run out.
 */
@Implements(ConnectivityManager.class)
public class DeviceWifiJoin extends ShadowConnectivityManager {
    private static int nextNetId = 100;

    @Implementation
    @Override
    protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback, int timeoutMs) {
        super.requestNetwork(request, callback, timeoutMs);
        Handler main = new Handler(Looper.getMainLooper());
        String hotspot = DeviceGlassesGatt.GLASSES.hotspot();
        if (hotspot != null && request.getNetworkSpecifier() instanceof WifiNetworkSpecifier) {
            WifiNetworkSpecifier wifi = (WifiNetworkSpecifier) request.getNetworkSpecifier();
            String[] ssidPassword = hotspot.split(",", 2);
            if (wifi.ssidPatternMatcher.match(ssidPassword[0])
                    && ("\"" + ssidPassword[1] + "\"").equals(wifi.wifiConfiguration.preSharedKey)) {
                Network network = ShadowNetwork.newInstance(nextNetId++);
                LinkProperties link = new LinkProperties();
                link.addLinkAddress(new LinkAddress("127.0.0.1/8"));
                setLinkProperties(network, link);
                main.post(() -> callback.onAvailable(network));
                return;
            }
        }
        main.postDelayed(() -> {
            if (getNetworkCallbacks().contains(callback)) {
                callback.onUnavailable();
            }
        }, timeoutMs);
    }
}
