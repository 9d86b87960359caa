/*
 * Callback for stopPeerDiscovery, which WifiP2pHelper.stopDiscovery issues (close calls it too);
 * success is logged, and failure reaches every helper listener as STOP_SCAN_P2P_FAIL via
 * reportError.
 */
package obdatec;

import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import com.lanbevel.wifi.transmission.data.P2PError;

public final class StopDiscoveryListener implements WifiP2pManager.ActionListener {
    public final WifiP2pHelper helper;

    public StopDiscoveryListener(WifiP2pHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onSuccess() {
        Log.e("P2PWifiManager", "stop peer discovery success");
    }

    @Override
    public void onFailure(int reason) {
        helper.reportError(P2PError.STOP_SCAN_P2P_FAIL, "stop peer discovery error:" + reason);
    }
}
