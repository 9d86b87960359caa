/*
 * Unpacks a media list request and forwards its page and size to every registered transmission
 * listener.
 */
package valdania;

import com.lanbevel.wifi.transmission.callback.ITransmissionListener;
import com.lanbevel.wifi.transmission.netty.packet.Packet;
import com.lanbevel.wifi.transmission.netty.packet.RequestMediaListPacket;

import obdatec.TransmissionListenerHolder;
import packet.PacketHandler;

public final class RequestMediaListHandler implements PacketHandler {
    @Override
    public void handle(Packet packet) {
        // The cast throws ClassCastException for any other packet type, so only media list
        // requests may be dispatched here.
        RequestMediaListPacket media = (RequestMediaListPacket) packet;
        // Page and size stay shorts as read and are passed on without range checks.
        short page = media.getPage();
        short size = media.getSize();
        // remote requests a page of the media list
        for (final ITransmissionListener listener : TransmissionListenerHolder.listeners) {
            listener.onRequestMediaList(page, size);
        }
    }
}
