/*
 * Shows one public-transit route from the shared route cache on an AMap map inside a Flutter
 * platform view, along with the user's live position, a compass-driven heading and an optional
 * straight guide line to a walking destination. The constructor reads the creation parameters,
 * builds the map and starts location updates; lifecycle onCreate then creates the MapView and
 * draws the cached route. Flutter drives the view through a per-instance method channel, mainly to
 * switch the active route, segment or bus line, which redraws every route overlay. Location fixes,
 * rotation-sensor readings and camera events update the marker rotation and send direction data
 * back over the channel. A camera that stays rotated is turned back to north after a delay, and
 * every queued task checks the disposed flag so nothing runs after teardown.
 */
package com.eldedor.xbr.xbr_gaode_navi_amap.amap;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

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
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.busline.BusStationItem;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusPathV2;
import com.amap.api.services.route.BusStepV2;
import com.amap.api.services.route.RailwayStationItem;
import com.amap.api.services.route.RouteBusLineItem;
import com.amap.api.services.route.RouteRailwayItem;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;
import com.eldedor.xbr.xbr_gaode_navi_amap.R;
import com.eldedor.xbr.xbr_gaode_navi_amap.amap.utils.LogUtil;
import com.eldedor.xbr.xbr_gaode_navi_amap.navi.keep_alive.NaviKeepAliveUtils;
import com.eldedor.xbr.xbr_gaode_navi_amap.search.TransitRouteCache;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 高德地图公交路线 PlatformView
 */
