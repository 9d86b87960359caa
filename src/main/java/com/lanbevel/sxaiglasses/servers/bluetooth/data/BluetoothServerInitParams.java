/*
 * Bluetooth-specific server init parameters that add the glasses type and UUID info to the base
 * Context-carrying params. BluetoothServer.init casts to this type and feeds both values into its
 * UUID resolution.
 */
package com.lanbevel.sxaiglasses.servers.bluetooth.data;

import android.content.Context;

import com.lanbevel.sxaiglasses.core.data.BaseServerInitParams;
import com.lanbevel.sxaiglasses.core.data.GlassesTypeEnum;
import com.lanbevel.sxaiglasses.core.data.GlassesUuidInfo;

public class BluetoothServerInitParams extends BaseServerInitParams {

    private final GlassesTypeEnum glassesType;

    private final GlassesUuidInfo uuidInfo;

    public BluetoothServerInitParams(
            Context context,
            GlassesTypeEnum glassesType,
            GlassesUuidInfo uuidInfo) {
        super(context);
        this.glassesType = glassesType;
        this.uuidInfo = uuidInfo;
    }

    public GlassesTypeEnum getGlassesType() {
        return glassesType;
    }

    public GlassesUuidInfo getUuidInfo() {
        return uuidInfo;
    }

}
