package com.lanbevel.sxaiglasses.servers.spp.worker;

import android.bluetooth.BluetoothDevice;

import com.lanbevel.sxaiglasses.core.worker.impl.BaseServerWorker;
import com.lanbevel.sxaiglasses.servers.spp.callback.SppConnectListener;

import manager.SppManager;
import app.spp.connect.SppConnectThread;
import app.spp.connect.SppConnectedThread;

/**
 * All link state lives in the SppManager singleton, not in this worker, so every instance
 * works on the same connecting and connected threads.
 */
public class SppServerWorker extends BaseServerWorker {

    /**
     * Cancels any pending or live connection before starting a new one, so only one connect thread
     * is ever recorded.
     */
    public void connect(BluetoothDevice device) {
        SppConnectThread connectThread = SppManager.getInstance().connectingThread;
        SppConnectedThread connectedThread = SppManager.getInstance().connectedThread;

        if (connectThread != null) {
            connectThread.cancel();
        }
        if (connectedThread != null) {
            connectedThread.cancel();
        }
        // Both fields are cleared before the new thread is stored, so no cancelled thread stays
        // recorded.
        SppManager.getInstance().connectingThread = null;
        SppManager.getInstance().connectedThread = null;
        SppConnectThread connectThread1 = new SppConnectThread(device);
        SppManager.getInstance().connectingThread = connectThread1;
        connectThread1.start();
    }

    /**
     * Does nothing when neither thread exists; otherwise cancels both and clears them.
     */
    public void disconnect() {
        SppConnectThread connectThread = SppManager.getInstance().connectingThread;
        SppConnectedThread connectedThread = SppManager.getInstance().connectedThread;

        if (connectThread != null) {
            connectThread.cancel();
        }
        if (connectedThread != null) {
            connectedThread.cancel();
        }
        SppManager.getInstance().connectingThread = null;
        SppManager.getInstance().connectedThread = null;
    }

    /**
     * Reads the flag kept by SppManager; disconnect here does not change it.
     */
    public boolean isConnected() {
        return SppManager.getInstance().connected;
    }

    /**
     * Listeners are kept by SppManager, so remove them with the same instance to stop
     * callbacks.
     */
    public void subscribeConnectStatus(SppConnectListener listener) {
        SppManager.getInstance().listeners.add(listener);
    }

    public void unsubscribeConnectStatus(SppConnectListener listener) {
        SppManager.getInstance().listeners.remove(listener);
    }

    @Override
    public int getBufferSize() {
        return 1024;
    }
}