public class LHAMapTransitRoutePlatformView implements DefaultLifecycleObserver, PlatformView,
        MethodChannel.MethodCallHandler, AMapLocationListener, SensorEventListener {

    /**
     * Used as the log tag for every LogUtil call in this class.
     */
    private static final String CLASS_NAME = "LHAMapTransitRoutePlatformView";

    /**
     * Set once in disposeFully and never cleared. Callbacks and main-thread runnables check it, so
     * work queued before teardown does nothing once the map is gone.
     */
    private boolean disposed = false;
    private Context mContext;
    private MapView mMapView;
    private AMap mAMap;
    private MethodChannel mMethodChannel;
    /**
     * Becomes true only after MapView.onCreate has run. It stops onCreate from running a second
     * time, and switchBusline refuses to draw until it is set.
     */
    private boolean mapCreated = false;

    // 定位相关
    private AMapLocationClient mLocationClient;
    private AMapLocationClientOption mLocationOption;
    /**
     * Refreshed on each checkLocationPermissionAndStart call and otherwise only written.
     */
    private boolean hasLocationPermission = false;
    /**
     * Notification id passed to enableBackgroundLocation together with the notification built by
     * NaviKeepAliveUtils.
     */
    private static final int TRANSIT_LOCATION_NOTIFICATION_ID = 1002;
    /**
     * Keeps background location from being enabled twice. stopLocation disables it only while this
     * is true and resets it even when disabling throws.
     */
    private boolean mBackgroundLocationEnabled = false;
    /**
     * Tracks resume and pause of the host. It is only written into log lines.
     */
    private boolean mHostResumed = false;
    /**
     * Together with the next two fields this throttles error logging: the last logged error code,
     * when it was logged (elapsedRealtime) and how many repeats were dropped since then.
     */
    private int mLastLocationErrorCode = 0;
    private long mLastLocationErrorLoggedAtMs = 0L;
    private int mSuppressedLocationErrorCount = 0;
    /**
     * A repeat of the same location error code is logged at most once per this window.
     */
    private static final long LOCATION_ERROR_LOG_INTERVAL_MS = 30_000L;

    // 参数
    private LatLonPoint mStartPoint;
    private LatLonPoint mEndPoint;
    /**
     * Index into TransitRouteCache for the route drawn by drawBusPath. Both the creation
     * parameters and switchBusline set it.
     */
    private int mSelectedRouteIndex = 0;
    /**
     * Step of the selected route that counts as active. Only the active step uses
     * mCurrentBuslineIndex, and only its points go into mBusRoutePoints.
     */
    private int mCurrentSegmentIndex = 0;
    /**
     * Alternative bus line chosen within the active step. Every other step draws its first line,
     * and an out-of-range value also falls back to 0.
     */
    private int mCurrentBuslineIndex = 0;

    // 地图颜色模式: 0=日间模式(NORMAL), 1=夜间模式(NIGHT)
    private int mMapColorMode = 0;

    // 地图元素
    private LatLngBounds.Builder mBoundsBuilder;
    /**
     * Route polylines only, which clearRouteOverlays removes. Guide lines live in
     * mDestinationGuidePolylines and survive a route redraw.
     */
    private List<Polyline> mPolylines = new ArrayList<>();
    /**
     * Start, end, walk and station markers, all removed together when the route is redrawn. The
     * location marker is held separately.
     */
    private List<Marker> mMarkers = new ArrayList<>();
    /**
     * One entry per drawn segment that has at least two points. The arrow markers are rebuilt from
     * these lists each time the zoom changes enough.
     */
    private List<RouteArrowPath> mRouteArrowPaths = new ArrayList<>();
    private List<Marker> mRouteArrowMarkers = new ArrayList<>();
    /**
     * -1 means arrows have not been placed since the last clear, so the next zoom-based refresh
     * always runs.
     */
    private float mLastRouteArrowZoom = -1f;
    // 存储当前路线所有路段的点坐标(包含步行路段)
    private List<LatLng> mAllRoutePoints = new ArrayList<>();
    // 存储当前激活路段的公交点坐标
    private List<LatLng> mBusRoutePoints = new ArrayList<>();
    /**
     * Created on the first location update and moved after that. clearRouteOverlays removes it, so
     * a route redraw hides it until the next fix recreates it.
     */
    private Marker mLocationMarker;
    private Circle mLocationCircle;

    // 目的地引导线
    private List<Polyline> mDestinationGuidePolylines = new ArrayList<>();
    /**
     * Target of the red guide line. It counts only while mHasGuideLineDestination is true.
     */
    private LatLng mGuideLineDestination;
    private boolean mHasGuideLineDestination = false;

    // 用户位置
    private double mLastUserLat = 0;
    /**
     * Last successful fix. The pair (0, 0) is treated as no fix yet by the guide-line code.
     */
    private double mLastUserLng = 0;

    // 定位航向和地图角度
    private float mLastUserBearing = -1;
    /**
     * Sensor azimuth in degrees, or -1 before the first reading. When it is valid it takes
     * priority over mLastUserBearing, which holds the last valid GPS bearing.
     */
    private float mDeviceHeading = -1;
    private boolean mHeadingSensorRegistered = false;
    /**
     * Set by updateLocation. Marker-rotation refreshes return early until a position has been
     * received.
     */
    private boolean mHasMarkerPosition = false;
    private float mLastMapBearing = 0f;
    /**
     * Shared main-thread handler. The pending north reset is posted here so that
     * cancelMapBearingReset can remove that exact runnable.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Runnable mMapBearingResetRunnable;
    /**
     * True while the camera is being turned back to north. The onCameraChangeFinish caused by that
     * turn then does not schedule another reset.
     */
    private boolean mIsRestoringMapBearing = false;
    private Sensor mRotationSensor;
    private SensorManager mSensorManager;

    // 常量
    private static final float ROUTE_WIDTH = 24f;
    private static final int BUS_COLOR = Color.parseColor("#5555F9");
    private static final int WALK_COLOR = Color.parseColor("#00c6f7");
    /**
     * Minimum zoom change before arrows are re-spaced. For example, arrows placed at zoom 15.0 are
     * kept at 15.2 and rebuilt at 15.4.
     */
    private static final float ROUTE_ARROW_ZOOM_STEP = 0.35f;
    /**
     * Upper limit on arrow markers across all segments of one route.
     */
    private static final int ROUTE_ARROW_MAX_COUNT = 600;
    /**
     * Target on-screen distance between arrows. routeArrowGapMeters turns it into meters for the
     * current zoom.
     */
    private static final double ROUTE_ARROW_SCREEN_GAP_PX = 64.0;
    /**
     * Lower limit on arrow spacing in meters, however far the map is zoomed in.
     */
    private static final double ROUTE_ARROW_MIN_GAP_METERS = 20.0;
    /**
     * Arrows are kept at least this far (or half the gap, if that is smaller) from the end of the
     * polyline piece they sit on.
     */
    private static final double ROUTE_ARROW_EDGE_SKIP_METERS = 12.0;
    /**
     * Arrow bitmap side in pixels: 48 × 0.9 = 43.2, which rounds to 43.
     */
    private static final int ROUTE_ARROW_ICON_PX = Math.round(48f * 0.9f);
    private static final float MAP_BEARING_EPSILON = 0.1f;
    /**
     * How long the map may stay rotated after a camera move before it is turned back to north.
     */
    private static final long MAP_BEARING_RESET_DELAY_MS = 5000L;
    /**
     * Side in dp of the walk and bus-station icons. createScaledBitmapDescriptor converts it to
     * pixels.
     */
    private static final int MARKER_ICON_DP = 18;
    private static final int STATION_LABEL_TEXT_DP = 10;
    /**
     * Station labels longer than this many characters are cut and given a trailing ellipsis.
     */
    private static final int STATION_LABEL_MAX_LEN = 10;

    /**
     * Wrapped in try because it is called while building log messages and from startLocation. Any
     * throw there reads as not started.
     */
    private boolean isLocationClientStarted() {
        try {
            return mLocationClient != null && mLocationClient.isStarted();
        } catch (Throwable e) {
            LogUtil.e(CLASS_NAME, "isLocationClientStarted", e);
            return false;
        }
    }

    private void resetLocationErrorLogState() {
        mLastLocationErrorCode = 0;
        mLastLocationErrorLoggedAtMs = 0L;
        mSuppressedLocationErrorCount = 0;
    }

    /**
     * Logs a location error unless it repeats the last logged code within 30 s. For example, code
     * E is logged at t=0, a second E at t=10 s only raises the suppressed count to 1, and an E at
     * t=31 s is logged with suppressed=1 before the count resets. A different code is logged at
     * once.
     */
    private void logLocationError(AMapLocation location) {
        int errorCode = location.getErrorCode();
        long now = SystemClock.elapsedRealtime();
        if (errorCode == mLastLocationErrorCode
                && now - mLastLocationErrorLoggedAtMs < LOCATION_ERROR_LOG_INTERVAL_MS) {
            mSuppressedLocationErrorCount++;
            return;
        }

        LogUtil.e(CLASS_NAME, "onLocationChanged error: " + errorCode
                + " - " + location.getErrorInfo()
                + ", detail=" + location.getLocationDetail()
                + ", started=" + isLocationClientStarted()
                + ", backgroundEnabled=" + mBackgroundLocationEnabled
                + ", hostResumed=" + mHostResumed
                + ", hasPermission=" + checkLocationPermission(mContext)
                + ", suppressed=" + mSuppressedLocationErrorCount);
        mLastLocationErrorCode = errorCode;
        mLastLocationErrorLoggedAtMs = now;
        mSuppressedLocationErrorCount = 0;
    }
    /**
     * These three constants are matched as substrings of the bus line type, and the first two as
     * prefixes of the line name, in isSubwayBusLine.
     */
    private static final String BUS_LINE_TYPE_METRO = "\u5730\u94c1";
    private static final String BUS_LINE_TYPE_LIGHT_RAIL = "\u8f7b\u8f68";
    private static final String BUS_LINE_TYPE_BUS = "\u516c\u4ea4";

    /**
     * Pairs the points of one drawn segment with the icon used for its direction arrows.
     */
    private static class RouteArrowPath {
        final List<LatLng> points;
        final int iconResId;

        RouteArrowPath(List<LatLng> points, int iconResId) {
            this.points = points;
            this.iconResId = iconResId;
        }
    }

    /**
     * onCameraChange fires during camera movement and only re-rotates the location marker.
     * onCameraChangeFinish also re-sends direction data, re-spaces arrows if the zoom changed
     * enough, and restarts the north-reset countdown.
     */
    private final AMap.OnCameraChangeListener mCameraChangeListener = new AMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition position) {
            if (disposed || position == null) {
                return;
            }
            mLastMapBearing = position.bearing;
            refreshLocationMarkerRotation();
        }

        @Override
        public void onCameraChangeFinish(CameraPosition position) {
            if (disposed || position == null) {
                return;
            }
            mLastMapBearing = position.bearing;
            refreshLocationMarkerRotation();
            sendDestinationDirectionGuideChanged();
            refreshRouteArrowsForZoom(position.zoom);
            // The finish event from the reset animation itself must not schedule a new reset.
            if (!mIsRestoringMapBearing) {
                scheduleMapBearingReset();
            }
        }
    };

    /**
     * Each instance gets its own channel named after the platform view id. Setup errors are logged
     * rather than thrown, so a failure can leave the view without a map.
     */
    public LHAMapTransitRoutePlatformView(int id, Context context, BinaryMessenger binaryMessenger, Object params) {
        LogUtil.i(CLASS_NAME, "LHAMapTransitRoutePlatformView init==>");
        this.mContext = context;

        mMethodChannel = new MethodChannel(binaryMessenger, "LHAMapTransitRouteWidget_" + id);
        mMethodChannel.setMethodCallHandler(this);

        try {
            // Parameters must be read before initMapView, which applies mMapColorMode.
            parseArguments(params);
            initMapView(context);
            checkLocationPermissionAndStart();
        } catch (Throwable e) {
            LogUtil.e(CLASS_NAME, "<init>", e);
        }
    }

    /**
     * Dispatches Flutter calls. A missing required latitude or longitude makes the unboxing throw;
     * the catch below turns that into an "ERROR" result.
     */
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {

        try {
            switch (call.method) {
                case "updateLocation":
                    double lat = ((Number) call.argument("latitude")).doubleValue();
                    double lng = ((Number) call.argument("longitude")).doubleValue();
                    updateLocation(lat, lng);
                    result.success(null);
                    break;
                case "animateCamera":
                    double animLat = ((Number) call.argument("latitude")).doubleValue();
                    double animLng = ((Number) call.argument("longitude")).doubleValue();
                    // Zoom defaults to 15 when the caller omits it.
                    double zoom = call.argument("zoom") != null ? ((Number) call.argument("zoom")).doubleValue() : 15.0;
                    animateCameraTo(animLat, animLng, zoom);
                    result.success(null);
                    break;
                case "getBusRoutePoints":
                    String pointsJson = this.getBusRoutePointsJson();
                    result.success(pointsJson);
                    break;
                case "switchBusline":
                    // Route index falls back to the current selection, while segment and bus-line
                    // indices fall back to 0.
                    int switchRouteIndex = intArg(call, "routeIndex", mSelectedRouteIndex);
                    int segIndex = intArg(call, "segmentIndex", 0);
                    int buslineIndex = intArg(call, "buslineIndex", 0);

                    switchBusline(switchRouteIndex, segIndex, buslineIndex);
                    result.success(null);
                    break;
                case "setWalkingDestination": {
                    double destinationLat = ((Number) call.argument("latitude")).doubleValue();
                    double destinationLng = ((Number) call.argument("longitude")).doubleValue();
                    setWalkingDestinationLatLng(destinationLat, destinationLng);
                    result.success(null);
                    break;
                }
                case "clearWalkingDestination":
                    this.clearWalkingDestination();
                    result.success(null);
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        } catch (Exception e) {
            LogUtil.e(CLASS_NAME, "onMethodCall error", e);
            result.error("ERROR", e.getMessage(), null);
        }
    }

    /**
     * Returns the fallback when the argument is absent or not a number. A floating value is
     * truncated by intValue.
     */
    private int intArg(@NonNull MethodCall call, @NonNull String key, int fallback) {
        Object value = call.argument(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return fallback;
    }

    /**
     * 将公交路段点序列化为字符串: `lng,lat;lng,lat;...`
     */
    private String getBusRoutePointsJson() {
        // Builds the active segment's points as "lng,lat" pairs joined by ";". Walking points are
        // never included. For example, two points give "116.1,39.9;116.2,39.95", and an empty list
        // gives an empty string.
        if (mBusRoutePoints.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mBusRoutePoints.size(); i++) {
            LatLng p = mBusRoutePoints.get(i);
            if (i > 0) {
                sb.append(";");
            }
            sb.append(p.longitude).append(",").append(p.latitude);
        }
        LogUtil.i(CLASS_NAME, "getBusRoutePointsJson: " + mBusRoutePoints.size() + " points");
        return sb.toString();
    }

    /**
     * Marks a position as received before the post, so rotation refreshes can run before the
     * marker exists; they check it for null.
     */
    private void updateLocation(double latitude, double longitude) {
        if (mAMap == null || disposed) {
            return;
        }

        mHasMarkerPosition = true;

        // 在主线程执行UI操作
        new Handler(Looper.getMainLooper()).post(() -> {
            if (disposed || mAMap == null) {
                return;
            }
            updateLocationMarkerOnMainThread(latitude, longitude);
        });
    }

    /**
     * The circle (25 m radius) and the marker are created on the first call. Later calls only move
     * them, and the marker also takes the current rotation.
     */
    private void updateLocationMarkerOnMainThread(double latitude, double longitude) {
        if (disposed || mAMap == null) {
            return;
        }

        LatLng userLatLng = new LatLng(latitude, longitude);

        // 旋转角度
        float rotationAngle = getMarkerRotationAngle();

        // 定位大圆
        if (mLocationCircle != null) {
            mLocationCircle.setCenter(userLatLng);
        } else {
            CircleOptions circleOptions = new CircleOptions()
                    .center(userLatLng)
                    .radius(25)
                    .fillColor(0x22000000)
                    .strokeWidth(1)
                    .strokeColor(0x33000000);
            mLocationCircle = mAMap.addCircle(circleOptions);
        }

        // 定位 Marker
        if (mLocationMarker != null) {
            mLocationMarker.setPosition(userLatLng);
            mLocationMarker.setRotateAngle(rotationAngle);
        } else {
            // 使用 Marker 来显示定位图标
            com.amap.api.maps.model.BitmapDescriptor markerIcon = createScaledBitmapDescriptor(R.drawable.location_marker, 50);
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(userLatLng)
                    .icon(markerIcon)
                    .anchor(0.5f, 0.5f)
                    .rotateAngle(rotationAngle);
            mLocationMarker = mAMap.addMarker(markerOptions);
        }
    }

    /**
     * Prefers the sensor azimuth, then the GPS bearing, and returns -1 when neither lies in [0,
     * 360).
     */
    private float getEffectiveUserHeading() {
        if (mDeviceHeading >= 0 && mDeviceHeading < 360) {
            return mDeviceHeading;
        }
        if (mLastUserBearing >= 0 && mLastUserBearing < 360) {
            return mLastUserBearing;
        }
        return -1;
    }

    /**
     * The marker angle is the map bearing minus the user heading, normalized. For example, map
     * bearing 0 and heading 90 give -90, which becomes 270. With no heading the marker is not
     * rotated.
     */
    private float getMarkerRotationAngle() {
        float userHeading = getEffectiveUserHeading();
        if (userHeading < 0) {
            return 0f;
        }
        // Reads the live camera bearing when the map exists. The cached bearing is used only after
        // mAMap is cleared.
        float mapBearing = mAMap != null ? mAMap.getCameraPosition().bearing : mLastMapBearing;
        return normalizeRotateAngle(mapBearing - userHeading);
    }

    /**
     * Called from camera and sensor callbacks. The work is posted to the main thread, and the
     * marker may still be null there.
     */
    private void refreshLocationMarkerRotation() {
        if (!mHasMarkerPosition || mAMap == null || disposed) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(() -> {
            if (disposed || mAMap == null) {
                return;
            }
            if (mLocationMarker != null) {
                mLocationMarker.setRotateAngle(getMarkerRotationAngle());
            }
        });
    }

    /**
     * The direction data is computed on the calling thread. Only the channel call is posted, and
     * it is dropped if the view is disposed by then.
     */
    private void sendDestinationDirectionGuideChanged() {
        Map<String, Object> data = calculateDestinationDirectionGuideData();
        if (data == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!disposed && mMethodChannel != null) {
                mMethodChannel.invokeMethod("onDestinationDirectionGuideChanged", data);
            }
        });
    }

    /**
     * A camera already within 0.1° of north cancels any pending reset. Otherwise any pending reset
     * is replaced by a new one 5 s later, so each finished camera move restarts the countdown.
     */
    private void scheduleMapBearingReset() {
        if (disposed || mAMap == null) {
            return;
        }

        float currentBearing = mAMap.getCameraPosition().bearing;
        if (Math.abs(currentBearing) <= MAP_BEARING_EPSILON) {
            cancelMapBearingReset();
            return;
        }

        cancelMapBearingReset();
        mMapBearingResetRunnable = () -> {
            if (disposed || mAMap == null) {
                return;
            }
            // The bearing is checked again because the camera may have returned to north during
            // the delay.
            float bearing = mAMap.getCameraPosition().bearing;
            if (Math.abs(bearing) <= MAP_BEARING_EPSILON) {
                return;
            }

            mIsRestoringMapBearing = true;
            LogUtil.i(CLASS_NAME, "scheduleMapBearingReset: 恢复地图北向, bearing=" + bearing);
            mAMap.animateCamera(CameraUpdateFactory.changeBearing(0f));
            mLastMapBearing = 0f;
            refreshLocationMarkerRotation();
            sendDestinationDirectionGuideChanged();
            // The flag stays set for 300 ms after the animation starts. A finish event arriving in
            // that window does not start another countdown.
            mMainHandler.postDelayed(() -> mIsRestoringMapBearing = false, 300L);
        };
        mMainHandler.postDelayed(mMapBearingResetRunnable, MAP_BEARING_RESET_DELAY_MS);
    }

    private void cancelMapBearingReset() {
        if (mMapBearingResetRunnable != null) {
            mMainHandler.removeCallbacks(mMapBearingResetRunnable);
            mMapBearingResetRunnable = null;
        }
    }

    /**
     * Draws the drawable into a square bitmap of dpSize × density pixels; for example, 18 dp at
     * density 3 gives 54 × 54. On any exception it falls back to the unscaled resource.
     */
    private com.amap.api.maps.model.BitmapDescriptor createScaledBitmapDescriptor(int resId, int dpSize) {
        try {
            android.graphics.drawable.Drawable drawable = mContext.getResources().getDrawable(resId);

            // dp 转 px
            float density = mContext.getResources().getDisplayMetrics().density;
            int size = (int) (dpSize * density);

            // 创建 Bitmap
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);

            // 绘制 Drawable 到指定大小
            drawable.setBounds(0, 0, size, size);
            drawable.draw(canvas);

            // 转换为 BitmapDescriptor
            return com.amap.api.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap);
        } catch (Exception e) {
            LogUtil.e(CLASS_NAME, "createScaledBitmapDescriptor error", e);
            // 失败时返回原图
            return com.amap.api.maps.model.BitmapDescriptorFactory.fromResource(resId);
        }
    }

    /**
     * Same as createScaledBitmapDescriptor, but the size is already in pixels and no density
     * conversion is done.
     */
    private com.amap.api.maps.model.BitmapDescriptor createScaledBitmapDescriptorPx(int resId, int pxSize) {
        try {
            android.graphics.drawable.Drawable drawable = mContext.getResources().getDrawable(resId);
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(pxSize, pxSize, android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
            drawable.setBounds(0, 0, pxSize, pxSize);
            drawable.draw(canvas);
            return com.amap.api.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap);
        } catch (Exception e) {
            LogUtil.e(CLASS_NAME, "createScaledBitmapDescriptorPx error", e);
            return com.amap.api.maps.model.BitmapDescriptorFactory.fromResource(resId);
        }
    }

    /**
     * Posted to the main thread. The disposed check runs again inside the post because disposal
     * can happen in between.
     */
    private void animateCameraTo(double latitude, double longitude, double zoom) {
        if (mAMap == null || disposed) {
            return;
        }

        // 在主线程执行
        new Handler(Looper.getMainLooper()).post(() -> {
            if (disposed || mAMap == null) {
                return;
            }

            LatLng target = new LatLng(latitude, longitude);
            mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, (float) zoom));
            LogUtil.i(CLASS_NAME, "animateCameraTo: " + latitude + ", " + longitude + ", zoom: " + zoom);
        });
    }

    /**
     * A start or end point is set only when both of its keys exist. selectedRouteIndex is cast
     * directly, the other two indices are taken only when they are numbers, and mapColorMode only
     * when it arrives as an Integer. Anything else keeps the field defaults.
     */
    private void parseArguments(Object params) {
        LogUtil.i(CLASS_NAME, "parseArguments params==>" + params);
        if (params instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) params;

            if (map.containsKey("startLat") && map.containsKey("startLng")) {
                double startLat = ((Number) map.get("startLat")).doubleValue();
                double startLng = ((Number) map.get("startLng")).doubleValue();
                mStartPoint = new LatLonPoint(startLat, startLng);
            }

            if (map.containsKey("endLat") && map.containsKey("endLng")) {
                double endLat = ((Number) map.get("endLat")).doubleValue();
                double endLng = ((Number) map.get("endLng")).doubleValue();
                mEndPoint = new LatLonPoint(endLat, endLng);
            }

            if (map.containsKey("selectedRouteIndex")) {
                mSelectedRouteIndex = ((Number) map.get("selectedRouteIndex")).intValue();
            }
            if (map.containsKey("currentSegmentIndex")) {
                Object obj = map.get("currentSegmentIndex");
                if (obj instanceof Number) {
                    mCurrentSegmentIndex = ((Number) obj).intValue();
                }
            }
            if (map.containsKey("currentBuslineIndex")) {
                Object obj = map.get("currentBuslineIndex");
                if (obj instanceof Number) {
                    mCurrentBuslineIndex = ((Number) obj).intValue();
                }
            }
            if (map.containsKey("mapColorMode")) {
                Object obj = map.get("mapColorMode");
                if (obj instanceof Integer) {
                    mMapColorMode = (Integer) obj;
                }
            }
        }
    }

    /**
     * Creates the MapView and hides the built-in location, scale and zoom controls.
     * MapView.onCreate is not called here; lifecycle onCreate does that.
     */
    private void initMapView(Context context) {
        mMapView = new MapView(context);
        mAMap = mMapView.getMap();
        UiSettings uiSettings = mAMap.getUiSettings();
        // 抑制地图自带定位/比例尺/缩放控件
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setScaleControlsEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        mAMap.setMyLocationEnabled(false);

        mAMap.addOnCameraChangeListener(mCameraChangeListener);

        // 根据 mMapColorMode 设置初始地图样式
        applyMapColorMode();
    }

    /**
     * Mode 0 selects the normal map type, and every other value selects night.
     */
    private void applyMapColorMode() {
        if (mAMap == null) {
            return;
        }
        if (mMapColorMode == 0) {
            // 日间模式
            mAMap.setMapType(AMap.MAP_TYPE_NORMAL);
        } else {
            // 夜间模式
            mAMap.setMapType(AMap.MAP_TYPE_NIGHT);
        }
        LogUtil.i(CLASS_NAME, "applyMapColorMode==> applied mode=" + (mMapColorMode == 0 ? "NORMAL" : "NIGHT"));
    }

    /**
     * Stores the mode and applies it at once. It has no effect on the map after disposal, because
     * mAMap is null then.
     */
    public void setMapColorMode(int mode) {
        mMapColorMode = mode;
        LogUtil.i(CLASS_NAME, "setMapColorMode==> mode=" + mode);
        applyMapColorMode();
    }

    @Override
    public View getView() {
        return mMapView;
    }

    /**
     * Runs once at the end of disposeFully and is then cleared, even if it throws.
     */
    private Runnable mDisposeHook;

    void setDisposeHook(Runnable hook) {
        mDisposeHook = hook;
    }

    @Override
    public void dispose() {
        disposeFully("dispose");
    }

    /**
     * Runs at most once per instance. disposed is set first so that queued runnables stop.
     * Detaching the channel handler and running the hook happen in finally blocks, so they still
     * run when destroyView throws.
     */
    private void disposeFully(@NonNull String source) {
        if (disposed) {
            return;
        }
        disposed = true;
        LogUtil.i(CLASS_NAME, "disposeFully==> reason=" + source);

        try {
            destroyView();
        } catch (Throwable e) {
            LogUtil.e(CLASS_NAME, "disposeFully:" + source, e);
        } finally {
            if (mMethodChannel != null) {
                try {
                    // 解除方法调用处理器
                    mMethodChannel.setMethodCallHandler(null);
                } catch (Throwable e2) {
                    LogUtil.e(CLASS_NAME, "disposeFully mMethodChannel:" + source, e2);
                } finally {
                    mMethodChannel = null;
                }
            }

            if (mDisposeHook != null) {
                try {
                    mDisposeHook.run();
                } catch (Throwable e3) {
                    LogUtil.e(CLASS_NAME, "disposeFully hook:" + source, e3);
                } finally {
                    mDisposeHook = null;
                }
            }
        }
    }

    /**
     * Removes overlays, the guide line and the listener while mAMap is still valid, then destroys
     * the MapView and clears mAMap. The pending north reset and the sensor are stopped first so
     * that neither fires during teardown.
     */
    private void destroyView() {
        LogUtil.i(CLASS_NAME, "destroyView==> 开始清理资源");
        cancelMapBearingReset();

        stopHeadingSensor();

        // 清除路线
        clearRouteOverlays();

        // 清除目的地引导线
        clearWalkingDestination();

        // 停止定位
        this.stopLocation();

        // 移除地图事件监听器
        if (mAMap != null) {
            mAMap.removeOnCameraChangeListener(mCameraChangeListener);
        }

        // destroy MapView
        if (mMapView != null) {
            mMapView.onDestroy();
            mMapView = null;
            LogUtil.i(CLASS_NAME, "destroyView==> MapView 已销毁");
        }

        mAMap = null;
    }

    /**
     * Each shutdown step has its own try so that one failure does not skip the rest. Nulling the
     * client means a later startLocation would build a new one.
     */
    private void stopLocation() {
        if (mLocationClient != null) {
            LogUtil.i(CLASS_NAME, "stopLocation==> 停止定位");
            try {
                if (mBackgroundLocationEnabled) {
                    mLocationClient.disableBackgroundLocation(true);
                }
            } catch (Throwable e) {
                LogUtil.e(CLASS_NAME, "stopLocation disableBackgroundLocation", e);
            } finally {
                mBackgroundLocationEnabled = false;
            }

            try {
                mLocationClient.stopLocation();
            } catch (Throwable e) {
                LogUtil.e(CLASS_NAME, "stopLocation stop client", e);
            }

            try {
                mLocationClient.onDestroy();
            } catch (Throwable e) {
                LogUtil.e(CLASS_NAME, "stopLocation destroy client", e);
            } finally {
                mLocationClient = null;
                mLocationOption = null;
                resetLocationErrorLogState();
            }
            LogUtil.i(CLASS_NAME, "stopLocation==> 定位已停止并销毁");
        }
    }

    /**
     * Runs its body only on the first call. The cached route is drawn right after
     * MapView.onCreate, and applyMapColorMode runs again at this point.
     */
    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        LogUtil.i(CLASS_NAME, "onCreate==>");
        try {
            if (disposed || mapCreated || mMapView == null) {
                return;
            }
            mMapView.onCreate(null);
            mapCreated = true;
            applyMapColorMode();
            drawRouteFromCache();
        } catch (Throwable e) {
            LogUtil.e(CLASS_NAME, "onCreate", e);
        }
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        LogUtil.i(CLASS_NAME, "onStart==>");
    }

    /**
     * Resumes the map and compass and retries location start. Permission granted while the host
     * was paused is picked up here.
     */
    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        LogUtil.i(CLASS_NAME, "onResume==>");
        try {
            if (disposed) {
                return;
            }
            mHostResumed = true;
            if (mMapView != null) {
                mMapView.onResume();
            }
            this.startHeadingSensor();
            checkLocationPermissionAndStart();
        } catch (Throwable e) {
            LogUtil.e(CLASS_NAME, "onResume", e);
        }
    }

    /**
     * Stops the compass and pauses the map, but leaves the location client running with background
     * location as it was.
     */
    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        LogUtil.i(CLASS_NAME, "onPause==>");
        try {
            if (disposed) {
                return;
            }
            mHostResumed = false;
            LogUtil.i(CLASS_NAME, "onPause locationState: started="
                    + isLocationClientStarted()
                    + ", backgroundEnabled=" + mBackgroundLocationEnabled
                    + ", hasPermission=" + checkLocationPermission(mContext));
            this.stopHeadingSensor();
            if (mMapView != null) {
                mMapView.onPause();
            }
        } catch (Throwable e) {
            LogUtil.e(CLASS_NAME, "onPause", e);
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        LogUtil.i(CLASS_NAME, "onStop==>");
    }

    /**
     * Host destruction goes through the same one-time teardown as dispose.
     */
    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        LogUtil.i(CLASS_NAME, "onDestroy==>");
        disposeFully("onDestroy");
    }

    // ============ BusPathV2 路线绘制（使用缓存的数据） ============

    private void drawRouteFromCache() {
        // Both points must have come from the creation parameters, and the route must exist in the
        // cache at mSelectedRouteIndex. Drawing is posted to the main thread.
        if (mStartPoint == null || mEndPoint == null) {
            LogUtil.e(CLASS_NAME, "drawRouteFromCache: start or end point is null");
            return;
        }

        // 使用缓存的 busPaths
        BusPathV2 busPath = TransitRouteCache.getBusPath(mSelectedRouteIndex);
        if (busPath == null) {
            LogUtil.e(CLASS_NAME, "drawRouteFromCache: no bus path found at index " + mSelectedRouteIndex);
            return;
        }

        LogUtil.i(CLASS_NAME, "TRANSIT_ROUTE cache route=" + mSelectedRouteIndex
                + ", cacheSize=" + TransitRouteCache.getBusPaths().size()
                + ", steps=" + (busPath.getSteps() != null ? busPath.getSteps().size() : 0));

        // 在主线程执行地图绘制操作
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!disposed) {
                drawBusPath(busPath);
            }
        });
    }

    /**
     * Redraws the whole route: it clears old overlays, walks each step for walk, bus and railway
     * parts, adds start and end markers, places arrows and fits the camera to the collected
     * bounds.
     */
    private void drawBusPath(BusPathV2 path) {
        if (mAMap == null || path == null) {
            return;
        }

        // This also removes the location marker and circle; the next location update recreates
        // them.
        clearRouteOverlays();
        mBoundsBuilder = LatLngBounds.builder();
        mAllRoutePoints.clear();
        mBusRoutePoints.clear();

        List<BusStepV2> steps = path.getSteps();
        if (steps == null || steps.isEmpty()) {
            LogUtil.e(CLASS_NAME, "drawBusPath: no steps");
            return;
        }

        // 优先使用搜索时缓存的起终点
        LatLonPoint cachedStartPoint = TransitRouteCache.getSearchStartPoint();
        LatLonPoint cachedEndPoint = TransitRouteCache.getSearchEndPoint();

        // 如果缓存中有起终点点坐标,使用缓存的(优先级更高)
        if (cachedStartPoint != null) {
            mStartPoint = cachedStartPoint;
        }
        if (cachedEndPoint != null) {
            mEndPoint = cachedEndPoint;
        }

        // Arrival point of the last bus or railway part seen. It serves as the expected start of a
        // later walking part.
        LatLonPoint previousEndPoint = null;

        for (int i = 0; i < steps.size(); i++) {
            BusStepV2 step = steps.get(i);

            // 绘制步行路段
            if (step.getWalk() != null && step.getWalk().getDistance() > 5) {
                WalkPath walk = step.getWalk();
                List<LatLng> walkPoints = new ArrayList<>();
                if (walk.getSteps() != null) {
                    for (WalkStep ws : walk.getSteps()) {
                        if (ws.getPolyline() != null && !ws.getPolyline().isEmpty()) {
                            walkPoints.addAll(convertLatLonPoints(ws.getPolyline()));
                        }
                    }
                }
                if (!walkPoints.isEmpty()) {
                    // Expected walk start: the route start for the first step, otherwise the
                    // previous arrival, which is null when no transit part came before.
                    LatLonPoint defaultStart = i == 0 ? mStartPoint : previousEndPoint;
                    LatLonPoint defaultEnd = mEndPoint;
                    if (step.getBusLines() != null && !step.getBusLines().isEmpty()) {
                        // Picks the same bus line that is drawn below for this step, so the walk
                        // is compared with that line's departure station.
                        int departureBusIndex = i == mCurrentSegmentIndex && mCurrentBuslineIndex >= 0
                                && mCurrentBuslineIndex < step.getBusLines().size() ? mCurrentBuslineIndex : 0;
                        RouteBusLineItem firstBusLine = step.getBusLines().get(departureBusIndex);
                        if (firstBusLine.getDepartureBusStation() != null) {
                            defaultEnd = firstBusLine.getDepartureBusStation().getLatLonPoint();
                        }
                    }

                    // 步行点序与起终点方向相反时翻转
                    if (defaultStart != null && defaultEnd != null) {
                        LatLng firstPoint = walkPoints.get(0);
                        LatLng lastPoint = walkPoints.get(walkPoints.size() - 1);
                        double firstToStart = distanceBetween(firstPoint.latitude, firstPoint.longitude, defaultStart.getLatitude(), defaultStart.getLongitude());
                        double lastToEnd = distanceBetween(lastPoint.latitude, lastPoint.longitude, defaultEnd.getLatitude(), defaultEnd.getLongitude());
                        double firstToEnd = distanceBetween(firstPoint.latitude, firstPoint.longitude, defaultEnd.getLatitude(), defaultEnd.getLongitude());
                        double lastToStart = distanceBetween(lastPoint.latitude, lastPoint.longitude, defaultStart.getLatitude(), defaultStart.getLongitude());
                        // Reverses only when both ends sit closer to the opposite anchors. For
                        // example, a first point 800 m from the start and 20 m from the end, with
                        // a last point 15 m from the start and 790 m from the end, is reversed.
                        if (firstToEnd < firstToStart && lastToStart < lastToEnd) {
                            Collections.reverse(walkPoints);
                        }
                    }
                    drawWalkPolyline(walkPoints);
                } else {
                    LogUtil.w(CLASS_NAME, "drawBusPath: walk polyline is empty for step " + i);
                }
            }

            // 绘制公交路段
            List<RouteBusLineItem> busLines = step.getBusLines();
            if (busLines != null && !busLines.isEmpty()) {
                // Only the step matching mCurrentSegmentIndex uses the chosen bus-line index and
                // feeds mBusRoutePoints.
                boolean isCurrentSegment = i == mCurrentSegmentIndex;
                int busIndex = isCurrentSegment ? mCurrentBuslineIndex : 0;
                if (busIndex < 0 || busIndex >= busLines.size()) {
                    LogUtil.w(CLASS_NAME, "drawBusPath: invalid busline index, segment=" + i
                            + ", busline=" + busIndex + ", size=" + busLines.size() + ", fallback=0");
                    busIndex = 0;
                }
                RouteBusLineItem busLine = busLines.get(busIndex);
                List<com.amap.api.services.core.LatLonPoint> polylinePoints = busLine.getPolyline();

                if (isCurrentSegment) {
                    LogUtil.i(CLASS_NAME, "TRANSIT_ROUTE draw route=" + mSelectedRouteIndex
                            + ", segment=" + i
                            + ", busline=" + busIndex
                            + ", line=" + safeText(busLine.getBusLineName())
                            + ", from=" + busStationName(busLine.getDepartureBusStation())
                            + ", to=" + busStationName(busLine.getArrivalBusStation())
                            + ", points=" + (polylinePoints == null ? 0 : polylinePoints.size()));
                }

                // Uses the line's own polyline when it has one. Otherwise the departure, pass and
                // arrival station coordinates are joined.
                if (polylinePoints != null && !polylinePoints.isEmpty()) {
                    drawBusLineWithPoints(busLine, convertLatLonPoints(polylinePoints), mBoundsBuilder, isCurrentSegment);
                } else {
                    drawBusLineWithStationCoords(busLine, mBoundsBuilder, isCurrentSegment);
                    LogUtil.w(CLASS_NAME, "drawBusPath: bus polyline is empty, using station coords"
                            + ", segment=" + i + ", busline=" + busIndex + ", active=" + isCurrentSegment);
                }

                // Sets the expected start of the next walking part.
                if (busLine.getArrivalBusStation() != null) {
                    previousEndPoint = busLine.getArrivalBusStation().getLatLonPoint();
                }
            }

            // 绘制铁路路段
            RouteRailwayItem railway = step.getRailway();
            // A railway part is drawn as one straight line between its departure and arrival
            // stops.
            if (railway != null) {
                boolean isCurrentSegment = i == mCurrentSegmentIndex;
                drawRailwayLine(railway, mBoundsBuilder, isCurrentSegment);
                if (railway.getArrivalstop() != null) {
                    previousEndPoint = railway.getArrivalstop().getLocation();
                }
            }
        }

        // 添加起点和终点标记
        LatLng startLatLng = new LatLng(mStartPoint.getLatitude(), mStartPoint.getLongitude());
        addStartMarker(startLatLng);
        mBoundsBuilder.include(startLatLng);

        LatLng endLatLng = new LatLng(mEndPoint.getLatitude(), mEndPoint.getLongitude());
        addEndMarker(endLatLng);
        mBoundsBuilder.include(endLatLng);

        // Places arrows for the current zoom. Later zoom changes reach them through the camera
        // listener.
        refreshRouteArrows();

        animateCamera();
    }

    /**
     * Stores the requested indices before checking readiness. A call that is ignored here still
     * affects the draw done later by onCreate.
     */
    private void switchBusline(int routeIndex, int segIndex, int buslineIndex) {
        LogUtil.i(CLASS_NAME, "TRANSIT_ROUTE switch route=" + routeIndex
                + ", segment=" + segIndex
                + ", busline=" + buslineIndex);
        mSelectedRouteIndex = routeIndex;
        mCurrentSegmentIndex = segIndex;
        mCurrentBuslineIndex = buslineIndex;

        BusPathV2 path = TransitRouteCache.getBusPath(routeIndex);
        // Nothing is drawn until the MapView has been created and the route index exists in the
        // cache.
        if (path == null || mAMap == null || disposed || !mapCreated) {
            LogUtil.w(CLASS_NAME, "TRANSIT_ROUTE switch ignore route=" + mSelectedRouteIndex
                    + ", segment=" + mCurrentSegmentIndex
                    + ", busline=" + mCurrentBuslineIndex
                    + ", cacheSize=" + TransitRouteCache.getBusPaths().size()
                    + ", mapReady=" + (mAMap != null)
                    + ", mapCreated=" + mapCreated
                    + ", disposed=" + disposed
                    + ", hasBusPath=" + (path != null));
            return;
        }

        // 在主线程执行地图绘制操作
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!disposed && mAMap != null) {
                drawBusPath(path);
            }
        });
    }

    // ==================== Polyline + 线上箭头 绘制公共方法 ====================

    private void drawBusLineWithPoints(RouteBusLineItem busLine,
                                        List<LatLng> coords, LatLngBounds.Builder builderForBounds,
                                        boolean isCurrentSegment) {
        // Appends the points to the whole-route list, and also to the active list for the current
        // step. It then draws the solid bus-colored line, records its arrows, extends the bounds
        // and adds station markers.
        if (coords == null || coords.isEmpty()) {
            return;
        }

        mAllRoutePoints.addAll(coords);
        if (isCurrentSegment) {
            mBusRoutePoints.addAll(coords);
        }
        LogUtil.i(CLASS_NAME, "drawBusLineWithPoints: added " + coords.size() + " points to route, total="
                + mAllRoutePoints.size() + ", busRoutePoints=" + mBusRoutePoints.size());

        // 绘制主 Polyline
        PolylineOptions polylineOptions = new PolylineOptions()
                .addAll(coords)
                .width(ROUTE_WIDTH)
                .color(BUS_COLOR);
        Polyline polyline = mAMap.addPolyline(polylineOptions);
        mPolylines.add(polyline);
        addRouteArrowPath(coords, R.drawable.arrow);

        LogUtil.i(CLASS_NAME, "drawBusLineWithPoints: added polyline with " + coords.size() + " points");

        // 更新 bounds
        for (LatLng coord : coords) {
            builderForBounds.include(coord);
        }

        // 添加站点标记
        addBusStationMarkers(busLine, builderForBounds);
    }

    /**
     * Fallback when the line has no polyline: departure, pass and arrival stations are joined in
     * that order. Station markers are still added when no station has coordinates.
     */
    private void drawBusLineWithStationCoords(RouteBusLineItem busLine, LatLngBounds.Builder builderForBounds,
                                               boolean isCurrentSegment) {
        if (busLine == null) {
            return;
        }

        // 从站点坐标构建线路点
        List<LatLng> coords = new ArrayList<>();

        // 添加起点
        if (busLine.getDepartureBusStation() != null && busLine.getDepartureBusStation().getLatLonPoint() != null) {
            coords.add(new LatLng(busLine.getDepartureBusStation().getLatLonPoint().getLatitude(),
                    busLine.getDepartureBusStation().getLatLonPoint().getLongitude()));
        }

        // 添加途经站点
        if (busLine.getPassStations() != null) {
            for (BusStationItem station : busLine.getPassStations()) {
                if (station.getLatLonPoint() != null) {
                    coords.add(new LatLng(station.getLatLonPoint().getLatitude(),
                            station.getLatLonPoint().getLongitude()));
                }
            }
        }

        // 添加终点
        if (busLine.getArrivalBusStation() != null && busLine.getArrivalBusStation().getLatLonPoint() != null) {
            coords.add(new LatLng(busLine.getArrivalBusStation().getLatLonPoint().getLatitude(),
                    busLine.getArrivalBusStation().getLatLonPoint().getLongitude()));
        }

        if (!coords.isEmpty()) {
            mAllRoutePoints.addAll(coords);
            if (isCurrentSegment) {
                mBusRoutePoints.addAll(coords);
            }

            // 绘制 Polyline
            PolylineOptions polylineOptions = new PolylineOptions()
                    .addAll(coords)
                    .width(ROUTE_WIDTH)
                    .color(BUS_COLOR);
            Polyline polyline = mAMap.addPolyline(polylineOptions);
            mPolylines.add(polyline);
            addRouteArrowPath(coords, R.drawable.arrow);

            LogUtil.i(CLASS_NAME, "drawBusLineWithStationCoords: added polyline with " + coords.size() + " points");

            // 更新 bounds
            for (LatLng coord : coords) {
                builderForBounds.include(coord);
            }
        }

        // 添加站点标记
        addBusStationMarkers(busLine, builderForBounds);
    }

    /**
     * Needs both stops and both locations, or nothing is drawn. No station markers are added for
     * railway parts.
     */
    private void drawRailwayLine(RouteRailwayItem railway, LatLngBounds.Builder builderForBounds,
                                  boolean isCurrentSegment) {
        if (railway == null) {
            return;
        }

        RailwayStationItem departureStop = railway.getDeparturestop();
        RailwayStationItem arrivalStop = railway.getArrivalstop();

        if (departureStop == null || arrivalStop == null) {
            return;
        }

        com.amap.api.services.core.LatLonPoint startLatLon = departureStop.getLocation();
        com.amap.api.services.core.LatLonPoint endLatLon = arrivalStop.getLocation();

        if (startLatLon == null || endLatLon == null) {
            return;
        }

        List<LatLng> coords = new ArrayList<>();
        coords.add(new LatLng(startLatLon.getLatitude(), startLatLon.getLongitude()));
        coords.add(new LatLng(endLatLon.getLatitude(), endLatLon.getLongitude()));

        mAllRoutePoints.addAll(coords);
        if (isCurrentSegment) {
            mBusRoutePoints.addAll(coords);
        }

        // 绘制 Polyline
        PolylineOptions polylineOptions = new PolylineOptions()
                .addAll(coords)
                .width(ROUTE_WIDTH)
                .color(BUS_COLOR);
        Polyline polyline = mAMap.addPolyline(polylineOptions);
        mPolylines.add(polyline);
        addRouteArrowPath(coords, R.drawable.arrow);

        for (LatLng coord : coords) {
            builderForBounds.include(coord);
        }
    }

    /**
     * Adds markers for the departure, pass and arrival stations and extends the bounds with each.
     * For lines judged to be subway lines, the label is blank, so only the icon is shown.
     */
    private void addBusStationMarkers(RouteBusLineItem busLine, LatLngBounds.Builder builderForBounds) {
        boolean isSubwayBusLine = isSubwayBusLine(busLine);

        // 起点
        if (busLine.getDepartureBusStation() != null
                && busLine.getDepartureBusStation().getLatLonPoint() != null) {
            String name = busLine.getDepartureBusStation().getBusStationName();
            LatLng pos = new LatLng(busLine.getDepartureBusStation().getLatLonPoint().getLatitude(),
                    busLine.getDepartureBusStation().getLatLonPoint().getLongitude());
            addBusStationMarker(pos, markerStationName(name, isSubwayBusLine));
            builderForBounds.include(pos);
        }

        // 途经站点
        if (busLine.getPassStations() != null) {
            for (BusStationItem station : busLine.getPassStations()) {
                if (station == null) {
                    continue;
                }
                if (station.getLatLonPoint() != null) {
                    String name = station.getBusStationName();
                    LatLng pos = new LatLng(station.getLatLonPoint().getLatitude(),
                            station.getLatLonPoint().getLongitude());
                    addBusStationMarker(pos, markerStationName(name, isSubwayBusLine));
                    builderForBounds.include(pos);
                }
            }
        }

        // 终点
        if (busLine.getArrivalBusStation() != null
                && busLine.getArrivalBusStation().getLatLonPoint() != null) {
            String name = busLine.getArrivalBusStation().getBusStationName();
            LatLng pos = new LatLng(busLine.getArrivalBusStation().getLatLonPoint().getLatitude(),
                    busLine.getArrivalBusStation().getLatLonPoint().getLongitude());
            addBusStationMarker(pos, markerStationName(name, isSubwayBusLine));
            builderForBounds.include(pos);
        }
    }

    /**
     * The line type decides first: a match with either of the first two constants gives true, and
     * a match with the third gives false. Otherwise the trimmed name is cut at its first bracket
     * and tested for the prefixes, or for a leading number followed by the pattern's suffix.
     */
    private boolean isSubwayBusLine(RouteBusLineItem busLine) {
        if (busLine == null) {
            return false;
        }
        String lineType = busLine.getBusLineType();
        String lineName = busLine.getBusLineName();
        if (lineType == null) {
            lineType = "";
        }
        if (lineName == null) {
            lineName = "";
        }

        if (lineType.contains(BUS_LINE_TYPE_METRO) || lineType.contains(BUS_LINE_TYPE_LIGHT_RAIL)) {
            return true;
        }
        if (lineType.contains(BUS_LINE_TYPE_BUS)) {
            return false;
        }

        String normalizedName = lineName.trim();
        // An ASCII bracket is looked for first, and a full-width one only if none is found. A
        // bracket at position 0 is not cut, so such a name is tested whole.
        int brackIndex = normalizedName.indexOf('(');
        if (brackIndex < 0) {
            brackIndex = normalizedName.indexOf('（');
        }
        if (brackIndex > 0) {
            normalizedName = normalizedName.substring(0, brackIndex);
        }
        return normalizedName.startsWith(BUS_LINE_TYPE_METRO)
                || normalizedName.startsWith(BUS_LINE_TYPE_LIGHT_RAIL)
                || normalizedName.matches("^\\d+号线.*");
    }

    /**
     * An empty name makes createBusStationIcon return the plain icon with no label.
     */
    private String markerStationName(String stationName, boolean isSubwayBusLine) {
        return isSubwayBusLine ? "" : stationName;
    }

    /**
     * Used only in log text. A missing station prints as the literal "null".
     */
    private String busStationName(BusStationItem station) {
        if (station == null) {
            return "null";
        }
        return safeText(station.getBusStationName());
    }

    /**
     * Turns null into an empty string for log output.
     */
    private String safeText(String value) {
        return value == null ? "" : value;
    }

    /**
     * Walking parts are dashed, in the walk color, with a walker marker at their first point. They
     * join mAllRoutePoints but never mBusRoutePoints.
     */
    private void drawWalkPolyline(List<LatLng> coords) {
        if (coords == null || coords.isEmpty()) {
            return;
        }

        mAllRoutePoints.addAll(coords);
        LogUtil.i(CLASS_NAME, "drawWalkPolyline: added " + coords.size() + " points to route, total=" + mAllRoutePoints.size());
        LatLng startPoint = coords.get(0);
        addWalkMarker(startPoint);
        mBoundsBuilder.include(startPoint);

        PolylineOptions polylineOptions = new PolylineOptions()
                .addAll(coords)
                .width(ROUTE_WIDTH)
                .color(WALK_COLOR)
                .setDottedLine(true);
        Polyline polyline = mAMap.addPolyline(polylineOptions);
        mPolylines.add(polyline);
        addRouteArrowPath(coords, R.drawable.arrow);

        LogUtil.i(CLASS_NAME, "drawWalkPolyline: added polyline with " + coords.size() + " points");

        // 更新 bounds
        for (LatLng coord : coords) {
            mBoundsBuilder.include(coord);
        }
    }

    /**
     * Fits the collected bounds with 100 px padding. Any exception from building the bounds or
     * moving the camera is logged and ignored.
     */
    private void animateCamera() {
        try {
            com.amap.api.maps.model.LatLngBounds bounds = mBoundsBuilder.build();
            mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        } catch (Exception e) {
            LogUtil.e(CLASS_NAME, "animateCamera", e);
        }
    }

    /**
     * 两点间距离（米）。
     */
    private double distanceBetween(double lat1, double lng1, double lat2, double lng2) {
        // Haversine distance on a sphere of radius 6,371,000 m. For example, 0.001° of latitude
        // apart gives about 111.2 m.
        double r = 6_371_000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return r * c;
    }

    /**
     * Stores a copy, so later changes to the caller's list do not move the arrows. Lists with
     * fewer than two points give no arrows.
     */
    private void addRouteArrowPath(@NonNull List<LatLng> points, int iconResId) {
        if (points == null || points.size() < 2) {
            return;
        }
        mRouteArrowPaths.add(new RouteArrowPath(new ArrayList<>(points), iconResId));
    }

    /**
     * Skips re-spacing when the zoom moved less than ROUTE_ARROW_ZOOM_STEP since the last
     * placement, unless nothing has been placed since the last clear.
     */
    private void refreshRouteArrowsForZoom(float zoom) {
        if (mRouteArrowPaths.isEmpty()) {
            return;
        }
        if (mLastRouteArrowZoom >= 0 && Math.abs(zoom - mLastRouteArrowZoom) < ROUTE_ARROW_ZOOM_STEP) {
            return;
        }
        refreshRouteArrows(zoom);
    }

    /**
     * Places arrows at the current camera zoom. drawBusPath calls it right after building the
     * route.
     */
    private void refreshRouteArrows() {
        if (mAMap == null || mRouteArrowPaths.isEmpty()) {
            return;
        }
        refreshRouteArrows(mAMap.getCameraPosition().zoom);
    }

    /**
     * The gap is the larger of the zoom-based spacing and total length / 600, so the count stays
     * near the limit on long routes. For example, 30 km at a 132 m spacing uses 132 m, while 100
     * km gives 166.7 m. Each path may use only what earlier paths left of the 600.
     */
    private void refreshRouteArrows(float zoom) {
        clearRouteArrowMarkers();
        double spacing = routeArrowGapMeters(zoom);
        double routeMeters = routeArrowMeters();
        double gapMeters = routeMeters > 0
                ? Math.max(spacing, routeMeters / ROUTE_ARROW_MAX_COUNT)
                : spacing;

        int total = 0;
        for (RouteArrowPath path : mRouteArrowPaths) {
            int remaining = ROUTE_ARROW_MAX_COUNT - total;
            if (remaining <= 0) {
                break;
            }
            total += addSparseRouteArrows(path.points, path.iconResId, gapMeters, remaining);
        }
        mLastRouteArrowZoom = zoom;
        LogUtil.i(CLASS_NAME, "refreshRouteArrows: added " + total + " arrows, zoom=" + zoom
                + ", gapMeters=" + gapMeters + ", routeMeters=" + routeMeters);
    }

    /**
     * Walks the path by cumulative distance. The first arrow target is edgeSkip + gap and each
     * later one is gap further. For example, with gap 100 and edgeSkip 12, a 150 m first piece
     * gets an arrow at 112 m, and the next target of 212 m falls on a later piece.
     */
    private int addSparseRouteArrows(@NonNull List<LatLng> points, int iconResId, double gapMeters, int maxCount) {
        if (mAMap == null || points == null || points.size() < 2 || maxCount <= 0) {
            return 0;
        }
        int added = 0;
        // One icon is built per path and shared by all of its arrows.
        BitmapDescriptor icon = createScaledBitmapDescriptorPx(
                iconResId, ROUTE_ARROW_ICON_PX);
        // Never more than half the gap; for example, a 20 m gap gives a 10 m edge skip.
        double edgeSkip = Math.min(ROUTE_ARROW_EDGE_SKIP_METERS, gapMeters / 2.0);
        double nextArrowDistance = edgeSkip + gapMeters;
        double accumulatedDistance = 0;
        for (int i = 1; i < points.size() && added < maxCount; i++) {
            LatLng start = points.get(i - 1);
            LatLng end = points.get(i);
            double length = distanceBetween(start.latitude, start.longitude, end.latitude, end.longitude);
            if (length <= 1.0) {
                continue;
            }
            double segmentStart = accumulatedDistance;
            double segmentEnd = accumulatedDistance + length;
            while (segmentEnd >= nextArrowDistance && added < maxCount) {
                double offsetInSegment = nextArrowDistance - segmentStart;
                // 距离路段末端过近时跳过该箭头
                if (length - offsetInSegment >= edgeSkip) {
                    double fraction = offsetInSegment / length;
                    LatLng arrowPoint = new LatLng(
                            start.latitude + (end.latitude - start.latitude) * fraction,
                            start.longitude + (end.longitude - start.longitude) * fraction);
                    Marker marker = mAMap.addMarker(new MarkerOptions()
                            .position(arrowPoint)
                            .icon(icon)
                            .anchor(0.5f, 0.5f)
                            .rotateAngle(routeArrowAngle(start, end))
                            .setFlat(true)
                            .zIndex(0.5f));
                    if (marker != null) {
                        marker.setFlat(true);
                        mRouteArrowMarkers.add(marker);
                        added++;
                    }
                }
                // A target skipped near a piece's end still advances, so spacing continues from
                // the skipped position.
                nextArrowDistance += gapMeters;
            }
            // Pieces of 1 m or less are skipped above, so their length is not counted here.
            accumulatedDistance = segmentEnd;
        }
        return added;
    }

    /**
     * Sums every recorded path, walking parts included, for the arrow-count limit.
     */
    private double routeArrowMeters() {
        double total = 0;
        for (RouteArrowPath path : mRouteArrowPaths) {
            total += pathMeters(path.points);
        }
        return total;
    }

    /**
     * Sum of haversine lengths of consecutive points. Fewer than two points give 0.
     */
    private double pathMeters(@NonNull List<LatLng> points) {
        double total = 0;
        if (points == null || points.size() < 2) {
            return total;
        }
        for (int i = 1; i < points.size(); i++) {
            LatLng start = points.get(i - 1);
            LatLng end = points.get(i);
            total += distanceBetween(start.latitude, start.longitude, end.latitude, end.longitude);
        }
        return total;
    }

    /**
     * Meters per pixel scale with the cosine of the latitude and halve with each zoom level. For
     * example, latitude 30 at zoom 16 gives about 2.07 m/px, so 64 px is about 132 m; at zoom 10
     * it is about 8.5 km. Anything under 20 m is raised to 20 m.
     */
    private double routeArrowGapMeters(float zoom) {
        LatLng target = mAMap != null && mAMap.getCameraPosition() != null
                ? mAMap.getCameraPosition().target : null;
        // Latitude 30 is used when the camera has no target.
        double latitude = target != null ? target.latitude : 30.0;
        double metersPerPixel = Math.cos(Math.toRadians(latitude)) * 156543.03392 / Math.pow(2, zoom);
        return Math.max(metersPerPixel * ROUTE_ARROW_SCREEN_GAP_PX, ROUTE_ARROW_MIN_GAP_METERS);
    }

    /**
     * Removes only the arrow markers. The arrow paths are kept so that arrows can be placed again.
     */
    private void clearRouteArrowMarkers() {
        for (Marker marker : mRouteArrowMarkers) {
            if (marker != null) {
                marker.remove();
            }
        }
        mRouteArrowMarkers.clear();
    }

    /**
     * Turns the compass bearing of a piece into a marker angle as 360 minus the bearing. For
     * example, due east (90) gives 270, and due north (0) gives 0.
     */
    private float routeArrowAngle(@NonNull LatLng start, @NonNull LatLng end) {
        float angle = (float) ((360.0
                - calculateBearing(start.latitude, start.longitude, end.latitude, end.longitude)) % 360.0);
        return angle < 0 ? angle + 360f : angle;
    }

    /**
     * Callers pass only non-null lists. Each point is copied into a map LatLng in order.
     */
    private List<LatLng> convertLatLonPoints(List<com.amap.api.services.core.LatLonPoint> points) {
        List<LatLng> result = new ArrayList<>();
        for (com.amap.api.services.core.LatLonPoint p : points) {
            result.add(new LatLng(p.getLatitude(), p.getLongitude()));
        }
        return result;
    }

    /**
     * Removes arrows, arrow paths, route lines, route markers and the location marker and circle.
     * Resetting mLastRouteArrowZoom makes the next zoom refresh run.
     */
    private void clearRouteOverlays() {
        clearRouteArrowMarkers();
        mRouteArrowPaths.clear();
        mLastRouteArrowZoom = -1f;
        for (Polyline p : mPolylines) {
            if (p != null) {
                p.remove();
            }
        }
        mPolylines.clear();
        for (Marker m : mMarkers) {
            if (m != null) {
                m.remove();
            }
        }
        mMarkers.clear();
        if (mLocationMarker != null) {
            mLocationMarker.remove();
            mLocationMarker = null;
        }
        if (mLocationCircle != null) {
            mLocationCircle.remove();
            mLocationCircle = null;
        }
    }

    /**
     * The walker icon is centered on the walk's first point.
     */
    private void addWalkMarker(LatLng position) {
        MarkerOptions markerOptions = new MarkerOptions()
                .position(position)
                .icon(createScaledBitmapDescriptor(R.drawable.amap_man, MARKER_ICON_DP))
                .anchor(0.5f, 0.5f);
        Marker marker = mAMap.addMarker(markerOptions);
        mMarkers.add(marker);
    }

    /**
     * Anchored at bottom center, so the bottom of the unscaled image sits on the start point.
     */
    private void addStartMarker(LatLng position) {
        MarkerOptions markerOptions = new MarkerOptions()
                .position(position)
                .icon(com.amap.api.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.amap_start))
                .anchor(0.5f, 1.0f);
        Marker marker = mAMap.addMarker(markerOptions);
        mMarkers.add(marker);
    }

    /**
     * Same anchor as the start marker, using the end image.
     */
    private void addEndMarker(LatLng position) {
        MarkerOptions markerOptions = new MarkerOptions()
                .position(position)
                .icon(com.amap.api.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.amap_end))
                .anchor(0.5f, 1.0f);
        Marker marker = mAMap.addMarker(markerOptions);
        mMarkers.add(marker);
    }

    /**
     * The vertical anchor comes from the built icon, so the bus icon, not its label, sits on the
     * station.
     */
    private void addBusStationMarker(LatLng position, String stationName) {
        StationIcon stationIcon = createBusStationIcon(stationName);
        MarkerOptions markerOptions = new MarkerOptions()
                .position(position)
                .icon(stationIcon.icon)
                .anchor(0.5f, stationIcon.anchorY)
                .title(stationName);
        Marker marker = mAMap.addMarker(markerOptions);
        mMarkers.add(marker);
    }

    /**
     * Draws the bus icon with a rounded label below it. anchorY puts the anchor at the icon's
     * center. For example, at density 3 the icon is 54 px, the margin 6 and a 24 px text gives a
     * 36 px label, so the height is 96 and anchorY is 27 / 96 ≈ 0.28.
     */
    private StationIcon createBusStationIcon(String stationName) {
        int iconResId = R.drawable.amap_bus;
        try {
            String labelText = shortStationName(stationName);
            if (labelText.length() == 0) {
                return new StationIcon(createScaledBitmapDescriptor(iconResId, MARKER_ICON_DP), 0.5f);
            }

            float density = mContext.getResources().getDisplayMetrics().density;
            int iconSize = Math.max(1, Math.round(MARKER_ICON_DP * density));
            int margin = Math.round(2f * density);
            int paddingX = Math.round(4f * density);
            int paddingY = Math.round(2f * density);

            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.parseColor("#222222"));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(STATION_LABEL_TEXT_DP * density);

            Rect textBounds = new Rect();
            textPaint.getTextBounds(labelText, 0, labelText.length(), textBounds);
            int labelWidth = Math.max(1, textBounds.width() + paddingX * 2);
            int labelHeight = Math.max(1, textBounds.height() + paddingY * 2);

            int width = Math.max(iconSize, labelWidth);
            int height = iconSize + margin + labelHeight;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            Drawable drawable = mContext.getResources().getDrawable(iconResId);
            int iconLeft = (width - iconSize) / 2;
            drawable.setBounds(iconLeft, 0, iconLeft + iconSize, iconSize);
            drawable.draw(canvas);

            int labelLeft = (width - labelWidth) / 2;
            int labelTop = iconSize + margin;
            RectF labelRect = new RectF(
                    labelLeft,
                    labelTop,
                    labelLeft + labelWidth,
                    labelTop + labelHeight);

            Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backgroundPaint.setColor(0xCCFFFFFF);
            canvas.drawRoundRect(labelRect, 3f * density, 3f * density, backgroundPaint);

            Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(Math.max(1f, density));
            borderPaint.setColor(0x55888888);
            canvas.drawRoundRect(labelRect, 3f * density, 3f * density, borderPaint);

            // textBounds.top is negative, so subtracting it moves the baseline down until the
            // text's top sits paddingY below the label's top.
            float textY = labelTop + paddingY - textBounds.top;
            canvas.drawText(labelText, width / 2f, textY, textPaint);

            return new StationIcon(BitmapDescriptorFactory.fromBitmap(bitmap), (iconSize / 2f) / height);
        } catch (Exception e) {
            LogUtil.e(CLASS_NAME, "createBusStationIcon error", e);
            // On any drawing error the plain scaled icon is used, with a centered anchor.
            return new StationIcon(createScaledBitmapDescriptor(iconResId, MARKER_ICON_DP), 0.5f);
        }
    }

    /**
     * Trims the name and cuts anything over 10 characters to 10 plus "...". For example, a
     * 14-character name shows as 13 characters. Null gives an empty label.
     */
    private String shortStationName(String stationName) {
        if (stationName == null) {
            return "";
        }
        String text = stationName.trim();
        if (text.length() <= STATION_LABEL_MAX_LEN) {
            return text;
        }
        return text.substring(0, STATION_LABEL_MAX_LEN) + "...";
    }

    /**
     * Carries the icon and the vertical anchor that matches its layout.
     */
    private static class StationIcon {
        final BitmapDescriptor icon;
        final float anchorY;

        StationIcon(BitmapDescriptor icon, float anchorY) {
            this.icon = icon;
            this.anchorY = anchorY;
        }
    }

    /**
     * Does not ask for permission. Location starts only if it has already been granted, and each
     * onResume checks again.
     */
    private void checkLocationPermissionAndStart() {
        if (mContext == null) {
            return;
        }
        hasLocationPermission = checkLocationPermission(mContext);
        LogUtil.i(CLASS_NAME, "checkLocationPermissionAndStart: hasLocationPermission=" + hasLocationPermission);
        if (hasLocationPermission) {
            startLocation();
        }
    }

    /**
     * Either fine or coarse location permission is enough.
     */
    private boolean checkLocationPermission(Context context) {
        int fineLocationPermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationPermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return fineLocationPermission == PackageManager.PERMISSION_GRANTED
                || coarseLocationPermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Builds the client once (high accuracy, 2 s interval, GPS first) and reuses it. Enabling
     * background location is tried separately, so a failure there still lets foreground location
     * start. startLocation is skipped while the client is already running.
     */
    private void startLocation() {
        if (mContext == null || disposed) {
            return;
        }

        try {
            if (mLocationClient == null) {
                mLocationClient = new AMapLocationClient(mContext);
                mLocationOption = new AMapLocationClientOption();
                mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                mLocationOption.setNeedAddress(false);
                mLocationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Transport);
                mLocationOption.setInterval(2000);
                mLocationOption.setGpsFirst(true);
                mLocationOption.setSensorEnable(true);
                mLocationClient.setLocationOption(mLocationOption);
                mLocationClient.setLocationListener(this);
            }

            if (!mBackgroundLocationEnabled) {
                try {
                    mLocationClient.enableBackgroundLocation(
                            TRANSIT_LOCATION_NOTIFICATION_ID,
                            NaviKeepAliveUtils.buildNotification(mContext.getApplicationContext()));
                    mBackgroundLocationEnabled = true;
                    LogUtil.i(CLASS_NAME, "startLocation: 高德后台定位能力已开启");
                } catch (Throwable e) {
                    LogUtil.e(CLASS_NAME, "startLocation enableBackgroundLocation", e);
                }
            }

            if (!isLocationClientStarted()) {
                mLocationClient.startLocation();
                LogUtil.i(CLASS_NAME, "startLocation: 定位已启动, backgroundEnabled=" + mBackgroundLocationEnabled);
            }
        } catch (Throwable e) {
            LogUtil.e(CLASS_NAME, "startLocation error", e);
        }
    }

    /**
     * Error fixes are only logged. A good fix updates the stored position and bearing, then the
     * marker, the guide line and the direction data, and finally reports the coordinates to
     * Flutter on the main thread.
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (amapLocation == null) {
            return;
        }

        if (disposed) {
            LogUtil.i(CLASS_NAME, "onLocationChanged: 已销毁，忽略定位回调");
            return;
        }

        if (amapLocation.getErrorCode() != 0) {
            logLocationError(amapLocation);
            return;
        }
        // The first good fix after an error logs the recovery and resets the throttle, so a later
        // error is logged at once.
        if (mLastLocationErrorCode != 0) {
            LogUtil.i(CLASS_NAME, "onLocationChanged: 定位已恢复, previousErrorCode="
                    + mLastLocationErrorCode
                    + ", suppressed=" + mSuppressedLocationErrorCount);
            resetLocationErrorLogState();
        }

        double latitude = amapLocation.getLatitude();
        double longitude = amapLocation.getLongitude();

        float bearing = amapLocation.getBearing();
        mLastUserLat = latitude;
        mLastUserLng = longitude;
        // A bearing outside [0, 360) keeps the previous one.
        if (bearing >= 0 && bearing < 360) {
            mLastUserBearing = bearing;
        }

        updateLocation(latitude, longitude);
        updateDestinationGuidePolyline();
        sendDestinationDirectionGuideChanged();

        // 回调给 Flutter
        if (mMethodChannel != null) {
            final Map<String, Object> data = new HashMap<>();
            data.put("latitude", latitude);
            data.put("longitude", longitude);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!disposed && mMethodChannel != null) {
                    mMethodChannel.invokeMethod("onLocationChanged", data);
                }
            });
        }
    }

    // ==================== 目的地引导线 ====================

    private void setWalkingDestinationLatLng(double latitude, double longitude) {
        // The pair (0, 0) is treated as a request to clear the destination.
        if (latitude == 0 && longitude == 0) {
            clearWalkingDestination();
            return;
        }
        mGuideLineDestination = new LatLng(latitude, longitude);
        mHasGuideLineDestination = true;
        updateDestinationGuidePolyline();
    }

    /**
     * Removes the guide line. The destination value is kept but no longer used until a new one is
     * set.
     */
    private void clearWalkingDestination() {
        mHasGuideLineDestination = false;
        for (Polyline polyline : mDestinationGuidePolylines) {
            if (polyline != null) {
                polyline.remove();
            }
        }
        mDestinationGuidePolylines.clear();
    }

    /**
     * Replaces the guide line with a 3 px red geodesic line from the last fix to the destination.
     * Nothing is drawn before the first fix.
     */
    private void updateDestinationGuidePolyline() {
        if (!mHasGuideLineDestination || (mLastUserLat == 0 && mLastUserLng == 0) || mAMap == null) {
            return;
        }

        // 清除旧的引导线
        for (Polyline polyline : mDestinationGuidePolylines) {
            if (polyline != null) {
                polyline.remove();
            }
        }
        mDestinationGuidePolylines.clear();

        // 添加新的引导线（红色实线）
        LatLng userLoc = new LatLng(mLastUserLat, mLastUserLng);
        PolylineOptions options = new PolylineOptions()
                .add(userLoc, mGuideLineDestination)
                .width(3f)
                .color(Color.rgb(255, 51, 51))
                .geodesic(true)
                .setDottedLine(false);
        Polyline p = mAMap.addPolyline(options);
        if (p != null) {
            mDestinationGuidePolylines.add(p);
        }
    }

    /**
     * Initial great-circle bearing in degrees within [0, 360). For example, from (0, 0) to (0, 1)
     * it returns 90.
     */
    private double calculateBearing(double lat1, double lon1, double lat2, double lon2) {
        double dLon = Math.toRadians(lon2 - lon1);
        double lat1Rad = Math.toRadians(lat1);
        double lat2Rad = Math.toRadians(lat2);
        double y = Math.sin(dLon) * Math.cos(lat2Rad);
        double x = Math.cos(lat1Rad) * Math.sin(lat2Rad)
                - Math.sin(lat1Rad) * Math.cos(lat2Rad) * Math.cos(dLon);
        double brng = Math.toDegrees(Math.atan2(y, x));
        return (brng + 360) % 360;
    }

    /**
     * Returns null until there is a destination, a fix and a valid heading. The
     * bearing-minus-heading difference is wrapped into [-180, 180]. For example, bearing 10 and
     * heading 350 give -340, which wraps to 20, so the offset is 20 and isAligned is false; 15 or
     * less counts as aligned.
     */
    private Map<String, Object> calculateDestinationDirectionGuideData() {
        if (!mHasGuideLineDestination || mGuideLineDestination == null) {
            return null;
        }
        if (mLastUserLat == 0 && mLastUserLng == 0) {
            return null;
        }

        float userHeading = getEffectiveUserHeading();
        if (userHeading < 0 || userHeading >= 360) {
            return null;
        }

        double bearings = calculateBearing(mLastUserLat, mLastUserLng,
                mGuideLineDestination.latitude, mGuideLineDestination.longitude);
        double headingDiff = bearings - userHeading;
        while (headingDiff > 180) {
            headingDiff -= 360;
        }
        while (headingDiff < -180) {
            headingDiff += 360;
        }

        double offset = Math.abs(headingDiff);
        boolean isAligned = offset <= 15;

        Map<String, Object> data = new HashMap<>();
        data.put("isAligned", isAligned);
        data.put("offset", (int) Math.round(offset));
        data.put("bearing", bearings);
        data.put("heading", (double) userHeading);
        return data;
    }

    /**
     * Registers once, using the rotation vector sensor or, if it is absent, the geomagnetic one.
     * Without either sensor the heading stays at the GPS bearing.
     */
    private void startHeadingSensor() {
        if (mContext == null || mHeadingSensorRegistered) {
            return;
        }
        try {
            if (mSensorManager == null) {
                mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            }
            if (mSensorManager == null) {
                return;
            }
            if (mRotationSensor == null) {
                mRotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                if (mRotationSensor == null) {
                    mRotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
                }
            }
            if (mRotationSensor != null) {
                mSensorManager.registerListener(this, mRotationSensor, SensorManager.SENSOR_DELAY_UI);
                mHeadingSensorRegistered = true;
                LogUtil.i(CLASS_NAME, "startHeadingSensor: 设备罗盘已启动");
            }
        } catch (Exception e) {
            LogUtil.e(CLASS_NAME, "startHeadingSensor error", e);
        }
    }

    /**
     * Unregisters this listener only if it was registered, so repeated calls from onPause and
     * teardown are harmless.
     */
    private void stopHeadingSensor() {
        if (mSensorManager != null && mHeadingSensorRegistered) {
            mSensorManager.unregisterListener(this);
            mHeadingSensorRegistered = false;
            LogUtil.i(CLASS_NAME, "stopHeadingSensor: 设备罗盘已停止");
        }
    }

    /**
     * Converts the rotation vector to an azimuth in [0, 360); for example, -45 becomes 315. A
     * change smaller than 1° from the stored value is ignored, which limits marker and channel
     * updates.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (disposed || event == null || event.values == null) {
            return;
        }
        if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR
                && event.sensor.getType() != Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR) {
            return;
        }

        float[] rotationMatrix = new float[9];
        float[] orientation = new float[3];
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        SensorManager.getOrientation(rotationMatrix, orientation);

        float azimuth = (float) Math.toDegrees(orientation[0]);
        azimuth = (azimuth + 360f) % 360f;

        if (mDeviceHeading >= 0 && Math.abs(azimuth - mDeviceHeading) < 1.0f) {
            return;
        }
        mDeviceHeading = azimuth;

        refreshLocationMarkerRotation();
        sendDestinationDirectionGuideChanged();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // 精度变化暂时不需要处理
    }

    /**
     * Java's % keeps the sign, so a negative result gets 360 added. For example, -90 gives 270,
     * and 450 gives 90.
     */
    private float normalizeRotateAngle(float angle) {
        angle %= 360f;
        return angle < 0 ? angle + 360f : angle;
    }

}
