/*
 * AI service. It routes command ids 0x4000–0x4FFF to AiTaskRegistry and an AiServiceWorker. In
 * init, it records a data size for the PLAY_AUDIO command in the shared size table.
 */
package com.lanbevel.sxaiglasses.services.ai;

import android.content.Context;

import com.lanbevel.sxaiglasses.core.adapter.ITaskAdapter;
import com.lanbevel.sxaiglasses.core.data.ServiceTypeEnum;
import com.lanbevel.sxaiglasses.core.service.impl.BaseService;
import com.lanbevel.sxaiglasses.services.ai.data.AiCmdEnum;
import com.lanbevel.sxaiglasses.services.ai.worker.AiServiceWorker;

import ai.AiTaskRegistry;

import java.util.Collections;
import java.util.List;

import sendconfig.BleSendConfig;
import lorradex.IntPair;
import vallelor.TotalDataSizeMap;

/**
 * AI能力
 */
public class AiService extends BaseService<AiServiceWorker> {

    @Override
    public ServiceTypeEnum getServiceType() {
        return ServiceTypeEnum.AI;
    }

    @Override
    public void init(Context context) {
        super.init(context);
        // The command table is shared through BleSendConfig.INSTANCE, so this 992 entry for
        // PLAY_AUDIO applies router-wide; it is set after super.init.
        TotalDataSizeMap dataSizes = BleSendConfig.INSTANCE.dataSizes;
        int cmdId = AiCmdEnum.PLAY_AUDIO.cmdId;
        // For example, PLAY_AUDIO has cmdId 0x4006, so key 0x4006 maps to 992, replacing any
        // earlier entry for that key.
        dataSizes.sizes.put(cmdId, 992);
    }

    @Override
    public ITaskAdapter buildTaskAdapter() {
        return new AiTaskRegistry();
    }

    @Override
    public List<IntPair> getCmdRoutes() {
        // This single range holds every AiCmdEnum id, 0x4001 through 0x4007.
        return Collections.singletonList(
                new IntPair(0x4000, 0x4FFF)
        );
    }

    @Override
    public AiServiceWorker buildWorker() {
        return new AiServiceWorker();
    }
}
