/*
 * Turns video setting replies into an Integer message: maximum recording duration get and set, and
 * video scale set. Every id, listed or not, uses the first payload byte.
 */
package com.lanbevel.sxaiglasses.services.media.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.media.data.MediaCmdEnum;

import java.io.Serializable;

public class VideoSettingTaskHolder extends BaseTaskHolder {

    @Override
    public void doWork(Cmd cmd) {
        int cmdId = cmd.getCmdId();
        // The byte is signed, so a duration byte of 0xC8 reads as -56 rather than 200.
        Serializable data = cmdId == MediaCmdEnum.GET_RECORD_VIDEO_MAX_DURATION.cmdId
                ? (int) cmd.getData()[0]
                : cmdId == MediaCmdEnum.SET_RECORD_VIDEO_MAX_DURATION.cmdId
                ? (int) cmd.getData()[0]
                : cmdId == MediaCmdEnum.SET_VIDEO_SCALE.cmdId
                ? (int) cmd.getData()[0]
                : (int) cmd.getData()[0];
        assignMessage(cmd, data);
    }
}
