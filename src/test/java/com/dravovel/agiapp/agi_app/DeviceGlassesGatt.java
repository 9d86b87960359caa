package com.dravovel.agiapp.agi_app;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

import glassesdevice.GlassesDevice;

/**
 * The host's Bluetooth LE stack towards the glasses stand-in: a GATT client opened to the glasses'
 * address finds their service, gets connected, hands every write to the glasses and receives
 * their notifications.
 */
@Implements(BluetoothGatt.class)
public class DeviceGlassesGatt extends ShadowBluetoothGatt {
    /** The pair of glasses near this phone. */
    public static final GlassesDevice GLASSES = new GlassesDevice();

    @RealObject
    private BluetoothGatt gatt;

    private boolean isGlasses() {
        return gatt.getDevice() != null && GLASSES.address.equals(gatt.getDevice().getAddress());
    }

    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        if (callback == null || !isGlasses()) {
            return;
        }
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(GLASSES.uuids.getServiceUuid()),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString(GLASSES.uuids.getWriteUuid()),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(GLASSES.uuids.getReadUuid()),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        addDiscoverableService(service);
        GLASSES.execute(() -> {
            notifyConnection(GLASSES.address);
            GLASSES.linkUp(GlassesDevice.BLE, bytes -> callback.onCharacteristicChanged(gatt, notify, bytes));
        });
    }

    /** The glasses answer an MTU request over the air, after the request has returned. */
    @Implementation(minSdk = Build.VERSION_CODES.O)
    @Override
    protected boolean requestMtu(int mtu) {
        if (!isGlasses()) {
            return super.requestMtu(mtu);
        }
        GLASSES.execute(() -> DeviceGlassesGatt.super.requestMtu(mtu));
        return true;
    }

    @Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        int status = super.writeCharacteristic(characteristic, value, writeType);
        if (status == BluetoothGatt.GATT_SUCCESS && isGlasses()) {
            GLASSES.receive(GlassesDevice.BLE, value.clone());
        }
        return status;
    }

    /**
     * The link drops as on a device: the disconnect event follows once the radio has taken the link
     * down, unless close() came first.
     */
    @Implementation
    @Override
    protected void disconnect() {
        if (!isGlasses()) {
            super.disconnect();
            return;
        }
        GLASSES.linkDown(GlassesDevice.BLE);
        GLASSES.execute(() -> {
            pause(50);
            if (!isClosed()) {
                DeviceGlassesGatt.super.disconnect();
            }
        });
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
