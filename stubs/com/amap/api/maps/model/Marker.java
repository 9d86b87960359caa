// Stand-in for the AMap map SDK (com.amap.api.maps, from navi-3dmap, whose renderer needs Android-only native code): a marker kept by the map.
package com.amap.api.maps.model;

import java.util.List;

public final class Marker {
    private final List<Object> overlays;
    private LatLng position;
    private float rotateAngle;
    private boolean flat;

    public Marker(List<Object> overlays, MarkerOptions options) {
        this.overlays = overlays;
        position = options.position;
        rotateAngle = options.rotateAngle;
        flat = options.flat;
        overlays.add(this);
    }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng position) { this.position = position; }

    public void setRotateAngle(float angle) { rotateAngle = angle; }

    public void setFlat(boolean flat) { this.flat = flat; }

    public void remove() { overlays.remove(this); }
}
