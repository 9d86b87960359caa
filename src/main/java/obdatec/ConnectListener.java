/*
 * Callback for WifiP2pManager.connect: success is only logged, because the link itself is reported
 * later through the connection-changed broadcast; failure goes to WifiP2pHelper.reportError as
 * CONNECT_P2P_FAIL with the reason code.
 */
package obdatec;

import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import com.lanbevel.wifi.transmission.data.P2PError;

public final class ConnectListener implements WifiP2pManager.ActionListener {
    public final WifiP2pHelper helper;

    public ConnectListener(WifiP2pHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onSuccess() {
        Log.e("P2PWifiManager", "connect success");
    }

    @Override
    public void onFailure(int reason) {
        helper.reportError(P2PError.CONNECT_P2P_FAIL, "connect p2p error:" + reason);
    }
}
