/*
 * Four connection phases, from idle through connecting and connected to disconnecting.
 */
package com.lanbevel.sxaiglasses.servers.bluetooth.data;

public enum ConnectionState {
    IDLE,
    CONNECTING,
    CONNECTED,
    DISCONNECTING
}
