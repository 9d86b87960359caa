/*
 * Contract for a service of some ServiceTypeEnum: init with an Android Context, then job handles
 * each Cmd, and release ends it.
 */
package com.lanbevel.sxaiglasses.core.service;

import android.content.Context;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.core.data.ServiceTypeEnum;
import com.lanbevel.sxaiglasses.core.worker.IServiceWorker;

/**
 * Cmd 的执行
 */
public interface IService<T extends IServiceWorker> {

    ServiceTypeEnum getServiceType();

    T getWorker();

    void init(Context context);

    void job(Cmd cmd);

    void release();
}
