/*
 * Drives a BLE link to the glasses from connection to readiness and passes incoming notifications
 * on to the app. Setup runs as a chain of callbacks: connection, then service discovery, then
 * enabling notifications on the custom characteristic, then an MTU request guarded by a 5 s
 * timeout, then a 2M PHY request, then the PHY update, which opens battery notifications and
 * announces the connection. Discovery and MTU failures disconnect through BluetoothClientHelper
 * with a reason, and any state other than a fresh connection tears down shared state and closes
 * the GATT. Incoming data goes through one BlePacketReassembler to ServerObserverManager, while
 * connection changes go out to ConnectCallbackRegistry listeners.
 */
package maci;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.lanbevel.sxaiglasses.core.data.GlassesTypeEnum;
import com.lanbevel.sxaiglasses.core.data.ServerTypeEnum;
import com.lanbevel.sxaiglasses.servers.bluetooth.callback.BluetoothConnectCallback;
import com.lanbevel.sxaiglasses.servers.bluetooth.data.DisconnectReasonEnum;
import com.lanbevel.sxaiglasses.servers.bluetooth.reassembly.BlePacketReassembler;

import java.lang.reflect.Method;
import java.util.List;

import juejin.BleUuids;
import bluetooth.BluetoothClientHelper;
import sendconfig.BleSendConfig;
import connectcallback.ConnectCallbackRegistry;
import observer.ServerObserverManager;
import pritatix.LogUtil;
import com.lanbevel.sxaiglasses.core.runtime.ConnectionEventNotifier;

public final class GattCallbackHandler extends BluetoothGattCallback {
    /**
     * Set by notifyConnectChange and reset to false by clearConnectedRunnable 5 s after a
     * connection is announced, so it is only true briefly; onConnectionStateChange reads it to
     * tell a new connection from a repeated one.
     */
    public boolean connected = false;
    /**
     * Makes the G540 battery subscription happen once per connection; teardown resets it.
     */
    public boolean batteryNotifyStarted = false;
    /**
     * Both delayed runnables below run on the main looper through this handler.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable clearConnectedRunnable = () -> connected = false;
    public final Runnable reportMtuErrorRunnable = this::reportMtuError;
    /**
     * Keeps partial frames between notifications; both onCharacteristicChanged overloads share it,
     * and teardown resets it.
     */
    public final BlePacketReassembler reassembler = new BlePacketReassembler();
    /**
     * MTU 成功并请求 2M PHY 后置 true，收到 PHY 更新时通知连接状态。
     */
    public boolean phyUpdatePending = false;

    public static void dispatchLegacyData(BluetoothGatt gatt, byte[] data) {
        ServerObserverManager.INSTANCE.notifyReceiveMsg(gatt.getDevice().getAddress(), data, ServerTypeEnum.BLUETOOTH.value);
    }

