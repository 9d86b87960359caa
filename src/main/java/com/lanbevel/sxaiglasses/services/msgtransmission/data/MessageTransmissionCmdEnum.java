/*
 * Holds the single command id 0xFFFF (65535) that MessageTransmissionTaskHolder stamps on every
 * incoming message.
 */
package com.lanbevel.sxaiglasses.services.msgtransmission.data;

public enum MessageTransmissionCmdEnum {

    /*
     * 消息传输
     */
    MESSAGE_TRANSMISSION(0xFFFF);

    public final int cmdId;

    MessageTransmissionCmdEnum(int cmdId) {
        this.cmdId = cmdId;
    }
}
