/*
 * Decodes replies about sleep timing and deep-sleep mode into a boolean or integer result for
 * assignMessage; an id without a branch yields null.
 */
package com.lanbevel.sxaiglasses.services.setting.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.setting.data.SettingCmdEnum;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

public class SleepTaskHolder extends BaseTaskHolder {
    @Override
    public void doWork(Cmd cmd) {
        int cmdId = cmd.getCmdId();
        Serializable t = null;
        if (cmdId == SettingCmdEnum.SET_LIGHT_SLEEP_IME.cmdId || cmdId == SettingCmdEnum.SET_DEEP_SLEEP_IME.cmdId) {
            // Both set commands and ENABLE_WEAR_DEEP_SLEEP_MODE map a zero byte to true, whereas
            // IS_ENABLE_WEAR_DEEP_SLEEP_MODE maps only 1 to true.
            t = cmd.getData()[0] == 0;
        } else if (cmdId == SettingCmdEnum.GET_LIGHT_SLEEP_IME.cmdId || cmdId == SettingCmdEnum.GET_DEEP_SLEEP_IME.cmdId) {
            // The time arrives as decimal text, so "30" gives 30, and empty or non-numeric text
            // throws NumberFormatException.
            int s = Integer.parseInt(new String(cmd.getData(), StandardCharsets.UTF_8));
            t = s;
        } else if (cmdId == SettingCmdEnum.ENABLE_WEAR_DEEP_SLEEP_MODE.cmdId) {
            t = cmd.getData()[0] == 0;
        } else if (cmdId == SettingCmdEnum.IS_ENABLE_WEAR_DEEP_SLEEP_MODE.cmdId) {
            t = cmd.getData()[0] == 1;
        }
        assignMessage(cmd, t);
    }

}
