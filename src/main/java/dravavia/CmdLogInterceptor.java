/*
 * Logs the id, message type, token and payload of each parsed command. When parsing produced no
 * command, it logs an error and stops the chain, so interceptors after it only receive data that
 * carries a cmd.
 */
package dravavia;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.interceptor.IInterceptor;
import com.lanbevel.sxaiglasses.interceptor.data.ReceiveMsgData;

import pritatix.LogUtil;
import kotlin.text.Charsets;
import interceptor.InterceptorChain;

/**
 * 打印 cmd 相关的日志
 */
public final class CmdLogInterceptor implements IInterceptor {
    @Override
    public boolean intercept(InterceptorChain interceptorChain, ReceiveMsgData data) {
        Cmd cmd = data.getCmd();
        if (cmd != null) {
            // The payload is decoded as UTF-8 only for display, so binary content appears as
            // replacement characters in the log.
            LogUtil.logInfo("receive cmd:" + cmd.getCmdId() + "\ntype:" + data.getMsgType() + "\ntoken:" + data.getToken()
                    + "\ndataSize:" + cmd.getData().length + "\ndataContent:" + new String(cmd.getData(), Charsets.UTF_8));
        } else {
            LogUtil.logError("parser cmd error");
            return false;
        }
        return interceptorChain.proceed(data);
    }
}
