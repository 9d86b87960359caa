/*
 * Decodes replies to general glasses commands into one Serializable result and passes it, with the
 * command, to assignMessage. Each branch matches one SettingCmdEnum id and reads the reply in one
 * of three ways: as its first byte, as a true/false test on that byte, or as UTF-8 text kept as a
 * string or parsed into a number. An id with no matching branch leaves the result null.
 */
package com.lanbevel.sxaiglasses.services.setting.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.setting.data.SettingCmdEnum;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

public class GlassesTaskHolder extends BaseTaskHolder {
    @Override
    public void doWork(Cmd cmd) {
        int cmdId = cmd.getCmdId();
        Serializable t = null;
        if (cmdId == SettingCmdEnum.GET_GLASSES_CHECK_WEAR_STATUS.cmdId) {
            // Byte replies are cast signed, so 0x80 becomes -128, and an empty data array throws
            // ArrayIndexOutOfBoundsException.
            t = (int) cmd.getData()[0];
        } else if (cmdId == SettingCmdEnum.SET_GLASSES_CHECK_WEAR_STATUS.cmdId) {
            t = (int) cmd.getData()[0];
        } else if (cmdId == SettingCmdEnum.GET_GLASSES_NAME.cmdId) {
            // The whole data array is decoded, so any trailing bytes become part of the name.
            t = new String(cmd.getData(), StandardCharsets.UTF_8);
        } else if (cmdId == SettingCmdEnum.SET_GLASSES_NAME.cmdId) {
            t = (int) cmd.getData()[0];
        } else if (cmdId == SettingCmdEnum.GET_AUTO_LOCK_CONTACTS_SWITCH_STATUS.cmdId) {
            t = (int) cmd.getData()[0];
        } else if (cmdId == SettingCmdEnum.SET_AUTO_LOCK_CONTACTS_SWITCH_STATUS.cmdId) {
            t = (int) cmd.getData()[0];
        } else if (cmdId == SettingCmdEnum.SET_SYSTEM_TIME.cmdId) {
            t = (int) cmd.getData()[0];
        } else if (cmdId == SettingCmdEnum.START_UPGRADE_OTA.cmdId) {
            t = (int) cmd.getData()[0];
        } else if (cmdId == SettingCmdEnum.SHUTDOWN.cmdId) {
            t = (int) cmd.getData()[0];
        } else if (cmdId == SettingCmdEnum.REBOOT.cmdId) {
            // Like CALIBRATION_WEAR, this is true only for a zero byte, while
            // GET_ADB_ENABLE_STATUS is true only for 1.
            t = cmd.getData()[0] == 0;
        } else if (cmdId == SettingCmdEnum.GET_AVAILABLE_MEMORY_SPACE.cmdId) {
            String availableSpaceStr = new String(cmd.getData(), StandardCharsets.UTF_8);
            // Empty text gives 0L rather than a parse error; "1048576" gives 1048576L, while text
            // with any non-digit, such as a trailing newline, throws NumberFormatException.
            t = !availableSpaceStr.isEmpty() ? Long.parseLong(availableSpaceStr) : 0L;
        } else if (cmdId == SettingCmdEnum.ENABLE_ADB.cmdId) {
            t = (int) cmd.getData()[0];
        } else if (cmdId == SettingCmdEnum.GET_ADB_ENABLE_STATUS.cmdId) {
            t = cmd.getData()[0] == 1;
        } else if (cmdId == SettingCmdEnum.GET_BATTERY_TEMPERATURE.cmdId) {
            String s = new String(cmd.getData(), StandardCharsets.UTF_8);
            // Unlike the memory-space branch, empty text is not guarded here and throws
            // NumberFormatException; "42" gives 42.
            t = Integer.parseInt(s);
        } else if (cmdId == SettingCmdEnum.CHECK_SUPPORT_UPGRADE_OTA.cmdId) {
            t = (int) cmd.getData()[0];
        } else if (cmdId == SettingCmdEnum.GET_MOTHERBOARD_TEMPERATURE.cmdId) {
            String s = new String(cmd.getData(), StandardCharsets.UTF_8);
            t = Integer.parseInt(s);
        } else if (cmdId == SettingCmdEnum.CALIBRATION_WEAR.cmdId) {
            t = cmd.getData()[0] == 0;
        }
        assignMessage(cmd, t);
    }
}
