/*
 * Lists the transfer states passed to ITransmissionListener.onTransmissionStatusChange. Unlike
 * CmdEnum, these constants carry no numeric codes.
 */
package com.lanbevel.wifi.transmission.data;

/**
 * @description: 状态码  {@link com.lanbevel.wifi.transmission.netty.packet.TransmissionStatusPacket}
 */
public enum  StatusCode {
    STOP_TRANSMISSION ,RETRY_CONTINUE_TRANSMISSION ,  REMOTE_STOP_TRANSMISSION
}
