/*
 * Turns video recording replies into an Integer message. Start, finish, status and any other id
 * each read the first payload byte as a signed int.
 */
package com.lanbevel.sxaiglasses.services.media.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.media.data.MediaCmdEnum;

import java.io.Serializable;

public class RecordVideoTaskHolder extends BaseTaskHolder {

    @Override
    public void doWork(Cmd cmd) {
        int cmdId = cmd.getCmdId();
        // No branch checks the payload, so empty data throws ArrayIndexOutOfBoundsException and
        // null data throws NullPointerException.
        Serializable data = cmdId == MediaCmdEnum.RECORD_VIDEO.cmdId
                ? (int) cmd.getData()[0]
                : cmdId == MediaCmdEnum.RECORD_VIDEO_FINISH.cmdId
                ? (int) cmd.getData()[0]
                : cmdId == MediaCmdEnum.GET_VIDEO_RECORD_STATUS.cmdId
                ? (int) cmd.getData()[0]
                : (int) cmd.getData()[0];
        assignMessage(cmd, data);
    }
}
