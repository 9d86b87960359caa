/*
 * Passes the raw data bytes of a single-media export notice to assignMessage unchanged, so
 * BaseTaskHolder decides how they become the result.
 */
package com.lanbevel.sxaiglasses.services.mediatransmission.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;

public class ExportSingleMediaDataTaskHolder extends BaseTaskHolder {
    @Override
    public void doWork(Cmd cmd) {
        BaseTaskHolder.assignMessage(cmd, cmd.getData());
    }
}
