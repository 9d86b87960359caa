/*
 * Message that carries live stream data tagged with an int stream type, both fixed at
 * construction. The byte array is kept by reference. These two values match the parameters of
 * ITransmissionListener.streamIncome.
 */
package com.lanbevel.wifi.transmission.netty.packet;

import java.io.Serializable;

/**
 * 传输实时流数据包
 */
public class TransmissionStreamPacket extends Packet implements Serializable {
    private final int streamType;
    private final byte[] streamData;

    public TransmissionStreamPacket(int streamType, byte[] streamData) {
        this.streamType = streamType;
        this.streamData = streamData;
    }

    public byte[] getStreamData() {
        return streamData;
    }

    public int getStreamType() {
        return streamType;
    }
}
