/*
 * Registers the user service with the shared service base: it supplies a UserTaskRegistry as its
 * task adapter, a UserServiceWorker, the USER service type and one wide command-id range.
 */
package com.lanbevel.sxaiglasses.services.user;

import com.lanbevel.sxaiglasses.core.adapter.ITaskAdapter;
import com.lanbevel.sxaiglasses.core.data.ServiceTypeEnum;
import com.lanbevel.sxaiglasses.core.service.impl.BaseService;
import com.lanbevel.sxaiglasses.services.user.worker.UserServiceWorker;

import java.util.Collections;
import java.util.List;

import lorradex.IntPair;

import user.UserTaskRegistry;

public class UserService extends BaseService<UserServiceWorker> {
    @Override
    public ITaskAdapter buildTaskAdapter() {
        return new UserTaskRegistry();
    }

    /**
     * This range, 0x5000 to 0x5FFF, covers the three UserCmdEnum ids 0x5000, 0x5001 and 0x5003.
     */
    @Override
    public List<IntPair> getCmdRoutes() {
        // Command ids handled by this service
        return Collections.singletonList(new IntPair(0x5000, 0x5FFF));
    }

    @Override
    public ServiceTypeEnum getServiceType() {
        return ServiceTypeEnum.USER;
    }

    @Override
    public UserServiceWorker buildWorker() {
        return new UserServiceWorker();
    }
}
