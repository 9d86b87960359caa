// Stand-in for the AMap location SDK (com.amap.api.location, from navi-3dmap): the AMap location type of an Android provider.
package com.amap.api.location;

import android.location.LocationManager;

final class LocationManagerProviders {
    private LocationManagerProviders() {
    }

    /** gps is 1 (GPS); network is 6 (base station) in AMap's numbering; others 0. */
    static int typeOf(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) return AMapLocation.LOCATION_TYPE_GPS;
        if (LocationManager.NETWORK_PROVIDER.equals(provider)) return 6;
        return 0;
    }
}
