package com.lanbevel.wifi.transmission.data;

import java.io.Serializable;

import config.TransmissionConstants;

/**
 * @description: 传输文件封装 {@link com.lanbevel.wifi.transmission.netty.packet.TransmissionFilePacket}
 */
public class TransmissionFile implements Serializable {

    //协议版本
    private String version = "0";
    //文件Id
    private long fileId;
    //创建时间
    private long createTime;
    //文件名称
    private String fileName;
    //标识符
    private String identifier;
    //文件路径
    private String path;
    //开始位置
    private long startPosition;
    //缓冲区大小
    private int bufferSize = TransmissionConstants.DEFAULT_BUFFER_SIZE ;
    /**
     * version starts at "0" and bufferSize at TransmissionConstants.DEFAULT_BUFFER_SIZE. Only those two have
     * setters, so fileId, name, identifier, path, createTime and startPosition are fixed once
     * constructed.
     */
    public TransmissionFile(long fileId, String fileName, String identifier, long createTime, String path, long startPosition) {
        this.fileId = fileId;
        this.fileName = fileName;
        this.identifier = identifier;
        this.createTime = createTime;
        this.path = path;
        this.startPosition = startPosition;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getPath() {
        return path;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public String getVersion() {
        return version;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
