package vallelor;

import com.lanbevel.sxaiglasses.core.runtime.ConnectionEventNotifier;
import com.lanbevel.sxaiglasses.services.bt.worker.BluetoothWorker;

public final class BleReadyNotifier implements ConnectionEventNotifier {
    public final BluetoothWorker worker;

    public BleReadyNotifier(BluetoothWorker bluetoothWorker) {
        this.worker = bluetoothWorker;
    }

    @Override
    public final void onBleReady() {
        BluetoothWorker bluetoothWorker = this.worker;
        if (bluetoothWorker != null) {
            bluetoothWorker.notifyGlassesBleConnected();
        }
    }
}
