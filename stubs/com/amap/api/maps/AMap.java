// Stand-in for the AMap map SDK (com.amap.api.maps, from navi-3dmap, whose renderer needs Android-only native code): the map object. It keeps the camera, overlays, type and
// listeners in memory; camera changes apply at once and are reported on the main looper.
package com.amap.api.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_NIGHT = 3;

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    private final MapView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    final List<Object> overlays = new ArrayList<>();
    private final List<OnCameraChangeListener> cameraListeners = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private int renderFps = 60;
    private boolean loaded;
    private boolean myLocationEnabled;
    private boolean movedToMyLocation;
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    private LocationSource locationSource;
    private Location myLocation;
    private OnMapLoadedListener loadedListener;
    private OnMapTouchListener touchListener;

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() { return uiSettings; }

    public Marker addMarker(MarkerOptions options) { return new Marker(overlays, options); }

    public Polyline addPolyline(PolylineOptions options) { return new Polyline(overlays, options); }

    public Circle addCircle(CircleOptions options) { return new Circle(overlays, options); }

    public CameraPosition getCameraPosition() { return camera; }

    public void moveCamera(CameraUpdate update) {
        int w = view.getWidth() > 0 ? view.getWidth() : 1080;
        int h = view.getHeight() > 0 ? view.getHeight() : 1920;
        camera = update.change.apply(camera, w, h);
        CameraPosition moved = camera;
        main.post(() -> {
            for (OnCameraChangeListener l : new ArrayList<>(cameraListeners)) {
                l.onCameraChange(moved);
                l.onCameraChangeFinish(moved);
            }
        });
    }

    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    public void addOnCameraChangeListener(OnCameraChangeListener l) { cameraListeners.add(l); }

    public void removeOnCameraChangeListener(OnCameraChangeListener l) { cameraListeners.remove(l); }

    public void setMapType(int type) { mapType = type; }

    public int getMapType() { return mapType; }

    public void setRenderFps(int fps) { renderFps = fps; }

    /** The stand-in draws no licensed map content, so it carries no approval number. */
    public String getMapContentApprovalNumber() { return null; }

    public void setMyLocationStyle(MyLocationStyle style) { myLocationStyle = style; }

    public void setLocationSource(LocationSource source) { locationSource = source; }

    /** Turning it on activates the location source; a LOCATE style centres the first fix. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled || locationSource == null) {
            myLocationEnabled = enabled;
            return;
        }
        myLocationEnabled = enabled;
        if (enabled) {
            movedToMyLocation = false;
            locationSource.activate(location -> {
                myLocation = location;
                if (myLocationStyle.getMyLocationType() == MyLocationStyle.LOCATION_TYPE_LOCATE && !movedToMyLocation) {
                    movedToMyLocation = true;
                    moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), camera.zoom));
                }
            });
        } else {
            locationSource.deactivate();
        }
    }

    public Location getMyLocation() { return myLocation; }

    public void setOnMapLoadedListener(OnMapLoadedListener l) {
        loadedListener = l;
        if (loaded && l != null) main.post(l::onMapLoaded);
    }

    public void setOnMapTouchListener(OnMapTouchListener l) { touchListener = l; }

    void onLoaded() {
        if (loaded) return;
        loaded = true;
        if (loadedListener != null) loadedListener.onMapLoaded();
    }

    void onTouch(MotionEvent event) {
        if (touchListener != null) touchListener.onTouch(event);
    }

    void destroy() {
        overlays.clear();
        cameraListeners.clear();
        if (myLocationEnabled && locationSource != null) locationSource.deactivate();
        myLocationEnabled = false;
    }
}
