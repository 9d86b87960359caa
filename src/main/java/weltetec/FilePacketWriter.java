/*
 * Writes a file packet by casting it to TransmissionFilePacket and passing it to
 * PacketCodec.encodePacket; any other packet type throws ClassCastException.
 */
package weltetec;

import com.lanbevel.wifi.transmission.netty.packet.Packet;
import com.lanbevel.wifi.transmission.netty.packet.TransmissionFilePacket;

import welrovik.PacketCodec;

import io.netty.buffer.ByteBuf;

public final class FilePacketWriter implements PacketWriter {
    @Override
    public final void write(ByteBuf byteBuf, Packet packet) {
        PacketCodec.encodePacket(byteBuf, (TransmissionFilePacket) packet);
    }
}
