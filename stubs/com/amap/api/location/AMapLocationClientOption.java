// Stand-in for the AMap location SDK (com.amap.api.location, from navi-3dmap): location request settings.
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode { Battery_Saving, Device_Sensors, Hight_Accuracy }

    public enum AMapLocationPurpose { SignIn, Transport, Sport }

    private long interval = 2000;
    private boolean onceLocation;
    private boolean locationCacheEnable = true;
    private boolean needAddress = true;
    private boolean gpsFirst;
    private boolean sensorEnable;
    private AMapLocationMode mode = AMapLocationMode.Hight_Accuracy;
    private AMapLocationPurpose purpose;

    public AMapLocationClientOption setInterval(long interval) { this.interval = Math.max(1000, interval); return this; }

    public AMapLocationClientOption setOnceLocation(boolean once) { onceLocation = once; return this; }

    public AMapLocationClientOption setLocationCacheEnable(boolean enable) { locationCacheEnable = enable; return this; }

    public AMapLocationClientOption setNeedAddress(boolean need) { needAddress = need; return this; }

    public AMapLocationClientOption setGpsFirst(boolean first) { gpsFirst = first; return this; }

    public AMapLocationClientOption setSensorEnable(boolean enable) { sensorEnable = enable; return this; }

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) { this.mode = mode; return this; }

    public AMapLocationClientOption setLocationPurpose(AMapLocationPurpose purpose) { this.purpose = purpose; return this; }

    public long getInterval() { return interval; }

    public boolean isOnceLocation() { return onceLocation; }

    public boolean isLocationCacheEnable() { return locationCacheEnable; }
}
