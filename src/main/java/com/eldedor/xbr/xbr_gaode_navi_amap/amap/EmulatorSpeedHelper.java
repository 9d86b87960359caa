/*
 * Sets the navigation emulator speed on an AMapNavi instance, sending speeds below 10 to a method
 * reached by reflection through nested private fields and all other speeds to the public SDK
 * setter. If the reflective path fails at any point, set falls back to the public setter, so a
 * speed is always applied when aMapNavi is not null.
 */
package com.eldedor.xbr.xbr_gaode_navi_amap.amap;

import com.amap.api.navi.AMapNavi;
import com.eldedor.xbr.xbr_gaode_navi_amap.amap.utils.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class EmulatorSpeedHelper {
    private EmulatorSpeedHelper() {
    }

    static void set(AMapNavi aMapNavi, int speed, String tag) {
        if (aMapNavi == null) {
            return;
        }

        // The reflective path is tried only for speeds under 10; if it returns false the same
        // speed goes through the public setter below.
        if (speed < 10 && setCore(aMapNavi, speed, tag)) {
            LogUtil.i(tag, "setEmulatorNaviSpeed==> reflect core speed=" + speed);
            return;
        }

        aMapNavi.setEmulatorNaviSpeed(speed);
        LogUtil.i(tag, "setEmulatorNaviSpeed==> sdk speed=" + speed);
    }

    /**
     * Follows the chain mINavi, then i, then g, and calls setEmulatorNaviSpeed on the last object;
     * a null link in the chain returns false, and any Throwable is logged and also returns false.
     */
    private static boolean setCore(AMapNavi aMapNavi, int speed, String tag) {
        try {
            Object outerNavi = field(aMapNavi, "mINavi");
            if (outerNavi == null) {
                return false;
            }
            Object innerNavi = field(outerNavi, "i");
            if (innerNavi == null) {
                return false;
            }
            Object aMapNaviCore = field(innerNavi, "g");
            if (aMapNaviCore == null) {
                return false;
            }

            Method method = aMapNaviCore.getClass()
                    .getDeclaredMethod("setEmulatorNaviSpeed", int.class);
            method.setAccessible(true);
            method.invoke(aMapNaviCore, speed);
            return true;
        } catch (Throwable t) {
            LogUtil.e(tag, "setCoreEmulatorNaviSpeed failed, speed=" + speed, t);
            return false;
        }
    }

    /**
     * Reads a field declared directly on the target's runtime class, so a field inherited from a
     * superclass is not found and throws NoSuchFieldException.
     */
    private static Object field(Object target, String name)
            throws NoSuchFieldException, IllegalAccessException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
