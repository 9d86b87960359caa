/*
 * Turns replies to the broadcast tone commands into result objects and hands each one to
 * assignMessage together with its command.
 */
package com.lanbevel.sxaiglasses.services.voice.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.voice.data.VoiceCmdEnum;

public class VoiceInfoTaskHolder extends BaseTaskHolder {

    @Override
    public void doWork(Cmd cmd) {
        Object result = null;
        int cmdId = cmd.getCmdId();
        if (cmdId == VoiceCmdEnum.GET_BROADCAST_TONE.cmdId) {
            byte[] data = cmd.getData();
            // The byte is widened with its sign, so a reply byte of 0xFF gives -1 rather than 255.
            result = (int) data[0];
        } else if (cmdId == VoiceCmdEnum.SET_BROADCAST_TONE.cmdId) {
            byte[] data = cmd.getData();
            // A set reply counts as true only when its first byte is 0.
            result = data[0] == 0;
        }

        // Any other command id reaches here with a null result.
        assignMessage(cmd, result);
    }
}
