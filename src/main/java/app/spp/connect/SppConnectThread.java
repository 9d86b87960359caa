/*
 * Opens an insecure RFCOMM client socket to the given device on the SPP service UUID, and when
 * started connects it on its own thread. The socket is created in the constructor, so a null
 * device or a creation error reaches every registered listener's connectFail before the thread
 * runs. A successful connect hands the socket to a new SppConnectedThread stored in the shared
 * SppManager, marks the manager connected and starts that thread. Listeners and the server
 * observer are told afterwards.
 */
package app.spp.connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.lanbevel.sxaiglasses.core.data.ServerTypeEnum;
import com.lanbevel.sxaiglasses.servers.spp.callback.SppConnectListener;

import java.io.IOException;
import java.util.Iterator;

import constants.UuidConstants;
import manager.SppManager;
import observer.ServerObserverManager;
import pritatix.LogUtil;

/**
 * 建立 SPP 连接的线程，连接成功后启动数据收发线程
 */
public final class SppConnectThread extends Thread {

    /**
     * Not final because run sets it to null after a failed connect, which is how the later branch
     * tells failure from success.
     */
    public BluetoothSocket socket;
    public final BluetoothDevice device;
    public final BluetoothAdapter adapter;

    public SppConnectThread(BluetoothDevice device) {
        this.device = device;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        if (device != null) {
            try {
                socket =  device.createInsecureRfcommSocketToServiceRecord(UuidConstants.sppUuid);
            } catch (IOException e) {
                LogUtil.logError("build spp socket error:" + e.getMessage());
                SppConnectListener listener;
                // The loop's update clause calls connectFail after each body assignment, so every
                // listener is told once.
                for (Iterator iterator = SppManager.getInstance().listeners.iterator(); iterator.hasNext(); listener.connectFail(device)) {
                    listener = (SppConnectListener) iterator.next();
                }
            }
        } else {
            LogUtil.logError("connect spp error: device is null");

            SppConnectListener listener;
            for (Iterator iterator = SppManager.getInstance().listeners.iterator(); iterator.hasNext(); listener.connectFail(null)) {
                listener = (SppConnectListener) iterator.next();
            }
        }
    }

    /**
     * Closing the socket aborts a connect() blocked in run, which then closes, nulls the socket
     * and reports connectFail; any exception here is swallowed.
     */
    public final void cancel() {
        try {
            if (socket != null) {
                socket.close();
            }
            interrupt();
        } catch (Exception ignored) {
        }
    }

    public void run() {
        if (adapter != null && device != null && socket != null) {
            // A device discovery in progress slows an RFCOMM connect, so it is stopped first.
            adapter.cancelDiscovery();

            try {
                socket.connect();
            } catch (Exception e) {
                LogUtil.logError("connect spp error:" + e.getMessage());
                //连接不成功，关闭socket
                try {
                    socket.close();
                } catch (IOException ex) {
                    LogUtil.logInfo("spp socket close error:" + ex.getMessage());
                }
                socket = null;
            }

            // A null socket here means either connect threw or the socket was replaced, so
            // listeners get connectFail with the device.
            if (socket == null) {
                SppConnectListener listener;
                for (Iterator iterator = SppManager.getInstance().listeners.iterator(); iterator.hasNext(); listener.connectFail(device)) {
                    listener = (SppConnectListener) iterator.next();
                }
            } else {
                //连接成功，启动数据收发线程
                SppManager m = SppManager.getInstance();
                m.connectedThread = new SppConnectedThread(socket, device);
                // Set before the new thread starts because that thread's exit path reports a
                // disconnect only when this flag is true.
                m.connected = true;
                m.connectedThread.start();
                // 回调通知调用者
                Iterator iterator = m.listeners.iterator();
                while (iterator.hasNext()) {
                    SppConnectListener listener = (SppConnectListener) iterator.next();
                    listener.connectSuccess(device);
                }
                // 上报已连接状态
                ServerObserverManager.INSTANCE.notifyDeviceConnectStatusChange(device.getAddress(), true, ServerTypeEnum.SPP.value);
            }

        } else {
            LogUtil.logError("connect spp error: adapter or device or socket is null");
        }
    }
}
