package packet;

import com.lanbevel.wifi.transmission.netty.packet.Packet;

/**
 * Callback that takes one packet at a time for handling.
 */
public interface PacketHandler {
    void handle(Packet packet);
}
