// Stand-in for the AMap location SDK (com.amap.api.location, from navi-3dmap): a fix, or an error with no fix.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public static final int LOCATION_TYPE_GPS = 1;
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;

    private int errorCode;
    private String errorInfo = "success";
    private int locationType;
    private int satellites;

    /** A fix from the device, as the GPS reports it (satellites from the "satellites" extra). */
    public AMapLocation(Location fix) {
        super(fix);
        locationType = LocationManagerProviders.typeOf(fix.getProvider());
        satellites = fix.getExtras() == null ? 0 : fix.getExtras().getInt("satellites", 0);
    }

    /** No fix: an error code and its text. */
    public AMapLocation(int errorCode, String errorInfo) {
        super("lbs");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() { return errorCode; }

    public String getErrorInfo() { return errorInfo; }

    public String getLocationDetail() { return errorCode == 0 ? "#" + getProvider() : errorInfo; }

    public int getLocationType() { return locationType; }

    public int getSatellites() { return satellites; }
}
