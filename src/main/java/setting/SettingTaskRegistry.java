package setting;

import android.content.Context;
import android.util.SparseArray;

import com.lanbevel.sxaiglasses.services.setting.data.SettingCmdEnum;
import com.lanbevel.sxaiglasses.services.setting.holder.BluetoothTaskHolder;
import com.lanbevel.sxaiglasses.services.setting.holder.BrightnessTaskHolder;
import com.lanbevel.sxaiglasses.services.setting.holder.DistanceSensorTaskHolder;
import com.lanbevel.sxaiglasses.services.setting.holder.GlassesTaskHolder;
import com.lanbevel.sxaiglasses.services.setting.holder.P2PTaskHolder;
import com.lanbevel.sxaiglasses.services.setting.holder.SleepTaskHolder;
import com.lanbevel.sxaiglasses.services.setting.holder.WifiTaskHolder;

import task.TaskRegistry;

import util.Instances;

/**
 * Maps each setting command id to its holder. Several ids share one holder class (Bluetooth,
 * Glasses, Wifi, Sleep, Brightness, DistanceSensor, P2P), so that holder has to tell the commands
 * apart by cmdId itself.
 */
public final class SettingTaskRegistry extends TaskRegistry {
    @Override
    public final void init(Context context) {
        // A fresh map on each init replaces any earlier registrations. A SettingCmdEnum entry with
        // no line here is never registered, and SparseArray.get returns null for its id.
        this.taskHolders = new SparseArray<>();
        // Key order does not matter because lookup is by id. If two enum entries had the same
        // cmdId, the later put would silently replace the earlier holder.
        this.taskHolders.put(SettingCmdEnum.GET_BLUETOOTH_PAIR_STATUS.cmdId, Instances.get(BluetoothTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.DELETE_BLUETOOTH_PAIR_RECORD.cmdId, Instances.get(BluetoothTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_GLASSES_CHECK_WEAR_STATUS.cmdId, Instances.get(GlassesTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.SET_GLASSES_CHECK_WEAR_STATUS.cmdId, Instances.get(GlassesTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_GLASSES_NAME.cmdId, Instances.get(GlassesTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.SET_GLASSES_NAME.cmdId, Instances.get(GlassesTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_AUTO_LOCK_CONTACTS_SWITCH_STATUS.cmdId, Instances.get(GlassesTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.SET_AUTO_LOCK_CONTACTS_SWITCH_STATUS.cmdId, Instances.get(GlassesTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.SET_SYSTEM_TIME.cmdId, Instances.get(GlassesTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.START_UPGRADE_OTA.cmdId, Instances.get(GlassesTaskHolder.class));
        // The Wifi group covers both station commands (switch, scan, connect, saved networks) and
        // access point commands (open/close, info, customised info).
        this.taskHolders.put(SettingCmdEnum.OPEN_CLOSE_WIFI_AP.cmdId, Instances.get(WifiTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_WIFI_AP_INFO.cmdId, Instances.get(WifiTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_WIFI_SWITCH_STATUS.cmdId, Instances.get(WifiTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.OPEN_OR_CLOSE_WIFI.cmdId, Instances.get(WifiTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_CONNECT_WIFI_INFO.cmdId, Instances.get(WifiTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.DISCONNECT_WIFI.cmdId, Instances.get(WifiTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_WIFI_LIST.cmdId, Instances.get(WifiTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.CONNECT_SAVED_WIFI.cmdId, Instances.get(WifiTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.ADD_WIFI.cmdId, Instances.get(WifiTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.REMOVE_SAVED_WIFI.cmdId, Instances.get(WifiTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.SET_CUSTOMIZE_WIFI_AP_INFO.cmdId, Instances.get(WifiTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_CUSTOMIZE_WIFI_AP_INFO.cmdId, Instances.get(WifiTaskHolder.class));
        // Power, memory, adb, temperature, OTA check and wear calibration go back to the Glasses
        // holder after the Wifi group.
        this.taskHolders.put(SettingCmdEnum.SHUTDOWN.cmdId, Instances.get(GlassesTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.REBOOT.cmdId, Instances.get(GlassesTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_AVAILABLE_MEMORY_SPACE.cmdId, Instances.get(GlassesTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.ENABLE_ADB.cmdId, Instances.get(GlassesTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_ADB_ENABLE_STATUS.cmdId, Instances.get(GlassesTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_BATTERY_TEMPERATURE.cmdId, Instances.get(GlassesTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.CHECK_SUPPORT_UPGRADE_OTA.cmdId, Instances.get(GlassesTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_MOTHERBOARD_TEMPERATURE.cmdId, Instances.get(GlassesTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.CALIBRATION_WEAR.cmdId, Instances.get(GlassesTaskHolder.class));
        // Light and deep sleep times and the wear deep-sleep switch all go to the Sleep holder.
        this.taskHolders.put(SettingCmdEnum.SET_LIGHT_SLEEP_IME.cmdId, Instances.get(SleepTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_LIGHT_SLEEP_IME.cmdId, Instances.get(SleepTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.SET_DEEP_SLEEP_IME.cmdId, Instances.get(SleepTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_DEEP_SLEEP_IME.cmdId, Instances.get(SleepTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.ENABLE_WEAR_DEEP_SLEEP_MODE.cmdId, Instances.get(SleepTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.IS_ENABLE_WEAR_DEEP_SLEEP_MODE.cmdId, Instances.get(SleepTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_SCREEN_BRIGHTNESS.cmdId, Instances.get(BrightnessTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.SET_SCREEN_BRIGHTNESS.cmdId, Instances.get(BrightnessTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.CALIBRATE_DISTANCE_SENSOR.cmdId, Instances.get(DistanceSensorTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_DISTANCE_SENSOR_PARAMS.cmdId, Instances.get(DistanceSensorTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.ENABLE_WIFI_P2P.cmdId, Instances.get(P2PTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_WIFI_P2P_IP_ADDRESS.cmdId, Instances.get(P2PTaskHolder.class));
    }
}
