/*
 * Decodes replies for the three on/off voice settings and passes each decoded Boolean to
 * assignMessage. Get replies read the first byte as a state, and set replies read it as an
 * outcome, so the two kinds use different tests. An empty data array would throw before
 * assignMessage runs, and an id outside these six gives a null result.
 */
package com.lanbevel.sxaiglasses.services.voice.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.voice.data.VoiceCmdEnum;

public class VoiceSwitchTaskHolder extends BaseTaskHolder {

    @Override
    public void doWork(Cmd cmd) {
        Object result = null;
        int cmdId = cmd.getCmdId();
        if (cmdId == VoiceCmdEnum.GET_VOICE_WAKE_UP_SWITCH_STATUS.cmdId) {
            byte[] data = cmd.getData();
            // A get reply means on only when the byte is exactly 1, so any other value, including
            // 2, reads as off.
            result = data[0] == 1;
        } else if (cmdId == VoiceCmdEnum.SET_VOICE_WAKE_UP_SWITCH_STATUS.cmdId) {
            byte[] data = cmd.getData();
            // A set reply is true only for a byte of 0, which is the opposite test to the get
            // branches.
            result = data[0] == 0;
        } else if (cmdId == VoiceCmdEnum.GET_WAKE_UP_SOUND_SWITCH_STATUS.cmdId) {
            byte[] data = cmd.getData();
            result = data[0] == 1;
        } else if (cmdId == VoiceCmdEnum.SET_WAKE_UP_SOUND_SWITCH_STATUS.cmdId) {
            byte[] data = cmd.getData();
            result = data[0] == 0;
        } else if (cmdId == VoiceCmdEnum.GET_CONTINUOUS_ANSWER_SWITCH_STATUS.cmdId) {
            byte[] data = cmd.getData();
            result = data[0] == 1;
        } else if (cmdId == VoiceCmdEnum.SET_CONTINUOUS_ANSWER_SWITCH_STATUS.cmdId) {
            byte[] data = cmd.getData();
            result = data[0] == 0;
        }

        // The result type follows the branch: Boolean for all six known ids and null otherwise.
        assignMessage(cmd, result);
    }
}
