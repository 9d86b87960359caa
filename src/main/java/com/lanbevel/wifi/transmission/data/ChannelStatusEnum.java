/*
 * Lists the six states a transport channel reports through ChannelStatusData.
 */
package com.lanbevel.wifi.transmission.data;

/**
 * @description: 传输通道状态回调
 */
public enum ChannelStatusEnum {
    ACTIVE,INACTIVE,CLOSE,ERROR,BIND_FAIL,IDLE
}
