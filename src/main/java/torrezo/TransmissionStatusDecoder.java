/*
 * Reads a single status byte from the buffer and wraps it in a status packet.
 */
package torrezo;

import com.lanbevel.wifi.transmission.netty.packet.Packet;
import com.lanbevel.wifi.transmission.netty.packet.TransmissionStatusPacket;

import io.netty.buffer.ByteBuf;

public final class TransmissionStatusDecoder implements PacketDecoder {
    @Override
    public Packet decode(ByteBuf buf) {
        byte status = buf.readByte();
        return new TransmissionStatusPacket(status);
    }
}
