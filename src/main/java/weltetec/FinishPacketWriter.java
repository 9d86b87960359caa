/*
 * Encodes a finish packet as a 4-byte big-endian length prefix followed by an 11-byte body.
 */
package weltetec;

import com.lanbevel.wifi.transmission.netty.packet.Packet;
import com.lanbevel.wifi.transmission.netty.packet.TransmissionFinishPacket;

import io.netty.buffer.ByteBuf;

public final class FinishPacketWriter implements PacketWriter {
    @Override
    public final void write(ByteBuf byteBuf, Packet packet) {
        TransmissionFinishPacket myPacket = (TransmissionFinishPacket) packet;
        // 11 = 1 byte file type + 8 bytes file id + 1 byte status + 1 byte type.
        byteBuf.writeInt(11);
        byteBuf.writeByte(myPacket.getFileType());
        byteBuf.writeLong(myPacket.getFileId());
        byteBuf.writeByte(myPacket.getStatus());
        byteBuf.writeByte(myPacket.getType());
    }
}
