/*
 * Turns LED, camera and microphone status replies into the first byte as an Integer. Deep sleep
 * and expand status replies become Booleans, and other ids get null.
 */
package com.lanbevel.sxaiglasses.services.glasses.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.glasses.data.GlassesCmdEnum;

import java.io.Serializable;

/**
 * 多个功能状态的holder
 */
public class DeviceInfoTaskHolder extends BaseTaskHolder {

    @Override
    public void doWork(Cmd cmd) {
        Serializable data = null;
        if (cmd.getCmdId() == GlassesCmdEnum.GET_LED_STATUS.cmdId) {
            data = (int) cmd.getData()[0];
        } else if (cmd.getCmdId() == GlassesCmdEnum.GET_CAMERA_STATUS.cmdId) {
            data = (int) cmd.getData()[0];
        } else if (cmd.getCmdId() == GlassesCmdEnum.GET_MICROPHONE_STATUS.cmdId) {
            data = (int) cmd.getData()[0];
        } else if (cmd.getCmdId() == GlassesCmdEnum.GLASSES_ENTER_DEEP_SLEEP.cmdId) {
            // This is true only for 0x00, whereas the expand status check below is true only for
            // 0x01. Any other byte gives false.
            data = cmd.getData()[0] == 0x00;
        }else if(cmd.getCmdId() == GlassesCmdEnum.GET_GLASSES_EXPAND_STATUS.cmdId){
            data = cmd.getData()[0] == 0x01;
        }
        assignMessage(cmd, data);
    }
}
