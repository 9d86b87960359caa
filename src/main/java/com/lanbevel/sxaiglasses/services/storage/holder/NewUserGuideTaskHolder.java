/*
 * Turns a reply to a new-user-guide command into an integer message.
 */
package com.lanbevel.sxaiglasses.services.storage.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.storage.data.StorageCmdEnum;

public class NewUserGuideTaskHolder extends BaseTaskHolder {
    /**
     * Whichever command id arrives, the value is the first payload byte, sign-extended, so 0x03
     * gives 3 and 0x80 gives -128; a null or empty payload throws.
     */
    @Override
    public void doWork(Cmd requestInfo) {
        assignMessage(requestInfo, requestInfo.getCmdId() == StorageCmdEnum.GET_NEW_USER_GUIDE_SWITCH_STATUS.cmdId ? (int) requestInfo.getData()[0] : requestInfo.getCmdId() == StorageCmdEnum.SET_NEW_USER_GUIDE_STEP.cmdId ? (int) requestInfo.getData()[0] : (int) requestInfo.getData()[0]);
    }
}
