package util;

/**
 * Packet checksum: the low 8 bits of the sum of len bytes from start. Both encoders and the
 * parser use this one function (the byte at offset 2 covers bytes 3 to the end).
 */
public abstract class ChecksumUtil {
    public static byte computeChecksum(int start, byte[] data, int len) {
        int sum = 0;
        for (int i = start; i < start + len; i++) {
            sum += data[i] & 0xFF;
        }
        return (byte) sum;
    }
}
