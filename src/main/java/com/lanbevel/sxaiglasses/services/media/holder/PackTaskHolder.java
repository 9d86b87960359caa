/*
 * Decodes photo-pack replies. The set command yields the first byte as an Integer. Any other id
 * yields Boolean true only when that byte is 1, so 2 reads false.
 */
package com.lanbevel.sxaiglasses.services.media.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.media.data.MediaCmdEnum;

public class PackTaskHolder extends BaseTaskHolder {

    @Override
    public void doWork(Cmd cmd) {
        assignMessage(cmd, cmd.getCmdId() == MediaCmdEnum.SET_PHOTO_PACK_ENABLE_STATUS.cmdId
                ? (int) cmd.getData()[0]
                : cmd.getData()[0] == 1);
    }
}
