/*
 * Callbacks for SPP connect success, connect failure and disconnect, each given the affected
 * device.
 */
package com.lanbevel.sxaiglasses.servers.spp.callback;

import android.bluetooth.BluetoothDevice;

public interface SppConnectListener {
    void connectSuccess(BluetoothDevice device);

    void connectFail(BluetoothDevice device);

    void disconnect(BluetoothDevice device);
}
