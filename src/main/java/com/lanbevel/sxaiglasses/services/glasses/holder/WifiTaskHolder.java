/*
 * Reports network availability as a Boolean; any other command id gets a null message.
 */
package com.lanbevel.sxaiglasses.services.glasses.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.glasses.data.GlassesCmdEnum;

import java.io.Serializable;

public class WifiTaskHolder extends BaseTaskHolder {

    @Override
    public void doWork(Cmd cmd) {
        Serializable data = null;
        if(cmd.getCmdId() == GlassesCmdEnum.CHECK_NETWORK_IS_AVAILABLE.cmdId){
            // Only a first byte of exactly 0x01 means available; 0x00 and 0x02 both give false.
            data = cmd.getData()[0] == 0x01;
        }
        assignMessage(cmd, data);
    }
}
