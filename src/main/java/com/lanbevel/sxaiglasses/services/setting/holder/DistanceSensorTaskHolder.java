/*
 * Turns a distance-sensor reply either into a calibration success flag or into a
 * DistanceSensorParamsMessage holding three integers parsed from comma-separated text.
 */
package com.lanbevel.sxaiglasses.services.setting.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.setting.data.DistanceSensorParamsMessage;
import com.lanbevel.sxaiglasses.services.setting.data.SettingCmdEnum;

import pritatix.ByteConverter;

public class DistanceSensorTaskHolder extends BaseTaskHolder {
    @Override
    public void doWork(Cmd cmd) {
        int cmdId = cmd.getCmdId();
        // Calibration replies with one status byte, where 0 means success; every other id falls
        // through to the text parse.
        if (cmdId == SettingCmdEnum.CALIBRATE_DISTANCE_SENSOR.cmdId) {
            assignMessage(cmd, cmd.getData()[0] == 0);
            return;
        }
        int currentDistanceValue = 0;
        int shortDistanceThreshold = 0;
        int longDistanceThreshold = 0;
        String data = ByteConverter.bytesToString(cmd.getData());
        // Text without a comma leaves all three values at 0, so a lone "45" is dropped, while
        // "45,30,80" gives current 45, short 30 and long 80.
        if (data.contains(",")) {
            String[] s = data.split(",");
            // Missing trailing fields default to 0; a non-numeric field throws
            // NumberFormatException.
            currentDistanceValue = s.length > 0 ? Integer.parseInt(s[0]) : 0;
            shortDistanceThreshold = s.length > 1 ? Integer.parseInt(s[1]) : 0;
            longDistanceThreshold = s.length > 2 ? Integer.parseInt(s[2]) : 0;
        }
        // The message is set directly on cmd here, not through assignMessage.
        cmd.setMessage(new DistanceSensorParamsMessage(cmd.getCmdId(), new DistanceSensorParamsMessage.DistanceSensorParamsInfo(
                currentDistanceValue,
                shortDistanceThreshold,
                longDistanceThreshold
        )));
    }
}
