// Stand-in for the AMap location SDK (com.amap.api.location, from navi-3dmap): receives fixes.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
