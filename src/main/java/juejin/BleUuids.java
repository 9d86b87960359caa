/*
 * Holds the Bluetooth LE identifiers used for the glasses: standard battery and descriptor UUIDs,
 * a custom service with its write and notify characteristics, and a default glasses type.
 */
package juejin;

import com.lanbevel.sxaiglasses.core.data.GlassesTypeEnum;

import java.util.UUID;

/**
 * BLE设备UUID。<br/>
 *
 */

public abstract class BleUuids {
    /**
     * Bluetooth SIG 16-bit numbers in the base UUID form: 180f is the battery service and 2a19 its
     * level characteristic.
     */
    public static final UUID batteryServiceUuid = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID batteryLevelUuid = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID clientConfigDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * 自定义服务UUID。<br/>
     */
    public static UUID customServiceUuid = UUID.fromString("a8098c1a-f86e-11da-bd1a-00112444be1e");
    /**
     * 自定义服务写属性UUID。<br/>
     */
    public static UUID customWriteUuid = UUID.fromString("a8098c1a-f86e-11da-bd1a-00112444be20");
    /**
     * 自定义服务NOTIFY属性UUID。<br/>
     */
    public static UUID customNotifyUuid = UUID.fromString("a8098c1a-f86e-11da-bd1a-00112444be1f");

    public static GlassesTypeEnum defaultGlassesType = GlassesTypeEnum.G401;
}
