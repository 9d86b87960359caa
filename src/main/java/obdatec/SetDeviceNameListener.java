/*
 * Callback handed to the reflected setDeviceName call; success is silent, and failure only logs
 * the reason code.
 */
package obdatec;

import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

public final class SetDeviceNameListener implements WifiP2pManager.ActionListener {
    @Override
    public void onSuccess() {
    }

    @Override
    public void onFailure(int reason) {
        Log.e("P2PWifiManager", "set device name error = " + reason);
    }
}
