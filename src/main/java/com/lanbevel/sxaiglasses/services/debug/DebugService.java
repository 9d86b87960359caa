/*
 * Plugs the debug service into the BaseService framework. It supplies a DebugTaskRegistry as the
 * task adapter, a DebugServiceWorker to build requests, the DEBUG service type, and a single
 * command route.
 */
package com.lanbevel.sxaiglasses.services.debug;

import com.lanbevel.sxaiglasses.core.adapter.ITaskAdapter;
import com.lanbevel.sxaiglasses.core.data.ServiceTypeEnum;
import com.lanbevel.sxaiglasses.core.service.impl.BaseService;
import com.lanbevel.sxaiglasses.services.debug.worker.DebugServiceWorker;

import debug.DebugTaskRegistry;

import java.util.Collections;
import java.util.List;

import lorradex.IntPair;

public class DebugService extends BaseService<DebugServiceWorker> {
    @Override
    public ITaskAdapter buildTaskAdapter() {
        return new DebugTaskRegistry();
    }

    @Override
    public List<IntPair> getCmdRoutes() {
        // The one route spans 0x7000 to 0x7FFF, so every DebugCmdEnum id, 0x7000 to 0x7008, falls
        // inside it.
        return Collections.singletonList(new IntPair(0x7000, 0x7FFF));
    }

    @Override
    public ServiceTypeEnum getServiceType() {
        return ServiceTypeEnum.DEBUG;
    }

    @Override
    public DebugServiceWorker buildWorker() {
        return new DebugServiceWorker();
    }
}
