/*
 * Generic serializable pair of an integer command id and a typed payload; both fields are set only
 * by the constructor and exposed read-only.
 */
package com.lanbevel.sxaiglasses.core.data;

import java.io.Serializable;

public class Message<T> implements Serializable {
    private int cmdId;
    private T data;

    public Message(int cmdId, T data) {
        this.cmdId = cmdId;
        this.data = data;
    }

    public int getCmdId() {
        return cmdId;
    }

    public T getData() {
        return data;
    }
}
