/*
 * Callbacks for a COC link's connect success, connect failure and disconnect, each given the
 * remote device.
 */
package com.lanbevel.sxaiglasses.servers.coc.callback;

import android.bluetooth.BluetoothDevice;

public interface CocConnectListener {


    void connectSuccess(BluetoothDevice device);

    void connectFail(BluetoothDevice device);

    void disconnect(BluetoothDevice device);


}
