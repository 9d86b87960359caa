/*
 * Lists the outcomes of a single-media export as fixed numeric codes. The codes run from 0 to 10
 * in declaration order. MediaTransmissionWorker.replyExportSingleMediaResult takes such a code as
 * a plain int.
 */
package com.lanbevel.sxaiglasses.services.mediatransmission.data;

public enum ExportSingleMediaResultEnum {
    /*
     * 传输完成
     */
    SUCCESS(0),
    /*
     * 设备的wifi未打开
     */
    WIFI_NOT_ENABLED(1),

    /*
     * wifi权限未授予
     */
    WIFI_PERMISSION_DENIED(2),
    /*
     * 定位服务未开启
     */
    LOCATION_SERVICE_DISABLED(3),
    /*
     * 连接超时
     */
    CONNECT_TIMEOUT(4),
    /*
     * 连接通道失败
     */
    CONNECT_CHANNEL_FAILED(5),

    /*
     * 传输过程中断开
     */
    TRANSFER_DISCONNECTED(6),

    /*
     * 用户取消
     */
    USER_CANCELLED(7),
    /*
     * 存储空间不足
     */
    STORAGE_LOW(8),
    /*
     * 用户已点击导入
     */
    USER_ALREADY_CLICKED_IMPORT(9),
    /*
     * 未知错误
     */
    UNKNOWN_ERROR(10);

    /**
     * Read this field rather than ordinal(), so that reordering the constants leaves each number
     * unchanged.
     */
    public final int code;

    ExportSingleMediaResultEnum(int code) {
        this.code = code;
    }
}
