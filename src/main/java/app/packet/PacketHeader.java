/*
 * Holds the byte width of each header field, copied from a PacketHeaderSpec, and adds them up to
 * give the full header size. magicBytes supplies the two-byte UTF-8 magic marker.
 */
package app.packet;

import java.nio.charset.StandardCharsets;

/**
 * 头部数据：
 * <p>魔力数："BT"，2字节</p>
 * <p>协议版本：1字节</p>
 * <p>数据类型：1字节</p>
 * <p>数据ID：2字节</p>
 * <p>校验和：2字节</p>
 * <p>数据体的长度：2字节</p>
 * <p>保留：2字节</p>
 * <p>尾部校验：2字节</p>
 */
public final class PacketHeader {
    public final int magicLength;

    public final int versionLength;

    public final int typeLength;

    public final int idLength;

    public final int checksumLength;

    public final int sizeLength;

    public final int reservedLength;

    public final int endLength;


    /**
     * Returns a new array on each call, so a caller can change it without affecting other callers.
     */
    public static byte[] magicBytes() {
        return "BT".getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Copies every width once. A later change to the spec's non-final sizeLength does not reach a
     * header that was already built.
     */
    public PacketHeader(PacketHeaderSpec spec) {
        this.magicLength = spec.magicLength;
        this.versionLength = spec.versionLength;
        this.typeLength = spec.typeLength;
        this.idLength = spec.idLength;
        this.checksumLength = spec.checksumLength;
        this.sizeLength = spec.sizeLength;
        this.reservedLength = spec.reservedLength;
        this.endLength = spec.endLength;
    }

    /**
     * Adds up all eight widths. With the default spec this is 2+1+1+2+2+2+2+2 = 14 bytes.
     */
    public final int getTotalLength() {
        return  magicLength      +
                versionLength    +
                typeLength       +
                idLength         +
                checksumLength   +
                sizeLength       +
                reservedLength   +
                endLength        ;
    }
}
