/*
 * Sends one chunk of stream data, tagged with its stream id, as a single TransmissionStreamPacket
 * through TransmissionChannel.INSTANCE. The packet carries the TRANSMISSION_STREAM command id and
 * the byte array exactly as the caller passed it.
 */
package com.lanbevel.wifi.transmission.task.job;

import com.lanbevel.wifi.transmission.data.CmdEnum;
import com.lanbevel.wifi.transmission.netty.packet.Packet;
import com.lanbevel.wifi.transmission.netty.packet.TransmissionStreamPacket;

import obdatec.TransmissionChannel;

public final class StreamPacketTask implements Runnable {

    public final int streamId;
    public final byte[] data;


    public StreamPacketTask(int streamId, byte[] data) {
        this.streamId = streamId;
        this.data = data;
    }


    @Override
    public final void run() {
        Packet transmissionStreamPacket = new TransmissionStreamPacket(streamId, data);
        transmissionStreamPacket.setCmdId(CmdEnum.TRANSMISSION_STREAM.cmdId);
        TransmissionChannel.INSTANCE
                .send(transmissionStreamPacket);
    }

}
