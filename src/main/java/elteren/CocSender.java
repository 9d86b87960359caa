/*
 * Sends a command's bytes over the COC link through the read thread held by ConnectionManager, and
 * reports failure back to the request layer. When there is no read thread or its sendMessage
 * fails, send fails the matching requests. It then calls sendSuccess with the COC type so that a
 * thread in waitForResponse is not left waiting, and returns false to sendMsg.
 */
package elteren;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.data.ServerTypeEnum;
import com.lanbevel.sxaiglasses.looper.request.IRequest;

import observer.ServerObserverManager;
import galdevia.CocReadThread;
import request.RequestManager;
import pritatix.LogUtil;
import connection.ConnectionManager;

public final class CocSender extends BaseSender {
    @Override
    public final int getSenderType() {
        return ServerTypeEnum.COC.value;
    }

    public CocSender() {
        // 注册为观察者，先移除避免重复添加
        ServerObserverManager registry = ServerObserverManager.INSTANCE;
        registry.observers.remove(this);
        registry.observers.add(this);
    }

    @Override
    public final boolean send(Cmd cmd, byte[] data) {
        CocReadThread cocThread = ConnectionManager.getInstance().readThread;
        boolean writeSuccess = cocThread != null && cocThread.sendMessage(data);

        LogUtil.logInfo("coc write success=" + writeSuccess + ", cmd=" + String.format("0x%02X", cmd.getCmdId()));
        if (!writeSuccess) {
            RequestManager requestManager = RequestManager.INSTANCE;
            // The key combines the command's server type and id. Both the active request map and
            // the pending queues are checked, so a request found in either gets onFail.
            String key = RequestManager.buildKey(cmd.getServerType(), cmd.getCmdId());
            IRequest request = RequestManager.pollRequest(requestManager.requestMap, key);
            if (request != null) {
                request.onFail();
            }
            IRequest pendingRequest = RequestManager.pollRequest(requestManager.pendingQueues, key);
            if (pendingRequest != null) {
                pendingRequest.onFail();
            }
            sendSuccess(ServerTypeEnum.COC.value);
        }

        return writeSuccess;
    }
}
