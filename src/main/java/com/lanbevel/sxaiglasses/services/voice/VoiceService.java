/*
 * Registers the voice service with the core framework by supplying its task adapter, the command
 * id range it owns, its service type and the worker that builds outgoing voice requests.
 */
package com.lanbevel.sxaiglasses.services.voice;

import com.lanbevel.sxaiglasses.core.adapter.ITaskAdapter;
import com.lanbevel.sxaiglasses.core.data.ServiceTypeEnum;
import com.lanbevel.sxaiglasses.core.service.impl.BaseService;
import com.lanbevel.sxaiglasses.services.voice.worker.VoiceServiceWorker;

import java.util.Collections;
import java.util.List;

import lorradex.IntPair;

import voice.VoiceTaskRegistry;

public class VoiceService extends BaseService<VoiceServiceWorker> {

    @Override
    public ITaskAdapter buildTaskAdapter() {
        return new VoiceTaskRegistry();
    }

    @Override
    public List<IntPair> getCmdRoutes() {
        // A single inclusive or exclusive range from 4272 to 4303; every id in VoiceCmdEnum, 4278
        // to 4287, lies inside it.
        return Collections.singletonList(new IntPair(4272, 4303));
    }

    @Override
    public ServiceTypeEnum getServiceType() {
        return ServiceTypeEnum.VOICE;
    }

    @Override
    public VoiceServiceWorker buildWorker() {
        return new VoiceServiceWorker();
    }
}
