/*
 * SPP link server. Its init resolves the SPP UUID from the glasses type and UUID info and stores
 * it in the static UuidConstants.sppUuid. Its stop and release both disconnect the worker that
 * buildWorker creates.
 */
package com.lanbevel.sxaiglasses.servers.spp;

import uuid.UuidInfoResolver;
import constants.UuidConstants;

import com.lanbevel.sxaiglasses.core.data.BaseServerInitParams;
import com.lanbevel.sxaiglasses.core.data.ServerTypeEnum;
import com.lanbevel.sxaiglasses.core.server.impl.BaseServer;
import com.lanbevel.sxaiglasses.servers.bluetooth.data.BluetoothServerInitParams;
import com.lanbevel.sxaiglasses.servers.spp.worker.SppServerWorker;

import java.util.UUID;

/**
 * spp 链路
 */
public class SppServer extends BaseServer<SppServerWorker> {

    @Override
    public ServerTypeEnum getServerType() {
        return ServerTypeEnum.SPP;
    }

    @Override
    public void init(BaseServerInitParams serverInitParams) {
        // The base init runs before the cast and UUID lookup.
        super.init(serverInitParams);

        // Any other params type throws ClassCastException here.
        BluetoothServerInitParams params = (BluetoothServerInitParams) serverInitParams;

        // 赋值UUID
        UuidConstants.sppUuid = UUID.fromString(UuidInfoResolver.resolveUuidInfo(params.getGlassesType(), params.getUuidInfo()).getSppUuid());
    }

    @Override
    public void release() {
        getWorker().disconnect();
    }

    @Override
    public void stop() {
        getWorker().disconnect();
    }

    @Override
    public SppServerWorker buildWorker() {
        return new SppServerWorker();
    }
}
