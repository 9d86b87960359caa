/*
 * Holds a snapshot of a transport channel's state: a ChannelStatusEnum value plus the local IP,
 * the remote IP and an error text. The constructor sets all four, and only getters follow, so the
 * values stay fixed. ITransmissionListener.channelConnectStatusChange receives this object.
 */
package com.lanbevel.wifi.transmission.data;

import java.io.Serializable;

/**
 * @description: 连接状态
 */
public class  ChannelStatusData  implements Serializable {
    private ChannelStatusEnum status ;
    private String localIp ;
    private String remoteIp ;
    private String error ;

    public ChannelStatusData(ChannelStatusEnum status,String localIp ,String remoteIp,String error) {
        this.status =status ;
        this.localIp = localIp ;
        this.remoteIp = remoteIp ;
        this.error =  error ;
    }

    @Override
    public String toString() {
        // The label reads ConnectStatusData rather than the class name, so searches in logs must
        // use that text.
        return "ConnectStatusData{" +
                "status=" + status +
                ", localIp='" + localIp + '\'' +
                ", remoteIp='" + remoteIp + '\'' +
                ", error='" + error + '\'' +
                '}';
    }

    public String getError() {
        return error;
    }

    public String getLocalIp() {
        return localIp;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public ChannelStatusEnum getStatus() {
        return status;
    }

}
