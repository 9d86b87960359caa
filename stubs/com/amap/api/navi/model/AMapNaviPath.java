// Stand-in for the AMap navigation SDK (com.amap.api.navi, from navi-3dmap, whose core is Android-only native code): a planned route: its points, length and time.
package com.amap.api.navi.model;

import java.util.ArrayList;
import java.util.List;

public class AMapNaviPath {
    private final List<NaviLatLng> coords;
    private final int allLength;
    private final int allTime;

    public AMapNaviPath(List<NaviLatLng> coords, int allLength, int allTime) {
        this.coords = new ArrayList<>(coords);
        this.allLength = allLength;
        this.allTime = allTime;
    }

    public List<NaviLatLng> getCoordList() { return coords; }

    public int getAllLength() { return allLength; }

    public int getAllTime() { return allTime; }
}
