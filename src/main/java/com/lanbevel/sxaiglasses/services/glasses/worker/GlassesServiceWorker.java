/*
 * Builds request objects for the glasses' own status queries, audio format settings and event
 * subscriptions, each keyed by a GlassesCmdEnum command id. Every query method passes its id to
 * the inherited createRequest with a null payload, so the id alone selects what is asked for, and
 * the generic type on the return signature states the reply type the caller expects. The two audio
 * format setters first pack their four arguments into one comma-separated string and turn it into
 * bytes with string2Bytes before building the request. The two subscribe methods go through
 * createSubscribeDataRequest instead and take no payload.
 */
package com.lanbevel.sxaiglasses.services.glasses.worker;

import com.lanbevel.sxaiglasses.core.worker.impl.BaseServiceWorker;
import com.lanbevel.sxaiglasses.looper.request.IRequest;
import com.lanbevel.sxaiglasses.services.glasses.data.AudioFormatListMessage;
import com.lanbevel.sxaiglasses.services.glasses.data.GlassesCmdEnum;

import java.util.List;

/**
 * 服务工作者
 */
public class GlassesServiceWorker extends BaseServiceWorker {

    /**
     * 检查网络是否可用
     *
     * @return true：可用， false：不可用
     */
    public IRequest<Boolean> checkNetworkIsAvailable() {
        return createRequest(GlassesCmdEnum.CHECK_NETWORK_IS_AVAILABLE.cmdId, null);
    }

    /**
     * 获取支持的音频播放格式
     *
     * @return 支持的音频播放格式列表
     */
    public IRequest<List<AudioFormatListMessage.AudioFormatInfo>> getAudioPlayFormatList() {
        return createRequest(GlassesCmdEnum.GET_AUDIO_PLAY_FORMAT_LIST.cmdId, null);
    }

    /**
     * 获取支持的音频录制格式
     *
     * @return 支持的音频录制格式列表
     */
    public IRequest<List<AudioFormatListMessage.AudioFormatInfo>> getAudioRecordFormatList() {
        return createRequest(GlassesCmdEnum.GET_AUDIO_RECORD_FORMAT_LIST.cmdId, null);
    }

    /**
     * 获取电池状态
     *
     * @return 电池状态
     */
    public IRequest<Integer> getBatteryStatus() {
        return createRequest(GlassesCmdEnum.GET_BATTERY_STATUS.cmdId, null);
    }

    /**
     * 获取电池电量
     *
     * @return 电池电量
     */
    public IRequest<Integer> getBatteryValue() {
        return createRequest(GlassesCmdEnum.GET_BATTERY_VALUE.cmdId, null);
    }

    /**
     * 获取智能眼镜蓝牙Mac地址
     *
     * @return 智能眼镜蓝牙Mac地址
     */
    public IRequest<String> getBluetoothAddress() {
        return createRequest(GlassesCmdEnum.GET_BLUETOOTH_ADDRESS.cmdId, null);
    }

    /**
     * 获取摄像头状态
     *
     * @return 摄像头状态
     */
    public IRequest<Integer> getCameraStatus() {
        return createRequest(GlassesCmdEnum.GET_CAMERA_STATUS.cmdId, null);
    }

    /**
     * 获取固件版本
     *
     * @return 固件版本
     */
    public IRequest<String> getFirmwareVersion() {
        return createRequest(GlassesCmdEnum.GET_FIRMWARE_VERSION.cmdId, null);
    }

    /**
     * 获取智能眼镜展开状态
     *
     * @return true：展开， false：未展开
     */
    public IRequest<Boolean> getGlassesExpandStatus() {
        return createRequest(GlassesCmdEnum.GET_GLASSES_EXPAND_STATUS.cmdId, null);
    }

    /**
     * 获取智能眼镜型号
     *
     * @return 智能眼镜型号
     */
    public IRequest<String> getGlassesModel() {
        return createRequest(GlassesCmdEnum.GET_GLASSES_MODEL.cmdId, null);
    }

