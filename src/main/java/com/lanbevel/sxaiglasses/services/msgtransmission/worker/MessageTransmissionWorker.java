/*
 * Wraps raw pass-through bytes in a request for the message transmission command; the inherited
 * createRequest does the building and sending.
 */
package com.lanbevel.sxaiglasses.services.msgtransmission.worker;

import com.lanbevel.sxaiglasses.core.worker.impl.BaseServiceWorker;
import com.lanbevel.sxaiglasses.looper.request.IRequest;
import com.lanbevel.sxaiglasses.services.msgtransmission.data.MessageTransmissionCmdEnum;

/**
 * @Description 透传消息服务工作类
 */
public class MessageTransmissionWorker extends BaseServiceWorker {

    /**
     * 发送透传消息
     */
    public IRequest<String> postTransmissionMsg(byte[] data) {
        return createRequest(MessageTransmissionCmdEnum.MESSAGE_TRANSMISSION.cmdId, data);
    }

}
