/*
 * Reads a transmission request as a media id followed by an offset, both eight-byte longs, and
 * wraps them in a packet.
 */
package torrezo;

import com.lanbevel.wifi.transmission.netty.packet.Packet;
import com.lanbevel.wifi.transmission.netty.packet.RequestTransmissionPacket;

import io.netty.buffer.ByteBuf;

public final class RequestTransmissionDecoder implements PacketDecoder {
    @Override
    public Packet decode(ByteBuf buf) {
        long id = buf.readLong();
        long offset = buf.readLong();
        return new RequestTransmissionPacket(id, offset);
    }
}
