/*
 * Decodes the glasses' replies to Wi-Fi setting commands into message objects attached to the
 * incoming Cmd. doWork branches on the command id. Single-byte status replies become an Integer
 * result. Comma-separated text replies are split into WifiApInfo, WifiInfo or CustomizeWifiApInfo
 * fields, and the network-list reply is parsed as a JSON array. Most branches only fill a local
 * variable, and the tail of the method turns whichever one is set into the message; the list and
 * customised-AP branches set their message directly. A command id that matches no branch leaves
 * the command without a message.
 */
package com.lanbevel.sxaiglasses.services.setting.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.setting.data.CustomizeWifiApInfoMessage;
import com.lanbevel.sxaiglasses.services.setting.data.SettingCmdEnum;
import com.lanbevel.sxaiglasses.services.setting.data.WifiApInfoMessage;
import com.lanbevel.sxaiglasses.services.setting.data.WifiInfoMessage;
import com.lanbevel.sxaiglasses.services.setting.data.WifiListMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import pritatix.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiTaskHolder extends BaseTaskHolder {
	@Override
	public void doWork(Cmd cmd) {
		// At most one of these three locals is set by any branch, so the checks at the end of the
		// method attach exactly one message or none.
		Integer result = null;
		WifiApInfoMessage.WifiApInfo wifiApInfo = null;
		WifiInfoMessage.WifiInfo wifiInfo = null;
		int cmdId = cmd.getCmdId();
		if (cmdId == SettingCmdEnum.OPEN_CLOSE_WIFI_AP.cmdId) {
			byte[] data = cmd.getData();
			wifiApInfo = new WifiApInfoMessage.WifiApInfo();
			String ssidPwd = new String(data, StandardCharsets.UTF_8).replace("{", "").replace("}", "");
			// A stripped reply of three characters or fewer, such as "{12}" becoming "12", is read
			// as a numeric error code rather than as network data.
			if (ssidPwd.length() <= 3) {
				// 表示返回的是错误码
				wifiApInfo.setStatus(0);
				wifiApInfo.setErrorCode(Integer.parseInt(ssidPwd));
			} else {
				wifiApInfo.setStatus(1);
				String[] split = ssidPwd.split(",");
				wifiApInfo.setSsid(split[0]);
				wifiApInfo.setPwd(split[1]);
				// This reply carries no encryption or hidden fields, so fixed values are filled
				// in; the GET_WIFI_AP_INFO branch reads them from the reply instead.
				wifiApInfo.setEncryptionType(2);
				wifiApInfo.setHidden(false);
				// The IP is taken from the last field, not from index 4, so it still lands
				// correctly if the reply has extra fields between hidden and ip.
				wifiApInfo.setIp(split[split.length - 1]);
			}
		} else if (cmdId == SettingCmdEnum.GET_WIFI_AP_INFO.cmdId) {
			byte[] data = cmd.getData();
			wifiApInfo = new WifiApInfoMessage.WifiApInfo();
			String ssidPwd = new String(data, StandardCharsets.UTF_8);
			// The "0" test runs on the raw text, before any braces are stripped.
			if (ssidPwd.equals("0")) {
				wifiApInfo.setStatus(0);
			} else {
				wifiApInfo.setStatus(1);
				// The expected order is ssid, pwd, encryption type, hidden flag, and the IP last.
				String[] split = ssidPwd.replace("{", "").replace("}", "").split(",");
				wifiApInfo.setSsid(split[0]);
				wifiApInfo.setPwd(split[1]);
				wifiApInfo.setEncryptionType(Integer.parseInt(split[2]));
				wifiApInfo.setHidden(Boolean.parseBoolean(split[3]));
				wifiApInfo.setIp(split[split.length - 1]);
			}
		} else if (cmdId == SettingCmdEnum.GET_WIFI_SWITCH_STATUS.cmdId) {
			// The byte is sign-extended, so a status byte of 0xFF arrives as -1, not 255.
			result = (int) cmd.getData()[0];
		} else if (cmdId == SettingCmdEnum.OPEN_OR_CLOSE_WIFI.cmdId) {
			result = (int) cmd.getData()[0];
		} else if (cmdId == SettingCmdEnum.GET_CONNECT_WIFI_INFO.cmdId) {
			byte[] data = cmd.getData();
			// Unlike the AP replies, no braces are stripped here; the fields are ssid, encryption
			// type and signal strength.
			String ssidInfo = new String(data, StandardCharsets.UTF_8);
			wifiInfo = new WifiInfoMessage.WifiInfo();
			if (ssidInfo.equals("0")) {
				wifiInfo.setStatus(0);
			} else {
				String[] split = ssidInfo.split(",");
				wifiInfo.setStatus(1);
				wifiInfo.setSsid(split[0]);
				wifiInfo.setEncryptionType(Integer.parseInt(split[1]));
				wifiInfo.setSignalStrength(Integer.parseInt(split[2]));
			}
		} else if (cmdId == SettingCmdEnum.DISCONNECT_WIFI.cmdId) {
			result = (int) cmd.getData()[0];
		} else if (cmdId == SettingCmdEnum.GET_WIFI_LIST.cmdId) {
			byte[] data = cmd.getData();
			String jsonSsidInfo = new String(data, StandardCharsets.UTF_8);
			ArrayList<WifiListMessage.WifiInfo> wifiList = new ArrayList<>();
			// A reply of "0" skips parsing, so an empty list is still delivered as the message.
			if (!jsonSsidInfo.equals("0")) {
				try {
					// If parsing fails partway, the entries already added stay in the list, the
					// error is logged, and that partial list is still sent as the message below.
					JSONArray jsonArray = new JSONArray(jsonSsidInfo);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						// ssid
						String ssid = jsonObject.getString("a");
						// signalStrength,saved,connect[,encryptionType]
						String wifiParams = jsonObject.getString("b");

						WifiListMessage.WifiInfo wifiInfo1 = new WifiListMessage.WifiInfo();
						wifiInfo1.setSsid(ssid);
						// An empty "b" value leaves the entry with only its ssid set and all other
						// fields at their defaults.
						if (!wifiParams.isEmpty()) {
							String[] split = wifiParams.split(",");
							wifiInfo1.setSignalStrength(Integer.parseInt(split[0]));
							wifiInfo1.setSaved(Integer.parseInt(split[1]));
							wifiInfo1.setConnect(Integer.parseInt(split[2]));
							// The encryption type is optional. For "-60,1,0" only three fields are
							// set, while "-60,1,0,2" also sets an encryption type of 2.
							if (split.length > 3) {
								wifiInfo1.setEncryptionType(Integer.parseInt(split[3]));
							}
						}
						wifiList.add(wifiInfo1);
					}
				} catch (JSONException e) {
					LogUtil.logError("parse wifi list fail:" + e.getMessage());
				}
			}
			cmd.setMessage(new WifiListMessage(cmd.getCmdId(), wifiList));
		} else if (cmdId == SettingCmdEnum.CONNECT_SAVED_WIFI.cmdId) {
			result = (int) cmd.getData()[0];
		} else if (cmdId == SettingCmdEnum.ADD_WIFI.cmdId) {
			result = (int) cmd.getData()[0];
		} else if (cmdId == SettingCmdEnum.REMOVE_SAVED_WIFI.cmdId) {
			result = (int) cmd.getData()[0];
		} else if (cmdId == SettingCmdEnum.SET_CUSTOMIZE_WIFI_AP_INFO.cmdId) {
			result = (int) cmd.getData()[0];
		} else if (cmdId == SettingCmdEnum.GET_CUSTOMIZE_WIFI_AP_INFO.cmdId) {
			byte[] data = cmd.getData();
			String ssidInfo = new String(data, StandardCharsets.UTF_8);
			CustomizeWifiApInfoMessage.WifiApInfo customizeWifiApInfo = new CustomizeWifiApInfoMessage.WifiApInfo();
			// On "0" the info object is sent with no ssid or pwd set, rather than with no message
			// at all.
			if (!ssidInfo.equals("0")) {
				String[] split = ssidInfo.split(",");
				customizeWifiApInfo.setSsid(split[0]);
				customizeWifiApInfo.setPwd(split[1]);
			}
			cmd.setMessage(new CustomizeWifiApInfoMessage(cmd.getCmdId(), customizeWifiApInfo));
		}
		// These checks run only after the branch chain has finished, so each branch only needs to
		// fill its local variable.
		if (wifiApInfo != null) {
			cmd.setMessage(new WifiApInfoMessage(cmdId, wifiApInfo));
		}
		if (result != null) {
			// Status results are handed to the inherited assignMessage instead of being wrapped
			// here.
			assignMessage(cmd, result);
		}
		if (wifiInfo != null) {
			cmd.setMessage(new WifiInfoMessage(cmdId, wifiInfo));
		}
	}
}
