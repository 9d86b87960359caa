/*
 * COC server: init stores the L2CAP PSM, taken from the protocol matched to the glasses type and
 * UUID info, in static CocConfig for later connections. stop and release both tear down through
 * SessionReleaser.release, and buildWorker supplies a new CocServerWorker each time.
 */
package com.lanbevel.sxaiglasses.servers.coc;

import com.lanbevel.sxaiglasses.core.data.BaseServerInitParams;
import com.lanbevel.sxaiglasses.core.data.ServerTypeEnum;
import com.lanbevel.sxaiglasses.core.server.impl.BaseServer;
import com.lanbevel.sxaiglasses.servers.bluetooth.data.BluetoothServerInitParams;
import com.lanbevel.sxaiglasses.servers.coc.worker.CocServerWorker;

import config.CocConfig;

import prinetec.SessionReleaser;

import uuid.UuidInfoResolver;

public class CocServer extends BaseServer<CocServerWorker> {


    @Override
    public ServerTypeEnum getServerType() {
        return ServerTypeEnum.COC;
    }


    @Override
    public void init(BaseServerInitParams mBaseServerInitParams) {
        super.init(mBaseServerInitParams);
        // The cast only succeeds for BluetoothServerInitParams; any other params type throws
        // ClassCastException after super.init has already run.
        BluetoothServerInitParams params = (BluetoothServerInitParams) mBaseServerInitParams;
        CocConfig.psm = UuidInfoResolver.resolveUuidInfo(params.getGlassesType(), params.getUuidInfo()).getPsm();
    }

    @Override
    public void release() {
        SessionReleaser.release();
    }

    @Override
    public void stop() {
        SessionReleaser.release();
    }

    @Override
    public CocServerWorker buildWorker() {
        return new CocServerWorker();
    }

}
