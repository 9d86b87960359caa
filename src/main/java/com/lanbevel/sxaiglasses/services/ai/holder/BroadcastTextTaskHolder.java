/*
 * Stores whether the first reply byte is zero as the text broadcast result.
 */
package com.lanbevel.sxaiglasses.services.ai.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;

public class BroadcastTextTaskHolder extends BaseTaskHolder {

    @Override
    public void doWork(Cmd cmd) {
        assignMessage(cmd, cmd.getData()[0] == 0);
    }
}
