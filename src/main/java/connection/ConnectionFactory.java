/*
 * Builds a packet header for protocol version 1 or 2 and returns null for any other version;
 * version 2 differs only in setting the header's size length to 4.
 */
package connection;

import app.packet.PacketHeaderSpec;
import app.packet.PacketHeader;

public abstract class ConnectionFactory {

    public static PacketHeader create(int protocolVersion) {
        if (protocolVersion < 1 || protocolVersion > 2) {
            return null;
        }

        PacketHeaderSpec headerConfig;
        if (protocolVersion == 2) {
            headerConfig = new PacketHeaderSpec();
            headerConfig.sizeLength = 4;
            return new PacketHeader(headerConfig);
        }
        headerConfig = new PacketHeaderSpec();
        return new PacketHeader(headerConfig);
    }
}
