/*
 * Callback for WifiP2pManager.clearServiceRequests that only logs success or the failure reason
 * code; it notifies none of WifiP2pHelper's listeners.
 */
package obdatec;

import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

public final class ClearServiceRequestsListener implements WifiP2pManager.ActionListener {
    @Override
    public void onSuccess() {
        Log.e("P2PWifiManager", "clear services request success");
    }

    @Override
    public void onFailure(int reason) {
        Log.e("P2PWifiManager", "clear services request fail:" + reason);
    }
}
