/*
 * Bluetooth server worker that holds no state of its own and delegates everything to process-wide
 * singletons. Permission checks, scanning, connecting, GATT and characteristic access go to
 * BluetoothClientHelper. Connection-status subscriptions go to ConnectCallbackRegistry's callback list.
 * Every result reflects those singletons at the moment of the call, so several workers see and
 * change the same connection.
 */
package com.lanbevel.sxaiglasses.servers.bluetooth.worker;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.lanbevel.sxaiglasses.core.worker.impl.BaseServerWorker;
import com.lanbevel.sxaiglasses.servers.bluetooth.callback.BluetoothConnectCallback;
import com.lanbevel.sxaiglasses.servers.bluetooth.callback.ScanBluetoothDeviceListener;
import com.lanbevel.sxaiglasses.servers.bluetooth.data.DisconnectReasonEnum;

import pritatix.LogUtil;

import connectcallback.ConnectCallbackRegistry;

import bluetooth.BluetoothClientHelper;

public class BluetoothServerWorker extends BaseServerWorker {


    public boolean checkPermission() {
        // A static check on BluetoothClientHelper; it needs no connection or instance state.
        return BluetoothClientHelper.hasRequiredPermissions();
    }

    public void requestPermissions(Activity context, int requestCode) {
        BluetoothClientHelper.requestPermissions(context, requestCode);
    }

    public void scanBluetoothServer(ScanBluetoothDeviceListener mListener) {
        BluetoothClientHelper.instance.startScan(mListener);
    }

    public void stopScanBluetoothServer(ScanBluetoothDeviceListener mListener) {
        BluetoothClientHelper.instance.stopScan(mListener);
    }

    public void connect(BluetoothDevice selectDeivce) {
        BluetoothClientHelper.instance.connect(selectDeivce);
    }

    public void disconnect() {
        // Always tags the disconnect BY_USER, which sets it apart from the BT_DISABLE reason used
        // when the adapter turns off.
        BluetoothClientHelper.instance.disconnect(DisconnectReasonEnum.BY_USER);
    }

    public boolean connected() {
        BluetoothClientHelper client = BluetoothClientHelper.instance;
        LogUtil.logInfo("isConnected : gatt\uff1a" + client.gatt + " connected:" + client.connected);
        // Both a GATT object and the connected flag are required. A GATT that outlives the link,
        // or a flag set before the GATT exists, both yield false.
        return client.gatt != null && client.connected;
    }

    public void subscribeConnectStatus(BluetoothConnectCallback mBluetoothConnectCallback) {
        ConnectCallbackRegistry manager = ConnectCallbackRegistry.INSTANCE;
        // The contains check keeps a callback from being registered twice, so it gets each status
        // event once. The check and the add are not one atomic step.
        if (!manager.callbacks.contains(mBluetoothConnectCallback)) {
            manager.callbacks.add(mBluetoothConnectCallback);
        }
    }

    public void unsubscribeConnectStatus(BluetoothConnectCallback mBluetoothConnectCallback) {
        ConnectCallbackRegistry.INSTANCE.callbacks.remove(mBluetoothConnectCallback);
    }

    public BluetoothGatt getGatt() {
        return BluetoothClientHelper.instance.gatt;
    }

    public BluetoothGattCharacteristic getWriteCharacteristic() {
        return BluetoothClientHelper.instance.getWriteCharacteristic();
    }


    @Override
    public int getBufferSize() {
        // Ties the write buffer size to the client's current mtuSize, so callers that size writes
        // from it follow MTU changes.
        return getMtuSize();
    }


    public int getMtuSize() {
        return BluetoothClientHelper.instance.payloadSize;
    }
}
