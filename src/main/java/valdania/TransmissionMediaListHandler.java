/*
 * Passes the media list from a media list packet to every registered transmission listener.
 */
package valdania;

import com.lanbevel.wifi.transmission.callback.ITransmissionListener;
import com.lanbevel.wifi.transmission.data.MediaInfo;
import com.lanbevel.wifi.transmission.netty.packet.Packet;
import com.lanbevel.wifi.transmission.netty.packet.TransmissionMediaListPacket;

import obdatec.TransmissionListenerHolder;
import packet.PacketHandler;

import java.util.List;

public final class TransmissionMediaListHandler implements PacketHandler {
    @Override
    public void handle(Packet packet) {
        // The same list object goes to each listener in turn, so if one listener changes it, later
        // listeners see the change.
        List<MediaInfo> mediaList = ((TransmissionMediaListPacket) packet).getMediaList();
        // remote return media list to me
        for (final ITransmissionListener listener : TransmissionListenerHolder.listeners) {
            listener.mediaListIncome(mediaList);
        }
    }
}
