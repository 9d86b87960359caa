/*
 * Hands the first data byte of the set reply to assignMessage. Java bytes are signed, so 0xFF
 * arrives as -1, and empty data throws ArrayIndexOutOfBoundsException.
 */
package com.lanbevel.sxaiglasses.services.mediatransmission.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;

public class SetDeleteMediaAfterExportTaskHolder extends BaseTaskHolder {
    @Override
    public void doWork(Cmd cmd) {
        BaseTaskHolder.assignMessage(cmd, cmd.getData()[0]);
    }
}
