/*
 * Bluetooth service. It routes command ids 0x6000–0x6FFF to BtTaskRegistry and a BluetoothWorker.
 */
package com.lanbevel.sxaiglasses.services.bt;

import com.lanbevel.sxaiglasses.core.adapter.ITaskAdapter;
import com.lanbevel.sxaiglasses.core.data.ServiceTypeEnum;
import com.lanbevel.sxaiglasses.core.service.impl.BaseService;
import com.lanbevel.sxaiglasses.services.bt.worker.BluetoothWorker;

import bt.BtTaskRegistry;

import java.util.Collections;
import java.util.List;

import lorradex.IntPair;

/**
 * 蓝牙服务
 */
public class BluetoothService extends BaseService<BluetoothWorker> {

    @Override
    public ServiceTypeEnum getServiceType() {
        return ServiceTypeEnum.BLUETOOTH;
    }

    @Override
    public ITaskAdapter buildTaskAdapter() {
        return new BtTaskRegistry();
    }

    @Override
    public List<IntPair> getCmdRoutes() {
        // This block sits apart from the AI service's 0x4000–0x4FFF range.
        return Collections.singletonList(
                new IntPair(0x6000, 0x6FFF)
        );
    }

    @Override
    public BluetoothWorker buildWorker() {
        return new BluetoothWorker();
    }
}
