/*
 * Partial IServer that creates its worker in init through the subclass's buildWorker; start is a
 * no-op here, and type, stop and release are left to subclasses.
 */
package com.lanbevel.sxaiglasses.core.server.impl;

import com.lanbevel.sxaiglasses.core.data.BaseServerInitParams;
import com.lanbevel.sxaiglasses.core.server.IServer;
import com.lanbevel.sxaiglasses.core.worker.IServerWorker;

public abstract class BaseServer<T extends IServerWorker> implements IServer<T> {

    public IServerWorker worker;

    @SuppressWarnings("unchecked")
    @Override
    public T getWorker() {
        // Unchecked cast; returns null until init has run.
        return (T) worker;
    }

    @Override
    public void init(BaseServerInitParams params) {
        worker = buildWorker();
    }

    public abstract T buildWorker();

    @Override
    public void start() {

    }
}
