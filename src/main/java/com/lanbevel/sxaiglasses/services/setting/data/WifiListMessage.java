/*
 * Wraps a list of Wi-Fi network entries in a Message tagged with a command id. Each entry is a
 * mutable bean filled through setters with an SSID, signal strength, saved and connect markers,
 * and an encryption type.
 */
package com.lanbevel.sxaiglasses.services.setting.data;

import com.lanbevel.sxaiglasses.core.data.Message;

import java.io.Serializable;
import java.util.List;

/**
 * The payload is the List itself, and this constructor passes it on with no null or empty check.
 */
public class WifiListMessage extends Message<List<WifiListMessage.WifiInfo>> implements Serializable {
    public WifiListMessage(int cmdId, List<WifiInfo> message) {
        super(cmdId, message);
    }

    /**
     * It shares its simple name with WifiInfoMessage.WifiInfo but is a separate class, with saved
     * and connect where that one has status.
     */
    public static class WifiInfo implements Serializable {
        private String ssid;
        private int signalStrength;
        /**
         * saved and connect are ints rather than booleans, so callers compare them with numbers;
         * an entry whose setters never ran reads 0 for both.
         */
        private int saved;
        private int connect;
        private int encryptionType;
        public int getConnect() {
            return connect;
        }
        public int getEncryptionType() {
            return encryptionType;
        }
        public int getSaved() {
            return saved;
        }
        public int getSignalStrength() {
            return signalStrength;
        }
        public String getSsid() {
            return ssid;
        }
        public void setConnect(int connect) {
            this.connect = connect;
        }
        public void setEncryptionType(int encryptionType) {
            this.encryptionType = encryptionType;
        }
        public void setSaved(int saved) {
            this.saved = saved;
        }
        public void setSignalStrength(int signalStrength) {
            this.signalStrength = signalStrength;
        }
        public void setSsid(String ssid) {
            this.ssid = ssid;
        }
        @Override
        public String toString() {
            // Fields print in declaration order, for example WifiInfo{ssid='Home',
            // signalStrength=-50, saved=1, connect=0, encryptionType=2}.
            return "WifiInfo{" +
                   "ssid='" + ssid + '\'' +
                   ", signalStrength=" + signalStrength +
                   ", saved=" + saved +
                   ", connect=" + connect +
                   ", encryptionType=" + encryptionType +
                   '}';
        }
        
        
    }
}
