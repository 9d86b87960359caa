/*
 * Splits a Cmd into buffer-sized packets like BasicHeaderEncoder, but takes every header offset
 * and the header size from a PacketHeader that is built once and reused. It also writes the total
 * size as two bytes instead of four. encode caches the worker per server type, derives the payload
 * room from the buffer size, picks single-packet, block or plain splitting, and builds each packet
 * as header fields, then payload, then checksum.
 */
package obdetia;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.data.ServerTypeEnum;
import com.lanbevel.sxaiglasses.core.server.IServer;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import app.packet.PacketHeader;
import app.packet.PacketHeaderSpec;
import server.ServerRegistry;
import pritatix.ByteConverter;
import util.ChecksumUtil;
import pritatix.LogUtil;

public final class ExtendedHeaderEncoder extends BaseEncoder {
    /**
     * Null until the first encode, which builds it from a default PacketHeaderSpec. Its length
     * fields set every offset below, and getTotalLength() gives the header size.
     */
    public PacketHeader packetHeader;

    @Override // com.lanbevel.sxaiglasses.looper.encoder.IEncoder
    public final List encode(Cmd cmd) {
        int serverType = cmd.getServerType();
        // The worker is cached per server type: it is looked up again only on a type change or
        // when none is cached. The lookup indexes the registry list by the matching enum value.
        if (this.lastServerType != serverType || this.worker == null) {
            this.lastServerType = serverType;
            ServerTypeEnum[] values = ServerTypeEnum.values();
            int typeCount = values.length;
            int index = 0;
            while (true) {
                if (index >= typeCount) {
                    break;
                }
                ServerTypeEnum serverTypeEnum = values[index];
                int value = serverTypeEnum.value;
                if (value == serverType) {
                    ArrayList servers = ServerRegistry.INSTANCE.servers;
                    this.worker = (servers == null ? null : (IServer) servers.get(value)).getWorker();
                    break;
                }
                index++;
            }
        }
        int bufferSize = this.worker.getBufferSize();
        if (this.packetHeader == null) {
            this.packetHeader = new PacketHeader(new PacketHeaderSpec());
        }
        ArrayList packets = new ArrayList();
        int dataLength = cmd.getData() == null ? 0 : cmd.getData().length;
        int totalLength = this.packetHeader.getTotalLength();
        // For example, if bufferSize minus the header length is 100, then 250 plain bytes go as 3
        // packets of 100, 100 and 50.
        int maxPayloadSize = bufferSize - totalLength;
        int totalDataSize = this.sizeFilter.getTotalDataSize(cmd.getCmdId(), dataLength);
        boolean hasCustomBlockSize = totalDataSize != dataLength;
        LogUtil.logInfo("encode totalDataSize cmd=" + String.format("0x%04X", Integer.valueOf(cmd.getCmdId())) + " actualDataSize=" + dataLength + " filterTotalDataSize=" + totalDataSize + " hasCustomBlockSize=" + hasCustomBlockSize);
        // Starting at 1 means empty data and single-packet commands still send one packet. In
        // block mode the value becomes the block count times the packets per block.
        int packetCount = 1;
        int blockPacketCount;
        if (!this.singlePacketFilter.cmds.contains(cmd.getCmdId())) {
            if (hasCustomBlockSize) {
                double blockSize = totalDataSize;
                blockPacketCount = (int) Math.ceil(blockSize / maxPayloadSize);
                if (blockPacketCount == 0) {
                    blockPacketCount = 1;
                }
                int blockCount = (int) Math.ceil(dataLength / blockSize);
                if (blockCount != 0) {
                    packetCount = blockCount;
                }
                packetCount *= blockPacketCount;
            } else {
                int ceil = (int) Math.ceil((double) dataLength / maxPayloadSize);
                if (ceil != 0) {
                    packetCount = ceil;
                }
                blockPacketCount = packetCount;
            }
        } else {
            blockPacketCount = packetCount;
        }
        ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;
        // The total size is packed with shortToBytes, and only two bytes of it are copied into the
        // packet.
        byte[] totalSizeBytes = ByteConverter.shortToBytes(totalDataSize, byteOrder);
        byte[] packetCountBytes = ByteConverter.shortToBytes(hasCustomBlockSize ? blockPacketCount : packetCount, byteOrder);
        int offset = 0;
        for (int packet = 0; packet < packetCount; packet++) {
            int packetIndex = this.singlePacketFilter.cmds.contains(cmd.getCmdId()) ? 0 : hasCustomBlockSize ? packet % blockPacketCount : packet;
            // As in the basic encoder, block mode sizes each packet from the block's remainder at
            // its index. With 300-byte blocks and room for 100, that gives 100, 100 and 100 for
            // indices 0, 1 and 2 of every block.
            int thisDataSize = Math.max(Math.min(maxPayloadSize, hasCustomBlockSize ? totalDataSize - (packetIndex * maxPayloadSize) : dataLength - (packet * maxPayloadSize)), 0);
            int packetSize = thisDataSize + totalLength;
            byte[] packetIndexBytes = ByteConverter.shortToBytes(packetIndex, byteOrder);
            byte[] dataSizeBytes = ByteConverter.shortToBytes(thisDataSize, byteOrder);
            byte[] packetBytes = new byte[packetSize];
            byte[] payload = null;
            // The payload slice starts at offset and is clipped to the data that remains, so
            // packets past the end of the data keep zeroed payload bytes.
            if (cmd.getData() != null && offset < dataLength && thisDataSize > 0) {
                payload = new byte[Math.min(thisDataSize, dataLength - offset)];
                System.arraycopy(cmd.getData(), offset, payload, 0, payload.length);
            }
            System.arraycopy(PacketHeader.magicBytes(), 0, packetBytes, 0, this.packetHeader.magicLength);
            // Each position is the previous position plus the next PacketHeader length, taken in
            // the order magic, version, type, id, checksum, size, reserved, end. Changing any one
            // length shifts every later field.
            int versionPosition = this.packetHeader.magicLength + this.packetHeader.versionLength;
            packetBytes[versionPosition] = (byte) cmd.getVersion();
            int packetCountPosition = versionPosition + this.packetHeader.typeLength;
            System.arraycopy(packetCountBytes, 0, packetBytes, packetCountPosition, 2);
            int packetIndexPosition = packetCountPosition + this.packetHeader.idLength;
            System.arraycopy(packetIndexBytes, 0, packetBytes, packetIndexPosition, 2);
            int totalSizePosition = packetIndexPosition + this.packetHeader.checksumLength;
            System.arraycopy(totalSizeBytes, 0, packetBytes, totalSizePosition, 2);
            int dataSizePosition = totalSizePosition + this.packetHeader.sizeLength;
            System.arraycopy(dataSizeBytes, 0, packetBytes, dataSizePosition, 2);
            int cmdIdPosition = dataSizePosition + this.packetHeader.reservedLength;
            System.arraycopy(ByteConverter.shortToBytes(cmd.getCmdId(), byteOrder), 0, packetBytes, cmdIdPosition, 2);
            int payloadPosition = cmdIdPosition + this.packetHeader.endLength;
            if (payload != null && payload.length > 0) {
                System.arraycopy(payload, 0, packetBytes, payloadPosition, payload.length);
            }
            // The checksum covers everything from the byte after it to the end of the packet
            int checksumStart = this.packetHeader.magicLength + this.packetHeader.versionLength;
            // The checksum is computed only after every header field and the payload are written,
            // and it is stored at magicLength, just ahead of checksumStart.
            byte computeChecksum = ChecksumUtil.computeChecksum(checksumStart, packetBytes, packetSize - checksumStart);
            packetBytes[this.packetHeader.magicLength] = computeChecksum;
            LogUtil.logInfo("encode cmd=" + String.format("0x%04X", Integer.valueOf(cmd.getCmdId())) + " totalPackets=" + (hasCustomBlockSize ? blockPacketCount : packetCount) + " whichPacket=" + packetIndex + " thisDataSize=" + thisDataSize + " totalDataSize=" + totalDataSize + " packetSize=" + packetSize);
            packets.add(packetBytes);
            offset += thisDataSize;
        }
        return packets;
    }
}
