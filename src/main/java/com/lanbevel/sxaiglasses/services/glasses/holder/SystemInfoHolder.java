/*
 * Turns firmware, system version, model and serial number replies into strings. Any other command
 * id becomes the first payload byte as an Integer.
 */
package com.lanbevel.sxaiglasses.services.glasses.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.glasses.data.GlassesCmdEnum;

import java.io.Serializable;

import pritatix.ByteConverter;

public class SystemInfoHolder extends BaseTaskHolder {

    @Override
    public void doWork(Cmd cmd) {
        Serializable data = null;
        if(cmd.getCmdId() == GlassesCmdEnum.GET_FIRMWARE_VERSION.cmdId){
            data = ByteConverter.bytesToString(cmd.getData());
        }else if(cmd.getCmdId() == GlassesCmdEnum.GET_SYSTEM_VERSION.cmdId){
            StringBuilder ver = new StringBuilder();
            // Each signed byte is appended in decimal with no separator, so bytes {1, 2, 10} give
            // "1210" and a byte 0xFF gives "-1".
            for (byte b : cmd.getData()) {
                ver.append(String.valueOf(b));
            }
            data = ver.toString();
        }else if(cmd.getCmdId() == GlassesCmdEnum.GET_GLASSES_MODEL.cmdId){
            data = (ByteConverter.bytesToString(cmd.getData()));
        }else if(cmd.getCmdId() == GlassesCmdEnum.GET_SERIAL_NUMBER.cmdId){
            data = ByteConverter.bytesToString(cmd.getData());
        }else{
            // Unknown ids still read the first byte here, so an empty payload throws
            // ArrayIndexOutOfBoundsException.
            data = (int)cmd.getData()[0];
        }
        assignMessage(cmd,data);
    }
}
