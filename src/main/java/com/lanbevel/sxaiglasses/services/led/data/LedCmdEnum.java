/*
 * Lists the LED command ids; each getter is paired with a setter one above it, and every value
 * lies in the 0x10F0–0x110F block LedService routes.
 */
package com.lanbevel.sxaiglasses.services.led.data;

/**
 * Led灯服务 命令标识
 */
public enum LedCmdEnum {
    //--------------------------------Led灯----------------------------------
    /**
     * 获取通知灯的亮度
     */
    GET_NOTICE_LED_BRIGHTNESS(0x10F0),
    /**
     * 设置通知灯的亮度
     */
    SET_NOTICE_LED_BRIGHTNESS(0x10F1),

    /**
     * 获取指示灯的亮度
     */
    GET_CAMERA_LED_BRIGHTNESS(0x10F6),
    /**
     * 设置指示灯的亮度
     */
    SET_CAMERA_LED_BRIGHTNESS(0x10F7),

    ;
    public final int cmdId;

    LedCmdEnum(int cmdId) {
        this.cmdId = cmdId;
    }

}
