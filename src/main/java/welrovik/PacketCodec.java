/*
 * Converts TransmissionFilePacket to and from a big-endian Netty byte layout: fixed-width numbers,
 * strings as a short length plus UTF-8 bytes, a 16-byte MD5, and the file data last. decode fills
 * a packet from a buffer, taking the MD5 and data arrays from BufferPool when their length equals
 * the pool block size. encodePacket writes the same fields behind an int length prefix.
 * FileStore.recycleBuffers hands the pooled arrays back.
 */
package welrovik;

import android.util.Log;

import com.lanbevel.wifi.transmission.netty.packet.TransmissionFilePacket;

import io.netty.buffer.ByteBuf;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

public abstract class PacketCodec {


    /**
     * Reading starts at the fileType byte, so the int length that encodePacket writes first must
     * already be consumed. readShort is signed, so a length field above 32767 makes the array
     * allocation throw.
     */
    public static void decode(ByteBuf byteBuf, TransmissionFilePacket packet){

        packet.setFileType(byteBuf.readByte());

        // 读取 long 类型数据
        packet.setFileId(byteBuf.readLong());
        packet.setFileLength(byteBuf.readLong());

        // 读取并转换字符串
        byte[] fileNameBytes = new byte[byteBuf.readShort()];
        byteBuf.readBytes(fileNameBytes);
        packet.setFileName(new String(fileNameBytes, StandardCharsets.UTF_8));

        byte[] identifierBytes = new byte[byteBuf.readShort()];
        byteBuf.readBytes(identifierBytes);
        packet.setIdentifier(new String(identifierBytes, StandardCharsets.UTF_8));

        packet.setCreateTime(byteBuf.readLong());

        // 读取 MD5，长度匹配时优先从缓冲池取
        BufferPool bufferPool = BufferPool.instance;
        byte[] md5;
        // The MD5 is read as 16 bytes, so the pool serves it only when the pool's block size is
        // also 16.
        if (16 == bufferPool.bufferSize) {
            Log.e("ByteArrayPool", "size:" + bufferPool.pool.size());
            // Polls until a still-live array appears, skipping cleared weak references; an empty
            // queue counts a miss and allocates a fresh block.
            do {
                WeakReference<byte[]> reference = bufferPool.pool.poll();
                if (reference == null) {
                    bufferPool.missCount.incrementAndGet();
                    md5 = new byte[bufferPool.bufferSize];
                    break;
                }
                md5 = reference.get();
            } while (md5 == null);
        } else {
            md5 = new byte[16];
        }
        byteBuf.readBytes(md5);
        packet.setMd5(md5);
        packet.setStartPosition(byteBuf.readLong());
        packet.setPacketCount(byteBuf.readInt());
        packet.setCurrentPacket(byteBuf.readInt());

        // 读取文件版本
        byte[] fileVersionBytes = new byte[byteBuf.readShort()];
        byteBuf.readBytes(fileVersionBytes);
        packet.setFileVersion(new String(fileVersionBytes, StandardCharsets.UTF_8));

        // 读取剩余字节数组（末尾 4 字节不属于文件数据）
        int dataLength = byteBuf.readableBytes() - 4;
        byte[] fileData;
        // Only a full block reuses a pooled array; a shorter final piece gets an array of its
        // exact size.
        if (dataLength == bufferPool.bufferSize) {
            Log.e("ByteArrayPool", "size:" + bufferPool.pool.size());
            do {
                WeakReference<byte[]> reference = bufferPool.pool.poll();
                if (reference == null) {
                    bufferPool.missCount.incrementAndGet();
                    fileData = new byte[bufferPool.bufferSize];
                    break;
                }
                fileData = reference.get();
            } while (fileData == null);
        } else {
            fileData = new byte[dataLength];
        }
        byteBuf.readBytes(fileData);
        packet.setFileData(fileData);
    }

    public static void encodePacket(ByteBuf out, TransmissionFilePacket packet) {
        byte[] fileNameBytes = packet.getFileName().getBytes(StandardCharsets.UTF_8);
        byte[] identifierBytes = packet.getIdentifier().getBytes(StandardCharsets.UTF_8);
        byte[] fileVersionBytes = packet.getFileVersion().getBytes(StandardCharsets.UTF_8);

        // The prefix counts every field after itself but not its own 4 bytes; name "a.txt",
        // identifier "id", version "1.0", a 16-byte MD5 and 1024 data bytes give 1097.
        int payloadLength = 1 +                      // fileType
                8 +                                  // fileId
                8 +                                  // fileLength
                2 +                                  // fileName 长度
                fileNameBytes.length +
                2 +                                  // identifier 长度
                identifierBytes.length +
                8 +                                  // createTime
                packet.getMd5().length +
                8 +                                  // startPosition
                4 +                                  // packetCount
                4 +                                  // currentPacket
                2 +                                  // fileVersion 长度
                fileVersionBytes.length +
                packet.getFileData().length;

        out.writeInt(payloadLength);
        out.writeByte(packet.getFileType());
        out.writeLong(packet.getFileId());
        out.writeLong(packet.getFileLength());
        // Lengths are written as shorts, matching the readShort calls in decode.
        out.writeShort(fileNameBytes.length);
        out.writeBytes(fileNameBytes);
        out.writeShort(identifierBytes.length);
        out.writeBytes(identifierBytes);
        out.writeLong(packet.getCreateTime());
        out.writeBytes(packet.getMd5());
        out.writeLong(packet.getStartPosition());
        out.writeInt(packet.getPacketCount());
        out.writeInt(packet.getCurrentPacket());
        out.writeShort(fileVersionBytes.length);
        out.writeBytes(fileVersionBytes);
        out.writeBytes(packet.getFileData());
    }
}
