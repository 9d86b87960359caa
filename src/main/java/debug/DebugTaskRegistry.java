/*
 * Fills the adapter's command table, keyed by debug command id, with a provider for the task
 * holder class that handles each command. The get and set Bluetooth visibility commands share one
 * holder class, as do the query and set config parameter commands, so each of those holders
 * receives two different command ids.
 */
package debug;

import android.content.Context;
import android.util.SparseArray;

import com.lanbevel.sxaiglasses.services.debug.data.DebugCmdEnum;
import com.lanbevel.sxaiglasses.services.debug.holder.BTVisibilityTaskHolder;
import com.lanbevel.sxaiglasses.services.debug.holder.ConfigParamTaskHolder;
import com.lanbevel.sxaiglasses.services.debug.holder.GetAllStatusTaskHolder;
import com.lanbevel.sxaiglasses.services.debug.holder.LogTaskHolder;
import com.lanbevel.sxaiglasses.services.debug.holder.SimEventTaskHolder;
import com.lanbevel.sxaiglasses.services.debug.holder.SpeedTestTaskHolder;

import base.BaseTaskAdapter;
import jalvetix.TaskHolderFactory;

public final class DebugTaskRegistry extends BaseTaskAdapter {
    @Override
    public void init(Context context) {
        // Each init call replaces the table with a new one, so earlier registrations are dropped;
        // the context argument is not used here.
        taskHolders = new SparseArray<>();
        taskHolders.put(DebugCmdEnum.SIMULATE_EVENT.cmdId, TaskHolderFactory.providerFor(SimEventTaskHolder.class));
        taskHolders.put(DebugCmdEnum.GET_GLASSES_ALL_STATUS.cmdId, TaskHolderFactory.providerFor(GetAllStatusTaskHolder.class));
        taskHolders.put(DebugCmdEnum.GET_GLASSES_LOG.cmdId, TaskHolderFactory.providerFor(LogTaskHolder.class));
        taskHolders.put(DebugCmdEnum.SPEED_TEST.cmdId, TaskHolderFactory.providerFor(SpeedTestTaskHolder.class));
        // Get and set visibility register separate provider objects built from the same holder
        // class.
        taskHolders.put(DebugCmdEnum.GET_BT_VISIBILIITY.cmdId, TaskHolderFactory.providerFor(BTVisibilityTaskHolder.class));
        taskHolders.put(DebugCmdEnum.SET_BT_VISIBILIITY.cmdId, TaskHolderFactory.providerFor(BTVisibilityTaskHolder.class));
        taskHolders.put(DebugCmdEnum.QUERY_CONFIG_PARAM.cmdId, TaskHolderFactory.providerFor(ConfigParamTaskHolder.class));
        taskHolders.put(DebugCmdEnum.SET_CONFIG_PARAM.cmdId, TaskHolderFactory.providerFor(ConfigParamTaskHolder.class));
    }
}
