/*
 * Decodes replies to the Bluetooth visibility commands: both branches store the first payload
 * byte, sign-extended to an int, as the message.
 */
package com.lanbevel.sxaiglasses.services.debug.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.debug.data.DebugCmdEnum;

public class BTVisibilityTaskHolder extends BaseTaskHolder {
    @Override
    public void doWork(Cmd cmd) {
        if(cmd.getCmdId() == DebugCmdEnum.GET_BT_VISIBILIITY.cmdId) {
            int visibility = cmd.getData()[0];

            BaseTaskHolder.assignMessage(cmd, visibility);
        } else {
            // Any other id, such as SET_BT_VISIBILIITY, lands here and reports the first byte as
            // the result of the set.
            int result = cmd.getData()[0];
            BaseTaskHolder.assignMessage(cmd, result);
        }
    }
}
