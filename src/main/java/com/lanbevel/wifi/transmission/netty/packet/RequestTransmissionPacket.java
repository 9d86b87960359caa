/*
 * Message that asks the other side to send the file identified by fileId, starting from
 * startPosition. Both values are fixed at construction.
 */
package com.lanbevel.wifi.transmission.netty.packet;

import java.io.Serializable;

/**
 * 请求传输文件数据包
 */
public class RequestTransmissionPacket extends Packet implements Serializable {
    private final long fileId;
    //开始位置
    private final long startPosition;

    public RequestTransmissionPacket(long fileId, long startPosition) {
        this.fileId = fileId;
        this.startPosition = startPosition;
    }

    public long getFileId() {
        return fileId;
    }

    public long getStartPosition() {
        return startPosition;
    }
}
