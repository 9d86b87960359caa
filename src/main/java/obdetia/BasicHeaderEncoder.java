/*
 * Splits one Cmd into packets that each fit the worker's buffer size, with a fixed big-endian
 * header and a one-byte checksum per packet. encode first finds and caches the worker for the
 * command's server type. It then asks the size filter for a total data size and chooses between
 * single-packet, block and plain splitting. Each packet gets its header fields, then its payload
 * slice, then its checksum, and the packets are returned in send order.
 */
package obdetia;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.data.ServerTypeEnum;
import com.lanbevel.sxaiglasses.core.server.IServer;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import app.packet.PacketHeader;
import server.ServerRegistry;
import pritatix.ByteConverter;
import util.ChecksumUtil;
import pritatix.LogUtil;

public final class BasicHeaderEncoder extends BaseEncoder {
    @Override // com.lanbevel.sxaiglasses.looper.encoder.IEncoder
    public final List encode(Cmd cmd) {
        // The worker is looked up again only when the server type changes or no worker is cached.
        // The registry list is indexed by the matching ServerTypeEnum value, and if no enum value
        // matches, the previous worker stays in place.
        int serverType = cmd.getServerType();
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
        // With the two-byte magic, the checksum is at 2, version at 3, packet count at 4-5, packet
        // index at 6-7, total size at 8-11, data size at 12-13 and cmd id at 14-15, and the
        // payload starts at 16. A buffer size of 244 therefore leaves 228 payload bytes.
        int headerLength = "BT".getBytes().length;
        ArrayList packets = new ArrayList();
        int dataLength = cmd.getData() == null ? 0 : cmd.getData().length;
        // Layout: magic, checksum, version, packet count, packet index, total size (4 bytes), data size, cmd id, payload
        int versionIndex = headerLength + 1;
        int packetCountIndex = headerLength + 2;
        int packetIndexIndex = headerLength + 4;
        int totalSizeIndex = headerLength + 6;
        int dataSizeIndex = headerLength + 10;
        int cmdIdIndex = headerLength + 12;
        int payloadIndex = headerLength + 14;
        int maxPayloadSize = bufferSize - payloadIndex;
        int totalDataSize = this.sizeFilter.getTotalDataSize(cmd.getCmdId(), dataLength);
        // When the filter's total differs from the real length, the data is sent as blocks of
        // totalDataSize bytes, and each block is split into packets on its own.
        boolean hasCustomBlockSize = totalDataSize != dataLength;
        LogUtil.logInfo("encode totalDataSize cmd=" + String.format("0x%04X", Integer.valueOf(cmd.getCmdId())) + " actualDataSize=" + dataLength + " filterTotalDataSize=" + totalDataSize + " hasCustomBlockSize=" + hasCustomBlockSize);
        int blockPacketCount;
        int packetCount;
        // Commands in the single-packet set always go as exactly one packet with index 0, carrying
        // at most maxPayloadSize bytes.
        if (this.singlePacketFilter.cmds.contains(cmd.getCmdId())) {
            packetCount = 1;
            blockPacketCount = 1;
        } else if (hasCustomBlockSize) {
            double blockSize = totalDataSize;
            blockPacketCount = (int) Math.ceil(blockSize / maxPayloadSize);
            if (blockPacketCount == 0) {
                blockPacketCount = 1;
            }
            // Example: totalDataSize 300, dataLength 600 and maxPayloadSize 228 give 2 packets per
            // block and 2 blocks. That makes 4 packets with indices 0, 1, 0, 1 and sizes 228, 72,
            // 228, 72.
            int blockCount = (int) Math.ceil(dataLength / blockSize);
            packetCount = (blockCount == 0 ? 1 : blockCount) * blockPacketCount;
        } else {
            // Example: 500 bytes at 228 per packet give 3 packets of 228, 228 and 44 bytes; empty
            // data still yields one header-only packet.
            blockPacketCount = (int) Math.ceil((double) dataLength / maxPayloadSize);
            if (blockPacketCount == 0) {
                blockPacketCount = 1;
            }
            packetCount = blockPacketCount;
        }
        ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;
        byte[] totalSizeBytes = ByteConverter.intToBytes(totalDataSize, byteOrder);
        // In block mode the count field holds the packets per block, not the overall count, which
        // matches the index that restarts at 0 in each block.
        byte[] packetCountBytes = ByteConverter.shortToBytes(hasCustomBlockSize ? blockPacketCount : packetCount, byteOrder);
        int offset = 0;
        for (int packet = 0; packet < packetCount; packet++) {
            int packetIndex = this.singlePacketFilter.cmds.contains(cmd.getCmdId()) ? 0 : hasCustomBlockSize ? packet % blockPacketCount : packet;
            // In block mode the size comes from what remains of the block, not of the data. So if
            // the data is shorter than the blocks, the packet keeps its full size and the uncopied
            // payload bytes stay zero.
            int thisDataSize = Math.max(Math.min(maxPayloadSize, hasCustomBlockSize ? totalDataSize - (packetIndex * maxPayloadSize) : dataLength - (packet * maxPayloadSize)), 0);
            int packetSize = thisDataSize + payloadIndex;
            byte[] packetIndexBytes = ByteConverter.shortToBytes(packetIndex, byteOrder);
            byte[] dataSizeBytes = ByteConverter.shortToBytes(thisDataSize, byteOrder);
            byte[] packetBytes = new byte[packetSize];
            byte[] payload = null;
            // offset advances by thisDataSize, and the copy length is clipped to the bytes left in
            // the data.
            if (cmd.getData() != null && offset < dataLength && thisDataSize > 0) {
                payload = new byte[Math.min(thisDataSize, dataLength - offset)];
                System.arraycopy(cmd.getData(), offset, payload, 0, payload.length);
            }
            System.arraycopy(PacketHeader.magicBytes(), 0, packetBytes, 0, headerLength);
            packetBytes[versionIndex] = (byte) cmd.getVersion();
            System.arraycopy(packetCountBytes, 0, packetBytes, packetCountIndex, 2);
            System.arraycopy(packetIndexBytes, 0, packetBytes, packetIndexIndex, 2);
            System.arraycopy(totalSizeBytes, 0, packetBytes, totalSizeIndex, totalSizeBytes.length);
            System.arraycopy(dataSizeBytes, 0, packetBytes, dataSizeIndex, 2);
            System.arraycopy(ByteConverter.shortToBytes(cmd.getCmdId(), byteOrder), 0, packetBytes, cmdIdIndex, 2);
            if (payload != null && payload.length > 0) {
                System.arraycopy(payload, 0, packetBytes, payloadIndex, payload.length);
            }
            // The checksum covers everything from the version byte to the end of the packet
            packetBytes[headerLength] = ChecksumUtil.computeChecksum(versionIndex, packetBytes, packetSize - versionIndex);
            LogUtil.logInfo("encode cmd=" + String.format("0x%04X", Integer.valueOf(cmd.getCmdId())) + " totalPackets=" + (hasCustomBlockSize ? blockPacketCount : packetCount) + " whichPacket=" + packetIndex + " thisDataSize=" + thisDataSize + " totalDataSize=" + totalDataSize + " packetSize=" + packetSize);
            packets.add(packetBytes);
            offset += thisDataSize;
        }
        return packets;
    }
}
