package bt;

import android.content.Context;
import android.util.SparseArray;

import com.lanbevel.sxaiglasses.services.bt.data.BluetoothCmdEnum;
import com.lanbevel.sxaiglasses.services.bt.holder.BluetoothTaskHolder;

import registry.TaskRegistry;
import factory.TaskFactory;

public final class BtTaskRegistry extends TaskRegistry {
    @Override
    public void init(Context context) {
        // A second call to init replaces the array and drops earlier registrations.
        this.tasks = new SparseArray<>();
        // All seven Bluetooth commands use the same holder class. Each put calls create
        // separately, and a repeated cmdId keeps only the last put.
        tasks.put(BluetoothCmdEnum.ACCEPT_CALL.cmdId, TaskFactory.create(BluetoothTaskHolder.class));
        tasks.put(BluetoothCmdEnum.CALL_PHONE.cmdId, TaskFactory.create(BluetoothTaskHolder.class));
        tasks.put(BluetoothCmdEnum.REJECT_CALL.cmdId, TaskFactory.create(BluetoothTaskHolder.class));
        tasks.put(BluetoothCmdEnum.NOTIFY_GLASSES_CONNECT_BT.cmdId, TaskFactory.create(BluetoothTaskHolder.class));
        tasks.put(BluetoothCmdEnum.GLASSES_CONNECTED_BT.cmdId, TaskFactory.create(BluetoothTaskHolder.class));
        tasks.put(BluetoothCmdEnum.NOTIFY_GLASSES_BLE_CONNECTED.cmdId, TaskFactory.create(BluetoothTaskHolder.class));
        tasks.put(BluetoothCmdEnum.GLASSES_ENTER_PAIR_MODE.cmdId, TaskFactory.create(BluetoothTaskHolder.class));
    }
}
