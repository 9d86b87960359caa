package prinetec;

import galdevia.BaseConnection;
import galdevia.CocReadThread;
import taiyang.SessionHolder;

/**
 * 通道释放器。<br/>
 *
 */

public abstract class SessionReleaser {
    /**
     * The connection is closed before the read thread is shut down.
     */
    public static void release() {
        BaseConnection connection = SessionHolder.getInstance().config;
        CocReadThread readThread = SessionHolder.getInstance().readThread;

        // 关闭通道资源
        if (connection != null) {
            connection.close();
        }

        // 关闭读线程资源
        if (readThread != null) {
            readThread.shutdown();
        }

        SessionHolder sessionHolder = SessionHolder.getInstance();
        // Clearing both fields makes a second release call skip both close steps.
        sessionHolder.config = null;
        sessionHolder.readThread = null;
    }
}
