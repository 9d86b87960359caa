/*
 * Builds outgoing voice requests, each made from one VoiceCmdEnum id plus an optional payload
 * produced by int2Bytes. Get calls send no payload, and set calls send an int. The generic type of
 * each returned request matches what the holders decode for that id: Integer for the tone query
 * and Boolean for everything else.
 */
package com.lanbevel.sxaiglasses.services.voice.worker;

import com.lanbevel.sxaiglasses.core.worker.impl.BaseServiceWorker;
import com.lanbevel.sxaiglasses.looper.request.IRequest;
import com.lanbevel.sxaiglasses.services.voice.data.VoiceCmdEnum;

public class VoiceServiceWorker extends BaseServiceWorker {

    /**
     * 获取播报音色
     *
     * @return 操作响应
     */
    public IRequest<Integer> getBroadcastTone() {
        // The reply is decoded by VoiceInfoTaskHolder from only its first byte, as a signed int.
        return createRequest(VoiceCmdEnum.GET_BROADCAST_TONE.cmdId, null);
    }

    /**
     * 设置播报音色
     *
     * @param type 播报音色
     * @return 操作响应
     */
    public IRequest<Boolean> setBroadcastTone(int type) {
        // The whole int is encoded, but the reply reports only whether the first reply byte was 0.
        byte[] data = int2Bytes(type);
        return createRequest(VoiceCmdEnum.SET_BROADCAST_TONE.cmdId, data);
    }

    /**
     * 获取语音唤醒功能开关状态
     *
     * @return 操作响应
     */
    public IRequest<Boolean> getVoiceWakeUpSwitchStatus() {
        return createRequest(VoiceCmdEnum.GET_VOICE_WAKE_UP_SWITCH_STATUS.cmdId, null);
    }

    /**
     * 设置语音唤醒功能开关状态
     *
     * @param enabled 是否启动语音唤醒功能
     *                0: 关闭
     *                1: 开启
     * @return 操作响应
     */
    public IRequest<Boolean> setVoiceWakeUpSwitchStatus(boolean enabled) {
        // The boolean is sent as the int 1 or 0, so callers never pick the raw value themselves.
        byte[] data = int2Bytes(enabled ? 1 : 0);
        return createRequest(VoiceCmdEnum.SET_VOICE_WAKE_UP_SWITCH_STATUS.cmdId, data);
    }

    /**
     * 获取唤醒提示音开关状态
     *
     * @return 操作响应
     */
    public IRequest<Boolean> getWakeUpSoundSwitchStatus() {
        // The reply decodes to true only for a first byte of 1.
        return createRequest(VoiceCmdEnum.GET_WAKE_UP_SOUND_SWITCH_STATUS.cmdId, null);
    }

    /**
     * 设置唤醒提示音开关状态
     *
     * @param enabled 是否打开唤醒提示音功能
     *                0: 关闭
     *                1: 开启
     * @return 操作响应
     */
    public IRequest<Boolean> setWakeUpSoundSwitchStatus(boolean enabled) {
        // The value is encoded the same way as the other switches, with true sent as 1.
        byte[] data = int2Bytes(enabled ? 1 : 0);
        return createRequest(VoiceCmdEnum.SET_WAKE_UP_SOUND_SWITCH_STATUS.cmdId, data);
    }

    /**
     * 获取连续应答开关状态
     *
     * @return 操作响应
     */
    public IRequest<Boolean> getContinuousAnswerSwitchStatus() {
        // Like the other get calls, this sends no payload.
        return createRequest(VoiceCmdEnum.GET_CONTINUOUS_ANSWER_SWITCH_STATUS.cmdId, null);
    }

    /**
     * 设置连续应答开关状态
     *
     * @param enabled 是否打开连续应答功能
     *                0: 关闭
     *                1: 开启
     * @return 操作响应
     */
    public IRequest<Boolean> setContinuousAnswerSwitchStatus(boolean enabled) {
        // The reply reports true when the device's first byte is 0.
        byte[] data = int2Bytes(enabled ? 1 : 0);
        return createRequest(VoiceCmdEnum.SET_CONTINUOUS_ANSWER_SWITCH_STATUS.cmdId, data);
    }
}
