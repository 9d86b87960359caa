/*
 * Plugs the glasses feature into BaseService by supplying its parts: a new GlassesTaskAdapter, a
 * new GlassesServiceWorker, the GLASSES service type and one IntPair of 0x0000 and 0x0FFF. Each
 * call to a build method creates a fresh object.
 */
package com.lanbevel.sxaiglasses.services.glasses;

import com.lanbevel.sxaiglasses.core.adapter.ITaskAdapter;
import com.lanbevel.sxaiglasses.core.data.ServiceTypeEnum;
import com.lanbevel.sxaiglasses.core.service.impl.BaseService;
import com.lanbevel.sxaiglasses.services.glasses.worker.GlassesServiceWorker;

import glasses.GlassesTaskAdapter;

import java.util.Collections;
import java.util.List;

import lorradex.IntPair;

public class GlassesService extends BaseService<GlassesServiceWorker> {

    @Override
    public ITaskAdapter buildTaskAdapter() {
        return new GlassesTaskAdapter();
    }

    @Override
    public List<IntPair> getCmdRoutes() {
        // Every id in GlassesCmdEnum lies between these two bounds; the highest is 0x0026.
        return Collections.singletonList(new IntPair(0x0000, 0x0FFF));
    }

    @Override
    public ServiceTypeEnum getServiceType() {
        return ServiceTypeEnum.GLASSES;
    }

    @Override
    public GlassesServiceWorker buildWorker() {
        return new GlassesServiceWorker();
    }
}
