package ixvelia;

import packet.HeaderConfig;
import app.packet.PacketHeader;

public final class DefaultBtCmdParser extends BtCmdParser {

    public static DefaultBtCmdParser instance;

    @Override
    public final PacketHeader createConfig() {
        HeaderConfig config = new HeaderConfig();
        config.sizeLength = 4;
        return new PacketHeader(config);
    }
}
