/*
 * Plugs the settings feature into the base service framework. It supplies the settings task
 * registry for incoming commands, the command id range the service owns, its service type, and a
 * new settings worker for outgoing requests.
 */
package com.lanbevel.sxaiglasses.services.setting;

import com.lanbevel.sxaiglasses.core.adapter.ITaskAdapter;
import com.lanbevel.sxaiglasses.core.data.ServiceTypeEnum;
import com.lanbevel.sxaiglasses.core.service.impl.BaseService;
import com.lanbevel.sxaiglasses.services.setting.worker.SettingServiceWorker;

import java.util.Collections;
import java.util.List;

import lorradex.IntPair;

import setting.SettingTaskRegistry;

/**
 * 设置服务类
 */
public class SettingService extends BaseService<SettingServiceWorker> {
    @Override
    public ITaskAdapter buildTaskAdapter() {
        return new SettingTaskRegistry();
    }

    @Override
    public List<IntPair> getCmdRoutes() {
        // 4096 to 4207 is 0x1000 to 0x106F, a block separate from the notice service's 0x2000
        // range.
        return Collections.singletonList(new IntPair(4096, 4207));
    }

    @Override
    public ServiceTypeEnum getServiceType() {
        return ServiceTypeEnum.SETTING;
    }

    @Override
    public SettingServiceWorker buildWorker() {
        return new SettingServiceWorker();
    }
}
