// Stand-in for the AMap map SDK (com.amap.api.maps, from navi-3dmap, whose renderer needs Android-only native code): a polyline kept by the map.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Object> overlays;
    private final List<LatLng> points;

    public Polyline(List<Object> overlays, PolylineOptions options) {
        this.overlays = overlays;
        points = new ArrayList<>(options.points);
        overlays.add(this);
    }

    public List<LatLng> getPoints() { return points; }

    public void remove() { overlays.remove(this); }
}
