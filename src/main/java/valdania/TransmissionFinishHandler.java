/*
 * Turns a finish packet from the remote into a listener callback. Type 1 calls sendFinish with the
 * file type and id. Every other type, including unknown values, calls receiveFinish with whether
 * the status was 0.
 */
package valdania;

import com.lanbevel.wifi.transmission.callback.ITransmissionListener;
import com.lanbevel.wifi.transmission.netty.packet.Packet;
import com.lanbevel.wifi.transmission.netty.packet.TransmissionFinishPacket;

import obdatec.TransmissionListenerHolder;
import packet.PacketHandler;

public final class TransmissionFinishHandler implements PacketHandler {
    @Override
    public void handle(Packet packet) {
        TransmissionFinishPacket transmissionFinish = (TransmissionFinishPacket) packet;
        // transmission finish packet
        if (transmissionFinish.getType() == 1) {
            // remote finished sending
            for (final ITransmissionListener listener : TransmissionListenerHolder.listeners) {
                // In this branch the packet's status field is not read; only the type and id go
                // out.
                listener.sendFinish(transmissionFinish.getFileType(),
                        transmissionFinish.getFileId());
            }
        } else {
            // remote finished receiving and reports the result, status 0 meaning success
            int status = transmissionFinish.getStatus();
            // Status 0 becomes true and every other value, such as 1, becomes false.
            for (final ITransmissionListener listener : TransmissionListenerHolder.listeners) {
                listener.receiveFinish(transmissionFinish.getFileType(),
                        transmissionFinish.getFileId(),
                        status == 0);
            }
        }

    }
}
