package com.lanbevel.sxaiglasses.services.notice.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;

/**
 * Assigns the first payload byte, sign-extended to an int, as the result, so 0xFF becomes -1.
 */
public class NoticeGetSwitchTaskHolder extends BaseTaskHolder {
    @Override
    public void doWork(Cmd cmd) {
        BaseTaskHolder.assignMessage(cmd, (int) cmd.getData()[0]);
    }
}
