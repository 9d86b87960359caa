package com.lanbevel.wifi.transmission.data;

/**
 * @description: API枚举
 */
public enum   ApiEnum {
    //API类型 WIFI_P2P_CHANNEL Wi-Fi点对点连接 WIFI_CHANNEL 局域网连接 FILE_TRANSMISSION 文件传输
    WIFI_P2P_CHANNEL(0), WIFI_CHANNEL(1) , FILE_TRANSMISSION(2);
    /**
     * Explicit code, kept apart from the ordinal, so reordering the constants leaves each value
     * unchanged.
     */
    public final int  type;

    ApiEnum(  int type) {
        this.type = type;
    }
}
