/*
 * Base class for the protocol's messages. It holds the header fields every message shares: the
 * version, a command id from CmdEnum, the payload length, the raw header bytes and a crc8 value.
 * Subclasses add their own payload fields. All header fields are plain mutable properties with no
 * checks.
 */
package com.lanbevel.wifi.transmission.netty.packet;

import java.io.Serializable;

/**
 * 数据包基类
 */
public class Packet implements Serializable {

    /**
     * 协议版本
     */
    private int version ;
    /**
     * 命令id {@link com.lanbevel.wifi.transmission.data.CmdEnum}
     */
    private int cmdId ;
    /**
     * 负载数据长度
     */
    private int dataLength  ;

    /**
     * Holds the raw header bytes. The value is null until setHeaders is called.
     */
    private byte[] headers ;
    /**
     * 校验
     */
    private int crc8 = -1 ;


    public Packet() {
    }

    public int getCmdId() {
        return cmdId;
    }

    /**
     * Returns -1 until setCrc8 is called, because the field starts at -1.
     */
    public int getCrc8() {
        return crc8;
    }

    public int getDataLength() {
        return dataLength;
    }

    public byte[] getHeaders() {
        return headers;
    }

    public int getVersion() {
        return version;
    }



    public void setCmdId(int cmdId) {
        this.cmdId = cmdId;
    }

    public void setCrc8(int crc8) {
        this.crc8 = crc8;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public void setHeaders(byte[] headers) {
        this.headers = headers;
    }

    public void setVersion(int version) {
        this.version = version;
    }


}
