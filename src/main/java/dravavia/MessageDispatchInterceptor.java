/*
 * Delivers the message inside a parsed command first to every registered income listener, then to
 * the single request waiting on the same message type and command id, and finally to each request
 * queued under that key. It is a terminal step: it never calls proceed, so the chain ends here for
 * every piece of data, with or without a message.
 */
package dravavia;

import com.lanbevel.sxaiglasses.core.callback.MessageIncomeListener;
import com.lanbevel.sxaiglasses.core.data.Message;
import com.lanbevel.sxaiglasses.interceptor.IInterceptor;
import com.lanbevel.sxaiglasses.interceptor.data.ReceiveMsgData;
import com.lanbevel.sxaiglasses.looper.request.IRequest;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import request.RequestManager;
import interceptor.InterceptorChain;
import services.ServiceRegistry;

/**
 * 将 cmd 中的 Message 分发给响应的回调函数、接收队列
 */
public final class MessageDispatchInterceptor implements IInterceptor {
    @Override
    public boolean intercept(InterceptorChain interceptorChain, ReceiveMsgData data) {
        if (data.getCmd() != null && data.getCmd().getMessage() != null) {
            Message message = data.getCmd().getMessage();
            //直接给到每个 MessageIncomeListener
            CopyOnWriteArrayList<MessageIncomeListener> allListener = ServiceRegistry.INSTANCE.listeners;
            if (allListener != null) {
                for (MessageIncomeListener listener : allListener) {
                    listener.messageIncome(message);
                }
            }
            //匹配等待结果的请求
            RequestManager dispatcher = RequestManager.INSTANCE;
            // The key joins the message type with the command id, so a reply only matches requests
            // registered under that same pair.
            String key = RequestManager.buildKey(data.getMsgType(), message.getCmdId());
            IRequest request = RequestManager.pollRequest(dispatcher.requestMap, key);
            if (request != null) {
                request.onResult(message.getData());
            }

            // 同时补发给排队中的同 key 请求
            final ConcurrentLinkedQueue<IRequest> queuedRequests =
                    dispatcher.pendingQueues.get(key);
            if (queuedRequests != null && !queuedRequests.isEmpty()) {
                // The loop only reads the queue and removes nothing, so queued requests stay in
                // place and receive every later message with the same key as well.
                for (IRequest queuedRequest : queuedRequests) {
                    queuedRequest.onResult(message.getData());
                }
            }
        }
        //这里直接停止拦截
        return false;
    }
}
