/*
 * Passes a log reply's raw payload bytes through as the message, without decoding them.
 */
package com.lanbevel.sxaiglasses.services.debug.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;

public class LogTaskHolder extends BaseTaskHolder {
    @Override
    public void doWork(Cmd cmd) {
        assignMessage(cmd, cmd.getData());
    }
}