    /**
     * 获取智能眼镜佩戴状态
     *
     * @return 佩戴状态
     */
    public IRequest<Integer> getGlassesWearStatus() {
        return createRequest(GlassesCmdEnum.GET_GLASSES_WEAR_STATUS.cmdId, null);
    }

    /**
     * 获取LED状态
     *
     * @return LED状态
     */
    public IRequest<Integer> getLedStatus() {
        return createRequest(GlassesCmdEnum.GET_LED_STATUS.cmdId, null);
    }

    /**
     * 获取麦克风状态
     *
     * @return 麦克风状态
     */
    public IRequest<Integer> getMicrophoneStatus() {
        return createRequest(GlassesCmdEnum.GET_MICROPHONE_STATUS.cmdId, null);
    }

    /**
     * 获取序列号
     *
     * @return 序列号
     */
    public IRequest<String> getSerialNumber() {
        return createRequest(GlassesCmdEnum.GET_SERIAL_NUMBER.cmdId, null);
    }

    /**
     * 获取系统版本
     *
     * @return 系统版本
     */
    public IRequest<String> getSystemVersion() {
        return createRequest(GlassesCmdEnum.GET_SYSTEM_VERSION.cmdId, null);
    }

    /**
     * 恢复出厂设置
     */
    public IRequest<Integer> resetFactory() {
        // Uses the same GLASSES_ENTER_RESTORE_FACTORY id that subscribeEnterRestoreFactory listens
        // on, so the command and the subscription share one id.
        return createRequest(GlassesCmdEnum.GLASSES_ENTER_RESTORE_FACTORY.cmdId, null);
    }

    /**
     * 设置音频播放配置
     *
     * @param encodeType 编码格式
     * @param sampleRate 采样率
     * @param channel    通道数
     * @param slice      切片
     * @return 是否设置成功
     */
    public IRequest<Boolean> setAudioPlayFormat(String encodeType, int sampleRate, int channel, int slice) {
        // Fields go in the order encoding, sample rate, channels, slice, with no spaces; for
        // example ("pcm", 16000, 1, 320) gives "pcm,16000,1,320". A null encodeType is
        // concatenated as the text "null", and a comma inside encodeType adds an extra field.
        String value = encodeType + "," + sampleRate + "," + channel + "," + slice;
        byte[] data = string2Bytes(value);
        return createRequest(GlassesCmdEnum.SET_AUDIO_PLAY_FORMAT.cmdId, data);
    }

    /**
     * 设置音频录制配置
     *
     * @param encodeType 编码格式
     * @param sampleRate 采样率
     * @param channel    通道数
     * @param slice      切片
     * @return 是否设置成功
     */
    public IRequest<Boolean> setAudioRecordFormat(String encodeType, int sampleRate, int channel, int slice) {
        // Same four-field layout as setAudioPlayFormat; only the command id differs, so the two
        // must stay in step if the layout changes.
        String value = encodeType + "," + sampleRate + "," + channel + "," + slice;
        byte[] data = string2Bytes(value);
        return createRequest(GlassesCmdEnum.SET_AUDIO_RECORD_FORMAT.cmdId, data);
    }

    /**
     * 订阅智能眼镜进入睡眠状态
     */
    public IRequest<Boolean> subscribeEnterDeepSleep() {
        // Unlike the query methods, no payload is passed; the subscription is identified only by
        // its command id.
        return createSubscribeDataRequest(GlassesCmdEnum.GLASSES_ENTER_DEEP_SLEEP.cmdId);
    }

    /**
     * 订阅智能眼镜恢复出厂设置
     */
    public IRequest<Integer> subscribeEnterRestoreFactory() {
        return createSubscribeDataRequest(GlassesCmdEnum.GLASSES_ENTER_RESTORE_FACTORY.cmdId);
    }
}
