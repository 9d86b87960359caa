/*
 * Observer callbacks for link events: send success, received bytes with their source address, and
 * connection changes. Every method defaults to a no-op.
 */
package com.lanbevel.sxaiglasses.servers.observer;

/**
 * 通讯链路状态观察者
 */
public interface IServerObserver {

    default void sendSuccess(int serverType) {

    }

    /**
     * 收到数据
     */
    default void receiveMsg(String macAddress, byte[] data, int serverType) {

    }

    /**
     * 设备链接状态变更
     */
    default void deviceConnectStatusChange(String macAddress, boolean connect, int type) {

    }
}
