/*
 * Wire command ids for the AI features, 0x4001 to 0x4007. The worker builds requests with cmdId,
 * and the holders use it to choose the result form.
 */
package com.lanbevel.sxaiglasses.services.ai.data;

public enum AiCmdEnum {

    /**
     * 唤醒成功通知
     */
    NOTICE_PHONE_WAKE_UP(0x4001),

    /**
     * 手机端识别结果回传
     */
    POST_PHONE_IDENTIFY_RESULTS(0x4002),

    /**
     * 手机识别识别开关状态回传
     */
    POST_PHONE_IDENTIFY_ENABLE_STATUS(0x4003),

    /**
     * 拍照、拍照并识别
     */
    TAKE_PHOTO(0x4004),

    /**
     * 开始、结束录音
     */
    RECORD_AUDIO(0x4005),

    /**
     * 播放音频文件
     */
    PLAY_AUDIO(0x4006),

    /**
     * 播报文本
     */
    BROADCAST_TEXT(0x4007);


    private AiCmdEnum(int cmdId) {
        this.cmdId = cmdId;
    }

    public final int cmdId;
}
