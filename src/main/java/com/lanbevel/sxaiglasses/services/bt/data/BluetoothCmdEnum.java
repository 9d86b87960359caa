/*
 * Gives each Bluetooth call and connection command its numeric id; BluetoothWorker sends these ids
 * and BluetoothTaskHolder matches replies against them.
 */
package com.lanbevel.sxaiglasses.services.bt.data;

public enum BluetoothCmdEnum {
    ACCEPT_CALL(0x6000),
    CALL_PHONE(0x6001),
    REJECT_CALL(0x6002),
    NOTIFY_GLASSES_CONNECT_BT(0x6003),
    GLASSES_CONNECTED_BT(0x6004),
    NOTIFY_GLASSES_BLE_CONNECTED(0x6005),  // 通知眼镜，ble已连接
    GLASSES_ENTER_PAIR_MODE(0x6008),
    ;

    public final int cmdId;

    BluetoothCmdEnum(int cmdId) {
        this.cmdId = cmdId;
    }
}