    public static void dispatchData(BluetoothGatt gatt, byte[] data) {
        ServerObserverManager.INSTANCE.notifyReceiveMsg(gatt.getDevice().getAddress(), data, ServerTypeEnum.BLUETOOTH.value);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        LogUtil.logInfo("ble connect status=" + status + " newState=" + newState);

        // A STATE_CONNECTED event that arrives while connected is still true (within 5 s of the
        // last announcement) goes to the else branch and is torn down like every other state.
        if (newState == BluetoothProfile.STATE_CONNECTED && !connected) {
            // Request high-priority connection
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

            // Update State Machine
            BluetoothClientHelper.instance.setConnected(true);
            // Publishes this GATT on BluetoothClientHelper; teardown sets it back to null.
            BluetoothClientHelper.instance.gatt = gatt;

            // Notify dispatcher
            ServerObserverManager.INSTANCE.notifyDeviceConnectStatusChange(gatt.getDevice().getAddress(), true, ServerTypeEnum.BLUETOOTH.value);

            // Discover services
            gatt.discoverServices();
        } else {
            // Cleanup State Machine
            BluetoothClientHelper.instance.setConnected(false);
            BluetoothClientHelper.instance.gatt = null;

            // Cancels any pending MTU timeout so it cannot disconnect a later connection.
            handler.removeCallbacks(reportMtuErrorRunnable);
            batteryNotifyStarted = false;

            // Clear partial reassembly buffers
            synchronized (this.reassembler) {
                // Zeroing the length and timestamp under the reassembler's lock drops a
                // half-received frame, so it is not joined to data from the next link.
                this.reassembler.bufferLen = 0;
                this.reassembler.lastReceiveTime = 0L;
            }

            // Notify dispatcher offline
            ServerObserverManager.INSTANCE.notifyDeviceConnectStatusChange(gatt.getDevice().getAddress(), false, ServerTypeEnum.BLUETOOTH.value);

            // Notify Application
            notifyDisconnectReason(DisconnectReasonEnum.BY_SYSTEM);
            // Listeners get the BY_SYSTEM reason first and then the disconnected state.
            notifyConnectChange(gatt.getDevice(), false);

            // Cleanup Native Resource
            gatt.close();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        LogUtil.logInfo("services discovered status=" + status);
        DisconnectReasonEnum disconnectReason;
        // A failed status, a null gatt or a null service list skips to the BY_SERVICE_ERROR
        // disconnect below.
        if (status == BluetoothGatt.GATT_SUCCESS && gatt != null && gatt.getServices() != null) {
            BluetoothGattService targetService = gatt.getService(BleUuids.customServiceUuid);
            if (targetService == null) {
                try {
                    // refresh is a hidden BluetoothGatt method, so it is reached by reflection to
                    // make the stack drop its cached GATT database; a failure is only logged, and
                    // the disconnect still follows.
                    Method refresh = gatt.getClass().getMethod("refresh");
                    boolean result = (Boolean) refresh.invoke(gatt);
                    LogUtil.logInfo("refresh cache result = " + result);
                } catch (Exception e) {
                    LogUtil.logInfo("refresh cache error:" + e.getMessage());
                }
                disconnectReason = DisconnectReasonEnum.BY_SERVICE_ERROR;
            } else {
                BluetoothGattCharacteristic notifyCharacteristic = targetService.getCharacteristic(BleUuids.customNotifyUuid);
                // Only a characteristic that advertises NOTIFY continues setup; otherwise the
                // method returns without requesting the MTU.
                if (notifyCharacteristic != null && (notifyCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    try {
                        BluetoothGattService service = gatt.getService(BleUuids.customServiceUuid);
                        if (service != null) {
                            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(BleUuids.clientConfigDescriptorUuid);
                            if (descriptor != null) {
                                // Writing the CCCD tells the device to send notifications; when
                                // the write completes, onDescriptorWrite requests the MTU.
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                gatt.writeDescriptor(descriptor);
                            } else {
                                // Without a CCCD no descriptor-write callback follows, so the MTU
                                // is requested here with the same 5 s timeout.
                                gatt.requestMtu(515);
                                handler.removeCallbacks(reportMtuErrorRunnable);
                                handler.postDelayed(reportMtuErrorRunnable, 5000L);
                            }
                        }
                        // Turns on local delivery of this characteristic's notifications; the
                        // descriptor write only configures the remote side.
                        gatt.setCharacteristicNotification(notifyCharacteristic, true);
                    } catch (Exception e) {
                        LogUtil.logInfo("openBleNotify error:" + e.getMessage());
                    }
                }
                // Standard battery notifications (G540) are opened in onPhyUpdate, once the
                // setup sequence has finished.
                // Success path: the link is kept and the MTU step follows asynchronously.
                return;
            }
        } else {
            disconnectReason = DisconnectReasonEnum.BY_SERVICE_ERROR;
        }
        // Reached when discovery failed or the custom service was missing.
        BluetoothClientHelper.instance.disconnect(disconnectReason);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        BluetoothGattCharacteristic owner = descriptor.getCharacteristic();
        // The battery CCCD is written after setup has finished, so its completion must not restart
        // the MTU step.
        if (owner != null && BleUuids.batteryLevelUuid.equals(owner.getUuid())) {
            return;
        }

        // Runs on every non-battery descriptor write completion, whatever its status. MTU 515
        // allows a payload of 515 - 3 = 512 bytes.
        gatt.requestMtu(515);
        // Removing before posting keeps a single timeout pending; onMtuChanged or teardown cancels
        // it, otherwise reportMtuError disconnects after 5 s.
        handler.removeCallbacks(reportMtuErrorRunnable);
        handler.postDelayed(reportMtuErrorRunnable, 5000);
    }

    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic != null && BleUuids.batteryLevelUuid.equals(characteristic.getUuid())) {
            LogUtil.logInfo("onCharacteristicChanged batty characteristic.getValue():" + characteristic.getValue());
            return;
        }
        // The bytes come from the parameter here; each complete message the reassembler yields is
        // forwarded with the device address. Battery notifications are only logged and never reach
        // the reassembler.
        this.reassembler.onDataReceived(value, message -> dispatchData(gatt, message));
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        if (characteristic != null && BleUuids.batteryLevelUuid.equals(characteristic.getUuid())) {
            return;
        }
        // Same path as the overload above, except that the bytes are read from the characteristic.
        this.reassembler.onDataReceived(characteristic.getValue(), message -> dispatchLegacyData(gatt, message));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
        LogUtil.logInfo("onCharacteristicChanged onCharacteristicWrite.getValue():" + characteristic.getValue() + "status:" + status);
        // Every write completion is reported as a successful send, whatever its status.
        ServerObserverManager.INSTANCE.notifySendSuccess(ServerTypeEnum.BLUETOOTH.value);
    }

