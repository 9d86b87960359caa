/*
 * Builds the table that maps glasses command ids to holder providers, which
 * BaseTaskAdapter.assignJobs reads to dispatch each command. Several ids share one holder class.
 * SystemInfoHolder serves firmware, system version, model, serial number and factory reset.
 * DeviceInfoTaskHolder serves LED, camera, microphone, deep sleep and expanded status.
 * GlassesInfoTaskHolder serves wear status and protocol version, BatteryInfoTaskHolder serves
 * battery value and status, and AudioFormatTaskHolder serves the four audio format commands.
 * BluetoothTaskHolder and WifiTaskHolder serve one id each. Each entry holds a provider from
 * TaskHolderFactory.providerFor, and assignJobs calls create on it for every command it
 * dispatches.
 */
package glasses;

import android.content.Context;
import android.util.SparseArray;

import com.lanbevel.sxaiglasses.services.glasses.data.GlassesCmdEnum;
import com.lanbevel.sxaiglasses.services.glasses.holder.AudioFormatTaskHolder;
import com.lanbevel.sxaiglasses.services.glasses.holder.BatteryInfoTaskHolder;
import com.lanbevel.sxaiglasses.services.glasses.holder.BluetoothTaskHolder;
import com.lanbevel.sxaiglasses.services.glasses.holder.DeviceInfoTaskHolder;
import com.lanbevel.sxaiglasses.services.glasses.holder.GlassesInfoTaskHolder;
import com.lanbevel.sxaiglasses.services.glasses.holder.SystemInfoHolder;
import com.lanbevel.sxaiglasses.services.glasses.holder.WifiTaskHolder;

import base.BaseTaskAdapter;
import jalvetix.TaskHolderFactory;

/*
眼镜指令适配器
 */
public final class GlassesTaskAdapter extends BaseTaskAdapter {

    /**
     * Must run before any assignJobs call, since dispatch reads taskHolders. The Context argument
     * is not used. Calling init again builds a new table, and all earlier registrations are
     * dropped.
     */
    @Override
    public final void init(Context context) {
        // SparseArray keys on plain ints. If two enum entries shared a cmdId, the later put would
        // replace the earlier one, so each entry's id decides which holder runs. An id left out
        // here reaches the "no task holder found" log in assignJobs rather than any handler.
        taskHolders = new SparseArray<>();
        //获取固件版本
        taskHolders.put(GlassesCmdEnum.GET_FIRMWARE_VERSION.cmdId, TaskHolderFactory.providerFor(SystemInfoHolder.class));
        // 获取系统版本
        taskHolders.put(GlassesCmdEnum.GET_SYSTEM_VERSION.cmdId, TaskHolderFactory.providerFor(SystemInfoHolder.class));
        // 获取设备型号
        taskHolders.put(GlassesCmdEnum.GET_GLASSES_MODEL.cmdId, TaskHolderFactory.providerFor(SystemInfoHolder.class));
        // 获取设备序列号
        taskHolders.put(GlassesCmdEnum.GET_SERIAL_NUMBER.cmdId, TaskHolderFactory.providerFor(SystemInfoHolder.class));
        // 恢复出厂设置
        taskHolders.put(GlassesCmdEnum.GLASSES_ENTER_RESTORE_FACTORY.cmdId, TaskHolderFactory.providerFor(SystemInfoHolder.class));
        // 获取眼镜佩戴状态
        taskHolders.put(GlassesCmdEnum.GET_GLASSES_WEAR_STATUS.cmdId, TaskHolderFactory.providerFor(GlassesInfoTaskHolder.class));
        // 获取LED灯状态
        taskHolders.put(GlassesCmdEnum.GET_LED_STATUS.cmdId, TaskHolderFactory.providerFor(DeviceInfoTaskHolder.class));
        // 获取摄像头状态
        taskHolders.put(GlassesCmdEnum.GET_CAMERA_STATUS.cmdId, TaskHolderFactory.providerFor(DeviceInfoTaskHolder.class));
        // 获取麦克风状态
        taskHolders.put(GlassesCmdEnum.GET_MICROPHONE_STATUS.cmdId, TaskHolderFactory.providerFor(DeviceInfoTaskHolder.class));
        // 获取蓝牙地址
        taskHolders.put(GlassesCmdEnum.GET_BLUETOOTH_ADDRESS.cmdId, TaskHolderFactory.providerFor(BluetoothTaskHolder.class));
        // 获取电池容量
        taskHolders.put(GlassesCmdEnum.GET_BATTERY_VALUE.cmdId, TaskHolderFactory.providerFor(BatteryInfoTaskHolder.class));
        // 获取电池状态
        taskHolders.put(GlassesCmdEnum.GET_BATTERY_STATUS.cmdId, TaskHolderFactory.providerFor(BatteryInfoTaskHolder.class));
        // 获取眼镜协议版本号
        taskHolders.put(GlassesCmdEnum.GLASSES_PROTOCOL_VERSION.cmdId, TaskHolderFactory.providerFor(GlassesInfoTaskHolder.class));
        // 进入深度睡眠
        taskHolders.put(GlassesCmdEnum.GLASSES_ENTER_DEEP_SLEEP.cmdId, TaskHolderFactory.providerFor(DeviceInfoTaskHolder.class));
        // 获取扩展状态
        taskHolders.put(GlassesCmdEnum.GET_GLASSES_EXPAND_STATUS.cmdId, TaskHolderFactory.providerFor(DeviceInfoTaskHolder.class));
        // 检查网络可用
        taskHolders.put(GlassesCmdEnum.CHECK_NETWORK_IS_AVAILABLE.cmdId, TaskHolderFactory.providerFor(WifiTaskHolder.class));

        // 获取录音格式列表
        taskHolders.put(GlassesCmdEnum.GET_AUDIO_RECORD_FORMAT_LIST.cmdId, TaskHolderFactory.providerFor(AudioFormatTaskHolder.class));
        // 设置录音格式
        taskHolders.put(GlassesCmdEnum.SET_AUDIO_RECORD_FORMAT.cmdId, TaskHolderFactory.providerFor(AudioFormatTaskHolder.class));
        // 获取音频播放格式列表
        taskHolders.put(GlassesCmdEnum.GET_AUDIO_PLAY_FORMAT_LIST.cmdId, TaskHolderFactory.providerFor(AudioFormatTaskHolder.class));
        // 设置音频播放格式
        taskHolders.put(GlassesCmdEnum.SET_AUDIO_PLAY_FORMAT.cmdId, TaskHolderFactory.providerFor(AudioFormatTaskHolder.class));
    }
}
