/*
 * Decodes streaming replies. The URL query yields the whole payload as UTF-8 text, and every other
 * id yields a Boolean.
 */
package com.lanbevel.sxaiglasses.services.media.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.media.data.MediaCmdEnum;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

public class StreamingTaskHolder extends BaseTaskHolder {

    @Override
    public void doWork(Cmd cmd) {
        Serializable data;
        if (cmd.getCmdId() == MediaCmdEnum.GET_STREAMING_URL.cmdId) {
            // A null payload becomes an empty string rather than an error.
            data = cmd.getData() != null
                    ? new String(cmd.getData(), StandardCharsets.UTF_8)
                    : "";
        } else {
            // True only when the first byte is 0, so a reply of 1 gives false; empty data throws
            // here.
            data = cmd.getData()[0] == 0;
        }
        assignMessage(cmd, data);
    }
}
