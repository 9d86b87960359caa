/*
 * Reads a media list request as two shorts, a flag followed by a protocol version, and wraps both
 * in a request packet.
 */
package torrezo;

import com.lanbevel.wifi.transmission.netty.packet.Packet;
import com.lanbevel.wifi.transmission.netty.packet.RequestMediaListPacket;

import io.netty.buffer.ByteBuf;

public final class RequestMediaListDecoder implements PacketDecoder {

    @Override
    public Packet decode(ByteBuf buf) {
        short flag = buf.readShort();
        short protocolVersion = buf.readShort();
        return new RequestMediaListPacket(flag, protocolVersion);
    }
}
