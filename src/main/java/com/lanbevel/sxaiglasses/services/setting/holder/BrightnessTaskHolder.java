package com.lanbevel.sxaiglasses.services.setting.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.setting.data.SettingCmdEnum;

public class BrightnessTaskHolder extends BaseTaskHolder {
    @Override
    public void doWork(Cmd cmd) {
        int cmdId = cmd.getCmdId();
        // Every id other than SET is decoded as a brightness byte. The byte is read unsigned, so 0xC8
        // reads as 200.
        if (cmdId == SettingCmdEnum.SET_SCREEN_BRIGHTNESS.cmdId) {
            assignMessage(cmd, cmd.getData()[0] == 0);
        } else {
            assignMessage(cmd, cmd.getData()[0] & 0xFF);
        }
    }
}
