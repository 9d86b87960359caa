/*
 * Describes one media file offered by the other side: its id, type, creation time, length, name,
 * identifier, file path, cover path and a cover image as base64 text. A list of these travels
 * inside TransmissionMediaListPacket and reaches the app through
 * ITransmissionListener.mediaListIncome. Every field except identifier can be changed through a
 * setter. Identifier is fixed at construction.
 */
package com.lanbevel.wifi.transmission.data;

import java.io.Serializable;

/**
 * @description: 封装传输的硬件文件对象
 */
public class MediaInfo  implements Serializable {

    /**
     * No constructor argument sets the file type code, so it stays 0 until setFileType is called.
     */
    private int fileType;
    //文件Id
    private long fileId;
    //创建时间
    private long createTime;
    //文件长度
    private long fileLength;
    //文件名称
    private String fileName;
    //标识符
    private String identifier;
    // 封面base64
    private String coverBase64;
    //封面路径
    private String coverPath;
    //文件路径
    private String path;
    /**
     * The constructor leaves fileType and fileLength at 0 and coverBase64 at null. These must be
     * filled in through setters afterwards.
     */
    public MediaInfo(long fileId, String fileName, String identifier, long createTime, String path, String coverPath) {
        this.fileId = fileId;
        this.fileName = fileName;
        this.identifier = identifier;
        this.createTime = createTime;
        this.path = path;
        this.coverPath = coverPath;
    }

    /**
     * Returns null unless setCoverBase64 has been called, because the constructor does not take
     * this value.
     */
    public String getCoverBase64() {
        return coverBase64;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public long getCreateTime() {
        return createTime;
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

    public String getIdentifier() {
        return identifier;
    }

    public String getPath() {
        return path;
    }

    public void setCoverBase64(String coverBase64) {
        this.coverBase64 = coverBase64;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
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

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * coverBase64 is left out of the text, while every other field is included.
     */
    @Override
    public String toString() {
        return "MediaInfo{" +
                "fileId=" + fileId +
                ", fileType=" + fileType +
                ", createTime=" + createTime +
                ", fileLength=" + fileLength +
                ", fileName='" + fileName + '\'' +
                ", identifier='" + identifier + '\'' +
                ", coverPath='" + coverPath + '\'' +
                ", path='" + path + '\'' +
                '}';
    }
}
