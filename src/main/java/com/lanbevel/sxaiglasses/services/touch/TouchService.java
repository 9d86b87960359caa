/*
 * Registers the touch service with the shared service base: it supplies a TouchTaskRegistry as its
 * task adapter, a TouchServiceWorker for building requests, the TOUCH service type and one
 * command-id range.
 */
package com.lanbevel.sxaiglasses.services.touch;

import com.lanbevel.sxaiglasses.core.adapter.ITaskAdapter;
import com.lanbevel.sxaiglasses.core.data.ServiceTypeEnum;
import com.lanbevel.sxaiglasses.core.service.impl.BaseService;
import com.lanbevel.sxaiglasses.services.touch.worker.TouchServiceWorker;

import java.util.Collections;
import java.util.List;

import lorradex.IntPair;

import touch.TouchTaskRegistry;

public class TouchService extends BaseService<TouchServiceWorker> {
    @Override
    public ITaskAdapter buildTaskAdapter() {
        return new TouchTaskRegistry();
    }

    /**
     * The three TouchCmdEnum ids, 0x1074, 0x1090 and 0x1091, all lie inside this pair.
     */
    @Override
    public List<IntPair> getCmdRoutes() {
        // Command ids handled by this service
        return Collections.singletonList(new IntPair(0x1070, 0x10AF));
    }

    @Override
    public ServiceTypeEnum getServiceType() {
        return ServiceTypeEnum.TOUCH;
    }

    @Override
    public TouchServiceWorker buildWorker() {
        return new TouchServiceWorker();
    }
}
