package com.lanbevel.wifi.transmission;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.lanbevel.wifi.transmission.api.impl.WifiP2PChannelApi;
import com.lanbevel.wifi.transmission.callback.IWifiListener;
import com.lanbevel.wifi.transmission.data.ApiEnum;
import com.lanbevel.wifi.transmission.data.InitParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import obdatec.WifiP2pHelper;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** A Wi-Fi Direct group through WifiP2PChannelApi on Robolectric's Wi-Fi P2P shadows. */
@RunWith(RobolectricTestRunner.class)
public class WifiP2PChannelTest {
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private final IWifiListener listener = new IWifiListener() {
        public void scanWifiResult(List<WifiP2pDevice> list) { events.add("scan " + list.size()); }
        public void wifiConnectChange(WifiP2pInfo info) { events.add("connect " + (info == null ? null : info.isGroupOwner)); }
        public void wifiStatusChange(boolean enable) { events.add("wifi " + enable); }
        public void onP2PError(int code, String desc) { events.add("error " + code + " " + desc); }
        public void createGroupSuccess(String name, String password) { events.add("group " + name + " " + password); }
    };

    private void await(String event) throws InterruptedException {
        for (int i = 0; i < 250 && !events.contains(event); i++) {
            Thread.sleep(20);
        }
        if (!events.contains(event)) {
            fail("no \"" + event + "\", only " + events);
        }
    }

    @Test
    public void directGroupOpensReportsAndCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.wifi.direct", true);
        WifiTransmissionSdk.init(app, new InitParams.Builder().build());
        WifiP2PChannelApi p2p = WifiTransmissionSdk.geApi(ApiEnum.WIFI_P2P_CHANNEL);
        assertTrue(p2p.supportP2P());
        p2p.registerWifiListener(listener);
        p2p.setDirectInfo("AG7", "secret123");
        p2p.startWifiP2P(true);

        // The platform forms the group and reports this device connected as its owner.
        WifiP2pHelper helper = WifiP2pHelper.INSTANCE;
        ShadowWifiP2pManager platform = shadowOf(helper.manager);
        WifiP2pGroup group = new WifiP2pGroup();
        group.setNetworkName("DIRECT-7E-AG7");
        group.setPassphrase("secret123");
        platform.setGroupInfo(helper.channel, group);
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = true;
        platform.setConnectionInfo(helper.channel, info);
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED)));
        await("connect true");
        await("group DIRECT-7E-AG7 secret123");

        p2p.closeWifiP2P();
        await("connect null");
        assertNull(helper.channel);
        p2p.unregisterWifiListener(listener);
    }
}
