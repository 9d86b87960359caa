// Stand-in for the AMap navigation SDK (com.amap.api.navi, from navi-3dmap, whose core is Android-only native code): navigation kinds.
package com.amap.api.navi;

public final class NaviType {
    public static final int GPS = 1;
    public static final int EMULATOR = 2;

    private NaviType() {
    }
}