    /**
     * Requests 2M PHY once the MTU has been negotiated.
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        LogUtil.logInfo("mtu change mtu=" + mtu + " status=" + status);
        // Any MTU answer, success or failure, stops the 5 s timeout.
        handler.removeCallbacks(reportMtuErrorRunnable);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            DisconnectReasonEnum disconnectReason = DisconnectReasonEnum.BY_MTU_ERROR;
            BluetoothClientHelper.instance.disconnect(disconnectReason);
            return;
        }
        // ATT payload = mtu - 3, capped at 512
        int payload = mtu - 3;
        // For example, mtu 247 gives a payload of 244, and mtu 517 gives 514, which is capped to
        // 512.
        if (payload > 512) {
            payload = 512;
        }
        BluetoothClientHelper.instance.payloadSize = payload;
        try {
            // Set before the request so that onPhyUpdate accepts the answer that follows.
            phyUpdatePending = true;
            gatt.setPreferredPhy(
                    BluetoothDevice.PHY_LE_2M_MASK,
                    BluetoothDevice.PHY_LE_2M_MASK,
                    BluetoothDevice.PHY_OPTION_NO_PREFERRED);
            LogUtil.logInfo("requestPreferredLe2mPhy: requested 2M TX/RX");
        } catch (Throwable e) {
            // 不支持 setPreferredPhy 2M 时仅记录，不影响连接
            LogUtil.logInfo("requestPreferredLe2mPhy failed" + e);
        }
    }

    /**
     * 2M PHY 切换结果：收到 PHY 事件后再通知连接状态。
     */
    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        // Only the first PHY update after a successful MTU continues setup, and later PHY changes
        // are ignored. Neither the status nor the chosen PHYs are checked, so the connection is
        // announced even if 2M was refused.
        if (!phyUpdatePending) return; // 防重复调用
        phyUpdatePending = false;
        openStandardBatteryNotify(gatt);
        notifyConnectChange(gatt.getDevice(), true);
    }

    private void openStandardBatteryNotify(BluetoothGatt gatt) {
        // Open standard battery notifications (only for G540)
        if (BleUuids.defaultGlassesType == GlassesTypeEnum.G540) {
            // Cleared at teardown, so each connection subscribes once, before the connection is
            // announced and commands start writing.
            if (!batteryNotifyStarted) {
                // Set before the lookups, so a missing battery service or characteristic is not
                // tried again until teardown resets the flag.
                batteryNotifyStarted = true;
                BluetoothGattService batteryService = gatt.getService(BleUuids.batteryServiceUuid);
                if (batteryService != null) {
                    BluetoothGattCharacteristic batteryCharacteristic = batteryService.getCharacteristic(BleUuids.batteryLevelUuid);
                    if (batteryCharacteristic != null) {
                        int props = batteryCharacteristic.getProperties();
                        boolean canNotify = (props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
                        boolean canIndicate = (props & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
                        LogUtil.logInfo("tryOpenStandardBatteryNotification canNotify:" + canNotify + " canIndicate:" + canIndicate);
                        if (canNotify || canIndicate) {
                            try {
                                gatt.setCharacteristicNotification(batteryCharacteristic, true);
                                BluetoothGattDescriptor cccd = batteryCharacteristic.getDescriptor(BleUuids.clientConfigDescriptorUuid);
                                if (cccd != null) {
                                    LogUtil.logInfo("tryOpenStandardBatteryNotification  cccd.setValue");
                                    cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    // This write completes in onDescriptorWrite, which does not
                                    // request the MTU for the battery descriptor.
                                    gatt.writeDescriptor(cccd);
                                }
                            } catch (Exception e) {
                                LogUtil.logInfo("open standard battery notify error:" + e.getMessage());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Remote device invalidated its cached GATT database.
     * Trigger a fresh discovery so new services/characteristics are picked up.
     */
    @Override
    public void onServiceChanged(BluetoothGatt gatt) {
        // The new discovery runs onServicesDiscovered again, which repeats the CCCD, MTU and PHY
        // steps.
        gatt.discoverServices();
    }

    /**
     * Runs when the timeout posted after an MTU request fires.
     */
    public void reportMtuError() {
        DisconnectReasonEnum disconnectReason = DisconnectReasonEnum.BY_MTU_ERROR;
        BluetoothClientHelper.instance.disconnect(disconnectReason);
    }

    /**
     * Static, so it needs no handler instance; it walks the copy-on-write list, so callbacks may
     * register or unregister while delivery is in progress.
     */
    public static void notifyDisconnectReason(DisconnectReasonEnum reason) {
        List<BluetoothConnectCallback> disconnectList = ConnectCallbackRegistry.INSTANCE.callbacks;
        for (final BluetoothConnectCallback callback : disconnectList) {
            callback.onDisconnectReason(reason);
        }
    }

    public void notifyConnectChange(BluetoothDevice device, boolean connect) {
        this.connected = connect;
        if (connect) {
            handler.removeCallbacks(this.clearConnectedRunnable);
            // Keeps connected true for 5 s; removing first means a repeated announcement restarts
            // that window instead of stacking runnables.
            handler.postDelayed(this.clearConnectedRunnable, 5000L);
            ConnectionEventNotifier receiver = BleSendConfig.INSTANCE.bluetoothSender;
            if (receiver != null) {
                // The sender learns that the link is ready before the registered callbacks do.
                receiver.onBleReady();
            }
        }
        List<BluetoothConnectCallback> disconnectList = ConnectCallbackRegistry.INSTANCE.callbacks;
        // Every registered callback gets the change, whether it is a connect or a disconnect.
        for (final BluetoothConnectCallback callback : disconnectList) {
            callback.onConnectChange(device, connect);
        }
    }
}
