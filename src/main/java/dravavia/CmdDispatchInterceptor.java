/*
 * Routes a parsed command to the first service whose registered id range contains its id, then
 * continues down the interceptor chain whether or not any service matched.
 */
package dravavia;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.interceptor.IInterceptor;
import com.lanbevel.sxaiglasses.interceptor.data.ReceiveMsgData;

import lorradex.IntPair;
import lorradex.ServiceBinding;
import lorradex.ListenerRegistry;
import interceptor.InterceptorChain;

/**
 * 将指令分发给对应 service
 */
public final class CmdDispatchInterceptor implements IInterceptor {
    @Override
    public boolean intercept(InterceptorChain interceptorChain, ReceiveMsgData data) {
        ListenerRegistry listeners = ListenerRegistry.instance;
        Cmd cmd = data.getCmd();
        if (cmd != null) {
            // Bindings are checked in registry order with inclusive bounds; a range of (100, 199)
            // accepts both 100 and 199. Where ranges overlap, the earlier binding takes the
            // command.
            for (ServiceBinding reg : (Iterable<ServiceBinding>) listeners.listeners) {
                IntPair range = reg.pair;
                int cmdId = cmd.getCmdId();
                if (cmdId >= range.first && cmdId <= range.second) {
                    // 只分发给第一个匹配的 service
                    reg.service.job(cmd);
                    break;
                }
            }
        }
        // A null cmd skips dispatch entirely but still lets the chain proceed.
        return interceptorChain.proceed(data);
    }
}
