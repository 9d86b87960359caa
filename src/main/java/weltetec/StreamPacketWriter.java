/*
 * Encodes a stream packet as a length covering one stream-type byte plus the raw data; for 100
 * bytes of data the prefix is 101.
 */
package weltetec;

import com.lanbevel.wifi.transmission.netty.packet.Packet;
import com.lanbevel.wifi.transmission.netty.packet.TransmissionStreamPacket;

import io.netty.buffer.ByteBuf;

public final class StreamPacketWriter implements PacketWriter {
    @Override
    public final void write(ByteBuf byteBuf, Packet packet) {
        TransmissionStreamPacket myPacket = (TransmissionStreamPacket) packet;
        byteBuf.writeInt(1 + myPacket.getStreamData().length);
        byteBuf.writeByte(myPacket.getStreamType());
        byteBuf.writeBytes(myPacket.getStreamData());
    }
}
