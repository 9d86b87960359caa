/*
 * Sends the given media list to the peer in one packet, after it fills each entry's file type and
 * file length from that entry's path on disk.
 */
package com.lanbevel.wifi.transmission.task.job;

import com.lanbevel.wifi.transmission.data.CmdEnum;
import com.lanbevel.wifi.transmission.data.MediaInfo;
import com.lanbevel.wifi.transmission.netty.packet.Packet;
import com.lanbevel.wifi.transmission.netty.packet.TransmissionMediaListPacket;

import java.io.File;
import java.util.List;

import obdatec.TransmissionChannel;
import welrovik.FileUtils;

public final class SendMediaListTask implements Runnable {

    public final List mediaList;


    public SendMediaListTask(List mediaList) {
        this.mediaList = mediaList;
    }


    @Override
    public final void run() {
        // Changes the MediaInfo objects in place, so the caller's list holds the new values; every
        // element must be a MediaInfo or the cast fails, and a missing file gets length 0 from
        // File.length.
        for (MediaInfo item : (List<MediaInfo>) mediaList) {
            File file = new File(item.getPath());
            item.setFileType(FileUtils.getFileType(item.getPath()));
            item.setFileLength(file.length());
        }

        Packet incomeMediaList = new TransmissionMediaListPacket(mediaList);
        incomeMediaList.setCmdId(CmdEnum.MEDIA_LIST_INCOME.cmdId);
        TransmissionChannel.INSTANCE
                .send(incomeMediaList);
    }

}
