package connection;

import header.HeaderConfig;
import app.packet.PacketHeader;

public abstract class ConnectionFactory {

    public static PacketHeader create(int protocolVersion) {
        if (protocolVersion < 1 || protocolVersion > 2) {
            return null;
        }

        HeaderConfig headerConfig;
        if (protocolVersion == 2) {
            headerConfig = new HeaderConfig();
            headerConfig.sizeLength = 4;
            return new PacketHeader(headerConfig);
        }
        headerConfig = new HeaderConfig();
        return new PacketHeader(headerConfig);
    }
}
