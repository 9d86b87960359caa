package com.lanbevel.wifi.transmission;

import android.util.Base64;

import com.lanbevel.wifi.transmission.data.CmdEnum;
import com.lanbevel.wifi.transmission.data.MediaInfo;
import com.lanbevel.wifi.transmission.netty.packet.Packet;
import com.lanbevel.wifi.transmission.netty.packet.TransmissionMediaListPacket;
import com.lanbevel.wifi.transmission.netty.packet.TransmissionStreamPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;
import ixmenia.FrameDecoder;
import ixmenia.PacketEncoder;
import solvivel.ChannelStatusHandler;
import transfer.TransmissionConfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The frame rules both ends rest on: "BT" marker, CRC-32 checksum, reassembly, media-list entries. */
@RunWith(RobolectricTestRunner.class)
public class TransferCodecTest {

    private static ByteBuf encode(Packet packet) {
        EmbeddedChannel out = new EmbeddedChannel(new PacketEncoder());
        out.writeOutbound(packet);
        return out.readOutbound();
    }

    private static Packet stream(String text) {
        Packet packet = new TransmissionStreamPacket(1, text.getBytes());
        packet.setCmdId(CmdEnum.TRANSMISSION_STREAM.cmdId);
        return packet;
    }

    @Test
    public void framesWithBadChecksumOrHeaderAreDropped() {
        EmbeddedChannel in = new EmbeddedChannel(new FrameDecoder(), new ChannelStatusHandler());
        ByteBuf badChecksum = encode(stream("bad checksum"));
        int last = badChecksum.writerIndex() - 1;
        badChecksum.setByte(last, badChecksum.getByte(last) ^ 1);
        ByteBuf badHeader = encode(stream("bad header"));
        badHeader.setByte(1, 'X');
        in.writeInbound(badChecksum, badHeader, encode(stream("good")));
        TransmissionStreamPacket got = in.readInbound();
        assertEquals("good", new String(got.getStreamData()));
        assertNull(in.readInbound());
    }

    @Test
    public void frameSplitAcrossReadsIsReassembled() {
        EmbeddedChannel in = new EmbeddedChannel(new FrameDecoder());
        ByteBuf frame = encode(stream("split in two"));
        assertFalse(in.writeInbound(frame.readRetainedSlice(9)));
        assertTrue(in.writeInbound(frame));
        TransmissionStreamPacket got = in.readInbound();
        assertEquals("split in two", new String(got.getStreamData()));
    }

    @Test
    public void mediaListEntryWithLongCoverDecodes() throws Exception {
        File covers = Files.createTempDirectory("covers").toFile();
        TransmissionConfig.coverDir = covers.getPath();
        byte[] image = new byte[30000];
        new Random(3).nextBytes(image);
        MediaInfo clip = new MediaInfo(1, "clip.mp4", "id-1", 5L, null, null);
        clip.setCoverBase64(Base64.encodeToString(image, Base64.NO_WRAP));
        MediaInfo note = new MediaInfo(2, "note.txt", "id-2", 6L, null, null);
        Packet packet = new TransmissionMediaListPacket(Arrays.asList(clip, note));
        packet.setCmdId(CmdEnum.MEDIA_LIST_INCOME.cmdId);

        EmbeddedChannel in = new EmbeddedChannel(new FrameDecoder());
        in.writeInbound(encode(packet));
        List<MediaInfo> got = ((TransmissionMediaListPacket) in.readInbound()).getMediaList();
        assertEquals(2, got.size());
        assertEquals("note.txt", got.get(1).getFileName());
        assertArrayEquals(image, Files.readAllBytes(new File(covers, "clip.jpg").toPath()));
    }
}
