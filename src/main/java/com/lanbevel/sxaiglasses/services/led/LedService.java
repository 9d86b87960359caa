/*
 * Registers the LED feature with the service framework: it names the LED service type, supplies
 * the worker that builds LED requests and a LedRegistry task adapter, and claims one block of
 * command ids.
 */
package com.lanbevel.sxaiglasses.services.led;

import com.lanbevel.sxaiglasses.core.adapter.ITaskAdapter;
import com.lanbevel.sxaiglasses.core.data.ServiceTypeEnum;
import com.lanbevel.sxaiglasses.core.service.impl.BaseService;
import com.lanbevel.sxaiglasses.services.led.worker.LedServiceWorker;

import j.LedRegistry;

import java.util.Collections;
import java.util.List;

import lorradex.IntPair;

/**
 * Led灯服务
 * 用来管理Led
 */
public class LedService extends BaseService<LedServiceWorker> {

    @Override
    public ITaskAdapter buildTaskAdapter() {
        return new LedRegistry();
    }

    @Override
    public List<IntPair> getCmdRoutes() {
        // Led灯命令区间 0x10F0 - 0x110F
        IntPair cmdRoute = new IntPair(4336, 4367);
        return Collections.singletonList(cmdRoute);
    }

    @Override
    public ServiceTypeEnum getServiceType() {
        return ServiceTypeEnum.LED;
    }

    @Override
    public LedServiceWorker buildWorker() {
        return new LedServiceWorker();
    }

}
