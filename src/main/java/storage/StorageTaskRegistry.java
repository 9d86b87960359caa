package storage;

import android.content.Context;
import android.util.SparseArray;

import com.lanbevel.sxaiglasses.services.storage.data.StorageCmdEnum;
import com.lanbevel.sxaiglasses.services.storage.holder.AutoPauseTaskHolder;
import com.lanbevel.sxaiglasses.services.storage.holder.NewUserGuideTaskHolder;

import jalvetix.TaskHolderFactory;
import base.BaseTaskAdapter;

public final class StorageTaskRegistry extends BaseTaskAdapter {
    @Override
    public final void init(Context context) {
        this.taskHolders = new SparseArray<>();
        this.taskHolders.put(StorageCmdEnum.GET_REMOVE_GLASSES_AUTO_PAUSE_SWITCH_STATUS.cmdId, TaskHolderFactory.providerFor(AutoPauseTaskHolder.class));
        this.taskHolders.put(StorageCmdEnum.SET_REMOVE_GLASSES_AUTO_PAUSE_SWITCH_STATUS.cmdId, TaskHolderFactory.providerFor(AutoPauseTaskHolder.class));
        this.taskHolders.put(StorageCmdEnum.GET_NEW_USER_GUIDE_SWITCH_STATUS.cmdId, TaskHolderFactory.providerFor(NewUserGuideTaskHolder.class));
        this.taskHolders.put(StorageCmdEnum.SET_NEW_USER_GUIDE_SWITCH_STATUS.cmdId, TaskHolderFactory.providerFor(NewUserGuideTaskHolder.class));
        this.taskHolders.put(StorageCmdEnum.SET_NEW_USER_GUIDE_STEP.cmdId, TaskHolderFactory.providerFor(NewUserGuideTaskHolder.class));
    }
}
