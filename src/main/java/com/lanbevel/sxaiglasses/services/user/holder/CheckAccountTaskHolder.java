package com.lanbevel.sxaiglasses.services.user.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;

public class CheckAccountTaskHolder extends BaseTaskHolder {
    @Override
    public void doWork(Cmd requestInfo) {
        // Result is payload byte 0 sign-extended; null or empty data throws.
        assignMessage(requestInfo, (int) requestInfo.getData()[0]);
    }
}
