/*
 * Keeps partial multi-packet messages per command id, each as a fixed list of slots that addPacket
 * fills by index and that a subclass parser later reads and removes.
 */
package ixvelia;

import android.util.SparseArray;

import com.lanbevel.sxaiglasses.interceptor.data.MsgPacketsData;
import com.lanbevel.sxaiglasses.interceptor.parser.ICmdParser;

import java.util.ArrayList;

/**
 * 基类：提供公共组包功能
 */
public abstract class PacketAssembler implements ICmdParser {
    public final SparseArray<MsgPacketsData> packets = new SparseArray<>();

    public final void addPacket(int cmdId, byte[] packetData, int totalPackets, String token, int currentPacketIndex) {
        synchronized (packets) {
            MsgPacketsData msgPacketsData = packets.get(cmdId);
            // A new entry with every slot set to an empty array replaces the old one when none
            // exists or its slot count differs; token and packetIndex are set only then. With
            // total 3 and index 1 the slots become empty, data, empty.
            if (msgPacketsData == null || msgPacketsData.packetData.size() != totalPackets) {
                msgPacketsData = new MsgPacketsData();
                msgPacketsData.token = token;
                msgPacketsData.packetIndex = currentPacketIndex;
                msgPacketsData.packetData = new ArrayList<>(totalPackets);
                for (int i = 0; i < totalPackets; i++) {
                    msgPacketsData.packetData.add(new byte[0]);
                }
                packets.put(cmdId, msgPacketsData);
            }
            // An index outside 0 to totalPackets-1 makes ArrayList.set throw.
            msgPacketsData.packetData.set(currentPacketIndex, packetData);
        }
    }
}
