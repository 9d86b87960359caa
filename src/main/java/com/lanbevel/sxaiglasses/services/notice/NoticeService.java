/*
 * Plugs the notice feature into the base service framework. It supplies the task registry for
 * incoming commands, the command id range the service owns, its service type, and a new worker
 * that builds outgoing notice requests.
 */
package com.lanbevel.sxaiglasses.services.notice;

import com.lanbevel.sxaiglasses.core.adapter.ITaskAdapter;
import com.lanbevel.sxaiglasses.core.data.ServiceTypeEnum;
import com.lanbevel.sxaiglasses.core.service.impl.BaseService;
import com.lanbevel.sxaiglasses.services.notice.worker.NoticeServiceWorker;

import java.util.Collections;
import java.util.List;

import lorradex.IntPair;

import notice.NoticeTaskRegistry;

/**
 * 消息提醒服务类
 */
public class NoticeService extends BaseService<NoticeServiceWorker> {


    @Override
    public ITaskAdapter buildTaskAdapter() {
        return new NoticeTaskRegistry();
    }

    @Override
    public List<IntPair> getCmdRoutes() {
        // 8192 to 12287 is 0x2000 to 0x2FFF, which covers every id in NoticeCmdEnum (0x2000 to
        // 0x2007).
        return Collections.singletonList(new IntPair(8192, 12287));
    }

    @Override
    public ServiceTypeEnum getServiceType() {
        return ServiceTypeEnum.NOTICE;
    }

    @Override
    public NoticeServiceWorker buildWorker() {
        return new NoticeServiceWorker();
    }
}
