/*
 * Holds the shared list of BluetoothConnectCallback listeners that the GATT handler walks to
 * report connection changes and disconnect reasons; the copy-on-write list allows registering
 * while a notification loop runs.
 */
package connectcallback;

import com.lanbevel.sxaiglasses.servers.bluetooth.callback.BluetoothConnectCallback;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 蓝牙连接/断开状态回调的统一注册表。
 */
public final class ConnectCallbackRegistry {
    public static final ConnectCallbackRegistry INSTANCE = new ConnectCallbackRegistry();

    public final CopyOnWriteArrayList<BluetoothConnectCallback> callbacks;

    public ConnectCallbackRegistry() {
        new ConcurrentHashMap<>();
        callbacks = new CopyOnWriteArrayList<>();
    }
}
