// Stand-in for the AMap navigation SDK (com.amap.api.navi, from navi-3dmap, whose core is Android-only native code): the navigator's position on the route.
package com.amap.api.navi.model;

public class AMapNaviLocation {
    private final NaviLatLng coord;
    private final float bearing;
    private final float speed;
    private final float accuracy;
    private final long time;

    public AMapNaviLocation(NaviLatLng coord, float bearing, float speed, float accuracy, long time) {
        this.coord = coord;
        this.bearing = bearing;
        this.speed = speed;
        this.accuracy = accuracy;
        this.time = time;
    }

    public NaviLatLng getCoord() { return coord; }

    public float getBearing() { return bearing; }

    /** km/h, as the SDK gives it. */
    public float getSpeed() { return speed; }

    public float getAccuracy() { return accuracy; }

    public long getTime() { return time; }
}
