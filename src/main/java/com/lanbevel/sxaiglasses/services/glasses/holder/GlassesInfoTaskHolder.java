/*
 * Reports wear status or protocol version from the first payload byte; other ids get null.
 */
package com.lanbevel.sxaiglasses.services.glasses.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.data.SxConstants;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.glasses.data.GlassesCmdEnum;

import java.io.Serializable;

public class GlassesInfoTaskHolder extends BaseTaskHolder {

    @Override
    public void doWork(Cmd cmd) {
        Serializable data = null;
        if(cmd.getCmdId() == GlassesCmdEnum.GET_GLASSES_WEAR_STATUS.cmdId){
            data =(int) cmd.getData()[0];
        }else if(cmd.getCmdId() == GlassesCmdEnum.GLASSES_PROTOCOL_VERSION.cmdId){
            int ver = cmd.getData()[0];
            // The shared code only ever goes down here. If it is 3, a reply of 2 sets it to 2,
            // while a reply of 5 leaves it at 3. The message always carries the reported value.
            if(ver < SxConstants.PROTOCOL_VERSION_CODE){
                SxConstants.PROTOCOL_VERSION_CODE = (byte)ver;
            }
            data = ver;
        }
        assignMessage(cmd,data);
    }
}
