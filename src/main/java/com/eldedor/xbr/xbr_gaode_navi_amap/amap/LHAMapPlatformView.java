/*
 * Hosts an AMap TextureMapView as a Flutter platform view and connects it to Dart through a method
 * channel (moveLocation, setPaused) and an event channel that emits {type, data} maps. Host
 * lifecycle callbacks and Flutter pause requests both feed one resume/pause path. That path
 * resumes rendering only while the host is resumed and Flutter has not paused the map, and keeps
 * location and compass running while paused only if keepLocation is set. The class is its own
 * LocationSource: AMap calls activate, which starts an AMapLocationClient, and each fix goes to
 * the map's location dot, the search plugin and Flutter. Touches briefly raise the render frame
 * rate and stop camera following, and static owner fields hand the shared channels back to the
 * newest earlier live view on disposal.
 */
package com.eldedor.xbr.xbr_gaode_navi_amap.amap;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MyLocationStyle;
import com.eldedor.xbr.xbr_gaode_navi_amap.amap.utils.LogUtil;
import com.eldedor.xbr.xbr_gaode_navi_amap.search.XbrAMapSearchPlugin;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.HashMap;
import java.util.Map;

/**
 * One instance is the lifecycle observer, AMap location source, location-client listener, touch
 * listener and handler for both Flutter channels, so every field below is shared state among those
 * callbacks.
 */
