package connection;

import com.lanbevel.sxaiglasses.servers.observer.IServerObserver;

import logging.LogUtils;
import looper.MessageLooper;
import registry.ServerObserverRegistry;

/**
 * <desc>
 * 设备连接监听
 */
public final class DeviceConnectObserver implements IServerObserver {

    public static final DeviceConnectObserver INSTANCE = new DeviceConnectObserver();
    public MessageLooper worker;

    /**
     * Removing before adding keeps this instance registered only once. Every instance built,
     * INSTANCE included, registers itself.
     */
    public DeviceConnectObserver() {
        ServerObserverRegistry instance = ServerObserverRegistry.INSTANCE;
        instance.observers.remove(this);
        instance.observers.add(this);
    }

    @Override
    public final void deviceConnectStatusChange(String s, boolean isConnected, int errCode) {
        /*
            设备连接状态改变
            如果是断开连接，通知消息循环，队列为空时停止它
         */
        if (isConnected) {
            return;
        }
        try {
            // The worker is cleared in finally, so only the first disconnect reaches it. A later
            // one throws NullPointerException here, which is caught and logged.
            worker.handleDisconnect(errCode);
            if (worker.queue.isEmpty()) {
                worker.stopLoop();
                worker.interrupt();
            }
        } catch (Exception exception) {
            LogUtils.error("msg post looper busy fail:" + exception.getMessage());
        } finally {
            worker = null;
        }
    }

}
