/*
 * Tears down the current connection by cancelling the connect thread and closing the read thread,
 * then clearing both references on the ConnectionManager singleton.
 */
package prinetec;

import galdevia.CocConnectThread;
import galdevia.CocReadThread;
import connection.ConnectionManager;

/**
 * 通道释放器。<br/>
 *
 */

public abstract class SessionReleaser {
    public static void release() {
        CocConnectThread connection = ConnectionManager.getInstance().connectThread;
        CocReadThread readThread = ConnectionManager.getInstance().readThread;

        // 关闭通道资源
        if (connection != null) {
            connection.cancel();
        }

        // 关闭读线程资源
        if (readThread != null) {
            readThread.close();
        }

        // Both fields are cleared even when one was already null, so a later call finds nothing to
        // close.
        ConnectionManager sessionHolder = ConnectionManager.getInstance();
        sessionHolder.connectThread = null;
        sessionHolder.readThread = null;
    }
}
