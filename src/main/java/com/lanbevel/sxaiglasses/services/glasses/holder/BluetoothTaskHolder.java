/*
 * Passes the whole payload to ByteConverter.bytesToString and assigns that result as the message,
 * whatever the command id.
 */
package com.lanbevel.sxaiglasses.services.glasses.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;

import pritatix.ByteConverter;

public class BluetoothTaskHolder extends BaseTaskHolder {

    @Override
    public void doWork(Cmd cmd) {
        byte[] data = cmd.getData();
        assignMessage(cmd, ByteConverter.bytesToString(data));
    }
}
