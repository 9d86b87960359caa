/*
 * Creates navigation platform views for Flutter and keeps each live view in a map keyed by view
 * id, so calls from the plugin can be forwarded to every open view. Settings changed through the
 * setters are also stored as pending values and written into the creation arguments of later
 * views, so new views start with the latest settings. Each view gets a dispose hook that detaches
 * its lifecycle observer and removes it from the map, which keeps the map limited to views not yet
 * disposed.
 */
package com.eldedor.xbr.xbr_gaode_navi_amap.amap;

import android.content.Context;

import com.eldedor.xbr.xbr_gaode_navi_amap.amap.utils.LogUtil;
import com.eldedor.xbr.xbr_gaode_navi_amap.navi.XbrAMapNaviPlugin;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LHAMapNaviPlatformViewFactory extends PlatformViewFactory {
    // 类名常量，用于日志标签
    private static final String CLASS_NAME = "LHAMapNaviPlatformViewFactory";
    private final BinaryMessenger binaryMessenger;
    private final LifecycleProvider lifecycleProvider;
    private final XbrAMapNaviPlugin naviPlugin;
    /**
     * Filled in create and emptied by each view's dispose hook or by removeView.
     */
    private final Map<Integer, LHAMapNaviPlatformView> viewMap = new HashMap<>();
    /**
     * -1 means no direction mode has been set yet; create then passes 0 instead.
     */
    private int pendingDirectionMode = -1;
    /**
     * -1 means no threshold has been set yet; create then passes 20 instead.
     */
    private int pendingDistanceThreshold = -1;
    private int pendingMapColorMode = 0;
    private int pendingNaviTtsMode = 0;
    private boolean pendingNavigationMuted = false;

    public LHAMapNaviPlatformViewFactory(
            BinaryMessenger binaryMessenger,
            LifecycleProvider lifecycleProvider,
            XbrAMapNaviPlugin xbrAMapNaviPlugin) {
        super(StandardMessageCodec.INSTANCE);
        this.binaryMessenger = binaryMessenger;
        this.lifecycleProvider = lifecycleProvider;
        this.naviPlugin = xbrAMapNaviPlugin;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        LogUtil.i(CLASS_NAME, "create==> viewId=" + viewId + ", args=" + args);

        // Non-map arguments are replaced with an empty map so the pending settings can always be
        // written in.
        Object safeArgs = args;
        if (!(safeArgs instanceof Map)) {
            safeArgs = new HashMap<String, Object>();
        }
        if (safeArgs instanceof Map) {
            Map<String, Object> params = (Map<String, Object>) safeArgs;
            // The pending values overwrite any same-named keys from Flutter, so factory settings
            // win over creation arguments.
            params.put("directionMode", pendingDirectionMode < 0 ? 0 : pendingDirectionMode);
            params.put("distanceThreshold", pendingDistanceThreshold < 0 ? 20 : pendingDistanceThreshold);
            params.put("mapColorMode", pendingMapColorMode);
            params.put("naviTtsMode", pendingNaviTtsMode);
            params.put("navigationMuted", pendingNavigationMuted);
        }

        LHAMapNaviPlatformView view = new LHAMapNaviPlatformView(
                viewId,
                context,
                binaryMessenger,
                lifecycleProvider,
                naviPlugin,
                safeArgs
        );
        viewMap.put(viewId, view);
        // The hook removes the lifecycle observer before dropping the map entry, so a disposed
        // view stops receiving lifecycle events.
        view.setDisposeHook(() -> {
            if (lifecycleProvider != null && lifecycleProvider.getLifecycle() != null) {
                lifecycleProvider.getLifecycle().removeObserver(view);
            }
            viewMap.remove(viewId);
        });
        // The view registers itself as a lifecycle observer, which the dispose hook later removes.
        view.registerLifecycleObserver(lifecycleProvider);
        return view;
    }

    public void stopAllNavi() {
        LogUtil.i(CLASS_NAME, "stopAllNavi==> viewMap size=" + viewMap.size());
        // Iterates over a copy because dispose runs the dispose hook, which removes entries from
        // viewMap during the loop.
        for (LHAMapNaviPlatformView view : new ArrayList<>(viewMap.values())) {
            if (view == null) {
                continue;
            }
            view.stopNavi();
            view.dispose();
        }
    }

    /**
     * An unknown id does nothing; for a known id dispose runs the hook, which also removes the
     * entry, so the later remove finds nothing left.
     */
    public void removeView(int viewId) {
        LogUtil.i(CLASS_NAME, "removeView==> viewId=" + viewId);
        LHAMapNaviPlatformView view = viewMap.get(viewId);
        if (view != null) {
            view.dispose();
            viewMap.remove(viewId);
        }
    }

    /**
     * 播放自定义TTS
     *
     * @param text     TTS文本
     * @param interrupt 是否打断当前播报
     */
    public void playTTS(String text, boolean interrupt) {
        // Sends the same text to every open view, so with several views the text is played once
        // per view.
        for (LHAMapNaviPlatformView view : viewMap.values()) {
            if (view != null) {
                view.playTTS(text, interrupt);
            }
        }
    }

    /**
     * 停止TTS播放
     */
    public void stopTTS() {
        for (LHAMapNaviPlatformView view : viewMap.values()) {
            if (view != null) {
                view.stopTTS();
            }
        }
    }

    /**
     * 暂停TTS播放
     */
    public void pauseTTS() {
        for (LHAMapNaviPlatformView view : viewMap.values()) {
            if (view != null) {
                view.pauseTTS();
            }
        }
    }

    /**
     * 继续TTS播放
     */
    public void resumeTTS() {
        for (LHAMapNaviPlatformView view : viewMap.values()) {
            if (view != null) {
                view.resumeTTS();
            }
        }
    }

    /**
     * 设置TTS开关
     * @param enable true表示打开TTS，false表示关闭TTS
     */
    public void setTtsEnable(boolean enable) {
        LogUtil.i(CLASS_NAME, "setTtsEnable==> viewMap size=" + viewMap.size());
        for (LHAMapNaviPlatformView view : viewMap.values()) {
            if (view != null) {
                LogUtil.i(CLASS_NAME, "setTtsEnable==" + enable);
                view.setTtsEnable(enable);
            }
        }
    }

    /**
     * 动态设置导航语音静音。
     */
    public void setNavigationMuted(boolean muted) {
        // Stored first so a view created later starts with this muted state too.
        pendingNavigationMuted = muted;
        LogUtil.i(CLASS_NAME, "设置导航静音==> muted=" + muted + ", viewMap size=" + viewMap.size());
        for (LHAMapNaviPlatformView view : new ArrayList<>(viewMap.values())) {
            if (view != null) {
                view.setNavigationMuted(muted);
            }
        }
    }

    public void setNaviTtsMode(int ttsMode) {
        // Any mode other than 1 falls back to 0
        int safeMode = ttsMode == 1 ? 1 : 0;
        LogUtil.i(CLASS_NAME, "setNaviTtsMode==> mode=" + safeMode + ", viewMap size=" + viewMap.size());
        pendingNaviTtsMode = safeMode;
        // Only the normalized mode is stored and forwarded, e.g. 2 becomes 0.
        for (LHAMapNaviPlatformView view : viewMap.values()) {
            if (view != null) {
                view.setNaviTtsMode(safeMode);
            }
        }
    }

    /**
     * Forwards the task id to every view; each view decides whether the id belongs to it.
     */
    public void completeNaviTts(long taskId, boolean success) {
        for (LHAMapNaviPlatformView view : viewMap.values()) {
            if (view != null) {
                view.completeNaviTts(taskId, success);
            }
        }
    }

    /**
     * 获取当前TTS引擎状态信息
     * @return 包含TTS状态信息的Map，如果没有可用的导航视图则返回null
     */
    public Map<String, Object> getTTSStatusInfo() {
        // 获取第一个可用的视图的TTS状态
        for (LHAMapNaviPlatformView view : viewMap.values()) {
            // HashMap iteration order is unspecified, so with several views the reported status
            // may come from any one of them.
            if (view != null) {
                return view.getTTSStatusInfo();
            }
        }
        LogUtil.w(CLASS_NAME, "getTTSStatusInfo==> no active navigation view, return null");
        return null;
    }

    public void setDistanceThreshold(int threshold) {
        LogUtil.i(CLASS_NAME, "setDistanceThreshold==> threshold=" + threshold + ", viewMap size=" + viewMap.size());
        // The threshold is stored as given, so a negative value makes later views start with the
        // default of 20 while open views receive the negative value.
        pendingDistanceThreshold = threshold;
        for (LHAMapNaviPlatformView view : viewMap.values()) {
            if (view != null) {
                view.setDistanceThreshold(threshold);
            }
        }
    }

    /**
     * 动态设置导航语音无障碍优化
     * @param enabled 是否开启无障碍优化
     */
    public void setAccessibilityEnabled(boolean enabled) {
        // Not stored as a pending value, so only views open at this moment are affected.
        LogUtil.i(CLASS_NAME, "setAccessibilityEnabled==> enabled=" + enabled + ", viewMap size=" + viewMap.size());
        for (LHAMapNaviPlatformView view : viewMap.values()) {
            if (view != null) {
                view.setAccessibilityEnabled(enabled);
            }
        }
    }

    /**
     * 设置方向模式。
     *
     * @param directionMode 方向模式
     */
    public void setDirectionMode(int directionMode) {
        LogUtil.i(CLASS_NAME, "setDirectionMode==> mode=" + directionMode + ", viewMap size=" + viewMap.size());
        // A negative mode stored here makes later views start with 0, while open views receive the
        // value unchanged.
        pendingDirectionMode = directionMode;
        for (LHAMapNaviPlatformView view : viewMap.values()) {
            if (view != null) {
                view.setDirectionMode(directionMode);
            }
        }
    }

    /**
     * 设置地图颜色模式（保持已创建导航视图与后续 PlatformView 创建参数一致）。
     *
     * @param mapColorMode 地图颜色模式
     */
    public void setMapColorMode(int mapColorMode) {
        LogUtil.i(CLASS_NAME, "setMapColorMode==> mode=" + mapColorMode + ", viewMap size=" + viewMap.size());
        pendingMapColorMode = mapColorMode;
        for (LHAMapNaviPlatformView view : viewMap.values()) {
            if (view != null) {
                view.setMapColorMode(mapColorMode);
            }
        }
    }

    /**
     * 刷新导航视图。
     */
    public void refreshNavi() {
        LogUtil.i(CLASS_NAME, "refreshNavi==> viewMap size=" + viewMap.size());
        for (LHAMapNaviPlatformView view : viewMap.values()) {
            if (view != null) {
                view.refreshNavi();
            }
        }
    }
}
