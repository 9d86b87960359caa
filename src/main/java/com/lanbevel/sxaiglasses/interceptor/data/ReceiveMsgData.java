/*
 * Holds one received message: the token, message type and raw bytes are fixed by the constructor,
 * while the Cmd starts null and is attached later through setCmd.
 */
package com.lanbevel.sxaiglasses.interceptor.data;

import com.lanbevel.sxaiglasses.core.data.Cmd;

import java.io.Serializable;

public class ReceiveMsgData implements Serializable {

    private String token;

    private int msgType;

    private byte[] data;

    /**
     * Stays null until setCmd is called, so getCmd can return null.
     */
    private Cmd cmd;

    public ReceiveMsgData(String token, int msgType, byte[] data) {
        this.token = token;
        this.msgType = msgType;
        this.data = data;
    }

    public Cmd getCmd() {
        return cmd;
    }

    public byte[] getData() {
        return data;
    }

    public int getMsgType() {
        return msgType;
    }

    public String getToken() {
        return token;
    }

    public void setCmd(Cmd cmd) {
        this.cmd = cmd;
    }
}
