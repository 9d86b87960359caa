/*
 * Decodes volume replies in three shapes. A step reply becomes an Integer and a set reply a
 * Boolean. Any other id is comma text parsed into a VolumesMessage, with 0 as the fallback for
 * missing or short data.
 */
package com.lanbevel.sxaiglasses.services.media.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.media.data.MediaCmdEnum;
import com.lanbevel.sxaiglasses.services.media.data.VolumesMessage;

import java.nio.charset.StandardCharsets;

public class VolumeSettingTaskHolder extends BaseTaskHolder {

    @Override
    public void doWork(Cmd cmd) {
        int cmdId = cmd.getCmdId();

        // 处理音量增减
        if (cmdId == MediaCmdEnum.INCREASE_OR_REDUCE_VOLUME.cmdId) {
            // The first byte is sign-extended to int.
            assignMessage(cmd, (int) cmd.getData()[0]);
            return;
        }

        // 处理音量设置
        if (cmd.getCmdId() == MediaCmdEnum.SET_VOLUMES.cmdId) {
            // True only when the first byte is 0.
            assignMessage(cmd, cmd.getData()[0] == 0);
            return;
        }

        // 处理其他情况，获取音量
        byte[] data = cmd.getData();
        // Null or empty data falls back to the Integer 0 instead of a VolumesMessage.
        if (data == null || data.length == 0) {
            assignMessage(cmd, 0);
            return;
        }

        String respStr = new String(data, StandardCharsets.UTF_8);
        String[] respData = respStr.split(",");
        // Text "8,2,5" splits into three fields and is parsed. Text "8,2" is too short and also
        // gives 0. Fields past the third are ignored.
        if (respData.length < 3) {
            assignMessage(cmd, 0);
            return;
        }

        // Any non-numeric field, including one with a space such as " 2", makes parseInt throw
        // NumberFormatException.
        int volumeUp = Integer.parseInt(respData[0]);
        int volumeDown = Integer.parseInt(respData[1]);
        int currentVolume = Integer.parseInt(respData[2]);

        VolumesMessage.VolumeInfo volumeInfo = new VolumesMessage.VolumeInfo(volumeUp, volumeDown, currentVolume);
        // This path sets the message on the command directly instead of going through
        // assignMessage.
        cmd.setMessage(new VolumesMessage(cmd.getCmdId(), volumeInfo));
    }
}
