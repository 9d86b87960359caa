/*
 * Process-wide holder for the connection's read and connect threads, its listener list and a
 * connected flag, reached through a lazily created singleton.
 */
package connection;

import galdevia.CocReadThread;
import galdevia.CocConnectThread;

import java.util.LinkedList;

public final class ConnectionManager {

    public static ConnectionManager instance;

    public final LinkedList listeners = new LinkedList();

    public CocReadThread readThread;

    public CocConnectThread connectThread;

    public boolean connected = false;

    public static ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }
}
