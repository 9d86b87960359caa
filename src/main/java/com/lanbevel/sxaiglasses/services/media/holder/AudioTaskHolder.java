/*
 * Turns an audio command's reply into an Integer message. Recording start, finish, record status,
 * audio mode get and set, and any other id all read the first payload byte as a signed int and
 * pass it to assignMessage.
 */
package com.lanbevel.sxaiglasses.services.media.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.media.data.MediaCmdEnum;

import java.io.Serializable;

public class AudioTaskHolder extends BaseTaskHolder {

    @Override
    public void doWork(Cmd cmd) {
        int cmdId = cmd.getCmdId();
        // Casting the byte sign-extends it, so 0xFF becomes -1. A null or empty payload throws
        // before assignMessage runs.
        Serializable data = cmdId == MediaCmdEnum.RECORD_AUDIO.cmdId
                ? (int) cmd.getData()[0]
                : cmdId == MediaCmdEnum.RECORD_AUDIO_FINISH.cmdId
                ? (int) cmd.getData()[0]
                : cmdId == MediaCmdEnum.GET_AUDIO_RECORD_STATUS.cmdId
                ? (int) cmd.getData()[0]
                : cmdId == MediaCmdEnum.GET_AUDIO_MODE.cmdId
                ? (int) cmd.getData()[0]
                : cmdId == MediaCmdEnum.SET_AUDIO_MODE.cmdId
                ? (int) cmd.getData()[0]
                : (int) cmd.getData()[0];
        assignMessage(cmd, data);
    }
}
