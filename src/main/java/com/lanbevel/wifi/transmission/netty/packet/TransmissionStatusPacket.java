/*
 * Message that carries one transfer status as an int, set once at construction. StatusCode lists
 * the named transfer states.
 */
package com.lanbevel.wifi.transmission.netty.packet;

import java.io.Serializable;

/**
 *  传输状态包
 */
public class TransmissionStatusPacket extends Packet implements Serializable {
    private final int status;

    public TransmissionStatusPacket(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
