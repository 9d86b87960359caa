/*
 * Plain getter and setter record for one scanned pair of glasses: the device, name, serial number,
 * pairing status and a deprecated phone id.
 */
package com.lanbevel.sxaiglasses.servers.bluetooth.data;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

public class BluetoothScanResult implements Serializable {

    private BluetoothDevice device;

    private String glassesName;

    private String glassesSn;

    /**
     * @deprecated 手机id数据
     */
    @Deprecated
    private String phoneId;

    private PairStatusEnum pairStatus;

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getGlassesName() {
        return glassesName;
    }

    public String getGlassesSn() {
        return glassesSn;
    }

    /**
     * Drops the last character of the serial, so "ABC1234" gives "ABC123". It throws
     * NullPointerException if no serial was set and StringIndexOutOfBoundsException for an empty
     * serial, since the end index becomes -1.
     */
    public String getOriginalSn() {
        return glassesSn.substring(0, glassesSn.length() - 1);
    }

    public PairStatusEnum getPairStatus() {
        return pairStatus;
    }

    /**
     * @deprecated 手机id数据
     */
    @Deprecated
    public String getPhoneId() {
        return phoneId;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public void setGlassesName(String glassesName) {
        this.glassesName = glassesName;
    }

    public void setGlassesSn(String glassesSn) {
        this.glassesSn = glassesSn;
    }

    public void setPairStatus(PairStatusEnum pairStatus) {
        this.pairStatus = pairStatus;
    }

    /**
     * @deprecated 手机id数据
     */
    @Deprecated
    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

}
