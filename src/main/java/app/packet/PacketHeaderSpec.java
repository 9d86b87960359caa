/*
 * Default header field widths, read by the PacketHeader constructor. Every width is final except
 * sizeLength.
 */
package app.packet;

public final class PacketHeaderSpec {

    public final int magicLength;

    public final int versionLength;

    public final int typeLength;

    public final int idLength;

    public final int checksumLength;

    /**
     * Not final, so the body-length width can be changed after construction, but only before a
     * PacketHeader copies it.
     */
    public int sizeLength;

    public final int reservedLength;

    public final int endLength;

    public PacketHeaderSpec() {
        magicLength = "BT".getBytes().length;
        versionLength = 1;
        typeLength = 1;
        idLength = 2;
        checksumLength = 2;
        sizeLength = 2;
        reservedLength = 2;
        endLength = 2;
    }
}
