/*
 * Registers the storage service with the shared service base: it supplies a StorageTaskRegistry as
 * its task adapter, a StorageServiceWorker that builds outgoing requests, the STORAGE service type
 * and a single command-id range.
 */
package com.lanbevel.sxaiglasses.services.storage;

import com.lanbevel.sxaiglasses.core.adapter.ITaskAdapter;
import com.lanbevel.sxaiglasses.core.data.ServiceTypeEnum;
import com.lanbevel.sxaiglasses.core.service.impl.BaseService;
import com.lanbevel.sxaiglasses.services.storage.worker.StorageServiceWorker;

import java.util.Collections;
import java.util.List;

import lorradex.IntPair;

import storage.StorageTaskRegistry;

public class StorageService extends BaseService<StorageServiceWorker> {
    @Override
    public ITaskAdapter buildTaskAdapter() {
        return new StorageTaskRegistry();
    }

    /**
     * Every StorageCmdEnum id, from 0x1114 to 0x1120, falls inside this pair, and the last one
     * equals its upper value.
     */
    @Override
    public List<IntPair> getCmdRoutes() {
        // Command ids handled by this service
        return Collections.singletonList(new IntPair(0x1110, 0x1120));
    }

    @Override
    public ServiceTypeEnum getServiceType() {
        return ServiceTypeEnum.STORAGE;
    }

    @Override
    public StorageServiceWorker buildWorker() {
        return new StorageServiceWorker();
    }
}
