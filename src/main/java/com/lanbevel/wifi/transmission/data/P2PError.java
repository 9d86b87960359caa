package com.lanbevel.wifi.transmission.data;

/**
 * @description: p2p错误
 */
public enum  P2PError {
    SCAN_P2P_FAIL(1),//p2p扫描失败
    STOP_SCAN_P2P_FAIL(2),// 停止寻找
    CONNECT_P2P_FAIL(3),// 连接失败
    DISCONNECT_P2P_ERROR(4),// 断开连接失败
    P2P_NOT_SUPPORT(5),// p2p不支持
    REMOVE_GROUP_FAIL(6),// 移除之前的group失败
    CREATE_GROUP_FAIL(7);// 创建group失败
    /**
     * Codes start at 1 and are fixed per constant, independent of declaration order.
     */
    public final int code ;
    P2PError(int code) {
        this.code = code;
    }
}
