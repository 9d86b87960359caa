/*
 * Contract for turning one packet body in a Netty buffer into a packet object.
 */
package torrezo;

import com.lanbevel.wifi.transmission.netty.packet.Packet;

import io.netty.buffer.ByteBuf;

public interface PacketDecoder {
    Packet decode(ByteBuf buf);
}
