/*
 * Creates an empty file transmission packet, has the shared codec fill its fields from the buffer,
 * then returns that same packet object.
 */
package torrezo;

import com.lanbevel.wifi.transmission.netty.packet.Packet;
import com.lanbevel.wifi.transmission.netty.packet.TransmissionFilePacket;

import io.netty.buffer.ByteBuf;

import welrovik.PacketCodec;

public final class TransmissionFileDecoder implements PacketDecoder {

    @Override
    public Packet decode(ByteBuf buf) {
        TransmissionFilePacket packet = new TransmissionFilePacket();
        PacketCodec.decode(buf, packet);
        return packet;
    }
}
