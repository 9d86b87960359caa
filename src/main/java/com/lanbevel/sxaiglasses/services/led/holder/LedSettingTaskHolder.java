/*
 * Turns an LED command reply into the message value: for any of the four LED ids it takes the
 * first data byte as the brightness, otherwise it leaves the value null, then hands the value to
 * assignMessage.
 */
package com.lanbevel.sxaiglasses.services.led.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.led.data.LedCmdEnum;

/**
 * Led灯设置任务处理者
 */
public class LedSettingTaskHolder extends BaseTaskHolder {

    @Override
    public void doWork(Cmd cmd) {
        Object data = null;
        int cmdId = cmd.getCmdId();
        if (cmdId == LedCmdEnum.GET_NOTICE_LED_BRIGHTNESS.cmdId) {
            // 通知灯亮度
            data = (int) cmd.getData()[0];
        } else if (cmdId == LedCmdEnum.SET_NOTICE_LED_BRIGHTNESS.cmdId) {
            // 设置通知灯亮度，全部使用1个字节的长度
            data = (int) cmd.getData()[0];
        } else if (cmdId == LedCmdEnum.SET_CAMERA_LED_BRIGHTNESS.cmdId) {
            // 设置指示灯亮度
            data = (int) cmd.getData()[0];
        } else if (cmdId == LedCmdEnum.GET_CAMERA_LED_BRIGHTNESS.cmdId) {
            // 指示灯亮度
            data = (int) cmd.getData()[0];
        }

        BaseTaskHolder.assignMessage(cmd, data);
    }
}
