/*
 * Message that asks the other side for one page of its media list. The page index and the page
 * size are stored as short values, fixed at construction.
 */
package com.lanbevel.wifi.transmission.netty.packet;

import java.io.Serializable;

/**
 * 请求媒体列表
 */
public class RequestMediaListPacket extends Packet implements Serializable {
    private final short page;
    private final short size;

    public RequestMediaListPacket(short page, short size) {
        this.page = page;
        this.size = size;
    }

    public short getPage() {
        return page;
    }

    public short getSize() {
        return size;
    }
}
