/*
 * Turns a reply to an auto-pause switch command into an integer message.
 */
package com.lanbevel.sxaiglasses.services.storage.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.storage.data.StorageCmdEnum;

public class AutoPauseTaskHolder extends BaseTaskHolder {
    /**
     * The message is the first payload byte cast to int with sign extension, so 0x01 gives 1 and
     * 0xFF gives -1; a null or empty payload throws.
     */
    @Override
    public void doWork(Cmd requestInfo) {
        assignMessage(requestInfo, requestInfo.getCmdId() == StorageCmdEnum.GET_REMOVE_GLASSES_AUTO_PAUSE_SWITCH_STATUS.cmdId ? (int) requestInfo.getData()[0] : (int) requestInfo.getData()[0]);
    }
}
