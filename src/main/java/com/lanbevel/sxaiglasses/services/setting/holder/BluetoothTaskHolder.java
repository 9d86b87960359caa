/*
 * Turns replies to the two Bluetooth pairing commands into one Serializable result and hands it,
 * with the command, to assignMessage.
 */
package com.lanbevel.sxaiglasses.services.setting.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.setting.data.SettingCmdEnum;

import java.io.Serializable;

public class BluetoothTaskHolder extends BaseTaskHolder {
    @Override
    public void doWork(Cmd cmd) {
        int cmdId = cmd.getCmdId();
        Serializable t = null;
        if (cmdId == SettingCmdEnum.GET_BLUETOOTH_PAIR_STATUS.cmdId) {
            // The cast is signed, so 0xFF gives -1.
            t = (int) cmd.getData()[0];
        } else if (cmdId == SettingCmdEnum.DELETE_BLUETOOTH_PAIR_RECORD.cmdId) {
            // This is true only when the status byte is zero.
            t = cmd.getData()[0] == 0;
        }
        // Any other id arrives here as null.
        assignMessage(cmd, t);
    }
}
