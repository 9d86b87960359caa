/*
 * Encodes a status packet as a 4-byte length of 1 followed by the single status byte.
 */
package weltetec;

import com.lanbevel.wifi.transmission.netty.packet.Packet;
import com.lanbevel.wifi.transmission.netty.packet.TransmissionStatusPacket;

import io.netty.buffer.ByteBuf;

public final class StatusPacketWriter implements PacketWriter {
    @Override
    public final void write(ByteBuf byteBuf, Packet packet) {
        TransmissionStatusPacket myPacket = (TransmissionStatusPacket) packet;
        byteBuf.writeInt(1);
        byteBuf.writeByte(myPacket.getStatus());
    }
}
