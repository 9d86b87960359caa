// Stand-in for the AMap map SDK (com.amap.api.maps, from navi-3dmap, whose renderer needs Android-only native code): the map's control switches.
package com.amap.api.maps;

public final class UiSettings {
    boolean myLocationButton, scaleControls, zoomControls = true;

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }

    public void setScaleControlsEnabled(boolean enabled) { scaleControls = enabled; }

    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
}
