package com.lanbevel.sxaiglasses.services.notice.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;

import java.nio.charset.StandardCharsets;

/**
 * Decodes the whole command payload as UTF-8 text and assigns that string as the command's result
 * message.
 */
public class NoticeGetAppSwitchListTaskHolder extends BaseTaskHolder {
    @Override
    public void doWork(Cmd cmd) {
        BaseTaskHolder.assignMessage(cmd, new String(cmd.getData(), StandardCharsets.UTF_8));
    }
}
