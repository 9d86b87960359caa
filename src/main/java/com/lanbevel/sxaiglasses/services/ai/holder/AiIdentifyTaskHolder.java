/*
 * Turns a command reply into a signed Integer from the first data byte, with both ternary branches
 * reading that same byte.
 */
package com.lanbevel.sxaiglasses.services.ai.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.ai.data.AiCmdEnum;

public class AiIdentifyTaskHolder extends BaseTaskHolder {

    @Override
    public void doWork(Cmd cmd) {
        // A byte such as 0xFF widens to -1. Empty data throws ArrayIndexOutOfBoundsException.
        assignMessage(cmd, cmd.getCmdId() == AiCmdEnum.POST_PHONE_IDENTIFY_RESULTS.cmdId ?
                Integer.valueOf(cmd.getData()[0]) : Integer.valueOf(cmd.getData()[0]));
    }
}
