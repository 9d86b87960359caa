/*
 * COC worker built on the ConnectionManager singleton. connect tears down any existing link,
 * then starts a CocConnectThread for the device and stores it on the manager. Connection state and
 * listener registration also go through that singleton.
 */
package com.lanbevel.sxaiglasses.servers.coc.worker;

import android.bluetooth.BluetoothDevice;

import com.lanbevel.sxaiglasses.core.worker.impl.BaseServerWorker;
import com.lanbevel.sxaiglasses.servers.coc.callback.CocConnectListener;

import prinetec.SessionReleaser;

import connection.ConnectionManager;

import galdevia.CocConnectThread;

public class CocServerWorker extends BaseServerWorker {

    public void connect(BluetoothDevice device) {
        // Releasing first means a new connect replaces an earlier connection instead of running
        // alongside it.
        SessionReleaser.release();
        ConnectionManager manager = ConnectionManager.getInstance();
        (manager.connectThread = new CocConnectThread(device)).start();
    }

    public void disconnect() {
        SessionReleaser.release();
    }

    public boolean isConnected() {
        return ConnectionManager.getInstance().connected;
    }

    public void subscribeConnectStatus(CocConnectListener listener) {
        // There is no duplicate check here, so adding the same listener twice stores it twice.
        ConnectionManager.getInstance().listeners.add(listener);
    }

    public void unsubscribeConnectStatus(CocConnectListener listener) {
        ConnectionManager.getInstance().listeners.remove(listener);
    }

    @Override
    public int getBufferSize() {
        // A fixed 1024 bytes, unlike the Bluetooth worker, which uses the MTU.
        return 1024;
    }
}
