/*
 * Watches device connection changes and, on a disconnect, removes queued commands for that server
 * type from the shared send worker, stopping it once its queue is empty. The singleton registers
 * itself with ServerObserverManager when constructed.
 */
package connection;

import com.lanbevel.sxaiglasses.servers.observer.IServerObserver;

import pritatix.LogUtil;
import dispatch.CmdSendThread;
import observer.ServerObserverManager;

/**
 * <desc>
 * 设备连接监听
 */
public final class DeviceConnectObserver implements IServerObserver {

    public static final DeviceConnectObserver INSTANCE = new DeviceConnectObserver();
    public CmdSendThread worker;

    public DeviceConnectObserver() {
        ServerObserverManager instance = ServerObserverManager.INSTANCE;
        // Removing before adding keeps repeated construction from registering this instance twice.
        instance.observers.remove(this);
        instance.observers.add(this);
    }

    @Override
    public final void deviceConnectStatusChange(String macAddress, boolean isConnected, int serverType) {
        /*
            设备连接状态改变
            如果是断开连接，通知消息循环，队列为空时停止它
         */
        if (isConnected) {
            return;
        }
        try {
            worker.removeByServerType(serverType);
            if (worker.queue.isEmpty()) {
                worker.release();
                worker.interrupt();
            }
        } catch (Exception exception) {
            LogUtil.logError("msg post looper busy fail:" + exception.getMessage());
        } finally {
            // The reference is dropped on every disconnect, stopped or not; a null worker on a
            // later disconnect throws inside the try and is only logged.
            worker = null;
        }
    }

}
