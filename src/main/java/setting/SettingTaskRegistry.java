/*
 * Builds the table that maps each setting command id to a provider for its task holder class,
 * storing it in the taskHolders field inherited from BaseTaskAdapter. Most holder classes here
 * serve several ids; GlassesTaskHolder and WifiTaskHolder each cover many. init allocates a new
 * SparseArray on each call, so a repeat call replaces the whole table.
 */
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

import base.BaseTaskAdapter;

import jalvetix.TaskHolderFactory;

public final class SettingTaskRegistry extends BaseTaskAdapter {
    @Override
    public final void init(Context context) {
        // Keys are integer cmdId values. SparseArray.put overwrites an existing key, so if two
        // constants shared an id, the later line would decide which holder serves it.
        this.taskHolders = new SparseArray<>();
        // Pair status query and pair record deletion both resolve to BluetoothTaskHolder.
        this.taskHolders.put(SettingCmdEnum.GET_BLUETOOTH_PAIR_STATUS.cmdId, TaskHolderFactory.providerFor(BluetoothTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.DELETE_BLUETOOTH_PAIR_RECORD.cmdId, TaskHolderFactory.providerFor(BluetoothTaskHolder.class));
        // Wear detection, device name, the auto lock contacts switch, system time and OTA start
        // all resolve to GlassesTaskHolder. More GlassesTaskHolder ids follow after the Wi-Fi
        // block.
        this.taskHolders.put(SettingCmdEnum.GET_GLASSES_CHECK_WEAR_STATUS.cmdId, TaskHolderFactory.providerFor(GlassesTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.SET_GLASSES_CHECK_WEAR_STATUS.cmdId, TaskHolderFactory.providerFor(GlassesTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_GLASSES_NAME.cmdId, TaskHolderFactory.providerFor(GlassesTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.SET_GLASSES_NAME.cmdId, TaskHolderFactory.providerFor(GlassesTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_AUTO_LOCK_CONTACTS_SWITCH_STATUS.cmdId, TaskHolderFactory.providerFor(GlassesTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.SET_AUTO_LOCK_CONTACTS_SWITCH_STATUS.cmdId, TaskHolderFactory.providerFor(GlassesTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.SET_SYSTEM_TIME.cmdId, TaskHolderFactory.providerFor(GlassesTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.START_UPGRADE_OTA.cmdId, TaskHolderFactory.providerFor(GlassesTaskHolder.class));
        // Twelve Wi-Fi ids all resolve to WifiTaskHolder. They cover the access point, the station
        // connection, saved networks and customized AP info.
        this.taskHolders.put(SettingCmdEnum.OPEN_CLOSE_WIFI_AP.cmdId, TaskHolderFactory.providerFor(WifiTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_WIFI_AP_INFO.cmdId, TaskHolderFactory.providerFor(WifiTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_WIFI_SWITCH_STATUS.cmdId, TaskHolderFactory.providerFor(WifiTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.OPEN_OR_CLOSE_WIFI.cmdId, TaskHolderFactory.providerFor(WifiTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_CONNECT_WIFI_INFO.cmdId, TaskHolderFactory.providerFor(WifiTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.DISCONNECT_WIFI.cmdId, TaskHolderFactory.providerFor(WifiTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_WIFI_LIST.cmdId, TaskHolderFactory.providerFor(WifiTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.CONNECT_SAVED_WIFI.cmdId, TaskHolderFactory.providerFor(WifiTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.ADD_WIFI.cmdId, TaskHolderFactory.providerFor(WifiTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.REMOVE_SAVED_WIFI.cmdId, TaskHolderFactory.providerFor(WifiTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.SET_CUSTOMIZE_WIFI_AP_INFO.cmdId, TaskHolderFactory.providerFor(WifiTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_CUSTOMIZE_WIFI_AP_INFO.cmdId, TaskHolderFactory.providerFor(WifiTaskHolder.class));
        // Shutdown, reboot, memory, ADB, temperature, the OTA support check and wear calibration
        // resume the GlassesTaskHolder group. Registration order has no effect unless ids collide.
        this.taskHolders.put(SettingCmdEnum.SHUTDOWN.cmdId, TaskHolderFactory.providerFor(GlassesTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.REBOOT.cmdId, TaskHolderFactory.providerFor(GlassesTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_AVAILABLE_MEMORY_SPACE.cmdId, TaskHolderFactory.providerFor(GlassesTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.ENABLE_ADB.cmdId, TaskHolderFactory.providerFor(GlassesTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_ADB_ENABLE_STATUS.cmdId, TaskHolderFactory.providerFor(GlassesTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_BATTERY_TEMPERATURE.cmdId, TaskHolderFactory.providerFor(GlassesTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.CHECK_SUPPORT_UPGRADE_OTA.cmdId, TaskHolderFactory.providerFor(GlassesTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_MOTHERBOARD_TEMPERATURE.cmdId, TaskHolderFactory.providerFor(GlassesTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.CALIBRATION_WEAR.cmdId, TaskHolderFactory.providerFor(GlassesTaskHolder.class));
        // Six ids resolve to SleepTaskHolder: the light and deep sleep getters and setters, plus
        // the wear deep sleep mode switch and its query.
        this.taskHolders.put(SettingCmdEnum.SET_LIGHT_SLEEP_IME.cmdId, TaskHolderFactory.providerFor(SleepTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_LIGHT_SLEEP_IME.cmdId, TaskHolderFactory.providerFor(SleepTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.SET_DEEP_SLEEP_IME.cmdId, TaskHolderFactory.providerFor(SleepTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_DEEP_SLEEP_IME.cmdId, TaskHolderFactory.providerFor(SleepTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.ENABLE_WEAR_DEEP_SLEEP_MODE.cmdId, TaskHolderFactory.providerFor(SleepTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.IS_ENABLE_WEAR_DEEP_SLEEP_MODE.cmdId, TaskHolderFactory.providerFor(SleepTaskHolder.class));
        // Brightness get and set share BrightnessTaskHolder.
        this.taskHolders.put(SettingCmdEnum.GET_SCREEN_BRIGHTNESS.cmdId, TaskHolderFactory.providerFor(BrightnessTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.SET_SCREEN_BRIGHTNESS.cmdId, TaskHolderFactory.providerFor(BrightnessTaskHolder.class));
        // Distance sensor calibration and the parameter query share DistanceSensorTaskHolder.
        this.taskHolders.put(SettingCmdEnum.CALIBRATE_DISTANCE_SENSOR.cmdId, TaskHolderFactory.providerFor(DistanceSensorTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_DISTANCE_SENSOR_PARAMS.cmdId, TaskHolderFactory.providerFor(DistanceSensorTaskHolder.class));
        // Wi-Fi P2P enable and the IP address query share P2PTaskHolder. SparseArray.get returns
        // null for any id not registered in this table.
        this.taskHolders.put(SettingCmdEnum.ENABLE_WIFI_P2P.cmdId, TaskHolderFactory.providerFor(P2PTaskHolder.class));
        this.taskHolders.put(SettingCmdEnum.GET_WIFI_P2P_IP_ADDRESS.cmdId, TaskHolderFactory.providerFor(P2PTaskHolder.class));
    }
}
