/*
 * Carries one piece of a file being transferred, together with that file's metadata: the total
 * piece count, this piece's index, the file length, the md5 bytes, the id, type, creation time,
 * name, identifier, start position and version text. Every field starts at its Java default and is
 * filled in through a setter, so a partly filled instance is possible. Nothing in this class ties
 * currentPacket to packetCount, or the length of fileData to fileLength.
 */
package com.lanbevel.wifi.transmission.netty.packet;

import java.io.Serializable;

/**
 *   传输文件数据包
 */
public class TransmissionFilePacket extends Packet implements Serializable {

    /**
     * 总包数
     */
    private int packetCount;
    /**
     * 当前包
     */
    private int currentPacket;
    /**
     * 文件长度
     */
    private long fileLength;

    /**
     * Stored as a raw byte array rather than text. setMd5 and getMd5 store and return the same
     * array reference, not a copy.
     */
    private byte[] md5;
    /**
     * 文件Id
     */
    private long fileId;
    /**
     * 文件类型
     */
    private int fileType;
    /**
     * 创建时间
     */
    private long createTime;
    /**
     * 文件名称
     */
    private String fileName;
    /**
     * 文件标识
     */
    private String identifier;
    /**
     * 开始位置
     */
    private long startPosition;
    /**
     * 数据包
     */
    private byte[] fileData ;
    /**
     * 文件版本
     */
    private String fileVersion ;

    /**
     * Unlike TransmissionFinishPacket, this constructor sets no command id, so cmdId stays 0 until
     * setCmdId is called.
     */
    public TransmissionFilePacket(  ) {
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getCurrentPacket() {
        return currentPacket;
    }

    /**
     * Returns the stored array itself, so any change a caller makes to it shows up in this packet.
     */
    public byte[] getFileData() {
        return fileData;
    }

    public long getFileId() {
        return fileId;
    }

    public long getFileLength() {
        return fileLength;
    }

    public String getFileName() {
        return fileName;
    }

    public int getFileType() {
        return fileType;
    }

    public String getFileVersion() {
        return fileVersion;
    }

    public String getIdentifier() {
        return identifier;
    }

    public byte[] getMd5() {
        return md5;
    }

    public int getPacketCount() {
        return packetCount;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setCurrentPacket(int currentPacket) {
        this.currentPacket = currentPacket;
    }

    public void setFileData(byte[] fileData) {
        this.fileData = fileData;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public void setFileVersion(String fileVersion) {
        this.fileVersion = fileVersion;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setMd5(byte[] md5) {
        this.md5 = md5;
    }

    public void setPacketCount(int packetCount) {
        this.packetCount = packetCount;
    }

    public void setStartPosition(long startPosition) {
        this.startPosition = startPosition;
    }
}
