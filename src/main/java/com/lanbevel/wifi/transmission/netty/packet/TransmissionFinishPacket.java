/*
 * Message that reports the end of one file's transfer. It carries the file type, the file id, a
 * status and a type value as plain numbers, all fixed at construction.
 */
package com.lanbevel.wifi.transmission.netty.packet;

import com.lanbevel.wifi.transmission.data.CmdEnum;

import java.io.Serializable;

/**
 * 文件传输完成
 */
public class TransmissionFinishPacket extends Packet implements Serializable {

    //文件类型
    private int fileType ;
    private long fileId  ;
    private int status ;
    private int type;

    public TransmissionFinishPacket(int fileType, long fileId, int status, int type) {
        this.fileType = fileType;
        this.fileId = fileId;
        this.status = status;
        this.type = type;
        // This is the only packet here whose constructor sets its own cmdId, using
        // TRANSMISSION_FINISH from CmdEnum.
        setCmdId(CmdEnum.TRANSMISSION_FINISH.cmdId);
    }

    public long getFileId() {
        return fileId;
    }

    public int getFileType() {
        return fileType;
    }

    public int getStatus() {
        return status;
    }

    public int getType() {
        return type;
    }
}
