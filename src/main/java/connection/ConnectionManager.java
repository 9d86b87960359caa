package connection;

import galdevia.CocReadThread;
import galdevia.CocConnectThread;

import java.util.LinkedList;

public final class ConnectionManager {

    public static ConnectionManager instance;

    public final LinkedList pending = new LinkedList();

    public CocReadThread readThread;

    public CocConnectThread config;

    public boolean running = false;

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }
}
