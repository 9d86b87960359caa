/*
 * Callback a listener implements to hear that the BLE link is ready.
 */
package com.lanbevel.sxaiglasses.core.runtime;

public interface ConnectionEventNotifier {

    void onBleReady();
}
