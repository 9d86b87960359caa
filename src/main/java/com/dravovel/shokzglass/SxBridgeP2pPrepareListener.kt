/*
 * Adapts the Wi-Fi P2P SDK listener to SxP2pListener. It forwards Wi-Fi on/off, connection
 * changes, errors and group creation, and drops scan results.
 */
package com.dravovel.shokzglass

import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import com.lanbevel.wifi.transmission.callback.IWifiListener
import kotlin.jvm.internal.Ref

internal class SxBridgeP2pPrepareListener(
    private val listener: SxP2pListener,
    private val supportError: Ref.ObjectRef<String?>
) : IWifiListener {
    override fun wifiStatusChange(isOpen: Boolean) = listener.wifiStatus(isOpen)
    override fun scanWifiResult(list: MutableList<WifiP2pDevice>?) = Unit
    /**
     * A null info is reported as no group formed, not group owner, and no address.
     */
    override fun wifiConnectChange(info: WifiP2pInfo?) {
        listener.connection(
            info?.groupFormed == true,
            info?.isGroupOwner == true,
            info?.groupOwnerAddress?.hostAddress,
        )
    }
    /**
     * The message is also kept in the shared ref, so whoever holds that ref can read the last
     * error after the listener fires.
     */
    override fun onP2PError(errorCode: Int, errorMsg: String?) { supportError.element = errorMsg; listener.error(errorCode, errorMsg) }
    override fun createGroupSuccess(groupSSID: String?, wifiPassword: String?) = listener.group(groupSSID, wifiPassword)
}
