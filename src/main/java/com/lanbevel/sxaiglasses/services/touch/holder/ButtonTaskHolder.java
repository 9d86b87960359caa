/*
 * Converts a shooting-button reply into an integer message.
 */
package com.lanbevel.sxaiglasses.services.touch.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.touch.data.TouchCmdEnum;

public class ButtonTaskHolder extends BaseTaskHolder {
    @Override
    public void doWork(Cmd requestInfo) {
        int cmdId = requestInfo.getCmdId();
        // Both matched ids read the first payload byte, sign-extended, so 0x02 gives 2; any other
        // command id gives a null message, and its payload is never read.
        Integer msg = cmdId == TouchCmdEnum.GET_SHOOTING_BUTTON_EVENT.cmdId ? Integer.valueOf(requestInfo.getData()[0]) : cmdId == TouchCmdEnum.SET_SHOOTING_BUTTON_EVENT.cmdId ? (int) requestInfo.getData()[0] : null;
        assignMessage(requestInfo, msg);
    }
}
