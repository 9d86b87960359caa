/*
 * Sends a command through the shared CmdSender thread and tracks the request in RequestManager
 * under a key built from the session id and command id. send queues the Cmd, registers the request
 * in requestMap and arms its timeout; setAlways moves it to pendingQueues; cancel removes it from
 * both, and timeOut only from requestMap.
 */
package com.lanbevel.sxaiglasses.looper.request.impl;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.looper.request.IRequest;

import command.CmdSender;
import request.RequestManager;
import dispatch.CmdSendThread;

/**
 * 蓝牙发送指令
 */
public class BluetoothCmdRequest<T> extends BaseRequest<T> {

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
        // super.send stores sessionId first, so the keys built in cancel, setAlways and timeOut
        // match the one registered below.
        super.send(cmdId, data, sessionId, cmdTag);

        this.cmdId = cmdId;
        if (data == null) {
            data = new byte[0];
        }
        CmdSender cmdSender = CmdSender.INSTANCE;
        Cmd cmd = new Cmd(cmdId, data, sessionId, "", cmdTag);
        CmdSendThread sendThread = cmdSender.sendThread;
        // The send thread is started here when absent, such as after SxAiGlassesSdk.release set it
        // to null.
        if (sendThread == null) {
            if (sendThread != null) {
                sendThread.release();
            }
            (cmdSender.sendThread = new CmdSendThread()).start();
        }
        CmdSendThread currentThread = cmdSender.sendThread;
        if (currentThread != null) {
            currentThread.queue.offer(cmd);
            // 发送线程处于等待状态时唤醒
            if (currentThread.state == 2) {
                synchronized (currentThread) {
                    currentThread.notify();
                }
            }
        }
        // Registered after the Cmd is queued; the timeout is then armed with timeoutSecond or the
        // 5-second default.
        RequestManager.addRequest(RequestManager.INSTANCE.requestMap, RequestManager.buildKey(sessionId, cmdId), this);
        scheduleTimeout();
    }

    @Override
    public final IRequest setAlways() {
        RequestManager registry = RequestManager.INSTANCE;
        // Before send, this key uses sessionId 0 and cmdId -1. Removing from both maps first
        // leaves the request filed only under pendingQueues.
        final String key = RequestManager.buildKey(sessionId, cmdId);
        RequestManager.removeRequest(registry.requestMap, key, this);
        RequestManager.removeRequest(registry.pendingQueues, key, this);
        RequestManager.addRequest(registry.pendingQueues, RequestManager.buildKey(sessionId, cmdId), this);
        return super.setAlways();
    }

    @Override
    public final void timeOut() {
        super.timeOut();
        RequestManager registry = RequestManager.INSTANCE;
        RequestManager.removeRequest(registry.requestMap, RequestManager.buildKey(sessionId, cmdId), this);
    }
}
