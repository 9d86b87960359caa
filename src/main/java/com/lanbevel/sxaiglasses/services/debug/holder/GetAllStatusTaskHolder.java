/*
 * Stores a status reply as the string ByteConverter.bytesToString makes from its payload bytes.
 */
package com.lanbevel.sxaiglasses.services.debug.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;

import pritatix.ByteConverter;

public class GetAllStatusTaskHolder extends BaseTaskHolder {
    @Override
    public void doWork(Cmd cmd) {
        assignMessage(cmd, ByteConverter.bytesToString(cmd.getData()));
    }
}
