/*
 * Opens an L2CAP connection-oriented channel to one Bluetooth device on its own thread and reports
 * the outcome. run tries to create and connect the socket, then branches on whether this.socket
 * ended up non-null. On failure, every listener registered with ConnectionManager gets
 * connectFail. On success, the shared ConnectionManager is marked connected, a CocReadThread is
 * started on the socket and stored there, and listeners and the server observer are told. cancel
 * can be called from another thread to close the socket while connect is blocking.
 */
package galdevia;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import com.lanbevel.sxaiglasses.core.data.ServerTypeEnum;
import com.lanbevel.sxaiglasses.servers.coc.callback.CocConnectListener;

import java.io.IOException;
import java.util.Iterator;

import config.CocConfig;
import connection.ConnectionManager;
import pritatix.LogUtil;
import observer.ServerObserverManager;

public final class CocConnectThread extends Thread {
   public BluetoothSocket socket;
   public final BluetoothDevice device;

   @Override
   public final void run() {
      try {
         // createL2capChannel exists only from API 29, so on older releases or with a null device
         // no socket is created, socket stays null and the failure branch below runs.
         if (Build.VERSION.SDK_INT >= 29) {
            BluetoothDevice currentDevice = this.device;
            if (currentDevice != null) {
               this.socket = currentDevice.createL2capChannel(CocConfig.psm);
               this.socket.connect();
            } else {
               LogUtil.logInfo("connect coc error: device is null");
            }
         } else {
            LogUtil.logInfo("coc only support android Q");
         }
      } catch (Exception e) {
         LogUtil.logInfo("coc connect fail:" + e.getMessage());

         // A socket that was created but failed to connect is closed and cleared, so the null
         // check below picks the failure branch.
         try {
            BluetoothSocket failedSocket = this.socket;
            if (failedSocket != null) {
               failedSocket.close();
            }

            this.socket = null;
         } catch (IOException closeError) {
            LogUtil.logInfo("coc close fail:" + closeError.getMessage());
         }
      }

      BluetoothSocket connectedSocket = this.socket;
      if (connectedSocket == null) {
         BluetoothDevice currentDevice = this.device;
         Iterator iterator = ConnectionManager.getInstance().listeners.iterator();

         while(iterator.hasNext()) {
            ((CocConnectListener)iterator.next()).connectFail(currentDevice);
         }
      } else {
         BluetoothDevice currentDevice = this.device;
         ConnectionManager manager = ConnectionManager.getInstance();
         // connected is set before the read thread starts, because CocReadThread sends disconnect
         // callbacks only when this flag is true.
         manager.connected = true;
         (manager.readThread = new CocReadThread(connectedSocket, currentDevice)).start();
         ConnectionManager stateManager = ConnectionManager.getInstance();
         Iterator iterator = stateManager.listeners.iterator();

         while(iterator.hasNext()) {
            ((CocConnectListener)iterator.next()).connectSuccess(currentDevice);
         }

         ServerObserverManager.INSTANCE.notifyDeviceConnectStatusChange(currentDevice.getAddress(), true, ServerTypeEnum.COC.value);
      }

   }

   public final void cancel() {
      try {
         // Closing the socket makes a blocking connect in run throw, which sends run down its
         // failure branch; any error here is ignored.
         BluetoothSocket currentSocket = this.socket;
         if (currentSocket != null) {
            currentSocket.close();
         }

         this.interrupt();
      } catch (Exception e) {
      }

   }

   public CocConnectThread(BluetoothDevice pDevice) {
      this.device = pDevice;
   }
}
