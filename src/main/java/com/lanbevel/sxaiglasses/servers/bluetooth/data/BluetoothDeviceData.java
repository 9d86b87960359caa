/*
 * Mutable holder pairing a Bluetooth device with its token and MTU.
 */
package com.lanbevel.sxaiglasses.servers.bluetooth.data;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

public class BluetoothDeviceData implements Serializable {

    public BluetoothDevice device;

    public String token;

    public int mtu;

}
