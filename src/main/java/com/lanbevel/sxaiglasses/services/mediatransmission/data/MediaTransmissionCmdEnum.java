/*
 * Names the command ids for media transfer. Each cmdId lies in the 12480 to 12511 range that
 * MediaTransmissionService claims, and MediaTransmissionWorker passes these ids when it builds
 * requests.
 */
package com.lanbevel.sxaiglasses.services.mediatransmission.data;

public enum MediaTransmissionCmdEnum {

    /*
     * 一键导出
     */
    EXPORT_MEDIA_DATA_TO_PHONE(12480),
    /*
     * 删除上报的多媒体数据
     */
    DELETE_MEDIA_DATA_LIST(12481),
    /*
     * 单个导出
     */
    EXPORT_SINGLE_MEDIA_DATA_TO_PHONE(12482),
    /*
     * 传输完成后是否需要删除设备上的媒体文件
     */
    QUERY_DELETE_MEDIA_AFTER_EXPORT(12483),

    SET_DELETE_MEDIA_AFTER_EXPORT(12484);

    public final int cmdId;

    MediaTransmissionCmdEnum(int cmdId) {
        this.cmdId = cmdId;
    }
}
