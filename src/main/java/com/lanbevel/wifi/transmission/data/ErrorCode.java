/*
 * Lists the error kinds passed to ITransmissionListener.onError with a message text.
 */
package com.lanbevel.wifi.transmission.data;

/**
 * @description: 错误码
 */
public enum  ErrorCode {
    DECODE_ERROR ,ENCODE_ERROR ,DOWNLOAD_ERROR , SEND_ERROR , UPLOAD_ERROR ;
}
