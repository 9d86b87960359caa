package com.dravovel.agiapp.agi_app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * The host's Bluetooth service: closing a profile proxy drops it without calling the listener back,
 * as a device does (Robolectric's shadow reports a disconnection there).
 */
@Implements(BluetoothAdapter.class)
public class DeviceBluetoothAdapter extends ShadowBluetoothAdapter {
    @Implementation
    @Override
    protected void closeProfileProxy(int profile, BluetoothProfile proxy) {
    }
}
