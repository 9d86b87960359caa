/*
 * Names each glasses command and gives its numeric id. Holders compare cmd.getCmdId() with cmdId
 * to pick a branch. The ids are hexadecimal literals with gaps, such as 0x0005, 0x0006 and 0x0013
 * to 0x0017.
 */
package com.lanbevel.sxaiglasses.services.glasses.data;

/**
 * 0x0010 means sixteen, not ten, so ids 0x000A to 0x000F lie unused between the camera and
 * microphone commands; new ids should also be written in hex.
 */
public enum GlassesCmdEnum {
    /**
     * 获取设备固件版本
     */
    GET_FIRMWARE_VERSION(0x0000),
    /**
     * 获取系统版本
     */
    GET_SYSTEM_VERSION(0x0001),
    /**
     * 获取眼镜佩戴状态码
     */
    GET_GLASSES_WEAR_STATUS(0x0002),
    /**
     * 获取当前眼镜的型号Text
     */
    GET_GLASSES_MODEL(0x0003),
    /**
     * 获取眼镜的序列号
     */
    GET_SERIAL_NUMBER(0x0004),
    /**
     * 获取设备的蓝牙地址
     */
    GET_BLUETOOTH_ADDRESS(0x0007),
    /**
     * 获取LED灯开关状态
     */
    GET_LED_STATUS(0x0008),
    /**
     * 获取摄像头开关状态
     */
    GET_CAMERA_STATUS(0x0009),
    /**
     * 获取麦克风开关状态
     */
    GET_MICROPHONE_STATUS(0x0010),
    /**
     * 获取当前电量值
     */
    GET_BATTERY_VALUE(0x0011),
    /**
     * 获取当前充电状态
     */
    GET_BATTERY_STATUS(0x0012),
    /**
     * 恢复出厂设置
     */
    GLASSES_ENTER_RESTORE_FACTORY(0x0018),
    /**
     * 获取眼镜与APP之间的协议版本
     */
    GLASSES_PROTOCOL_VERSION(0x0019),
    /**
     * 让设备主动进行深度休眠
     */
    GLASSES_ENTER_DEEP_SLEEP(0x0020),
    /**
     * 获取眼镜扩展状态
     */
    GET_GLASSES_EXPAND_STATUS(0x0021),
    /**
     * 检查设备网络是否可用
     */
    CHECK_NETWORK_IS_AVAILABLE(0x0022),
    /**
     * 获取当前支持的音频录制能力
     */
    GET_AUDIO_RECORD_FORMAT_LIST(0x0023),
    /**
     * 设置录制格式
     */
    SET_AUDIO_RECORD_FORMAT(0x0024),
    /**
     * 获取当前支持的音频播放能力
     */
    GET_AUDIO_PLAY_FORMAT_LIST(0x0025),
    /**
     * 设置播放格式
     */
    SET_AUDIO_PLAY_FORMAT(0x0026),
    /**
     * This semicolon closes the constant list so the field and constructor can follow.
     */
    ;

    /**
     * The field is public and final so holders read it directly without a getter.
     */
    public final int cmdId;

    GlassesCmdEnum(int cmdId) {
        this.cmdId = cmdId;
    }
}
