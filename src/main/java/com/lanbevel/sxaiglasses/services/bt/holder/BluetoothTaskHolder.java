/*
 * Decodes a Bluetooth reply by comparing its command id with each BluetoothCmdEnum id in turn,
 * then stores the decoded value on the command through BaseTaskHolder.assignMessage. Call replies
 * become the first payload byte as an int. Status-style replies become true when that byte is
 * zero. The connected-BT reply becomes the whole payload as UTF-8 text. Any other id gets the
 * PARAM_ERROR status instead.
 */
package com.lanbevel.sxaiglasses.services.bt.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.data.StatusEnum;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.bt.data.BluetoothCmdEnum;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

public class BluetoothTaskHolder extends BaseTaskHolder {
    @Override
    public void doWork(Cmd cmd) {
        Serializable result;
        if (cmd.getCmdId() == BluetoothCmdEnum.ACCEPT_CALL.cmdId) {
            // The byte widens with its sign, so a first byte of 0xFF yields -1, not 255.
            result = (int) cmd.getData()[0];
        } else if (cmd.getCmdId() == BluetoothCmdEnum.CALL_PHONE.cmdId) {
            result = (int) cmd.getData()[0];
        } else if (cmd.getCmdId() == BluetoothCmdEnum.REJECT_CALL.cmdId) {
            result = (int) cmd.getData()[0];
        } else if (cmd.getCmdId() == BluetoothCmdEnum.NOTIFY_GLASSES_CONNECT_BT.cmdId) {
            // True only when the first byte is 0x00; every other value reads as false.
            result = cmd.getData()[0] == 0x00;
        } else if (cmd.getCmdId() == BluetoothCmdEnum.GLASSES_CONNECTED_BT.cmdId) {
            result = new String(cmd.getData(), StandardCharsets.UTF_8);
        } else if (cmd.getCmdId() == BluetoothCmdEnum.NOTIFY_GLASSES_BLE_CONNECTED.cmdId) {
            result = cmd.getData()[0] == 0x00;
        } else if (cmd.getCmdId() == BluetoothCmdEnum.GLASSES_ENTER_PAIR_MODE.cmdId) {
            result = cmd.getData()[0] == 0x00;
        } else {
            result = StatusEnum.PARAM_ERROR.status;
        }
        BaseTaskHolder.assignMessage(cmd, result);
    }
}
