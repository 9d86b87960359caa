/*
 * Registers a callback for command replies without transmitting anything: send only records the
 * session and command ids and arms the timeout. The request enters RequestManager only through
 * setAlways, which files it in pendingQueues; cancel removes it from requestMap and pendingQueues,
 * and timeOut from requestMap.
 */
package com.lanbevel.sxaiglasses.looper.request.impl;

import com.lanbevel.sxaiglasses.looper.request.IRequest;

import request.RequestManager;

/**
 * 订阅模式，仅注册回调，用于接收指令回调的订阅
 */
public class SubscribeCmdRequest<T> extends BaseRequest<T> {

    public int cmdId = -1;

    @Override
    public final void cancel() {
        super.cancel();

        RequestManager registry = RequestManager.INSTANCE;
        final String key = RequestManager.buildKey(sessionId, cmdId);
        RequestManager.removeRequest(registry.requestMap, key, this);
        RequestManager.removeRequest(registry.pendingQueues, key, this);
    }

    @Override
    public final void send(int cmdId, byte[] data, int sessionId, int cmdTag) {
        super.send(cmdId, data, sessionId, cmdTag);

        // Only cmdId and the session id are kept; data and cmdTag are otherwise unused.
        this.cmdId = cmdId;
        scheduleTimeout();
    }

    @Override
    public final IRequest setAlways() {
        RequestManager registry = RequestManager.INSTANCE;
        final String key = RequestManager.buildKey(sessionId, cmdId);
        RequestManager.removeRequest(registry.requestMap, key, this);
        RequestManager.removeRequest(registry.pendingQueues, key, this);
        RequestManager.addRequest(registry.pendingQueues, RequestManager.buildKey(sessionId, cmdId), this);
        return super.setAlways();
    }

    @Override
    public final void timeOut() {
        super.timeOut();
        // A pendingQueues entry made by setAlways survives a timeout.
        RequestManager registry = RequestManager.INSTANCE;
        RequestManager.removeRequest(registry.requestMap, RequestManager.buildKey(sessionId, cmdId), this);
    }
}
