/*
 * Encodes a media list packet as a length-prefixed run of media entries, writing a placeholder
 * length first and backfilling it after every entry is written.
 */
package weltetec;

import com.lanbevel.wifi.transmission.data.MediaInfo;
import com.lanbevel.wifi.transmission.netty.packet.Packet;
import com.lanbevel.wifi.transmission.netty.packet.TransmissionMediaListPacket;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.List;

public final class MediaListPacketWriter implements PacketWriter {
    @Override
    public final void write(ByteBuf byteBuf, Packet packet) {
        TransmissionMediaListPacket myPacket = (TransmissionMediaListPacket) packet;

        // Remembered so that the 4-byte length can be patched in place once the body size is
        // known.
        int offsetBegin = byteBuf.writerIndex();
        //真实的数据包大小，最后再写入
        byteBuf.writeInt(0);

        List<MediaInfo> mediaList = myPacket.getMediaList();
        // Each entry is 8 id + 1 type + 8 create time + 8 length, then three short-prefixed UTF-8
        // strings: name, identifier and cover. For name "a.jpg", a 32-byte identifier and no
        // cover, that is 25 + 7 + 34 + 2 = 68 bytes.
        for (MediaInfo mediaInfo : mediaList) {
            //写入媒体数据信息
            byteBuf.writeLong(mediaInfo.getFileId());
            byteBuf.writeByte(mediaInfo.getFileType());
            byteBuf.writeLong(mediaInfo.getCreateTime());
            byteBuf.writeLong(mediaInfo.getFileLength());
            String mediaName = mediaInfo.getFileName();
            byte[] mediaNameByte = mediaName.getBytes(StandardCharsets.UTF_8);
            byteBuf.writeShort(mediaNameByte.length);
            byteBuf.writeBytes(mediaNameByte);
            //媒体数据的标识
            byte[] md5Hex = mediaInfo.getIdentifier().getBytes(StandardCharsets.UTF_8);
            byteBuf.writeShort(md5Hex.length);
            byteBuf.writeBytes(md5Hex);
            //封面Base64
            if (mediaInfo.getCoverBase64() != null && !mediaInfo.getCoverBase64().isEmpty()) {
                byte[] coverByte = mediaInfo.getCoverBase64().getBytes(StandardCharsets.UTF_8);
                byteBuf.writeShort(coverByte.length);
                byteBuf.writeBytes(coverByte);
            } else {
                byteBuf.writeShort(0);
            }
        }

        //更新媒体数据列表真实大小
        int offsetEnd = byteBuf.writerIndex();
        // The prefix counts only the body, not its own 4 bytes; an empty list gives 0.
        int realLen = offsetEnd - (offsetBegin + 4);
        byteBuf.setInt(offsetBegin, realLen);
    }
}
