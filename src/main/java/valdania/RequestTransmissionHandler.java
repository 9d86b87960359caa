/*
 * Unpacks a remote request to send a file and passes its file id and start position to every
 * registered transmission listener.
 */
package valdania;

import com.lanbevel.wifi.transmission.callback.ITransmissionListener;
import com.lanbevel.wifi.transmission.netty.packet.Packet;
import com.lanbevel.wifi.transmission.netty.packet.RequestTransmissionPacket;

import obdatec.TransmissionListenerHolder;
import packet.PacketHandler;

public final class RequestTransmissionHandler implements PacketHandler {
    @Override
    public void handle(Packet packet) {
        // The cast throws ClassCastException for any other packet type, so only this request type
        // may be dispatched here.
        RequestTransmissionPacket transmission = (RequestTransmissionPacket) packet;
        long fileId = transmission.getFileId();
        long startPosition = transmission.getStartPosition();
        for (final ITransmissionListener listener : TransmissionListenerHolder.listeners) {
            // request local send file to remote
            listener.onRequestTransmission(fileId, startPosition);
        }
    }
}
