/*
 * Callback for discoverPeers: success is only logged, because found devices arrive through the
 * peers-changed broadcast in WifiP2pReceiver; failure goes to WifiP2pHelper.reportError as
 * SCAN_P2P_FAIL with the reason code.
 */
package obdatec;

import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import com.lanbevel.wifi.transmission.data.P2PError;

public final class DiscoverPeersListener implements WifiP2pManager.ActionListener {
    public final WifiP2pHelper helper;

    public DiscoverPeersListener(WifiP2pHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onSuccess() {
        Log.e("P2PWifiManager", "discoverPeers success");
    }

    @Override
    public void onFailure(int reason) {
        helper.reportError(P2PError.SCAN_P2P_FAIL, "discoverPeers error:" + reason);
    }
}
