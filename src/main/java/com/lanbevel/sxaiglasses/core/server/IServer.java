/*
 * Lifecycle contract for a server of a given ServerTypeEnum that owns a typed worker; BaseServer
 * fills the worker during init, before start.
 */
package com.lanbevel.sxaiglasses.core.server;

import com.lanbevel.sxaiglasses.core.data.BaseServerInitParams;
import com.lanbevel.sxaiglasses.core.data.ServerTypeEnum;
import com.lanbevel.sxaiglasses.core.worker.IServerWorker;

public interface IServer<T extends IServerWorker> {

    ServerTypeEnum getServerType();

    T getWorker();

    void init(BaseServerInitParams params);

    void start();

    void stop();

    void release();
}
