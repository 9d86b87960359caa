/*
 * Callback for connection progress; connecting and connected-state changes must be implemented,
 * while the disconnect reason has a no-op default.
 */
package com.lanbevel.sxaiglasses.servers.bluetooth.callback;

import android.bluetooth.BluetoothDevice;

import com.lanbevel.sxaiglasses.servers.bluetooth.data.DisconnectReasonEnum;

public interface BluetoothConnectCallback {

    void onConnectChange(BluetoothDevice origin, boolean isConnected);

    void onConnecting(BluetoothDevice origin);

    default void onDisconnectReason(DisconnectReasonEnum reason) { }

}
