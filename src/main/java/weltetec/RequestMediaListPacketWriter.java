/*
 * Encodes a media list request as a 4-byte length of 4, followed by the page and the page size as
 * two 2-byte shorts.
 */
package weltetec;

import com.lanbevel.wifi.transmission.netty.packet.Packet;
import com.lanbevel.wifi.transmission.netty.packet.RequestMediaListPacket;

import io.netty.buffer.ByteBuf;

public final class RequestMediaListPacketWriter implements PacketWriter {
    @Override
    public final void write(ByteBuf byteBuf, Packet packet) {
        RequestMediaListPacket myPacket = (RequestMediaListPacket) packet;
        byteBuf.writeInt(2 + 2);
        byteBuf.writeShort(myPacket.getPage());
        byteBuf.writeShort(myPacket.getSize());
    }
}