public class LHAMapPlatformView implements DefaultLifecycleObserver, PlatformView, LocationSource, AMapLocationListener,
        AMap.OnMapTouchListener, EventChannel.StreamHandler, MethodChannel.MethodCallHandler {
    private static final String CLASS_NAME = "LHAMapPlatformView";
    /**
     * Minimum gap between two "unreliable location" warnings, so a run of poor fixes does not log
     * on every update.
     */
    private static final long UNRELIABLE_LOCATION_LOG_INTERVAL_MS = 3000L;
    /**
     * A GPS fix whose accuracy is above this, or any non-GPS fix, is only logged as unreliable; it
     * is still forwarded to the map and Flutter.
     */
    private static final float MAX_PLANNING_LOCATION_ACCURACY_METERS = 50.0f;
    /**
     * Initial zoom when the creation arguments carry no zoomLevel, and the zoom that moveLocation
     * animates to.
     */
    private static final float DEFAULT_ZOOM_LEVEL = 15.0f;
    /**
     * Frame rate used when there has been no recent interaction; it is also applied once the map
     * is created.
     */
    private static final int IDLE_MAP_RENDER_FPS = 15;
    /**
     * Frame rate set by boostRenderFps on touch or moveLocation.
     */
    private static final int ACTIVE_MAP_RENDER_FPS = 30;
    /**
     * How long after the last boost the idle rate is restored; each new boost restarts this
     * window.
     */
    private static final long ACTIVE_RENDER_WINDOW_MS = 1200L;

    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
    // 视图
    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━

    /** Flutter 端分配的唯一 ID */
    private int viewId;

    /**
     * Set to null by destroyView, so later calls must check it before use.
     */
    private TextureMapView mMapView;
    private AMap mAMap;
    /**
     * Root view given to Flutter; it holds the map filling the whole area and, once loaded, the
     * approval label.
     */
    private FrameLayout mContainer;
    /** 地图审图号文本 view（底部居中，地图加载完成后显示） */
    private TextView mApprovalNumberView;
    /** 释放时执行的回调 */
    private Runnable mDisposeHook;
    /**
     * Set once and never cleared; it guards most entry points, makes disposeFully run at most
     * once, and lets livePreviousOwner skip dead views.
     */
    private boolean disposed = false;

    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
    // 方法通道参数（View 级别）
    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━

    /** 是否显示用户自己的位置 */
    private boolean showMyLocation = true;
    /** 默认地图缩放比例 */
    private double zoomLevel = DEFAULT_ZOOM_LEVEL;

    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
    // 方法/事件通道
    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━

    private MethodChannel methodChannel;
    /**
     * Nulled on disposal whether or not this view still owned the shared channel.
     */
    private EventChannel eventChannel;
    /**
     * Supplied by onListen and cleared by onCancel; while it is null, sendEvent drops every event.
     */
    private EventChannel.EventSink mEventSink;

    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
    // 地图与定位状态
    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━

    private LocationSource.OnLocationChangedListener mListener;
    /**
     * Created lazily by startLocation; a later permission grant replaces it and destroyView
     * releases it.
     */
    private AMapLocationClient mLocationClient;
    private AMapLocationClientOption mLocationOption;
    /** 是否有定位权限 */
    private boolean hasLocationPermission = false;
    /** 点击定位按钮时权限未授予，授权后自动执行 moveLocation */
    private boolean pendingMoveToLocation = false;
    /** MapView 是否已完成 onCreate，用于生命周期兜底 */
    private boolean mapCreated = false;
    /** MapView 当前是否处于 onResume 状态 */
    private boolean mapResumed = false;
    /** 宿主 Activity 当前是否真正处于 resume */
    private boolean hostResumed = false;
    /** 是否由 Flutter 侧主动暂停地图渲染 */
    private boolean pausedByFlutter = false;
    /** Flutter 页面不显示时是否继续保留位置响应 */
    private boolean keepLocation = false;
    /** 用户手动拖动地图后，停止跟随定位并保留当前地图中心 */
    private boolean locationFollowDisabled = false;
    /** 上次输出定位质量不足日志的时间，避免连续失败污染原生日志。 */
    private long mLastUnreliableLocationLogTimeMs = 0L;

    /**
     * 系统罗盘航向传感器 —— 直接读取系统传感器。
     */
    private CompassHeadingManager mCompassHeadingManager;
    /** 上一次发送给 Flutter 的航向角 */
    private float mLastSentHeading = -1;

    /** 地图颜色模式：0=标准图，非 0=夜景图 */
    private int mMapColorMode = 0;

    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
    // 生命周期
    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━

    public LHAMapPlatformView(int viewId, Context context, BinaryMessenger messenger, Object args) {
        // A failure anywhere below is only logged; fields set before it stay set, so for example
        // mContainer can stay null and getView then returns null.
        try {
            this.viewId = viewId;
            // The compass manager only reports after startHeadingSensor starts it, and its
            // readings go through the filter in onHeadingChanged.
            mCompassHeadingManager = new CompassHeadingManager(context, CLASS_NAME, this::onHeadingChanged);

            // Must run before initMapView, which reads showMyLocation, zoomLevel and mMapColorMode
            // from the values parsed here.
            parseArguments(args);

            // The channel names are fixed, so each new view's setStreamHandler replaces the one
            // registered by any earlier view.
            this.eventChannel = new EventChannel(messenger, "LHAMapWidget/events");
            this.eventChannel.setStreamHandler(this);
            // Each new view becomes the owner of the shared channels, and an earlier view loses
            // them until this view is disposed.
            previousChannelOwner = methodChannelOwner;
            // The event owner is taken over unconditionally; on disposal both channels fall back
            // along the same previousChannelOwner chain.
            eventChannelOwner = this;
            this.methodChannel = new MethodChannel(messenger, "LHAMapWidget/methods");
            this.methodChannel.setMethodCallHandler(this);
            methodChannelOwner = this;

            initMapView(context);
        } catch (Throwable e) {
            LogUtil.e(CLASS_NAME, "<init>", e);
        }
    }

    /** MethodCallHandler 是插件级单例，只认最后创建且未释放的 View。 */
    private static LHAMapPlatformView methodChannelOwner;
    /** 创建本 View 时的上一任通道持有者，本 View 释放时交还给它。 */
    private LHAMapPlatformView previousChannelOwner;

    /**
     * Walks back through previousChannelOwner links past disposed views. Example: views A, B and C
     * are created in that order, B is disposed while C owns the channels, then C is disposed; B is
     * skipped and A is returned. Returns null when every earlier view is gone, which leaves the
     * channels with no handler.
     */
    private LHAMapPlatformView livePreviousOwner() {
        LHAMapPlatformView previous = previousChannelOwner;
        while (previous != null && previous.disposed) {
            previous = previous.previousChannelOwner;
        }
        return previous;
    }
    /** EventChannel 是插件级单例，只允许最后创建且未释放的 View 收事件。 */
    private static LHAMapPlatformView eventChannelOwner;

    /**
     * Arguments that are not a Map leave every default in place.
     */
    private void parseArguments(Object args) {
        if (args instanceof Map) {
            Map<?, ?> params = (Map<?, ?>) args;
            if (params.containsKey("showMyLocation")) {
                // The value is cast directly, so a null or non-Boolean value throws, aborting the
                // constructor's try before the channels and map are set up.
                showMyLocation = (Boolean) params.get("showMyLocation");
            }
            if (params.containsKey("zoomLevel")) {
                Object zoomLevelValue = params.get("zoomLevel");
                // Dart numbers arrive as Integer or Double; 16 becomes 16.0 and 16.5 is kept,
                // while any other type, such as Long, leaves the default 15.
                if (zoomLevelValue instanceof Integer) {
                    zoomLevel = ((Integer) zoomLevelValue).doubleValue();
                } else if (zoomLevelValue instanceof Double) {
                    zoomLevel = (Double) zoomLevelValue;
                }
            }
            if (params.containsKey("paused")) {
                // Boolean.TRUE.equals reads null or a non-boolean value as false.
                pausedByFlutter = Boolean.TRUE.equals(params.get("paused"));
            }
            if (params.containsKey("keepLocation")) {
                keepLocation = Boolean.TRUE.equals(params.get("keepLocation"));
            }
            if (params.containsKey("mapColorMode")) {
                Object colorModeValue = params.get("mapColorMode");
                // A non-Integer value leaves the standard map mode (0).
                if (colorModeValue instanceof Integer) {
                    mMapColorMode = (Integer) colorModeValue;
                }
            }
        }
    }

    /**
     * Builds the container and map and configures the AMap controls. The SDK's own locate button
     * is hidden because Flutter triggers moveLocation instead.
     */
    private void initMapView(Context context) {
        mMapView = new TextureMapView(context);
        mContainer = new FrameLayout(context);

        mContainer.addView(mMapView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        mAMap = mMapView.getMap();
        UiSettings mUiSettings = mAMap.getUiSettings();
        mUiSettings.setMyLocationButtonEnabled(false);
        mUiSettings.setScaleControlsEnabled(true);
        mUiSettings.setZoomControlsEnabled(false);
        // LOCATE mode centres the camera on fixes; it is switched to ROTATE_NO_CENTER after the
        // first delivered fix or a touch, and back here by moveLocation.
        applyMyLocationStyle(MyLocationStyle.LOCATION_TYPE_LOCATE);

        // With this class registered as the LocationSource, enabling My Location on the next line
        // hands control to activate, and disabling it hands control to deactivate.
        mAMap.setLocationSource(this);
        mAMap.setMyLocationEnabled(showMyLocation);
        mAMap.setOnMapTouchListener(this);
        mAMap.moveCamera(CameraUpdateFactory.zoomTo((float) zoomLevel));
        applyMapColorMode();

        // The approval label is added only once the map has loaded, and the onMapLoaded event is
        // sent after it.
        mAMap.setOnMapLoadedListener(() -> {
            addApprovalNumberView(context);
            sendEvent("onMapLoaded", null);
        });
    }

    /**
     * 根据 mMapColorMode 设置地图类型。
     * 0=标准底图；其他值=夜景图。
     * 仅操作 mAMap 对象，不调用 onResume/onPause，对 GL 渲染线程无侵入。
     */
    private void applyMapColorMode() {
        // Also called from onCreate and setMapColorMode, which can run after destroyView has
        // nulled mAMap.
        if (mAMap == null) return;
        mAMap.setMapType(mMapColorMode == 0 ? AMap.MAP_TYPE_NORMAL : AMap.MAP_TYPE_NIGHT);
    }

    private void addApprovalNumberView(Context context) {
        // region 地图审图号View
        String approvalNumber = mAMap.getMapContentApprovalNumber();
        LogUtil.i(CLASS_NAME, "addApprovalNumberView==> approvalNumber=" + approvalNumber);
        if (approvalNumber == null || approvalNumber.isEmpty()) {
            return;
        }

        TextView approvalNumberView = new TextView(context);
        approvalNumberView.setText(approvalNumber);
        approvalNumberView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        applyApprovalNumberColor(approvalNumberView);
        approvalNumberView.setSingleLine(true);
        mApprovalNumberView = approvalNumberView;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        float density = context.getResources().getDisplayMetrics().density;
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // Margins are given in dp and converted to pixels; at density 3.0 they become 18 px at the
        // bottom and 30 px on the left.
        params.bottomMargin = (int) (6 * density);
        params.leftMargin = (int) (10 * density);
        mContainer.addView(approvalNumberView, params);
    }

    /**
     * 更新地图颜色模式并应用
     */
    public void setMapColorMode(int mode) {
        // Mode 0 gives the standard map and any other value gives the night map. The label, if
        // present, is recoloured to match.
        mMapColorMode = mode;
        applyMapColorMode();
        if (mApprovalNumberView != null) {
            applyApprovalNumberColor(mApprovalNumberView);
        }
    }

    private void applyApprovalNumberColor(TextView approvalNumberView) {
        // Dark grey text on the standard map, light text on the night map.
        if (mMapColorMode == 0) {
            approvalNumberView.setTextColor(Color.parseColor("#666666"));
        } else {
            approvalNumberView.setTextColor(Color.parseColor("#EEEEEE"));
        }
    }

    @Override
    public View getView() {
        // Returns null after destroyView has run.
        return mContainer;
    }

    /**
     * 记录当前 View 释放后需要执行的回调。
     *
     * @param mDisposeHook 释放时执行的回调。
     */
    void setDisposeHook(Runnable mDisposeHook) {
        // Run exactly once, at the very end of disposeFully, after the channel handover.
        this.mDisposeHook = mDisposeHook;
    }

    @Override
    public void dispose() {
        // Flutter's dispose and the host's onDestroy both end here; whichever comes second returns
        // at once because disposed is already set.
        disposeFully("dispose");
    }

    /**
     * 完整释放当前 PlatformView。无论地图销毁阶段是否抛错，都要清掉 Flutter
     * 通道 handler 并执行释放回调。
     *
     * @param reason 日志上下文。
     */
    private void disposeFully(String reason) {
        if (disposed) {
            return;
        }
        // Set before teardown so that callbacks arriving while the map is destroyed already see
        // the view as disposed and return.
        disposed = true;
        LogUtil.i(CLASS_NAME, "disposeFully==> reason=" + reason);
        try {
            // An exception from map teardown is logged, and the finally block still releases the
            // channels and runs the hook.
            destroyView();
        } catch (Throwable e) {
            LogUtil.e(CLASS_NAME, "disposeFully:" + reason, e);
        } finally {
            if (methodChannel != null) {
                try {
                    // Only the view that still owns the shared channel hands its handler back to
                    // the newest earlier view that is still live. Both
                    // channel names are fixed, so every new view replaces the handler of the one
                    // before it. If an older view cleared the handler here, the newest live view
                    // would stop receiving calls.
                    if (methodChannelOwner == this) {
                        LHAMapPlatformView previous = livePreviousOwner();
                        methodChannel.setMethodCallHandler(previous);
                        methodChannelOwner = previous;
                    }
                } catch (Throwable t) {
                    LogUtil.e(CLASS_NAME, "disposeFully methodChannel:" + reason, t);
                }
                // A view that no longer owns the channel only drops its reference and leaves the
                // shared handler untouched.
                methodChannel = null;
            }
            if (eventChannel != null) {
                try {
                    // Same handover as for the method channel: only the current owner passes the
                    // stream handler back to the newest earlier live view.
                    if (eventChannelOwner == this) {
                        LHAMapPlatformView previous = livePreviousOwner();
                        eventChannel.setStreamHandler(previous);
                        eventChannelOwner = previous;
                    }
                } catch (Throwable t) {
                    LogUtil.e(CLASS_NAME, "disposeFully eventChannel:" + reason, t);
                }
                eventChannel = null;
            }
            if (mDisposeHook != null) {
                try {
                    mDisposeHook.run();
                } catch (Throwable t) {
                    LogUtil.e(CLASS_NAME, "disposeFully hook:" + reason, t);
                }
                mDisposeHook = null;
            }
        }
    }

    private void destroyView() {
        // Cancels a pending idle-fps restore so it cannot fire after disposal, then stops the
        // compass before the map, container and location client are released.
        renderHandler.removeCallbacks(restoreIdleRender);
        stopHeadingSensor();

        if (mMapView != null) {
            mMapView.onDestroy();
            mMapView = null;
        }
        if (mContainer != null) {
            mContainer.removeAllViews();
            mContainer = null;
        }
        if (mLocationClient != null) {
            // The client is stopped before onDestroy so that updates end before its resources are
            // freed.
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
            mLocationClient = null;
        }
        mAMap = null;
    }

    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
    // LifecycleObserver - 地图生命周期
    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        try {
            // The mapCreated flag ensures MapView.onCreate runs once. Colour mode and idle fps are
            // re-applied now that the map is created, and errors are swallowed.
            if (!disposed && !mapCreated && mMapView != null) {
                mMapView.onCreate(null);
                mapCreated = true;
                applyMapColorMode();
                applyIdleRenderFps();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        // Recorded before the try, so the flag follows the host even when the view is disposed or
        // resuming fails.
        hostResumed = true;
        try {
            if (!disposed) {
                // Rendering resumes here only if Flutter has not paused the map; location follows
                // canLocate.
                resumeMapAndLocationIfAllowed();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        // Host pause stops the compass, location and rendering even when keepLocation is set;
        // keepLocation only matters while the host is resumed.
        hostResumed = false;
        try {
            if (!disposed) {
                pauseMapAndLocation();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        try {
            // Stops updates without clearing mListener or touching the map, unlike deactivate.
            stopHeadingSensor();
            if (mLocationClient != null) {
                mLocationClient.stopLocation();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        disposeFully("onDestroy");
    }

    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
    // LocationSource
    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━

    @Override
    public void activate(OnLocationChangedListener listener) {
        // Without permission, pendingMoveToLocation is set so that
        // checkLocationPermissionAndRestart centres the map once the permission is granted.
        mListener = listener;
        if (mMapView != null) {
            hasLocationPermission = checkLocationPermission(mMapView.getContext());
            LogUtil.i(CLASS_NAME, "activate==> hasLocationPermission=" + hasLocationPermission);

            if (!hasLocationPermission) {
                pendingMoveToLocation = true;
                LogUtil.i(CLASS_NAME, "activate==> 没有定位权限，等待权限授予");
                return;
            }

            if (canLocate()) {
                startLocation();
            }
        }
    }

    @Override
    public void deactivate() {
        // The client is only stopped, not destroyed, so startLocation can restart the same
        // instance.
        mListener = null;
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
        }
    }

    private void startLocation() {
        // The client is built once with these options: high accuracy, GPS first, continuous
        // updates every 3000 ms, no address lookup and no cached fixes.
        if (mMapView == null || disposed || !canLocate()) return;
        try {
            if (mLocationClient == null) {
                mLocationClient = new AMapLocationClient(mMapView.getContext());
                mLocationOption = new AMapLocationClientOption();
                mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                mLocationOption.setNeedAddress(false);
                mLocationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Transport);
                mLocationOption.setInterval(3000);
                mLocationOption.setGpsFirst(true);
                mLocationOption.setSensorEnable(true);
                mLocationOption.setOnceLocation(false);
                mLocationOption.setLocationCacheEnable(false);
                mLocationClient.setLocationOption(mLocationOption);
                mLocationClient.setLocationListener(this);
            }

            // Also reached on every resume through ensureLocationRunning, so this can be called on
            // a client that is already running.
            mLocationClient.startLocation();
        } catch (Exception e) {
            LogUtil.e(CLASS_NAME, "startLocation", e);
            // Initialisation failures reach Flutter as onMapError with code 1001.
            sendEvent("onMapError", createErrorData(1001, "定位初始化失败: " + e.getMessage()));
        }
    }

    /**
     * 确保定位链仍然运行；mListener 丢失时重新触发 activate()。
     */
    private void ensureLocationRunning() {
        // Each precondition must hold: not disposed, location allowed by canLocate, map present,
        // My Location shown, and permission granted.
        if (disposed || !canLocate() || mMapView == null || !showMyLocation) return;

        hasLocationPermission = checkLocationPermission(mMapView.getContext());
        if (!hasLocationPermission) return;

        startLocation();
        // With the client running but no listener, AMap has nothing to draw into; re-toggling My
        // Location makes it call activate again.
        if (mListener == null && mAMap != null) {
            reactivateLocationSource();
        }
    }

    /**
     * 关闭再打开 MyLocation，让 SDK 重新调用 activate()。
     */
    private void reactivateLocationSource() {
        if (mAMap == null || disposed || !showMyLocation) return;
        // Turning it off then on makes the SDK call deactivate and then activate, which supplies a
        // fresh listener.
        mAMap.setMyLocationEnabled(false);
        mAMap.setMyLocationEnabled(true);
    }

    /**
     * 设置定位蓝点样式，locationType 为 MyLocationStyle 的定位模式。
     */
    private void applyMyLocationStyle(int locationType) {
        // Both the outline and the accuracy circle use translucent black with a 2 px outline; only
        // the location type varies between calls.
        if (mAMap == null) return;
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationType(locationType);
        myLocationStyle.strokeColor(0x22000000);
        myLocationStyle.radiusFillColor(0x22000000);
        myLocationStyle.strokeWidth(2f);
        mAMap.setMyLocationStyle(myLocationStyle);
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (amapLocation != null && !disposed) {
            // An error code of 0 marks a usable fix; any other code is reported to Flutter as
            // onMapError with the SDK's code and message.
            if (amapLocation.getErrorCode() == 0) {
                // 把最新定位同步给搜索插件
                XbrAMapSearchPlugin.updateLatestMapLocation(
                        amapLocation.getLatitude(),
                        amapLocation.getLongitude(),
                        amapLocation.getAccuracy(),
                        amapLocation.getLocationType(),
                        amapLocation.getSatellites()
                );
                // This quality check only logs; a poor fix still reaches the search plugin, the
                // map and Flutter.
                if (amapLocation.getLocationType() != AMapLocation.LOCATION_TYPE_GPS
                        || amapLocation.getAccuracy() <= 0
                        || amapLocation.getAccuracy() > MAX_PLANNING_LOCATION_ACCURACY_METERS) {
                    long now = System.currentTimeMillis();
                    // The last-log time starts at 0, so the first poor fix always logs. Example:
                    // poor fixes at 0, 1000, 2500 and 3100 ms log at 0 and 3100 only.
                    if (now - mLastUnreliableLocationLogTimeMs >= UNRELIABLE_LOCATION_LOG_INTERVAL_MS) {
                        mLastUnreliableLocationLogTimeMs = now;
                        LogUtil.w(CLASS_NAME, "onLocationChanged: unreliable location, keep acquiring, accuracy=" + amapLocation.getAccuracy()
                                + ", locationType=" + amapLocation.getLocationType()
                                + ", satellites=" + amapLocation.getSatellites());
                    }
                }
                if (mListener != null) {
                    mListener.onLocationChanged(amapLocation);
                    // After the first fix is drawn, the style switches to no-centre, so later
                    // fixes stop moving the camera until moveLocation turns following back on.
                    if (!locationFollowDisabled) {
                        locationFollowDisabled = true;
                        applyMyLocationStyle(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER);
                    }
                } else {
                    reactivateLocationSource();
                }
                // Event payload: coordinates, accuracy, fix type, satellite count, bearing and
                // speed, sent for every successful fix.
                Map<String, Object> response = new HashMap<>();
                response.put("lat", amapLocation.getLatitude());
                response.put("lng", amapLocation.getLongitude());
                response.put("accuracy", amapLocation.getAccuracy());
                response.put("locationType", amapLocation.getLocationType());
                response.put("satellites", amapLocation.getSatellites());
                response.put("bearing", amapLocation.getBearing());
                response.put("speed", amapLocation.getSpeed());
                sendEvent("onLocationChanged", response);
            } else {
                LogUtil.e(CLASS_NAME, "定位失败," + amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo());
                sendEvent("onMapError", createErrorData(amapLocation.getErrorCode(), amapLocation.getErrorInfo()));
            }
        }
    }

    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
    // OnMapTouchListener
    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━

    @Override
    public void onTouch(MotionEvent event) {
        // Every touch event raises the frame rate and extends the active window, but only
        // ACTION_DOWN stops following, and only the first time.
        boostRenderFps();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !locationFollowDisabled) {
            locationFollowDisabled = true;
            applyMyLocationStyle(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER);
        }
    }

    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
    // EventChannel（事件）
    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━

    private void sendEvent(String eventName, Object data) {
        // Each event is wrapped as {type, data}; events are dropped silently once disposed or
        // while no Dart listener is attached.
        if (disposed || mEventSink == null) return;
        Map<String, Object> event = new HashMap<>();
        event.put("type", eventName);
        event.put("data", data);
        mEventSink.success(event);
    }

    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
    // StreamHandler
    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        mEventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        mEventSink = null;
    }

    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
    // MethodChannel（Flutter → Native 方法调用）
    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Missing arguments read as false; unknown method names get notImplemented.
        switch (call.method) {
            case "moveLocation":
                moveLocation();
                result.success(true);
                break;
            case "setPaused":
                setPaused(Boolean.TRUE.equals(call.argument("paused")),
                        Boolean.TRUE.equals(call.argument("keepLocation")));
                result.success(true);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    private void setPaused(boolean paused, boolean keepLocation) {
        // A call that repeats the current paused and keepLocation pair does nothing.
        if (disposed || (pausedByFlutter == paused && this.keepLocation == keepLocation)) return;
        pausedByFlutter = paused;
        this.keepLocation = keepLocation;
        if (paused) {
            pauseMapRendering();
            // Rendering is paused in both branches; location and the compass keep running only
            // with keepLocation while the host is resumed.
            if (keepLocation && hostResumed) {
                checkLocationPermissionAndRestart();
                ensureLocationRunning();
                startHeadingSensor();
            } else {
                stopHeadingSensor();
                deactivate();
            }
        } else {
            // Unpausing goes through the shared resume path, which does nothing until the host
            // itself is resumed.
            resumeMapAndLocationIfAllowed();
        }
    }

    private void resumeMapAndLocationIfAllowed() {
        if (disposed || !hostResumed) return;
        // The mapResumed flag prevents a second MapView.onResume, and the map is resumed only when
        // Flutter has not paused it.
        if (!pausedByFlutter && mMapView != null && !mapResumed) {
            mMapView.onResume();
            mapResumed = true;
        }
        if (canLocate()) {
            // The permission is re-checked first so that a new grant restarts the overlay before
            // ensureLocationRunning runs.
            checkLocationPermissionAndRestart();
            ensureLocationRunning();
            startHeadingSensor();
        }
    }

    private void pauseMapAndLocation() {
        stopHeadingSensor();
        deactivate();
        pauseMapRendering();
    }

    private void pauseMapRendering() {
        // pauseMapRendering is reached from both host pause and Flutter pause; mapResumed makes it
        // call MapView.onPause only once per resume.
        if (mMapView != null && mapResumed) {
            mMapView.onPause();
            mapResumed = false;
        }
    }

    private boolean canLocate() {
        // Not paused gives true; paused with keepLocation gives true; paused without keepLocation
        // gives false.
        return !pausedByFlutter || keepLocation;
    }

    private void startHeadingSensor() {
        if (!showMyLocation || mCompassHeadingManager == null) return;
        // The -1 value makes the first reading after a start pass the noise filter.
        mLastSentHeading = -1;
        mCompassHeadingManager.start();
    }

    private void stopHeadingSensor() {
        if (mCompassHeadingManager != null) {
            mCompassHeadingManager.stop();
        }
        mLastSentHeading = -1;
    }

    private void onHeadingChanged(float rawHeading, float heading) {
        // Headings are dropped while disposed, while location is disallowed, while the host is not
        // resumed, and until the manager reports ready.
        if (disposed || !canLocate() || !hostResumed) return;
        if (mCompassHeadingManager == null || !mCompassHeadingManager.isReady()) return;

        // 过滤噪声：角度差太小时不发送
        if (mLastSentHeading >= 0) {
            float diff = Math.abs(heading - mLastSentHeading);
            // The difference wraps around 0/360: from 359 to 1 the raw difference is 358, the
            // wrapped one is 2, so it is sent; from 10 to 10.5 it is 0.5, so it is dropped.
            float minDiff = Math.min(diff, 360 - diff);
            if (minDiff < 1.0f) return;
        }
        mLastSentHeading = heading;

        Map<String, Object> response = new HashMap<>();
        response.put("bearing", heading);
        sendEvent("onHeadingChanged", response);
    }

    /**
     * Turns following back on with LOCATE. Without permission the move is deferred through
     * pendingMoveToLocation. Otherwise it starts location and animates to the client's last good
     * fix at zoom 15, if there is one.
     */
    public void moveLocation() {
        if (mAMap == null) return;
        boostRenderFps();
        locationFollowDisabled = false;
        applyMyLocationStyle(MyLocationStyle.LOCATION_TYPE_LOCATE);
        if (!hasLocationPermission) {
            pendingMoveToLocation = true;
            return;
        }
        startLocation();
        // A client created here has no cached fix yet, so the camera move then comes from the
        // LOCATE style once the first fix arrives.
        AMapLocationClient client = mLocationClient;
        if (client != null) {
            AMapLocation latest = client.getLastKnownLocation();
            if (latest != null && latest.getErrorCode() == 0) {
                mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(latest.getLatitude(), latest.getLongitude()), DEFAULT_ZOOM_LEVEL));
            }
        }
    }

    /**
     * 重新检测权限并在新获得授权时重启 MyLocation overlay。
     */
    private void checkLocationPermissionAndRestart() {
        if (mMapView == null || disposed) return;
        boolean granted = checkLocationPermission(mMapView.getContext());
        LogUtil.i(CLASS_NAME, "checkLocationPermissionAndRestart==> hasPermission=" + granted + ", previous=" + hasLocationPermission);
        // Only a change from denied to granted restarts anything. The old client is destroyed so
        // that startLocation builds a new one under the new permission.
        if (granted && !hasLocationPermission) {
            hasLocationPermission = true;
            if (mLocationClient != null) {
                mLocationClient.stopLocation();
                mLocationClient.onDestroy();
                mLocationClient = null;
            }
            // 重新触发 setMyLocationEnabled 以重启内置 MyLocation overlay
            if (showMyLocation) {
                mAMap.setMyLocationEnabled(false);
                mAMap.setMyLocationEnabled(true);
                // The deferred move runs once, and only when My Location is shown.
                if (pendingMoveToLocation) {
                    pendingMoveToLocation = false;
                    moveLocation();
                }
            }
        } else if (!granted) {
            // A revoked permission is recorded, so moveLocation defers again and
            // ensureLocationRunning stops early.
            hasLocationPermission = false;
        }
    }

    private boolean checkLocationPermission(Context context) {
        int fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Either fine or coarse permission counts as having location permission.
        return fine == PackageManager.PERMISSION_GRANTED || coarse == PackageManager.PERMISSION_GRANTED;
    }

    // 延迟回调，用于恢复空闲渲染帧率
    private final Handler renderHandler = new Handler(Looper.getMainLooper());
    // 已设置的渲染帧率（-1 表示尚未设置过，强制首次应用）
    private int currentRenderFps = -1;
    // 恢复空闲渲染帧率（15 fps）
    private final Runnable restoreIdleRender = this::applyIdleRenderFps;

    private void applyIdleRenderFps() {
        // The currentRenderFps check skips a repeat call when the idle rate is already set; errors
        // from the SDK are logged as warnings.
        if (disposed || mAMap == null || currentRenderFps == IDLE_MAP_RENDER_FPS) return;
        try {
            mAMap.setRenderFps(IDLE_MAP_RENDER_FPS);
            currentRenderFps = IDLE_MAP_RENDER_FPS;
        } catch (Throwable e) {
            LogUtil.w(CLASS_NAME, "set idle map render fps failed: " + e.getMessage());
        }
    }

    private void boostRenderFps() {
        if (disposed || mAMap == null) return;
        try {
            // Example: touches at 0 ms and 800 ms set 30 fps once, and the idle 15 fps returns at
            // 2000 ms, because each touch re-posts the restore 1200 ms later.
            if (currentRenderFps != ACTIVE_MAP_RENDER_FPS) {
                mAMap.setRenderFps(ACTIVE_MAP_RENDER_FPS);
                currentRenderFps = ACTIVE_MAP_RENDER_FPS;
            }
            renderHandler.removeCallbacks(restoreIdleRender);
            renderHandler.postDelayed(restoreIdleRender, ACTIVE_RENDER_WINDOW_MS);
        } catch (Throwable e) {
            LogUtil.w(CLASS_NAME, "set active map render fps failed: " + e.getMessage());
        }
    }

    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
    // 错误响应
    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━

    private Map<String, Object> createErrorData(int code, String message) {
        // Error payload sent with onMapError: a numeric code, which is the SDK error code or 1001,
        // and a message.
        Map<String, Object> error = new HashMap<>();
        error.put("code", code);
        error.put("message", message);
        return error;
    }
}
