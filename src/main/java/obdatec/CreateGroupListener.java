/*
 * Callback for WifiP2pManager.createGroup: success is only logged, because the group reaches
 * listeners only through WifiP2pHelper.notifyGroupCreated; failure goes to reportError as
 * CREATE_GROUP_FAIL with the reason code.
 */
package obdatec;

import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import com.lanbevel.wifi.transmission.data.P2PError;

public final class CreateGroupListener implements WifiP2pManager.ActionListener {
    public final WifiP2pHelper helper;

    public CreateGroupListener(WifiP2pHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onSuccess() {
        Log.e("P2PWifiManager", "create group success");
    }

    @Override
    public void onFailure(int reason) {
        helper.reportError(P2PError.CREATE_GROUP_FAIL, "create group error:" + reason);
    }
}
