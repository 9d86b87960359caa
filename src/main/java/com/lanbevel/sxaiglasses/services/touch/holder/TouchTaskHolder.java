/*
 * Turns the first byte of a touch command's payload into a sign-extended integer message; a null
 * or empty payload throws.
 */
package com.lanbevel.sxaiglasses.services.touch.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;

public class TouchTaskHolder extends BaseTaskHolder {
    @Override
    public void doWork(Cmd requestInfo) {
        assignMessage(requestInfo, (int) requestInfo.getData()[0]);
    }
}
