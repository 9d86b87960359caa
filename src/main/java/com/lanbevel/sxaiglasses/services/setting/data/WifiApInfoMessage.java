/*
 * Wraps a Wi-Fi access point's state in a Message tagged with a command id. The payload is a
 * mutable bean filled through setters, holding the status, credentials, encryption type, hidden
 * flag, IP address and error code. The code does not check any of these values or tie them to one
 * another.
 */
package com.lanbevel.sxaiglasses.services.setting.data;

import com.lanbevel.sxaiglasses.core.data.Message;

import java.io.Serializable;

public class WifiApInfoMessage extends Message<WifiApInfoMessage.WifiApInfo> implements Serializable {
    public WifiApInfoMessage(int cmdId, WifiApInfo message) {
        super(cmdId, message);
    }

    /**
     * Until a setter runs, the ints read 0, hidden reads false and the strings read null, so a
     * status or error code of 0 looks the same as one never filled.
     */
    public static class WifiApInfo implements Serializable {
        private int status;
        private String ssid;
        private String pwd;
        /**
         * encryptionType is a bare int, and this class defines no mapping from it to any
         * encryption scheme.
         */
        private int encryptionType;
        private boolean hidden;
        private String ip;
        /**
         * errorCode is stored apart from status; the code never derives one from the other.
         */
        private int errorCode;

        public int getEncryptionType() {
            return encryptionType;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getIp() {
            return ip;
        }

        public String getPwd() {
            return pwd;
        }

        public String getSsid() {
            return ssid;
        }

        public int getStatus() {
            return status;
        }

        public boolean isHidden() {
            return hidden;
        }

        public void setEncryptionType(int encryptionType) {
            this.encryptionType = encryptionType;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public void setPwd(String pwd) {
            this.pwd = pwd;
        }

        public void setSsid(String ssid) {
            this.ssid = ssid;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        @Override
        public String toString() {
            // ssid and pwd are quoted but ip is not, so a null ssid prints as ssid='null' while a
            // null ip prints as ip=null.
            return "WifiApInfo{" +
                   "status=" + status +
                   ", ssid='" + ssid + '\'' +
                   ", pwd='" + pwd + '\'' +
                   ", encryptionType=" + encryptionType +
                   ", hidden=" + hidden +
                   ", ip=" + ip +
                   ", errorCode=" + errorCode +
                   '}';
        }

    }
}
