/*
 * Stores the reply of an audio command as its message, choosing the form by command id.
 */
package com.lanbevel.sxaiglasses.services.ai.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.ai.data.AiCmdEnum;

/**
 * 录音返回原始数据，其余返回首字节是否为0
 */
public class AudioTaskHolder extends BaseTaskHolder {

    @Override
    public void doWork(Cmd cmd) {
        // Empty data works for RECORD_AUDIO, but any other command then throws on index 0.
        assignMessage(cmd, cmd.getCmdId() == AiCmdEnum.RECORD_AUDIO.cmdId ?
                cmd.getData() :
                Boolean.valueOf(cmd.getData()[0] == (byte) 0x00));
    }
}
