/*
 * Builds the native transit-route map views that Flutter embeds, and keeps each live view in a map
 * keyed by view id so that color-mode changes can reach all of them. create copies the last color
 * mode into the creation arguments. It registers the view as a lifecycle observer when a lifecycle
 * is available, and installs a dispose hook that removes both the observer and the map entry.
 * setMapColorMode updates the live views and also stores the mode, so views created later start
 * with it.
 */
package com.eldedor.xbr.xbr_gaode_navi_amap.amap;

import android.content.Context;

import com.eldedor.xbr.xbr_gaode_navi_amap.amap.utils.LogUtil;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.HashMap;
import java.util.Map;

public class LHAMapTransitRoutePlatformViewFactory extends PlatformViewFactory {

    private static final String CLASS_NAME = "LHAMapTransitRoutePlatformViewFactory";

    private final BinaryMessenger binaryMessenger;

    private final LifecycleProvider lifecycleProvider;

    /**
     * Live views by platform view id; entries leave through the dispose hook or through
     * removeView.
     */
    private final Map<Integer, LHAMapTransitRoutePlatformView> viewMap = new HashMap<>();

    /**
     * Last mode passed to setMapColorMode, 0 until then; it is written into each new view's
     * creation args.
     */
    private int pendingMapColorMode = 0;

    public LHAMapTransitRoutePlatformViewFactory(
            BinaryMessenger binaryMessenger,
            LifecycleProvider lifecycleProvider) {
        super(StandardMessageCodec.INSTANCE);
        this.binaryMessenger = binaryMessenger;
        this.lifecycleProvider = lifecycleProvider;
    }

    @Override
    public PlatformView create(Context context, int id, Object args) {
        LogUtil.i(CLASS_NAME, "create==> viewId=" + id + ", args=" + args);

        // Only map-shaped args receive the mode; any other args reach the view unchanged.
        if (args instanceof Map<?, ?>) {
            Map<Object, Object> argsMap = (Map<Object, Object>) args;
            argsMap.put("mapColorMode", pendingMapColorMode);
        }

        LHAMapTransitRoutePlatformView view =
                new LHAMapTransitRoutePlatformView(id, context, binaryMessenger, args);
        viewMap.put(id, view);
        view.setDisposeHook(() -> {
            if (lifecycleProvider != null && lifecycleProvider.getLifecycle() != null) {
                lifecycleProvider.getLifecycle().removeObserver(view);
            }
            viewMap.remove(id);
        });

        if (lifecycleProvider != null && lifecycleProvider.getLifecycle() != null) {
            lifecycleProvider.getLifecycle().addObserver(view);
        }

        return view;
    }

    public void removeView(int viewId) {
        LogUtil.i(CLASS_NAME, "removeView==> viewId=" + viewId);
        viewMap.remove(viewId);
    }

    public void setMapColorMode(int mode) {
        LogUtil.i(CLASS_NAME, "setMapColorMode==> mode=" + mode + ", viewMap size=" + viewMap.size());
        this.pendingMapColorMode = mode;
        for (LHAMapTransitRoutePlatformView view : viewMap.values()) {
            if (view != null) {
                view.setMapColorMode(mode);
            }
        }
    }
}
