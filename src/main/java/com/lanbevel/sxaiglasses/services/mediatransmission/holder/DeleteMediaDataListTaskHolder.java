/*
 * Turns a delete reply into a Boolean: a first data byte of 0 gives true and any other value gives
 * false. Empty data throws ArrayIndexOutOfBoundsException.
 */
package com.lanbevel.sxaiglasses.services.mediatransmission.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;

public class DeleteMediaDataListTaskHolder extends BaseTaskHolder {
    @Override
    public void doWork(Cmd cmd) {
        BaseTaskHolder.assignMessage(cmd, cmd.getData()[0] == 0);
    }
}
