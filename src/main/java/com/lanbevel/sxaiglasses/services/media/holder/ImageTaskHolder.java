/*
 * Turns an image command's reply into an Integer message. Taking pictures, its finish notice,
 * deleting, scale set and get, and any other id all use the first payload byte as a signed int for
 * assignMessage.
 */
package com.lanbevel.sxaiglasses.services.media.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.media.data.MediaCmdEnum;

import java.io.Serializable;

public class ImageTaskHolder extends BaseTaskHolder {

    @Override
    public void doWork(Cmd cmd) {
        int cmdId = cmd.getCmdId();
        // Sign extension maps byte 0x80 to -128. A payload with no bytes throws instead of
        // producing a message.
        Serializable data = cmdId == MediaCmdEnum.TAKE_PICTURES.cmdId
                ? (int) cmd.getData()[0]
                : cmdId == MediaCmdEnum.TAKE_PICTURES_FINISH.cmdId
                ? (int) cmd.getData()[0]
                : cmdId == MediaCmdEnum.DELETE_PICTURES.cmdId
                ? (int) cmd.getData()[0]
                : cmdId == MediaCmdEnum.SET_PICTURES_SCALE.cmdId
                ? (int) cmd.getData()[0]
                : cmdId == MediaCmdEnum.GET_PICTURES_SCALE.cmdId
                ? (int) cmd.getData()[0]
                : (int) cmd.getData()[0];
        assignMessage(cmd, data);
    }
}
