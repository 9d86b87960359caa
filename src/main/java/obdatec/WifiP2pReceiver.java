/*
 * Broadcast receiver that WifiP2pHelper registers in open; it turns P2P broadcasts into helper
 * calls and listener notifications, and ignores every intent while the helper's channel is null. A
 * state change closes the helper when P2P is disabled, a peers change fetches the peer list, and a
 * connection change fetches connection info.
 */
package obdatec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import com.lanbevel.wifi.transmission.callback.IWifiListener;

import java.util.ArrayList;

public final class WifiP2pReceiver extends BroadcastReceiver {
    public final WifiP2pHelper helper;

    public WifiP2pReceiver(WifiP2pHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (helper.channel != null) {
            String action = intent.getAction();
            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                // 2 == WifiP2pManager.WIFI_P2P_STATE_ENABLED
                boolean enable = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1) == 2;
                if (!enable) {
                    // close runs before listeners hear wifiStatusChange(false), so by then channel
                    // is normally null.
                    helper.close();
                }
                for (IWifiListener listener : helper.listeners) {
                    listener.wifiStatusChange(enable);
                }
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                // The reply arrives asynchronously in onPeersAvailable.
                helper.manager.requestPeers(helper.channel, this::onPeersAvailable);
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                // Only a connected network triggers a connection-info request; other connection
                // changes are not acted on here.
                if (networkInfo != null && networkInfo.isConnected()) {
                    helper.requestConnectionInfo();
                }
            }
        }
    }

    /**
     * Copies the platform's device collection into a new list for listeners; results are dropped
     * while discoveryStopped is set.
     */
    public final void onPeersAvailable(WifiP2pDeviceList peers) {
        WifiP2pHelper helper = this.helper;
        ArrayList peerArray = new ArrayList(peers.getDeviceList());
        if (!helper.discoveryStopped) {
            for (IWifiListener listener : helper.listeners) {
                listener.scanWifiResult(peerArray);
            }
        }
    }
}
