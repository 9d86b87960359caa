/*
 * Wraps the raw photo payload and command id in a BytesMessage, set directly without
 * assignMessage.
 */
package com.lanbevel.sxaiglasses.services.ai.holder;

import com.lanbevel.sxaiglasses.core.data.BytesMessage;
import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;

public class TakePhotoTaskHolder extends BaseTaskHolder {

    @Override
    public void doWork(Cmd cmd) {
        cmd.setMessage(new BytesMessage(cmd.getCmdId(), cmd.getData()));
    }
}
