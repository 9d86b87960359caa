/*
 * Parses one Bluetooth frame into a Cmd. It checks the length and the "BT" magic, then reads type,
 * packet count, packet index, command id and payload length at offsets summed from the
 * PacketHeader field widths, and verifies a one-byte checksum. Single-packet frames return a Cmd
 * at once. Multi-packet frames are stored per cmdId through the inherited addPacket, and only the
 * last index joins them into one payload. Header widths come from createConfig, which subclasses
 * override, and are built lazily on the first parse.
 */
package ixvelia;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.interceptor.data.MsgPacketsData;
import com.lanbevel.sxaiglasses.interceptor.data.ReceiveMsgData;

import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import app.packet.PacketHeaderSpec;
import app.packet.PacketHeader;
import pritatix.LogUtil;
import pritatix.ByteConverter;
import util.ChecksumUtil;

import kotlin.text.Charsets;

public class BtCmdParser extends PacketAssembler {

    public static BtCmdParser instance;

    public PacketHeader config;

    /**
     * Lazily creates one shared BtCmdParser; the method is synchronized so that concurrent first
     * calls cannot create two.
     */
    public synchronized static BtCmdParser getInstance() {
        if (instance == null) instance = new BtCmdParser();
        return instance;
    }

    @Override
    public final Cmd parserCmd(ReceiveMsgData receiveMsgData) {

        // The layout is built on first use, so an overriding createConfig decides every offset
        // below.
        if (config == null) {
            config = createConfig();
        }
        final byte[] bytes = receiveMsgData.getData();

        byte[] resultBytes = null;

        // Frames with no data, or shorter than the fixed header, are dropped as null before any
        // offset is read.
        if (bytes == null || bytes.length < config.getTotalLength())
            return null;

        final String prefix = new String(Arrays.copyOf(bytes, config.magicLength), Charsets.UTF_8);

        if (!prefix.equals("BT")) {
            return null;
        }

        final byte type = bytes[config.magicLength + config.versionLength];

        // Each field sits at the sum of the widths before it; totalPackets is read big-endian from
        // the idLength bytes that follow magic, version and type.
        final short totalPackets = ByteConverter.bytesToShort(Arrays.copyOfRange(bytes, config.magicLength + config.versionLength + config.typeLength, config.magicLength + config.versionLength + config.typeLength + config.idLength), ByteOrder.BIG_ENDIAN);

        final short currentPacketIndex = ByteConverter.bytesToShort(Arrays.copyOfRange(bytes, config.magicLength + config.versionLength + config.typeLength + config.idLength, config.magicLength + config.versionLength + config.typeLength + config.idLength + config.checksumLength), ByteOrder.BIG_ENDIAN);

        final short cmdId = ByteConverter.bytesToShort(Arrays.copyOfRange(bytes, config.magicLength + config.versionLength + config.typeLength + config.idLength + config.checksumLength + config.sizeLength + config.reservedLength, config.magicLength + config.versionLength + config.typeLength + config.idLength + config.checksumLength + config.sizeLength + config.reservedLength + config.endLength), ByteOrder.BIG_ENDIAN);

        final short payloadLength = ByteConverter.bytesToShort(Arrays.copyOfRange(bytes, config.magicLength + config.versionLength + config.typeLength + config.idLength + config.checksumLength + config.sizeLength, config.magicLength + config.versionLength + config.typeLength + config.idLength + config.checksumLength + config.sizeLength + config.reservedLength), ByteOrder.BIG_ENDIAN);

        final byte[] payload = new byte[payloadLength];
        // The payload starts right after the header; arraycopy throws if fewer than payloadLength
        // bytes follow it.
        System.arraycopy(bytes, config.getTotalLength(), payload, 0, payloadLength);

        // 校验和覆盖校验字节之后的全部数据，校验字节紧跟在前缀之后
        int startIndex = config.magicLength + config.versionLength;

        int checksum = ChecksumUtil.computeChecksum(startIndex, bytes, bytes.length - startIndex);

        // Only the low 8 bits of the sum are compared with the byte right after the magic; a
        // mismatch falls through to null.
        if ((checksum & 0xFF) == (bytes[config.magicLength] & 0xFF)) {
            // A count of 1 means the payload is already complete, and no state is kept.
            if (totalPackets == 1) {
                return new Cmd(cmdId,
                        payload,
                        receiveMsgData.getMsgType(),
                        receiveMsgData.getToken(), type);
            } else if (currentPacketIndex < totalPackets - 1) {
                // Any index before the last is stored, and the method returns null until the final
                // piece arrives; with totalPackets 3, indices 0 and 1 both return null.
                addPacket(cmdId, payload, totalPackets, receiveMsgData.getToken(), currentPacketIndex);
                LogUtil.logInfo("packets cmdId:" + cmdId
                        + ", totalPacketCount:" + totalPackets
                        + ", currentPacketIndex:" + currentPacketIndex);
            } else if (currentPacketIndex == totalPackets - 1) {
                // The last index completes the set, so the stored pieces are read back, removed
                // from the map and joined in slot order.
                addPacket(cmdId, payload, totalPackets, receiveMsgData.getToken(), currentPacketIndex);

                final String token = receiveMsgData.getToken();
                final MsgPacketsData msgPacketsData = packets.get(cmdId);
                // Pieces are joined only when the entry exists, was opened with the same token and
                // has slots; otherwise the Cmd below carries null data.
                if (msgPacketsData != null && msgPacketsData.token.equals(token) && !msgPacketsData.packetData.isEmpty()) {
                    packets.remove(cmdId);

                    List<byte[]> items;
                    // Slots beyond totalPackets are cut off, so only the announced count is
                    // joined.
                    if (msgPacketsData.packetData.size() == totalPackets)
                        items = msgPacketsData.packetData;
                    else
                        items = msgPacketsData.packetData
                                .subList(0, totalPackets);


                    // Slots never filled hold empty arrays and add nothing; pieces of 100, 100 and
                    // 40 bytes give a 240-byte result.
                    int length = 0;
                    for (byte[] item : items) {
                        length += item.length;
                    }
                    resultBytes = new byte[length];

                    int index = 0;

                    for (byte[] item : items) {
                        System.arraycopy(item, 0, resultBytes, index, item.length);
                        index += item.length;
                    }
                }
                return new Cmd(cmdId,
                        resultBytes,
                        receiveMsgData.getMsgType(),
                        receiveMsgData.getToken(), type);
            }
        }
        return null;
    }

    /**
     * Default header widths; DefaultBtCmdParser overrides this to widen the size field.
     */
    public PacketHeader createConfig() {
        PacketHeaderSpec config = new PacketHeaderSpec();
        return new PacketHeader(config);
    }
}
