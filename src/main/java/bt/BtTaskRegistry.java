/*
 * Registers all seven Bluetooth call and connection command ids against a provider for the same
 * BluetoothTaskHolder type. The table is built in init and replaces any earlier one.
 */
package bt;

import android.content.Context;
import android.util.SparseArray;

import com.lanbevel.sxaiglasses.services.bt.data.BluetoothCmdEnum;
import com.lanbevel.sxaiglasses.services.bt.holder.BluetoothTaskHolder;

import base.BaseTaskAdapter;
import jalvetix.TaskHolderFactory;

public final class BtTaskRegistry extends BaseTaskAdapter {
    @Override
    public void init(Context context) {
        this.taskHolders = new SparseArray<>();
        // SparseArray keeps one value per key, so if two enum entries ever shared a cmdId, the
        // later put would silently overwrite the earlier one.
        taskHolders.put(BluetoothCmdEnum.ACCEPT_CALL.cmdId, TaskHolderFactory.providerFor(BluetoothTaskHolder.class));
        taskHolders.put(BluetoothCmdEnum.CALL_PHONE.cmdId, TaskHolderFactory.providerFor(BluetoothTaskHolder.class));
        taskHolders.put(BluetoothCmdEnum.REJECT_CALL.cmdId, TaskHolderFactory.providerFor(BluetoothTaskHolder.class));
        taskHolders.put(BluetoothCmdEnum.NOTIFY_GLASSES_CONNECT_BT.cmdId, TaskHolderFactory.providerFor(BluetoothTaskHolder.class));
        taskHolders.put(BluetoothCmdEnum.GLASSES_CONNECTED_BT.cmdId, TaskHolderFactory.providerFor(BluetoothTaskHolder.class));
        taskHolders.put(BluetoothCmdEnum.NOTIFY_GLASSES_BLE_CONNECTED.cmdId, TaskHolderFactory.providerFor(BluetoothTaskHolder.class));
        taskHolders.put(BluetoothCmdEnum.GLASSES_ENTER_PAIR_MODE.cmdId, TaskHolderFactory.providerFor(BluetoothTaskHolder.class));
    }
}
