/*
 * Variant parser whose header uses a 4-byte size field, so the reserved, command id and payload
 * offsets in parserCmd shift with it.
 */
package ixvelia;

import app.packet.PacketHeaderSpec;
import app.packet.PacketHeader;

public final class DefaultBtCmdParser extends BtCmdParser {

    public static DefaultBtCmdParser instance;

    @Override
    public final PacketHeader createConfig() {
        PacketHeaderSpec config = new PacketHeaderSpec();
        config.sizeLength = 4;
        return new PacketHeader(config);
    }
}
