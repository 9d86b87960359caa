/*
 * Base for senders that write one command and let the writing thread block briefly until the
 * transport confirms it. sendMsg sets currentCmd, runs the subclass send, then resets tryCount to
 * zero. waitForResponse sleeps on this object's monitor for up to 100 ms. Observer callbacks on
 * other threads end that wait: sendSuccess sets writeSuccess before notifying, while a disconnect
 * only notifies.
 */
package elteren;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.looper.sender.ISender;
import com.lanbevel.sxaiglasses.servers.observer.IServerObserver;

import request.RequestManager;
import pritatix.LogUtil;

public abstract class BaseSender implements ISender, IServerObserver {
    public boolean waiting = false;
    public Cmd currentCmd;
    public int tryCount = 0;
    /**
     * Volatile so a store made by a callback thread is seen by the sender's checks outside the
     * lock.
     */
    public volatile boolean writeSuccess = false;

    public final void waitForResponse() {
        try {
            synchronized (this) {
                // Checked under the lock so that a confirmation arriving before the wait returns
                // at once instead of costing the full 100 ms.
                if (writeSuccess) {
                    return;
                }
                waiting = true;
                wait(100L);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LogUtil.logInfo("sender wait interrupted:" + e.getMessage());
        }
    }

    @Override
    public final boolean sendMsg(Cmd cmd, byte[] data) {
        currentCmd = cmd;
        boolean sendResult = send(cmd, data);
        tryCount = 0;
        return sendResult;
    }

    public abstract boolean send(Cmd cmd, byte[] data);

    @Override
    public final void deviceConnectStatusChange(String devId, boolean isConnected, int serverType) {
        if (!isConnected) {
            RequestManager.INSTANCE.failSession(serverType);
        }

        if (currentCmd != null && devId.equals(currentCmd.getToken()) && !isConnected && waiting && serverType == getSenderType()) {
            waiting = false;
            synchronized (this) {
                notify();
            }
        }
    }

    @Override
    public final void sendSuccess(int serverType) {
        LogUtil.logInfo("sendSuccess");
        if (currentCmd != null && serverType == currentCmd.getServerType()) {
            synchronized (this) {
                writeSuccess = true;
                notify();
            }
        }
    }
}
