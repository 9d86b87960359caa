package com.lanbevel.sxaiglasses.services.notice.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;

/**
 * Assigns the first payload byte, sign-extended to an int, as the command's result message; an
 * empty payload throws an index exception.
 */
public class NoticeResyncAppIconDataTaskHolder extends BaseTaskHolder {
    @Override
    public void doWork(Cmd cmd) {
        BaseTaskHolder.assignMessage(cmd, (int) cmd.getData()[0]);
    }
}
