/*
 * Reasons passed with a disconnect; BluetoothServer uses BY_USER for both stop and release.
 */
package com.lanbevel.sxaiglasses.servers.bluetooth.data;

public enum DisconnectReasonEnum {

    BT_DISABLE,

    BY_SYSTEM,

    BY_USER,

    BY_MTU_ERROR,

    BY_SERVICE_ERROR,

    /**
     * 超时
     */
    BY_CONNECT_TIMEOUT,

    BY_BUSY,

}
