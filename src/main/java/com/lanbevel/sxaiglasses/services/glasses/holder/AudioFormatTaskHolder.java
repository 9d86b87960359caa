/*
 * Turns audio format replies into messages. The two list commands are parsed into an
 * AudioFormatListMessage, and the two set commands become a Boolean success flag. parseFormats
 * reads the payload as UTF-8 text and calls parseIntArray for each numeric field. Command ids
 * other than these four get no message at all.
 */
package com.lanbevel.sxaiglasses.services.glasses.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.glasses.data.AudioFormatListMessage;
import com.lanbevel.sxaiglasses.services.glasses.data.GlassesCmdEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kotlin.text.Charsets;

/**
 * 解析音频格式信息的TaskHolder
 */
public class AudioFormatTaskHolder extends BaseTaskHolder {

    /**
     * 解析音频格式信息
     * 获取当前支持的音频录制或播放能力
     */
    public static void parseFormats(Cmd cmd) {
        byte[] data = cmd.getData();
        String dataStr = new String(data, Charsets.UTF_8);
        List<AudioFormatListMessage.AudioFormatInfo> formats = new ArrayList<>();
        if(!dataStr.isEmpty()){
            // Entries are split on ';' and fields on ','. For example,
            // 'fmtA,8000/16000,16,1;fmtB,48000,24,2' yields two entries, and the first has sample
            // rates [8000, 16000], bit depths [16] and channels [1]. A trailing ';' adds no entry,
            // because String.split drops trailing empty strings.
            String[] formatStrings = dataStr.split(";");
            for (String formatString : formatStrings) {
                String[] parts = formatString.split(",");
                String format = parts.length > 0 ? parts[0] : null;
                int[] sampleRates = parseIntArray(parts, 1);
                int[] bitDepths = parseIntArray(parts, 2);
                int[] soundChannels = parseIntArray(parts, 3);
                formats.add(new AudioFormatListMessage.AudioFormatInfo(format, sampleRates, bitDepths, soundChannels));
            }
        }
        // An empty payload still sets a message, and that message holds an empty list.
        cmd.setMessage(new AudioFormatListMessage(cmd.getCmdId(), formats));
    }

    public static int[] parseIntArray(String[] parts, int index) {
        // A field past the end of the entry yields null, not an empty array. A value that is not a
        // number makes Integer.parseInt throw NumberFormatException.
        if (parts.length > index) {
            String[] valueStrings = parts[index].split("/");
            int[] values = new int[valueStrings.length];
            for (int i = 0; i < valueStrings.length; i++) {
                values[i] = Integer.parseInt(valueStrings[i]);
            }
            return values;
        }
        return null;
    }

    @Override
    public void doWork(Cmd cmd) {
        if (cmd.getCmdId() == GlassesCmdEnum.GET_AUDIO_RECORD_FORMAT_LIST.cmdId) {
            parseFormats(cmd);
        } else if (cmd.getCmdId() == GlassesCmdEnum.GET_AUDIO_PLAY_FORMAT_LIST.cmdId) {
            parseFormats(cmd);
        } else if (cmd.getCmdId() == GlassesCmdEnum.SET_AUDIO_RECORD_FORMAT.cmdId) {
            // The flag is true only when the first byte is 0. An empty payload throws
            // ArrayIndexOutOfBoundsException.
            Serializable data = cmd.getData()[0] == 0;
            assignMessage(cmd, (data));
        } else if (cmd.getCmdId() == GlassesCmdEnum.SET_AUDIO_PLAY_FORMAT.cmdId) {
            Serializable data = cmd.getData()[0] == 0;
            assignMessage(cmd, (data));
        }
    }
}
