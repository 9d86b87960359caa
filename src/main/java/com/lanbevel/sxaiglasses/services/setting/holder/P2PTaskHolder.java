/*
 * Decodes a Wi-Fi P2P reply: the enable command gives its first byte as a signed int, and any
 * other id gives the whole data array as UTF-8 text.
 */
package com.lanbevel.sxaiglasses.services.setting.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.setting.data.SettingCmdEnum;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

public class P2PTaskHolder extends BaseTaskHolder {
    @Override
    public void doWork(Cmd cmd) {
        Serializable t;
        if (cmd.getCmdId() == SettingCmdEnum.ENABLE_WIFI_P2P.cmdId) {
            t = (int) cmd.getData()[0];
        } else {
            // An empty array yields an empty string, not an exception.
            String s = new String(cmd.getData(), StandardCharsets.UTF_8);
            t = s;
        }
        assignMessage(cmd, t);
    }
}
