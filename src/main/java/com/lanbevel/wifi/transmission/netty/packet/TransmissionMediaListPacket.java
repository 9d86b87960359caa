/*
 * Message that carries MediaInfo entries back to the requester. The list passed in is kept as
 * given, and getMediaList returns it without copying.
 */
package com.lanbevel.wifi.transmission.netty.packet;

import com.lanbevel.wifi.transmission.data.MediaInfo;

import java.io.Serializable;
import java.util.List;

/**
 * 传输媒体列表
 */
public class TransmissionMediaListPacket extends Packet implements Serializable {
    private List<MediaInfo> mediaList;

    public TransmissionMediaListPacket(List<MediaInfo> mediaList) {
        this.mediaList = mediaList;
    }

    public List<MediaInfo> getMediaList() {
        return mediaList;
    }
}
