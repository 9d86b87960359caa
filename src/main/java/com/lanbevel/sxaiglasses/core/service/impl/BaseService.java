/*
 * Partial IService that, in init, builds and initialises a task adapter and then a worker, and
 * forwards each Cmd given to job to that adapter.
 */
package com.lanbevel.sxaiglasses.core.service.impl;

import android.content.Context;

import com.lanbevel.sxaiglasses.core.adapter.ITaskAdapter;
import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.dispatch.CmdRouteProvider;
import com.lanbevel.sxaiglasses.core.service.IService;
import com.lanbevel.sxaiglasses.core.worker.IServiceWorker;

public abstract class BaseService<T extends IServiceWorker> implements IService<T>, CmdRouteProvider {

    public ITaskAdapter taskAdapter;
    public IServiceWorker worker;

    @SuppressWarnings("unchecked")
    @Override
    public T getWorker() {
        return (T) worker;
    }

    @Override
    public void init(Context context) {
        taskAdapter = buildTaskAdapter();
        // init must run before job, or taskAdapter is still null when job forwards to it.
        taskAdapter.init(context);
        worker = buildWorker();
    }

    @Override
    public void job(Cmd cmd) {
        taskAdapter.assignJobs(cmd);
    }

    /**
     * Does nothing here; the adapter and worker stay referenced.
     */
    @Override
    public void release() {

    }

    public abstract ITaskAdapter buildTaskAdapter();

    public abstract T buildWorker();
}
