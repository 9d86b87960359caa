/*
 * Acts on a status packet from the remote according to its status code, using either the listeners
 * or the shared transmission executor.
 */
package valdania;

import com.lanbevel.wifi.transmission.callback.ITransmissionListener;
import com.lanbevel.wifi.transmission.data.StatusCode;
import com.lanbevel.wifi.transmission.netty.packet.Packet;
import com.lanbevel.wifi.transmission.netty.packet.TransmissionStatusPacket;

import executor.TransmissionExecutor;
import obdatec.TransmissionListenerHolder;
import packet.PacketHandler;

public final class TransmissionStatusHandler implements PacketHandler {
    @Override
    public void handle(Packet packet) {
        // Status 2 only notifies listeners of a remote stop, and status 1 resumes the executor
        // without notifying anyone; any other value is ignored.
        switch (((TransmissionStatusPacket) packet).getStatus()) {
            case 2:
                // remote stop transmission
                for (final ITransmissionListener listener : TransmissionListenerHolder.listeners) {
                    listener.onTransmissionStatusChange(StatusCode.REMOTE_STOP_TRANSMISSION);
                }
                break;
            case 1:
                // remote resume transmission
                TransmissionExecutor.instance.resume();
                break;
        }
    }
}
