/*
 * Builds typed requests for the glasses' setting commands. Each method picks a SettingCmdEnum
 * command id and encodes its arguments as a byte payload: booleans as int 1 or 0 through
 * int2Bytes, text and numbers-as-text through string2Bytes, or null when the command takes no
 * arguments. It then passes the id and payload to createRequest from BaseServiceWorker. The type
 * argument of each returned IRequest states the result the caller expects. For the Wi-Fi commands,
 * the replies are decoded by WifiTaskHolder under the same command ids. The class has no fields of
 * its own, so its methods can be called in any order.
 */
package com.lanbevel.sxaiglasses.services.setting.worker;

import com.lanbevel.sxaiglasses.core.worker.impl.BaseServiceWorker;
import com.lanbevel.sxaiglasses.looper.request.IRequest;
import com.lanbevel.sxaiglasses.services.setting.data.CustomizeWifiApInfoMessage;
import com.lanbevel.sxaiglasses.services.setting.data.DistanceSensorParamsMessage;
import com.lanbevel.sxaiglasses.services.setting.data.SettingCmdEnum;
import com.lanbevel.sxaiglasses.services.setting.data.WifiApInfoMessage;
import com.lanbevel.sxaiglasses.services.setting.data.WifiInfoMessage;
import com.lanbevel.sxaiglasses.services.setting.data.WifiListMessage;

import java.util.List;

public class SettingServiceWorker extends BaseServiceWorker {
	public IRequest<List<WifiListMessage.WifiInfo>> getWifiList() {
		// The reply is parsed as a JSON array by WifiTaskHolder; a reply of "0" yields an empty
		// list.
		return createRequest(SettingCmdEnum.GET_WIFI_LIST.cmdId, null);
	}

	public IRequest<WifiInfoMessage.WifiInfo> getConnectWifiInfo() {
		return createRequest(SettingCmdEnum.GET_CONNECT_WIFI_INFO.cmdId, null);
	}

	public IRequest<Integer> getWifiSwitchStatus() {
		return createRequest(SettingCmdEnum.GET_WIFI_SWITCH_STATUS.cmdId, null);
	}

	public IRequest<Integer> openOrCloseWifi(boolean open) {
		// The boolean travels as an int, 1 for open and 0 for close, through int2Bytes.
		byte[] params = int2Bytes(open ? 1 : 0);
		return createRequest(SettingCmdEnum.OPEN_OR_CLOSE_WIFI.cmdId, params);
	}

	public IRequest<Integer> connectSavedWifi(String ssid) {
		// The ssid is sent as plain text with no separator, so it identifies the saved network on
		// its own.
		byte[] params = string2Bytes(ssid);
		return createRequest(SettingCmdEnum.CONNECT_SAVED_WIFI.cmdId, params);
	}

	public IRequest<Integer> disconnectWifi() {
		return createRequest(SettingCmdEnum.DISCONNECT_WIFI.cmdId, null);
	}

	public IRequest<Integer> removeSavedWifi(String ssid) {
		byte[] params = string2Bytes(ssid);
		return createRequest(SettingCmdEnum.REMOVE_SAVED_WIFI.cmdId, params);
	}

	public IRequest<Integer> addWifi(String ssid, String pwd) {
		// A missing password is replaced by "0" so the payload always has two comma-separated
		// fields; for example, addWifi("Home", null) sends "Home,0".
		if (pwd == null || pwd.isEmpty()) {
			pwd = "0";
		}
		// The payload is joined by a comma with no escaping, so a comma inside the ssid would
		// split into an extra field.
		String ssidPwd = ssid + "," + pwd;
		byte[] params = string2Bytes(ssidPwd);
		return createRequest(SettingCmdEnum.ADD_WIFI.cmdId, params);
	}

	public IRequest<WifiApInfoMessage.WifiApInfo> openOrCloseWifiAp(boolean open) {
		// The reply is either a short error code or the ssid, password and IP of the hotspot.
		byte[] params = int2Bytes(open ? 1 : 0);
		return createRequest(SettingCmdEnum.OPEN_CLOSE_WIFI_AP.cmdId, params);
	}

	public IRequest<WifiApInfoMessage.WifiApInfo> getWifiApInfo() {
		return createRequest(SettingCmdEnum.GET_WIFI_AP_INFO.cmdId, null);
	}

