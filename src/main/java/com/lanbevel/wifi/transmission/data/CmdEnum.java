package com.lanbevel.wifi.transmission.data;

/**
 * @description: 命令枚举
 */
public enum CmdEnum {
    TRANSMISSION_STATUS(0XA0),//传输状态
    TRANSMISSION_FILE(0XA1),              //传输文件
    REQUEST_TRANSMISSION_FILE(0XA2) , //请求传输文件
    REQUEST_MEDIA_LIST(0XA3) , //请求媒体列表
    TRANSMISSION_FINISH(0XA4) , //传输结束
    MEDIA_LIST_INCOME(0XA5) , //媒体列表返回
    TRANSMISSION_STREAM(0XA6) , //实时传输流文件
     ;


     /**
      * Ids run from 0xA0 to 0xA6, and each must stay distinct. A new command needs an unused id.
      */
     public final int cmdId  ;

    CmdEnum(int cmdId) {
        this.cmdId = cmdId;
    }
}
