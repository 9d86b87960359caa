package com.dravovel.agiapp.agi_app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;

import glassesdevice.GlassesDevice;

/** The host's LE scanner: the glasses stand-in is in range and advertising. */
@Implements(BluetoothLeScanner.class)
public class DeviceGlassesScanner extends ShadowBluetoothLeScanner {
    private boolean inRange;

    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        GlassesDevice glasses = DeviceGlassesGatt.GLASSES;
        if (!inRange) {
            inRange = true;
            addScanResult(new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(glasses.address),
                    ScanRecord.parseFromBytes(glasses.advertisement()), -50, SystemClock.elapsedRealtimeNanos()));
        }
        super.startScan(filters, settings, callback);
    }
}
