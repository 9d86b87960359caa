/*
 * Creates map platform views for Flutter, tracks them by view id and keeps each one registered as
 * a lifecycle observer while it lives. The stored map color mode is written into the creation
 * arguments of each new view and pushed to views already open, so both follow the last value set.
 * A dispose hook on each view detaches its lifecycle observer and removes it from the map.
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

public class LHAMapPlatformViewFactory extends PlatformViewFactory {
    // 类名常量，用于日志标签
    private static final String CLASS_NAME = "LHAMapPlatformViewFactory";
    private final BinaryMessenger binaryMessenger;
    private final LifecycleProvider lifecycleProvider;
    private final Map<Integer, LHAMapPlatformView> viewMap = new HashMap<>();
    /**
     * Written into every new view's arguments; defaults to 0 until setMapColorMode is called.
     */
    private int pendingMapColorMode = 0;

    public LHAMapPlatformViewFactory(BinaryMessenger binaryMessenger, LifecycleProvider lifecycleProvider) {
        super(StandardMessageCodec.INSTANCE);
        this.binaryMessenger = binaryMessenger;
        this.lifecycleProvider = lifecycleProvider;
    }

    @SuppressWarnings("unchecked")
    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        LogUtil.i(CLASS_NAME, "create==> viewId=" + viewId + ", args=" + args);
        // Only map arguments receive the color mode; any other argument object reaches the view
        // unchanged.
        if (args instanceof Map) {
            ((Map<String, Object>) args).put("mapColorMode", pendingMapColorMode);
        }
        LHAMapPlatformView view = new LHAMapPlatformView(viewId, context, binaryMessenger, args);
        viewMap.put(viewId, view);
        // Detaches the lifecycle observer before dropping the map entry, the reverse of the
        // registration below.
        view.setDisposeHook(() -> {
            if (lifecycleProvider != null && lifecycleProvider.getLifecycle() != null) {
                lifecycleProvider.getLifecycle().removeObserver(view);
            }
            viewMap.remove(viewId);
        });
        if (lifecycleProvider != null && lifecycleProvider.getLifecycle() != null) {
            lifecycleProvider.getLifecycle().addObserver(view);
        }
        return view;
    }

    /**
     * Only forgets the view without disposing it; detaching its lifecycle observer is left to the
     * dispose hook set in create.
     */
    public void removeView(int viewId) {
        LogUtil.i(CLASS_NAME, "removeView==> viewId=" + viewId);
        viewMap.remove(viewId);
    }

    public void setMapColorMode(int mapColorMode) {
        LogUtil.i(CLASS_NAME, "setMapColorMode==> mode=" + mapColorMode + ", viewMap size=" + viewMap.size());
        // Stored before the loop so views created later use the same mode as the open ones.
        pendingMapColorMode = mapColorMode;
        for (LHAMapPlatformView view : viewMap.values()) {
            if (view != null) {
                view.setMapColorMode(mapColorMode);
            }
        }
    }
}
