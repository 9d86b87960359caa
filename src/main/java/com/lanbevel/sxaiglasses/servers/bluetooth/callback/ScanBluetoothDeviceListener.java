/*
 * Receives each scan result; failure reporting is optional and by default ignores the error code.
 */
package com.lanbevel.sxaiglasses.servers.bluetooth.callback;

import com.lanbevel.sxaiglasses.servers.bluetooth.data.BluetoothScanResult;

public interface ScanBluetoothDeviceListener {

    void onScanResult(BluetoothScanResult result);

    default void onScanFail(int errorCode) { }

}
