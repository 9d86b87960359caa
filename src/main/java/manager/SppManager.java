/*
 * Lazily created shared holder that the connect and connected threads read and write: the listener
 * list they notify, the current thread references and the connected flag.
 */
package manager;

import app.spp.connect.SppConnectThread;
import app.spp.connect.SppConnectedThread;

import java.util.LinkedList;

/**
 * SPP 连接状态、连接线程与监听器的共享单例
 */
public final class SppManager {
    public final LinkedList listeners = new LinkedList<>();
    public SppConnectThread connectingThread;
    public SppConnectedThread connectedThread;
    public boolean connected = false;

    public static SppManager instance = null;

    public static SppManager getInstance() {
        if (instance == null) {
            instance = new SppManager();
        }
        return instance;
    }
}
