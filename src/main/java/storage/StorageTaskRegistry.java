package storage;

import android.content.Context;
import android.util.SparseArray;

import com.lanbevel.sxaiglasses.services.storage.data.StorageCmdEnum;
import com.lanbevel.sxaiglasses.services.storage.holder.AutoPauseTaskHolder;
import com.lanbevel.sxaiglasses.services.storage.holder.NewUserGuideTaskHolder;

import provider.InstanceProvider;
import registry.CmdHandlerRegistry;

public final class StorageTaskRegistry extends CmdHandlerRegistry {
    @Override
    public final void init(Context context) {
        this.handlers = new SparseArray<>();
        this.handlers.put(StorageCmdEnum.GET_REMOVE_GLASSES_AUTO_PAUSE_SWITCH_STATUS.cmdId, InstanceProvider.getInstance(AutoPauseTaskHolder.class));
        this.handlers.put(StorageCmdEnum.SET_REMOVE_GLASSES_AUTO_PAUSE_SWITCH_STATUS.cmdId, InstanceProvider.getInstance(AutoPauseTaskHolder.class));
        this.handlers.put(StorageCmdEnum.GET_NEW_USER_GUIDE_SWITCH_STATUS.cmdId, InstanceProvider.getInstance(NewUserGuideTaskHolder.class));
        this.handlers.put(StorageCmdEnum.SET_NEW_USER_GUIDE_SWITCH_STATUS.cmdId, InstanceProvider.getInstance(NewUserGuideTaskHolder.class));
        this.handlers.put(StorageCmdEnum.SET_NEW_USER_GUIDE_STEP.cmdId, InstanceProvider.getInstance(NewUserGuideTaskHolder.class));
    }
}
