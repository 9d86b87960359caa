/*
 * Builds the AI requests, one per feature, each keyed by an AiCmdEnum id and encoded with
 * int2Bytes or string2Bytes from the base worker. Photo, recording and audio playback go through
 * createSppOrCocRequest. Wake-up notices, identify results, switch status and text broadcast use
 * createRequest. The wake-up subscription uses createSubscribeDataRequest instead.
 */
package com.lanbevel.sxaiglasses.services.ai.worker;

import android.text.TextUtils;

import com.lanbevel.sxaiglasses.core.worker.impl.BaseServiceWorker;
import com.lanbevel.sxaiglasses.looper.request.IRequest;
import com.lanbevel.sxaiglasses.services.ai.data.AiCmdEnum;

public class AiServiceWorker extends BaseServiceWorker {

    /**
     * 监听唤醒信息
     */
    public IRequest<Integer> subscribeGlassesWakeUpAi() {
        // The Integer type matches GlassesWakeUpTaskHolder, which yields the first reply byte as 0
        // to 255.
        return createSubscribeDataRequest(AiCmdEnum.NOTICE_PHONE_WAKE_UP.cmdId);
    }

    /**
     * 通知唤醒
     */
    public IRequest<Boolean> noticeGlassesWakeUpAi(int type) {
        // This shares the wake-up command id with the subscription above, but it sends a payload
        // and is typed Boolean.
        return createRequest(AiCmdEnum.NOTICE_PHONE_WAKE_UP.cmdId, int2Bytes(type));
    }

    /**
     * 回传手机端识别结果
     */
    public IRequest<Integer> postPhoneIdentifyResults(int wakeWorldSuccess, int objectSn) {
        // The two values are encoded in argument order into one payload.
        return createRequest(AiCmdEnum.POST_PHONE_IDENTIFY_RESULTS.cmdId, int2Bytes(wakeWorldSuccess, objectSn));
    }

    /**
     * 回传手机端识别结果
     */
    public IRequest<Integer> postPhoneIdentifyResults(int wakeWorldSuccess, int objectSn, int wakeupMode) {
        // This overload appends wakeupMode as a third value after the same two.
        return createRequest(AiCmdEnum.POST_PHONE_IDENTIFY_RESULTS.cmdId, int2Bytes(wakeWorldSuccess, objectSn, wakeupMode));
    }

    /**
     * 手机识别开关状态回传
     */
    public IRequest<Integer> postPhoneIdentifyEnableStatus(int switchStatus) {
        return createRequest(AiCmdEnum.POST_PHONE_IDENTIFY_ENABLE_STATUS.cmdId, int2Bytes(switchStatus));
    }

    /**
     * 拍照，返回byte[]
     */
    public IRequest<byte[]> takePhoto() {
        // A null payload sends the command with no data. TakePhotoTaskHolder passes the reply
        // bytes through unchanged.
        return createSppOrCocRequest(AiCmdEnum.TAKE_PHOTO.cmdId, null);
    }

    /**
     * 带 sessionId 拍照，返回byte[]
     */
    public IRequest<byte[]> takePhotoWithSessionId(String sessionId) {
        // A null or empty id fails here before any request is built.
        if (TextUtils.isEmpty(sessionId)) {
            throw new IllegalArgumentException("sessionId must not be null or empty");
        }
        return createSppOrCocRequest(AiCmdEnum.TAKE_PHOTO.cmdId, string2Bytes(sessionId));
    }

    /**
     * 开/结束录音。true-开始 false-结束
     */
    public IRequest<byte[]> recordAudio(boolean state) {
        // true is sent as 1 and false as 0. The start or stop reply comes back as raw bytes
        // through AudioTaskHolder.
        return createSppOrCocRequest(AiCmdEnum.RECORD_AUDIO.cmdId, int2Bytes(state ? 1 : 0));
    }

    /**
     * 播放音频文件
     */
    public IRequest<Boolean> playAudio(byte[] data) {
        // The caller's bytes are sent as given. AiService registers a size of 992 for this command
        // id.
        return createSppOrCocRequest(AiCmdEnum.PLAY_AUDIO.cmdId, data);
    }

    /**
     * 播报文本
     */
    public IRequest<Boolean> broadcastText(String text) {
        // The text is not checked. The reply is true when its first byte is zero.
        return createRequest(AiCmdEnum.BROADCAST_TEXT.cmdId, string2Bytes(text));
    }
}
