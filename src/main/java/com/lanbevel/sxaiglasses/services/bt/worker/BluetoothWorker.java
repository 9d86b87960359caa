/*
 * Builds outgoing Bluetooth requests by passing a BluetoothCmdEnum id and an optional payload to
 * BaseServiceWorker helpers. Call commands send no payload, and dialling sends the number
 * converted by string2Bytes. The two subscribe methods register for data the glasses push later,
 * which BluetoothTaskHolder decodes.
 */
package com.lanbevel.sxaiglasses.services.bt.worker;

import com.lanbevel.sxaiglasses.core.worker.impl.BaseServiceWorker;
import com.lanbevel.sxaiglasses.looper.request.IRequest;
import com.lanbevel.sxaiglasses.services.bt.data.BluetoothCmdEnum;

public class BluetoothWorker extends BaseServiceWorker {

    // 接听电话
    public IRequest<Integer> acceptCall() {
        return createRequest(BluetoothCmdEnum.ACCEPT_CALL.cmdId, null);
    }

    // 打电话
    public IRequest<Integer> callPhone(String phoneNum) {
        return createRequest(BluetoothCmdEnum.CALL_PHONE.cmdId,
                string2Bytes(phoneNum));
    }

    // 拒绝来电
    public IRequest<Integer> rejectCall() {
        return createRequest(BluetoothCmdEnum.REJECT_CALL.cmdId, null);
    }

    // 通知眼镜，连接蓝牙
    public IRequest<Boolean> notifyGlassesConnectBT() {
        return createRequest(BluetoothCmdEnum.NOTIFY_GLASSES_CONNECT_BT.cmdId, null);
    }

    /**
     * The pushed payload reaches callers as a String because BluetoothTaskHolder decodes it as
     * UTF-8.
     */
    public IRequest<String> subscribeConnectedBT() {
        return createSubscribeDataRequest(BluetoothCmdEnum.GLASSES_CONNECTED_BT.cmdId);
    }

    /**
     * 通知眼镜，ble已连接
     */
    public void notifyGlassesBleConnected() {
        // The request is created but not returned, so callers get no handle to wait on; the
        // payload is int2Bytes(0), and 2 is the last argument.
        createCustomVersionRequest(BluetoothCmdEnum.NOTIFY_GLASSES_BLE_CONNECTED.cmdId, int2Bytes(0), 2);
    }

    public IRequest<Boolean> subscribeEnterPairMode() {
        return createSubscribeDataRequest(BluetoothCmdEnum.GLASSES_ENTER_PAIR_MODE.cmdId);
    }
}