	public IRequest<String> getWifiP2pIpAddress(String localIp, String wlan0Ip) {
		String ipAddress = localIp + "," + wlan0Ip;
		byte[] params = string2Bytes(ipAddress);
		return createRequest(SettingCmdEnum.GET_WIFI_P2P_IP_ADDRESS.cmdId, params);
	}

	public IRequest<Integer> setCustomizeWifiApInfo(String ssid, String pwd) {
		byte[] params = null;
		String str = null;
		// The payload is built only when both values are non-empty. For ssid "Ap" with pwd "",
		// params stays null and the command is sent with no payload.
		if (ssid != null && !ssid.isEmpty() && pwd != null && !pwd.isEmpty()) {
			str = ssid + "," + pwd;
		}
		if (str != null) {
			params = string2Bytes(str);
		}
		return createRequest(SettingCmdEnum.SET_CUSTOMIZE_WIFI_AP_INFO.cmdId, params);
	}

	public IRequest<CustomizeWifiApInfoMessage.WifiApInfo> getCustomizeWifiApInfo() {
		return createRequest(SettingCmdEnum.GET_CUSTOMIZE_WIFI_AP_INFO.cmdId, null);
	}

	public IRequest<Integer> enableWifiP2P(boolean enable) {
		byte[] params = int2Bytes(enable ? 1 : 0);
		return createRequest(SettingCmdEnum.ENABLE_WIFI_P2P.cmdId, params);
	}

	public IRequest<Boolean> enableWearDeepSleepMode(boolean enable) {
		byte[] params = int2Bytes(enable ? 1 : 0);
		return createRequest(SettingCmdEnum.ENABLE_WEAR_DEEP_SLEEP_MODE.cmdId, params);
	}

	public IRequest<Boolean> isEnableWearDeepSleepMode() {
		return createRequest(SettingCmdEnum.IS_ENABLE_WEAR_DEEP_SLEEP_MODE.cmdId, null);
	}

	/**
	 * The caller's value is passed through int2Bytes unchanged.
	 */
	public IRequest<Boolean> calibrationWear(int random) {
		return createRequest(SettingCmdEnum.CALIBRATION_WEAR.cmdId, int2Bytes(random));
	}

	public IRequest<String> getGlassesName() {
		return createRequest(SettingCmdEnum.GET_GLASSES_NAME.cmdId, null);
	}

	public IRequest<Integer> setGlassesName(String glassesName) {
		// The name is sent as text through string2Bytes.
		byte[] params = string2Bytes(glassesName);
		return createRequest(SettingCmdEnum.SET_GLASSES_NAME.cmdId, params);
	}

	public IRequest<Integer> enableCheckWearStatus(boolean enable) {
		return createRequest(SettingCmdEnum.SET_GLASSES_CHECK_WEAR_STATUS.cmdId, int2Bytes(enable ? 1 : 0));
	}

	public IRequest<Integer> getCheckWearStatus() {
		return createRequest(SettingCmdEnum.GET_GLASSES_CHECK_WEAR_STATUS.cmdId, null);
	}

	public IRequest<Integer> getMotherboardTemperature() {
		return createRequest(SettingCmdEnum.GET_MOTHERBOARD_TEMPERATURE.cmdId, null);
	}

	public IRequest<Integer> getBatteryTemperature() {
		return createRequest(SettingCmdEnum.GET_BATTERY_TEMPERATURE.cmdId, null);
	}

	public IRequest<Boolean> shutdown() {
		return createRequest(SettingCmdEnum.SHUTDOWN.cmdId, null);
	}

	public IRequest<Boolean> reboot() {
		return createRequest(SettingCmdEnum.REBOOT.cmdId, null);
	}

	public IRequest<Boolean> setLightSleepTime(int lightSleepTime) {
		// Unlike brightness, the sleep time is sent as decimal text, so 30 travels as the string
		// "30" rather than as int2Bytes output.
		String lightSleepTimeStr = String.valueOf(lightSleepTime);
		byte[] params = string2Bytes(lightSleepTimeStr);
		return createRequest(SettingCmdEnum.SET_LIGHT_SLEEP_IME.cmdId, params);
	}

	public IRequest<Integer> getLightSleepTime() {
		return createRequest(SettingCmdEnum.GET_LIGHT_SLEEP_IME.cmdId, null);
	}

