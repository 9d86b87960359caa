// Stand-in for the AMap map SDK (com.amap.api.maps, from navi-3dmap, whose renderer needs Android-only native code): the map view: a plain view holding the map object. The map
// counts as loaded 500 ms after the view is created (onCreate), as a real map after its first tiles.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.amap.api.maps.model.BitmapDescriptorFactory;

public class MapView extends FrameLayout {
    /** A real map shows its first tiles some time after it is created. */
    private static final long LOAD_MS = 500;
    private final AMap map;
    private boolean resumed;

    public MapView(Context context) {
        super(context);
        BitmapDescriptorFactory.context = context.getApplicationContext();
        map = new AMap(this);
    }

    public AMap getMap() { return map; }

    public void onCreate(Bundle state) {
        new Handler(Looper.getMainLooper()).postDelayed(map::onLoaded, LOAD_MS);
    }

    public void onResume() { resumed = true; }

    public void onPause() { resumed = false; }

    public void onDestroy() {
        resumed = false;
        map.destroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        map.onTouch(event);
        return super.dispatchTouchEvent(event);
    }
}
