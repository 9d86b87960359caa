package uuid;

import com.lanbevel.sxaiglasses.core.data.GlassesTypeEnum;
import com.lanbevel.sxaiglasses.core.data.GlassesUuidInfo;

import constants.UuidConstants;
import juejin.BleUuids;

/**
 * Picks the UUIDs and the COC PSM for the glasses: the caller's custom info when given, else the
 * defaults. The defaults are taken once, before any init overwrites BleUuids and UuidConstants.
 * No per-type values are known, so every GlassesTypeEnum (and a null type) gets the same defaults.
 */
public abstract class UuidInfoResolver {
    /**
     * Default L2CAP PSM: the first dynamic LE PSM (0x0080); the real value is not known.
     */
    public static final int DEFAULT_PSM = 0x80;

    public static final GlassesUuidInfo DEFAULT = new GlassesUuidInfo(
            BleUuids.customServiceUuid.toString(),
            BleUuids.customWriteUuid.toString(),
            BleUuids.customNotifyUuid.toString(),
            UuidConstants.sppUuid.toString(),
            DEFAULT_PSM);

    public static GlassesUuidInfo resolveUuidInfo(GlassesTypeEnum type, GlassesUuidInfo customizeUuid) {
        return customizeUuid != null ? customizeUuid : DEFAULT;
    }
}
