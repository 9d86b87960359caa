/*
 * Sends a transmission-status packet with the given status code through
 * TransmissionChannel.INSTANCE. For status 2 the send is delayed by one second. For status 1,
 * after the send, every RandomAccessFile held in FileStore.cache is closed and the cache is
 * emptied.
 */
package com.lanbevel.wifi.transmission.task.job;

import com.lanbevel.wifi.transmission.data.CmdEnum;
import com.lanbevel.wifi.transmission.netty.packet.Packet;
import com.lanbevel.wifi.transmission.netty.packet.TransmissionStatusPacket;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import obdatec.TransmissionChannel;
import welrovik.FileStore;

public final class FileTransmissionStatusTask implements Runnable {

    public final int status;


    public FileTransmissionStatusTask(int status) {
        this.status = status;
    }


    @Override
    public final void run() {
        try {
            if (status == 2)
                Thread.sleep(1000L);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Packet statusPacket = new TransmissionStatusPacket(status);
        statusPacket.setCmdId(CmdEnum.TRANSMISSION_STATUS.cmdId);
        TransmissionChannel.INSTANCE
                .send(statusPacket);

        if (status == 1) {
            LinkedHashMap linkedHashMap = FileStore.cache;
            try {
                // Closes from a copy of the values; an exception from any close skips the
                // remaining files and leaves the map uncleared.
                ArrayList<RandomAccessFile> arrayList = new ArrayList<>(linkedHashMap.values());
                for (RandomAccessFile randomAccessFile : arrayList) {
                    randomAccessFile.close();
                }
                linkedHashMap.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