	public IRequest<Boolean> setDeepSleepTime(int deepSleepTime) {
		// The deep sleep time is encoded as decimal text in the same way as setLightSleepTime.
		String deepSleepTimeStr = String.valueOf(deepSleepTime);
		byte[] params = string2Bytes(deepSleepTimeStr);
		return createRequest(SettingCmdEnum.SET_DEEP_SLEEP_IME.cmdId, params);
	}

	public IRequest<Integer> getDeepSleepTime() {
		return createRequest(SettingCmdEnum.GET_DEEP_SLEEP_IME.cmdId, null);
	}

	public IRequest<Integer> setSystemTime(long timeStamp, String timeZone) {
		// Without a time zone, only the timestamp digits are sent. With one, the payload becomes
		// "timestamp,zone"; for example, setSystemTime(1000, "UTC") sends "1000,UTC".
		String time = String.valueOf(timeStamp);
		if (timeZone != null && !timeZone.isEmpty()) {
			time = timeStamp + "," + timeZone;
		}
		return createRequest(SettingCmdEnum.SET_SYSTEM_TIME.cmdId, string2Bytes(time));
	}

	public IRequest<Boolean> setScreenBrightness(int brightness) {
		// Brightness goes through int2Bytes with no range check here, so any int the caller passes
		// is sent as is.
		return createRequest(SettingCmdEnum.SET_SCREEN_BRIGHTNESS.cmdId, int2Bytes(brightness));
	}

	public IRequest<Integer> getScreenBrightness() {
		return createRequest(SettingCmdEnum.GET_SCREEN_BRIGHTNESS.cmdId, null);
	}

	public IRequest<Integer> getBluetoothPairStatus() {
		return createRequest(SettingCmdEnum.GET_BLUETOOTH_PAIR_STATUS.cmdId, null);
	}

	public IRequest<Boolean> deleteBluetoothPairRecord() {
		return createRequest(SettingCmdEnum.DELETE_BLUETOOTH_PAIR_RECORD.cmdId, null);
	}

	public IRequest<Integer> setAutoLockContactsSwitchStatus(int status) {
		// The status value is forwarded unchanged, so the caller chooses its encoding.
		return createRequest(SettingCmdEnum.SET_AUTO_LOCK_CONTACTS_SWITCH_STATUS.cmdId, int2Bytes(status));
	}

	public IRequest<Integer> getAutoLockContactsSwitchStatus() {
		return createRequest(SettingCmdEnum.GET_AUTO_LOCK_CONTACTS_SWITCH_STATUS.cmdId, null);
	}

	public IRequest<Long> getAvailableMemorySpace() {
		return createRequest(SettingCmdEnum.GET_AVAILABLE_MEMORY_SPACE.cmdId, null);
	}

	public IRequest<Boolean> calibrateDistanceSensor(int distance) {
		// The distance is sent as an int through int2Bytes.
		return createRequest(SettingCmdEnum.CALIBRATE_DISTANCE_SENSOR.cmdId, int2Bytes(distance));
	}

	public IRequest<DistanceSensorParamsMessage.DistanceSensorParamsInfo> getDistanceSensorParams() {
		return createRequest(SettingCmdEnum.GET_DISTANCE_SENSOR_PARAMS.cmdId, null);
	}

	/**
	 * 打开或关闭ADB调试
	 *
	 * @param enableUsbDebug 是否打开ADB调试功能
	 */
	public IRequest<Integer> enableADB(boolean enableUsbDebug) {
		return createRequest(SettingCmdEnum.ENABLE_ADB.cmdId, int2Bytes(enableUsbDebug ? 1 : 0));
	}

	public IRequest<Boolean> getAdbEnableStatus() {
		return createRequest(SettingCmdEnum.GET_ADB_ENABLE_STATUS.cmdId, null);
	}

	/**
	 * 检测当前OTA版本是否支持升级
	 */
	public IRequest<Integer> checkSupportUpgradeOTA(String ota) {
		// The OTA identifier is sent as text for the device to check.
		return createRequest(SettingCmdEnum.CHECK_SUPPORT_UPGRADE_OTA.cmdId, string2Bytes(ota));
	}

	/**
	 * 启动OTA升级
	 */
	public IRequest<Integer> startUpgradeOTA() {
		return createRequest(SettingCmdEnum.START_UPGRADE_OTA.cmdId, null);
	}
}
