/*
 * Listens for Bluetooth adapter state broadcasts and, when the adapter switches off, disconnects
 * the shared BluetoothClientHelper with reason BT_DISABLE. unregister needs context and registered to
 * have been set at registration time. It clears both afterwards, so calling it again does nothing.
 */
package com.lanbevel.sxaiglasses.servers.bluetooth.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanbevel.sxaiglasses.servers.bluetooth.data.DisconnectReasonEnum;

import pritatix.LogUtil;

import bluetooth.BluetoothClientHelper;

/**
 * 蓝牙可用广播接收器
 *
 * 用于监听蓝牙可用状态，当蓝牙被禁用时断开连接
 */
public class BluetoothEnableBroadcastReceiver extends BroadcastReceiver {



    /** 上下文 */
    public Context context;

    /** 是否已注册 */
    public boolean registered;



    /**
     * 注销Receiver
     */
    public final void unregister() {
        // If unregisterReceiver fails, the error is only logged, and registered and context keep
        // their old values.
        try {
            if (registered) {
                context.unregisterReceiver(this);
                registered = false;
                context = null;
            }
        } catch (Exception ex) {
            LogUtil.logInfo("unregister bluetooth enable receiver fail:" + ex.getMessage());
        }
    }

    /**
     * 接收广播
     *
     * @param context 上下文
     * @param intent  Intent
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.getAction() == BluetoothAdapter.ACTION_STATE_CHANGED) {
            // The default value, used when the extra is missing, matches neither off state, so no
            // action follows.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0x80000000);
            // Both turning-off and off trigger a disconnect, so one shutdown can call disconnect
            // twice; exceptions are only printed.
            if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
                LogUtil.logInfo("bluetooth is disable");
                try {
                    BluetoothClientHelper.instance.disconnect(DisconnectReasonEnum.BT_DISABLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
