// Stand-in for the AMap map SDK (com.amap.api.maps, from navi-3dmap, whose renderer needs Android-only native code): a circle kept by the map.
package com.amap.api.maps.model;

import java.util.List;

public final class Circle {
    private final List<Object> overlays;
    private LatLng center;

    public Circle(List<Object> overlays, CircleOptions options) {
        this.overlays = overlays;
        center = options.center;
        overlays.add(this);
    }

    public void setCenter(LatLng center) { this.center = center; }

    public void remove() { overlays.remove(this); }
}
