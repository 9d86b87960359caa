package common;

import io.netty.buffer.ByteBuf;

import java.util.zip.CRC32;

/**
 * Frame checksum, the same on both ends: the CRC-32 of the bytes from the cmd id to the end of the
 * body, with its top bit cleared. The result is never negative, so it is never the -1 that
 * Packet.crc8 keeps for a failed check.
 */
public abstract class ChecksumUtil {

    /** Reads at absolute indexes; the reader and writer indexes of buf stay where they are. */
    public static int calculate(ByteBuf buf, int start, int length) {
        CRC32 crc = new CRC32();
        crc.update(buf.nioBuffer(start, length));
        return (int) (crc.getValue() & 0x7FFFFFFFL);
    }
}
