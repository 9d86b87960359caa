package com.lanbevel.wifi.transmission.callback;

import com.lanbevel.wifi.transmission.data.ChannelStatusData;
import com.lanbevel.wifi.transmission.data.ErrorCode;
import com.lanbevel.wifi.transmission.data.MediaInfo;
import com.lanbevel.wifi.transmission.data.StatusCode;
import com.lanbevel.wifi.transmission.data.TransmissionFile;

import java.util.List;

/**
 * @description: 文件传输接口
 */
public interface ITransmissionListener {

    /**
     * 背压状态
     *
     * @param backpressure 限流
     */
    default void onBackpressure(boolean backpressure) {
    }

    /**
     * 下载文件
     *
     * @param fileType   文件类型
     * @param fileId     文件ID
     * @param fileName   文件名
     * @param identifier 标识
     * @param path       文件地址
     * @return 是否下载
     */
    default boolean downloadStart(int fileType, long fileId, String fileName, String identifier, String path) {
        // Default accepts every offered download. An implementation returns false to decline, per
        // the documented return value. Override it to filter by fileType, fileName or path before
        // any data is written.
        return true;
    }

    /**
     * 下载完成
     *
     * @param fileType 文件类型
     * @param fileId   文件ID
     * @param path     文件存放路径
     * @param success  下载状态
     */
    default void downloadComplete(int fileType, long fileId, String fileName, String identifier, String path, boolean success) {
    }

    /**
     * 文件下载中
     *
     * @param fileType 文件类型
     * @param fileId   文件ID
     * @param progress 当前进度
     */
    default boolean downloading(int fileType, long fileId, long progress) {
        // Default returns true for every progress update, so a listener that ignores progress
        // needs no override. Every method here has a default body, so implementers override only
        // the callbacks they use.
        return true;
    }

    /**
     * 传输通道连接状态
     *
     * @param connectStatus {@link ChannelStatusData}
     */
    default void channelConnectStatusChange(ChannelStatusData connectStatus) {
    }

    /**
     * 发送文件
     *
     * @param file {@link TransmissionFile}
     */
    default void uploadStart(TransmissionFile file) {
    }

    /**
     * 文件发送完成
     *
     * @param file {@link TransmissionFile}
     */
    default void uploadComplete(TransmissionFile file) {
    }


    /**
     * 文件发送中
     *
     * @param progress 当前进度
     */
    default void uploading(int progress) {
    }

    /**
     * 对端请求发送文件
     *
     * @param fileId        文件ID
     * @param startPosition 开始位置
     */
    default void onRequestTransmission(long fileId, long startPosition) {
    }

    /**
     * 对端返回的文件
     *
     * @param fileId  文件ID
     * @param success 接收状态
     */
    default void receiveFinish(int fileType, long fileId, boolean success) {
    }

    /**
     * 发送完成
     *
     * @param fileType 文件类型
     * @param fileId   文件ID
     */
    default void sendFinish(int fileType, long fileId) {
    }

    /**
     * 通道异常
     *
     * @param errorCode 错误类型{@link ErrorCode}
     * @param msg       错误信息
     */
    default void onError(ErrorCode errorCode, String msg) {
    }

    /**
     * 请求数据
     */
    default void onRequestMediaList(int page, int pageSize) {
    }

    /**
     * 收到媒体列表
     */
    default void mediaListIncome(List<MediaInfo> mediaList) {
    }

    /**
     * 通道状态改变
     *
     * @param statusCode STOP_TRANSMISSION/RETRY_CONTINUE_TRANSMISSION/REMOTE_STOP_TRANSMISSION
     */
    default void onTransmissionStatusChange(StatusCode statusCode) {

    }

    /**
     * 接收到传输流时回调
     *
     * @param streamType 流类型
     * @param streamData 流数据
     */
    default void streamIncome(int streamType, byte[] streamData) {

    }

}
