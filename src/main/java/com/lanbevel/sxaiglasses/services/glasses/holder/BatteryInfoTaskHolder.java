/*
 * Turns a battery value or charging status reply into an Integer taken from the payload's first
 * byte. Any other command id gets a null message.
 */
package com.lanbevel.sxaiglasses.services.glasses.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.glasses.data.GlassesCmdEnum;

import java.io.Serializable;

public class BatteryInfoTaskHolder extends BaseTaskHolder {

    @Override
    public void doWork(Cmd cmd) {
        Serializable data = null;
        if(cmd.getCmdId() == GlassesCmdEnum.GET_BATTERY_VALUE.cmdId){
            // The byte is signed, so 0x96 becomes -106 rather than 150.
            data = (int)cmd.getData()[0];
        }else if(cmd.getCmdId() == GlassesCmdEnum.GET_BATTERY_STATUS.cmdId){
            data = (int)cmd.getData()[0];
        }
        assignMessage(cmd, data);
    }
}
