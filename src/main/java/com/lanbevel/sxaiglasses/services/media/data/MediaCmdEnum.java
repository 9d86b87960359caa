/*
 * Lists every media command id, grouped as global settings, pictures, video, audio and live
 * streaming; each group's ids sit in one of the blocks MediaService returns from getCmdRoutes, so
 * a new id must stay inside its group's block or that list must grow. Within a block the ids are
 * not contiguous, for example 0x10D5 and 0x10D6 are skipped.
 */
package com.lanbevel.sxaiglasses.services.media.data;

/**
 * 媒体服务 命令标识
 */
public enum MediaCmdEnum {

    //--------------------------------媒体全局设置----------------------------
    /**
     * 获取视频文件最大时长
     */
    GET_RECORD_VIDEO_MAX_DURATION(0x10D0),
    /**
     * 设置视频文件最大时长
     */
    SET_RECORD_VIDEO_MAX_DURATION(0x10D1),

    /**
     * 增加或减少音量
     */
    INCREASE_OR_REDUCE_VOLUME(0x10D2),
    /**
     * 设置音量
     */
    SET_VOLUMES(0x10D3),
    /**
     * 获取音量
     */
    GET_VOLUMES(0x10D4),

    /**
     * 设置音频模式
     */
    SET_AUDIO_MODE(0x10D7),
    /**
     * 获取音频模式
     */
    GET_AUDIO_MODE(0x10D8),

    //--------------------------------图片管理--------------------------------
    /**
     * 拍照
     */
    TAKE_PICTURES(0x3000),
    /**
     * 拍照回执
     */
    TAKE_PICTURES_FINISH(0x3001),
    /**
     * 删除图片
     */
    DELETE_PICTURES(0x3002),
    /**
     * 设置图片分辨率比例
     */
    SET_PICTURES_SCALE(0x3003),
    /**
     * 获取图片分辨率比例
     */
    GET_PICTURES_SCALE(0x3004),

    /**
     * 启用或禁用拍照包
     */
    SET_PHOTO_PACK_ENABLE_STATUS(0x3005),
    /**
     * 获取拍照包启用状态
     */
    GET_PHOTO_PACK_ENABLE_STATUS(0x3006),
    /**
     * 获取拍照状态
     */
    GET_TAKE_PHOTO_STATUS(0x3007),


    //--------------------------------录像管理----------------------------------
    /**
     * 录制视频
     */
    RECORD_VIDEO(0x3020),
    /**
     * 录制视频回执
     */
    RECORD_VIDEO_FINISH(0x3021),
    /**
     * 删除视频
     */
    DELETE_VIDEO(0x3022),
    /**
     * 设置视频分辨率比例
     */
    SET_VIDEO_SCALE(0x3023),
    /**
     * 获取视频分辨率比例
     */
    GET_VIDEO_SCALE(0x3024),
    /**
     * 获取录制视频的状态
     */
    GET_VIDEO_RECORD_STATUS(0x3025),

    //--------------------------------音频管理----------------------------------
    /**
     * 录制音频
     */
    RECORD_AUDIO(0x3040),
    /**
     * 录制音频回执
     */
    RECORD_AUDIO_FINISH(0x3041),
    /**
     * 删除音频
     */
    DELETE_AUDIO(0x3042),

    /**
     * 获取录制音频的状态
     */
    GET_AUDIO_RECORD_STATUS(0x3043),

    //---------------------------------即时媒体流---------------------------------
    /**
     * 启用或禁用即时媒体流
     */
    ENABLE_STREAMING(0x3050),
    /**
     * 获取即时媒体流流地址及准备状态
     */
    GET_STREAMING_URL(0x3051),

    ;
    public final int cmdId;

    MediaCmdEnum(int cmdId) {
        this.cmdId = cmdId;
    }
}
