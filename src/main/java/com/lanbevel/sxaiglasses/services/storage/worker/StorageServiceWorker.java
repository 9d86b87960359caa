/*
 * Builds typed requests for the storage commands. The two getters send only their command id with
 * a null payload, while the setters turn their argument into an int, encode it with int2Bytes and
 * pass it to createRequest, and each request is typed to an Integer reply.
 */
package com.lanbevel.sxaiglasses.services.storage.worker;

import com.lanbevel.sxaiglasses.core.worker.impl.BaseServiceWorker;
import com.lanbevel.sxaiglasses.looper.request.IRequest;
import com.lanbevel.sxaiglasses.services.storage.data.StorageCmdEnum;

public class StorageServiceWorker extends BaseServiceWorker {
    public IRequest<Integer> getNewUserGuideSwitchStatus() {
        return createRequest(StorageCmdEnum.GET_NEW_USER_GUIDE_SWITCH_STATUS.cmdId, null);
    }

    public IRequest<Integer> getRemoveGlassesAutoPauseSwitchStatus() {
        return createRequest(StorageCmdEnum.GET_REMOVE_GLASSES_AUTO_PAUSE_SWITCH_STATUS.cmdId, null);
    }

    /**
     * The step goes out unchanged as an int, with no range check.
     */
    public IRequest<Integer> setNewUserGuideStep(int step) {
        return createRequest(StorageCmdEnum.SET_NEW_USER_GUIDE_STEP.cmdId, int2Bytes(step));
    }

    /**
     * The boolean becomes 1 for true and 0 for false before encoding, so the device receives a
     * numeric flag; the auto-pause setter below uses the same mapping.
     */
    public IRequest<Integer> setNewUserGuideSwitchStatus(boolean status) {
          int data;
        if(status){
            data=1;
        }else{
            data = 0;
        }

        return createRequest(StorageCmdEnum.SET_NEW_USER_GUIDE_SWITCH_STATUS.cmdId, int2Bytes( data));
    }

    public IRequest<Integer> setRemoveGlassesAutoPauseSwitchStatus(boolean status) {
        int data;
        if(status){
            data=1;
        }else{
            data = 0;
        }
        return createRequest(StorageCmdEnum.SET_REMOVE_GLASSES_AUTO_PAUSE_SWITCH_STATUS.cmdId, int2Bytes( data));
    }
}
