/*
 * Wraps an SSID and password pair in a Message tagged with a command id, with the pair kept in a
 * mutable serializable bean.
 */
package com.lanbevel.sxaiglasses.services.setting.data;

import com.lanbevel.sxaiglasses.core.data.Message;

import java.io.Serializable;

public class CustomizeWifiApInfoMessage extends Message<CustomizeWifiApInfoMessage.WifiApInfo> implements Serializable {
    public CustomizeWifiApInfoMessage(int cmdId, WifiApInfo message) {
        super(cmdId, message);
    }

    /**
     * Both fields start null and are filled only through the setters, so toString prints
     * ssid='null' for a value that was never set.
     */
    public static class WifiApInfo implements Serializable {
        private String ssid;
        private String pwd;
        public String getSsid() {
            return ssid;
        }
        public String getPwd() {
            return pwd;
        }
        public void setSsid(String ssid) {
            this.ssid = ssid;
        }
        public void setPwd(String pwd) {
            this.pwd = pwd;
        }
        
        @Override
        public String toString() {
            return "WifiApInfo{" +
                   "ssid='" + ssid + '\'' +
                   ", pwd='" + pwd + '\'' +
                   '}';
        }
    }

}
