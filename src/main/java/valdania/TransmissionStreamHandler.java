/*
 * Forwards each stream packet's type and raw bytes to every registered transmission listener.
 */
package valdania;

import com.lanbevel.wifi.transmission.callback.ITransmissionListener;
import com.lanbevel.wifi.transmission.netty.packet.Packet;
import com.lanbevel.wifi.transmission.netty.packet.TransmissionStreamPacket;

import obdatec.TransmissionListenerHolder;
import packet.PacketHandler;

public final class TransmissionStreamHandler implements PacketHandler {
    @Override
    public void handle(Packet packet) {
        TransmissionStreamPacket streamPacket = (TransmissionStreamPacket) packet;
        int type = streamPacket.getStreamType();
        // Every listener receives this same array reference, read once from the packet.
        byte[] data = streamPacket.getStreamData();
        // receive stream from remote
        for (final ITransmissionListener listener : TransmissionListenerHolder.listeners) {
            listener.streamIncome(type, data);
        }
    }
}
