package com.lanbevel.sxaiglasses;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.data.GlassesTypeEnum;
import com.lanbevel.sxaiglasses.core.data.ServerTypeEnum;
import com.lanbevel.sxaiglasses.interceptor.data.ReceiveMsgData;
import com.lanbevel.sxaiglasses.interceptor.parser.ICmdParser;
import com.lanbevel.sxaiglasses.looper.encoder.IEncoder;
import com.lanbevel.sxaiglasses.sdk.SxAiGlassesSdk;
import com.lanbevel.sxaiglasses.servers.bluetooth.data.BluetoothServerInitParams;
import com.lanbevel.sxaiglasses.servers.bluetooth.reassembly.BlePacketReassembler;
import com.lanbevel.sxaiglasses.servers.spp.SppServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ixvelia.BtCmdParser;
import ixvelia.DefaultBtCmdParser;
import obdetia.BasicHeaderEncoder;
import obdetia.ExtendedHeaderEncoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The packet rules the jobs rest on: both header versions, the checksum and BLE reassembly. */
@RunWith(RobolectricTestRunner.class)
public class GlassesPacketTest {
    private final byte[] data = new byte[1500];

    @Before
    public void sppServer() {
        // the encoders size packets by the buffer of the server they go out on (SPP: 1024 bytes)
        SppServer spp = new SppServer();
        spp.init(new BluetoothServerInitParams(RuntimeEnvironment.getApplication(), GlassesTypeEnum.G401, null));
        SxAiGlassesSdk.registerServer(spp);
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
    }

    @Test
    public void version2HeaderEncodesAndParses() {
        List<byte[]> packets = encode(new BasicHeaderEncoder(), 2);
        byte[] first = packets.get(0);
        assertEquals("BT", new String(first, 0, 2));
        assertEquals(2, first[3]);
        assertArrayEquals(new byte[] {0, 2, 0, 0, 0, 0, 0x05, (byte) 0xDC, 0x03, (byte) 0xF0, 0x12, 0x34}, Arrays.copyOfRange(first, 4, 16));
        assertEquals(1024, first.length);
        assertArrayEquals(data, parse(new DefaultBtCmdParser(), packets).getData());
    }

    @Test
    public void version1HeaderEncodesAndParses() {
        List<byte[]> packets = encode(new ExtendedHeaderEncoder(), 1);
        byte[] first = packets.get(0);
        assertEquals(1, first[3]);
        assertArrayEquals(new byte[] {0, 2, 0, 0, 0x05, (byte) 0xDC, 0x03, (byte) 0xF2, 0x12, 0x34}, Arrays.copyOfRange(first, 4, 14));
        Cmd cmd = parse(new BtCmdParser(), packets);
        assertEquals(0x1234, cmd.getCmdId());
        assertArrayEquals(data, cmd.getData());
    }

    @Test
    public void checksumRejectsACorruptedPacket() {
        byte[] packet = (byte[]) new BasicHeaderEncoder().encode(new Cmd(0x0011, new byte[] {80}, ServerTypeEnum.SPP.value, "", 2)).get(0);
        ICmdParser parser = new DefaultBtCmdParser();
        assertEquals(80, parser.parserCmd(new ReceiveMsgData("", ServerTypeEnum.SPP.value, packet.clone())).getData()[0]);
        packet[16] = 81;
        assertNull(parser.parserCmd(new ReceiveMsgData("", ServerTypeEnum.SPP.value, packet)));
    }

    @Test
    public void bleReassemblyJoinsASplitPacket() {
        byte[] packet = encode(new BasicHeaderEncoder(), 2).get(1);
        BlePacketReassembler reassembler = new BlePacketReassembler();
        List<byte[]> complete = new ArrayList<>();
        reassembler.onDataReceived(Arrays.copyOfRange(packet, 0, 10), complete::add);
        reassembler.onDataReceived(Arrays.copyOfRange(packet, 10, 200), complete::add);
        assertEquals(0, complete.size());
        reassembler.onDataReceived(Arrays.copyOfRange(packet, 200, packet.length), complete::add);
        assertEquals(1, complete.size());
        assertArrayEquals(packet, complete.get(0));
    }

    private List<byte[]> encode(IEncoder encoder, int version) {
        return encoder.encode(new Cmd(0x1234, data, ServerTypeEnum.SPP.value, "", version));
    }

    private static Cmd parse(ICmdParser parser, List<byte[]> packets) {
        Cmd cmd = null;
        for (byte[] packet : packets) {
            cmd = parser.parserCmd(new ReceiveMsgData("glasses", ServerTypeEnum.SPP.value, packet));
        }
        return cmd;
    }
}
