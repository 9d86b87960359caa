/*
 * Parses the one-tap export reply, which is UTF-8 text of semicolon-separated counts, into an
 * ExportMediaDataMessage set on the command. The fields are read in the order total, image, video
 * and audio.
 */
package com.lanbevel.sxaiglasses.services.mediatransmission.holder;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.holder.impl.BaseTaskHolder;
import com.lanbevel.sxaiglasses.services.mediatransmission.data.ExportMediaDataMessage;

import java.nio.charset.StandardCharsets;

public class ExportMediaDataTaskHolder extends BaseTaskHolder {
    @Override
    public void doWork(Cmd cmd) {
        /*
         * 媒体总数量 媒体图片数量 媒体视频数量 媒体语音数量
         */
        String str = new String(cmd.getData(), StandardCharsets.UTF_8);
        String[] mediaArray = str.split(";");
        // With fewer than four fields the command gets no message, and any fields after the fourth
        // are ignored; for example, "12;5;4;3" yields the counts 12, 5, 4 and 3.
        if (mediaArray.length >= 4) {
            // Integer.parseInt throws NumberFormatException on a non-numeric or padded field such
            // as " 5", and nothing here catches it.
            int allCount = Integer.parseInt(mediaArray[0]);
            int imageCount = Integer.parseInt(mediaArray[1]);
            int videoCount = Integer.parseInt(mediaArray[2]);
            int audioCount = Integer.parseInt(mediaArray[3]);
            ExportMediaDataMessage.MediaData mediaData = new ExportMediaDataMessage.MediaData(allCount, imageCount, videoCount, audioCount);
            cmd.setMessage(new ExportMediaDataMessage(cmd.getCmdId(), mediaData));
        }
    }
}
