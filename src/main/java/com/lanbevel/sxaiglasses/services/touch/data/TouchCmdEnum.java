/*
 * Touch command ids: a touch-event notification plus a get and set pair for the shooting button.
 */
package com.lanbevel.sxaiglasses.services.touch.data;

public enum TouchCmdEnum {
    NOTICE_PHONE_TOUCH_EVENT(0x1074),
    GET_SHOOTING_BUTTON_EVENT(0x1090),
    SET_SHOOTING_BUTTON_EVENT(0x1091);

    public final int cmdId;

    TouchCmdEnum(int cmdId) {
        this.cmdId = cmdId;
    }
}
