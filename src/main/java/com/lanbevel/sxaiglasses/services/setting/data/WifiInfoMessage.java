/*
 * Wraps the description of a single Wi-Fi network in a Message tagged with a command id: its
 * status, SSID, encryption type and signal strength.
 */
package com.lanbevel.sxaiglasses.services.setting.data;

import com.lanbevel.sxaiglasses.core.data.Message;

import java.io.Serializable;

public class WifiInfoMessage extends Message<WifiInfoMessage.WifiInfo> implements Serializable {
    public WifiInfoMessage(int cmdId, WifiInfo message) {
        super(cmdId, message);
    }

    /**
     * This is a different class from WifiListMessage.WifiInfo, which has saved and connect fields
     * instead of status, so code that imports either one must choose the right one.
     */
    public static class WifiInfo implements Serializable {
        private int status;
        private String ssid;
        private int encryptionType;
        /**
         * signalStrength is kept as given, with no unit or range enforced, and reads 0 until it is
         * set.
         */
        private int signalStrength;

        public int getEncryptionType() {
            return encryptionType;
        }

        public int getSignalStrength() {
            return signalStrength;
        }

        public String getSsid() {
            return ssid;
        }

        public int getStatus() {
            return status;
        }

        public void setEncryptionType(int encryptionType) {
            this.encryptionType = encryptionType;
        }

        public void setSignalStrength(int signalStrength) {
            this.signalStrength = signalStrength;
        }

        public void setSsid(String ssid) {
            this.ssid = ssid;
        }

        public void setStatus(int status) {
            this.status = status;
        }
        @Override
        public String toString() {
            // Only the SSID is quoted, so a null SSID prints as ssid='null' and the numeric fields
            // print bare.
            return "WifiInfo{" +
                   "status=" + status +
                   ", ssid='" + ssid + '\'' +
                   ", encryptionType=" + encryptionType +
                   ", signalStrength=" + signalStrength +
                   '}';
        }
        
    }
}
