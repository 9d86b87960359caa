/*
 * Callback for removeGroup, used by open when no group is wanted and by close; success is logged,
 * and failure is reported through WifiP2pHelper.reportError with the reason code.
 */
package obdatec;

import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import com.lanbevel.wifi.transmission.data.P2PError;

public final class RemoveGroupListener implements WifiP2pManager.ActionListener {
    public final WifiP2pHelper helper;

    public RemoveGroupListener(WifiP2pHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onSuccess() {
        Log.e("P2PWifiManager", "remove group success");
    }

    @Override
    public void onFailure(int reason) {
        helper.reportError(P2PError.CREATE_GROUP_FAIL, "remove group error:" + reason);
    }
}
