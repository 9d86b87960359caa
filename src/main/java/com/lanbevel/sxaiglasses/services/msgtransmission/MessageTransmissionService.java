/*
 * Registers plain message passing as a framework service by supplying MessageHolderRegistry as the
 * task adapter, a MessageTransmissionWorker and the MSG_TRANSMISSION type. The base class calls
 * these factory methods.
 */
package com.lanbevel.sxaiglasses.services.msgtransmission;

import com.lanbevel.sxaiglasses.core.adapter.ITaskAdapter;
import com.lanbevel.sxaiglasses.core.data.ServiceTypeEnum;
import com.lanbevel.sxaiglasses.core.service.impl.BaseService;
import com.lanbevel.sxaiglasses.services.msgtransmission.worker.MessageTransmissionWorker;

import java.util.Collections;
import java.util.List;

import lorradex.IntPair;

import messageholder.MessageHolderRegistry;

public class MessageTransmissionService extends BaseService<MessageTransmissionWorker> {
    @Override
    public ITaskAdapter buildTaskAdapter() {
        return new MessageHolderRegistry();
    }

    @Override
    public List<IntPair> getCmdRoutes() {
        // The pair -1 and -1 covers no id in MessageTransmissionCmdEnum, whose only id is 0xFFFF
        // (65535).
        return Collections.singletonList(new IntPair(-1, -1));
    }

    @Override
    public ServiceTypeEnum getServiceType() {
        return ServiceTypeEnum.MSG_TRANSMISSION;
    }

    @Override
    public MessageTransmissionWorker buildWorker() {
        return new MessageTransmissionWorker();
    }
}
