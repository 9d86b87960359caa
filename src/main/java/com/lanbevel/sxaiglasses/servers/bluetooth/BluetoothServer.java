/*
 * Bluetooth transport server. init resolves the glasses' service, write and notify UUIDs,
 * publishes them to static BleUuids fields, and registers a receiver for adapter state changes.
 * stop() disconnects the client with reason BY_USER. release() does the same and also unregisters
 * the receiver. buildWorker hands the BaseServer base class a fresh BluetoothServerWorker each
 * time it is called.
 */
package com.lanbevel.sxaiglasses.servers.bluetooth;

import android.content.Context;
import android.content.IntentFilter;

import com.lanbevel.sxaiglasses.core.data.BaseServerInitParams;
import com.lanbevel.sxaiglasses.core.data.GlassesUuidInfo;
import com.lanbevel.sxaiglasses.core.data.ServerTypeEnum;
import com.lanbevel.sxaiglasses.core.server.impl.BaseServer;
import com.lanbevel.sxaiglasses.servers.bluetooth.data.BluetoothServerInitParams;
import com.lanbevel.sxaiglasses.servers.bluetooth.data.DisconnectReasonEnum;
import com.lanbevel.sxaiglasses.servers.bluetooth.receiver.BluetoothEnableBroadcastReceiver;
import com.lanbevel.sxaiglasses.servers.bluetooth.worker.BluetoothServerWorker;

import java.util.UUID;

import juejin.BleUuids;

import bluetooth.BluetoothClientHelper;

import pritatix.LogUtil;

import uuid.UuidInfoResolver;

public class BluetoothServer extends BaseServer<BluetoothServerWorker> {

    public final BluetoothEnableBroadcastReceiver bluetoothEnableReceiver
            = new BluetoothEnableBroadcastReceiver();

    @Override
    public ServerTypeEnum getServerType() {
        return ServerTypeEnum.BLUETOOTH;
    }

    @Override
    public void init(BaseServerInitParams baseParams) {
        super.init(baseParams);

        // Callers must pass BluetoothServerInitParams; any other subclass throws
        // ClassCastException here, outside the try block.
        BluetoothServerInitParams params = (BluetoothServerInitParams) baseParams;
        // Resolves the UUIDs from the glasses type and the custom UUID info; UUID.fromString below
        // throws IllegalArgumentException on a malformed string, also before the try.
        GlassesUuidInfo uuidInfo = UuidInfoResolver.resolveUuidInfo(
                params.getGlassesType(),
                params.getUuidInfo());

        BleUuids.defaultGlassesType = params.getGlassesType();
        BleUuids.customServiceUuid = UUID.fromString(uuidInfo.getServiceUuid());
        BleUuids.customWriteUuid = UUID.fromString(uuidInfo.getWriteUuid());
        // The read UUID is stored as the notify characteristic.
        BleUuids.customNotifyUuid = UUID.fromString(uuidInfo.getReadUuid());

        // 注册广播接收器
        BluetoothEnableBroadcastReceiver receiver = bluetoothEnableReceiver;
        Context context = baseParams.getContext();
        try {
            receiver.context = context;
            // Unregistering first lets init run again without registering the same receiver twice.
            receiver.unregister();
            context.registerReceiver(receiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
            receiver.registered = true;
        } catch (Exception e) {
            LogUtil.logInfo("register bluetooth enable receiver fail:" + e.getMessage());
        }
    }

    @Override
    public void release() {
        BluetoothClientHelper.instance.disconnect(DisconnectReasonEnum.BY_USER);
        bluetoothEnableReceiver.unregister();
    }

    @Override
    public void stop() {
        BluetoothClientHelper.instance.disconnect(DisconnectReasonEnum.BY_USER);
    }

    @Override
    public BluetoothServerWorker buildWorker() {
        return new BluetoothServerWorker();
    }

}
