package com.lanbevel.wifi.transmission.task.job;

import com.lanbevel.wifi.transmission.callback.ITransmissionListener;
import com.lanbevel.wifi.transmission.data.CmdEnum;
import com.lanbevel.wifi.transmission.data.ErrorCode;
import com.lanbevel.wifi.transmission.netty.packet.Packet;
import com.lanbevel.wifi.transmission.netty.packet.RequestTransmissionPacket;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import obdatec.TransmissionChannel;
import obdatec.TransmissionListenerHolder;

/**
 * Sends queued file requests one at a time. Each request waits for its response before the next is
 * sent.
 */
public final class RequestTransmissionTask implements Runnable {

    public final ConcurrentLinkedQueue requests = new ConcurrentLinkedQueue();
    public volatile boolean waiting = false;
    public int retryCount = 0;

    public RequestTransmissionTask() {
    }

    /**
     * Requests are queued in order, and run() drains them first in, first out.
     */
    public final void enqueue(long fileId, long startPosition) {
        requests.offer(new RequestFileTransmissionJob$Request(fileId, startPosition));
    }

    @Override
    public final void run() {
        // Requests enqueued while this loop runs are also sent before run() returns.
        while (!requests.isEmpty()) {
            sendRequest((RequestFileTransmissionJob$Request) requests.poll());
        }
    }

    public final void sendRequest(RequestFileTransmissionJob$Request item) {
        Packet packet = new RequestTransmissionPacket(item.fileId, item.startPosition);
        packet.setCmdId(CmdEnum.REQUEST_TRANSMISSION_FILE.cmdId);
        waiting = true;
        TransmissionChannel.INSTANCE
                .send(packet);

        // waiting, set before the send, must be cleared elsewhere when the response arrives. Otherwise, after about 5
        // seconds (50 polls of 100 ms), the request is resent recursively. retryCount is shared
        // and never reset, so only 3 resends happen in the task's life. After that, a timeout
        // reports UPLOAD_ERROR and the next request goes out.
        int count = 0;
        boolean retried = false;

        while (waiting) {
            LockSupport.parkNanos(100000000L);
            if (++count > 50 && !retried) {
                retried = true;
                waiting = false;
                if (++retryCount <= 3) {
                    sendRequest(item);
                } else {
                    for (ITransmissionListener listener : TransmissionListenerHolder.listeners)
                        listener.onError(ErrorCode.UPLOAD_ERROR, "request transmission not response");
                }
            }
        }
    }
}
