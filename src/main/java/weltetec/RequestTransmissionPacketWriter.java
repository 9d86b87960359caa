/*
 * Encodes a transmission request as a length of 16 followed by two 8-byte longs: the file id, then
 * the position to start sending from.
 */
package weltetec;

import com.lanbevel.wifi.transmission.netty.packet.Packet;
import com.lanbevel.wifi.transmission.netty.packet.RequestTransmissionPacket;

import io.netty.buffer.ByteBuf;

public final class RequestTransmissionPacketWriter implements PacketWriter {
    @Override
    public final void write(ByteBuf byteBuf, Packet packet) {
        RequestTransmissionPacket myPacket = (RequestTransmissionPacket) packet;
        byteBuf.writeInt(16);
        byteBuf.writeLong(myPacket.getFileId());
        byteBuf.writeLong(myPacket.getStartPosition());
    }
}
