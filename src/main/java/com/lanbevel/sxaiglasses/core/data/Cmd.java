/*
 * Carries one command: its id, raw byte payload, server type, token and version, plus a Message
 * that can be attached after construction.
 */
package com.lanbevel.sxaiglasses.core.data;

import java.io.Serializable;

public class Cmd implements Serializable {
    private final int cmdId;
    /**
     * The data and message fields are the only mutable ones, replaced through setData and
     * setMessage.
     */
    private byte[] data;
    private final int serverType;
    private final String token;
    private final int version;
    /**
     * The constructor does not set this field, so getMessage returns null until setMessage is
     * called.
     */
    private Message message;

    public Cmd(int cmdId, byte[] data, int serverType, String token, int version) {
        this.cmdId = cmdId;
        this.data = data;
        this.serverType = serverType;
        this.token = token;
        this.version = version;
    }

    public int getCmdId() {
        return cmdId;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Stores the given array reference itself, so later changes made through a caller's reference
     * show up here.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public int getServerType() {
        return serverType;
    }

    public String getToken() {
        return token;
    }

    public int getVersion() {
        return version;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }
}
