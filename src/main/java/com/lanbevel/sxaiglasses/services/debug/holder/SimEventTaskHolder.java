/*
 * Reports a simulated-event reply as its first payload byte, sign-extended to an int.
 */
package com.lanbevel.sxaiglasses.services.debug.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;

public class SimEventTaskHolder extends BaseTaskHolder {
    @Override
    public void doWork(Cmd cmd) {
        // A byte of 0x80 becomes -128 here.
        int result = cmd.getData()[0];
        assignMessage(cmd, result);
    }
}
