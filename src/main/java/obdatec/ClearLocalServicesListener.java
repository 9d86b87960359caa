/*
 * Callback for WifiP2pManager.clearLocalServices that only logs the outcome, including the
 * platform's failure reason code, under the P2PWifiManager tag.
 */
package obdatec;

import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

public final class ClearLocalServicesListener implements WifiP2pManager.ActionListener {
    @Override
    public void onSuccess() {
        Log.e("P2PWifiManager", "clear local services success");
    }

    @Override
    public void onFailure(int reason) {
        Log.e("P2PWifiManager", "clear local services fail:" + reason);
    }
}
