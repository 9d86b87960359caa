/*
 * Reads a finish notice in fixed order: a device type byte, an eight-byte media id, a media type
 * byte and a finish type byte, eleven bytes in all.
 */
package torrezo;

import com.lanbevel.wifi.transmission.netty.packet.Packet;
import com.lanbevel.wifi.transmission.netty.packet.TransmissionFinishPacket;

import io.netty.buffer.ByteBuf;

public final class TransmissionFinishDecoder implements PacketDecoder {

    @Override
    public Packet decode(ByteBuf buf) {
        byte deviceType = buf.readByte();
        long mediaId = buf.readLong();
        byte mediaType = buf.readByte();
        byte finishType = buf.readByte();
        
        return new TransmissionFinishPacket(deviceType, mediaId, mediaType, finishType);
    }
}
