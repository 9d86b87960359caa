/*
 * Wires media transfer into the shared service framework by supplying a task adapter, a worker
 * that builds requests, the service type and the command id range this service claims. The base
 * class decides when each of these factory methods is called.
 */
package com.lanbevel.sxaiglasses.services.mediatransmission;

import com.lanbevel.sxaiglasses.core.adapter.ITaskAdapter;
import com.lanbevel.sxaiglasses.core.data.ServiceTypeEnum;
import com.lanbevel.sxaiglasses.core.service.impl.BaseService;
import com.lanbevel.sxaiglasses.services.mediatransmission.worker.MediaTransmissionWorker;

import java.util.Collections;
import java.util.List;

import media.MediaTransmissionInitializer;

import lorradex.IntPair;

public class MediaTransmissionService extends BaseService<MediaTransmissionWorker> {
    @Override
    public ITaskAdapter buildTaskAdapter() {
        return new MediaTransmissionInitializer();
    }

    @Override
    public List<IntPair> getCmdRoutes() {
        // The pair 12480 and 12511 brackets every id in MediaTransmissionCmdEnum, which are 12480
        // through 12484.
        return Collections.singletonList(new IntPair(12480, 12511));
    }

    @Override
    public ServiceTypeEnum getServiceType() {
        return ServiceTypeEnum.MEDIA_TRANSMISSION;
    }

    @Override
    public MediaTransmissionWorker buildWorker() {
        return new MediaTransmissionWorker();
    }
}
