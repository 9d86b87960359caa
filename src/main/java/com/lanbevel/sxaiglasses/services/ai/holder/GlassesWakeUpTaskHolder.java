/*
 * Stores the first reply byte as an unsigned int from 0 to 255.
 */
package com.lanbevel.sxaiglasses.services.ai.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;

public class GlassesWakeUpTaskHolder extends BaseTaskHolder {

    @Override
    public void doWork(Cmd cmd) {
        // Masking with 0xFF turns byte 0x80 into 128 rather than -128.
        assignMessage(cmd, cmd.getData()[0] & 0xFF);
    }
}
