package com.eldedor.xbr.xbr_gaode_navi_amap;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.amap.api.services.core.ServiceSettings;
import com.amap.apis.utils.core.api.AMapUtilCoreApi;
import com.eldedor.xbr.xbr_gaode_navi_amap.amap.LHAMapNaviPlatformViewFactory;
import com.eldedor.xbr.xbr_gaode_navi_amap.amap.LHAMapPlatformViewFactory;
import com.eldedor.xbr.xbr_gaode_navi_amap.amap.LHAMapTransitRoutePlatformViewFactory;
import com.eldedor.xbr.xbr_gaode_navi_amap.location.AppKeepAliveService;
import com.eldedor.xbr.xbr_gaode_navi_amap.navi.ForegroundServiceHelper;
import com.eldedor.xbr.xbr_gaode_navi_amap.navi.XbrAMapNaviPlugin;
import com.eldedor.xbr.xbr_gaode_navi_amap.search.WalkRouteCache;
import com.eldedor.xbr.xbr_gaode_navi_amap.search.XbrAMapSearchPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * 高德地图插件入口：方法通道 "xbr_gaode_navi_amap" 上的搜索方法交给 XbrAMapSearchPlugin，其余交给
 * XbrAMapNaviPlugin；事件通道 "xbr_gaode_navi_amap/events"；三种地图 View：LHAMapWidget、
 * LHAMapTransitRouteWidget、LHAMapNaviWidget。地图 View 跟随宿主 Activity 的生命周期。
 * 后台定位：startBackgroundLocation {intervalMs} / stopBackgroundLocation，每次定位（带 pluginKey
 * "xbr_gaode_background_location"）原样发到事件通道。
 * 系统属性 amap.search.host（"host:port"）存在时，搜索服务的请求都发往该地址。
 */
public class XbrGaodeNaviAmapPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler,
        LifecycleOwner, Application.ActivityLifecycleCallbacks {
    public static final String METHOD_CHANNEL = "xbr_gaode_navi_amap";
    public static final String EVENT_CHANNEL = "xbr_gaode_navi_amap/events";
    public static final String MAP_VIEW = "LHAMapWidget";
    public static final String TRANSIT_ROUTE_VIEW = "LHAMapTransitRouteWidget";
    public static final String NAVI_VIEW = "LHAMapNaviWidget";

    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private MethodChannel channel;
    private EventChannel eventChannel;
    private XbrAMapSearchPlugin searchPlugin;
    private XbrAMapNaviPlugin naviPlugin;
    private Activity activity;
    private Context appContext;
    private EventChannel.EventSink eventSink;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        appContext = binding.getApplicationContext();
        // 隐私合规：先告知并同意，搜索服务才可用
        ServiceSettings.updatePrivacyShow(appContext, true, true);
        ServiceSettings.updatePrivacyAgree(appContext, true);
        String searchHost = System.getProperty("amap.search.host");
        if (searchHost != null && !searchHost.isEmpty()) {
            AMapUtilCoreApi.setNetProxy((host, path) -> searchHost);
        }
        searchPlugin = new XbrAMapSearchPlugin(appContext);
        naviPlugin = new XbrAMapNaviPlugin(appContext);

        LHAMapPlatformViewFactory mapFactory = new LHAMapPlatformViewFactory(binding.getBinaryMessenger(), this::getLifecycle);
        LHAMapTransitRoutePlatformViewFactory transitFactory =
                new LHAMapTransitRoutePlatformViewFactory(binding.getBinaryMessenger(), this::getLifecycle);
        LHAMapNaviPlatformViewFactory naviFactory =
                new LHAMapNaviPlatformViewFactory(binding.getBinaryMessenger(), this::getLifecycle, naviPlugin);
        naviPlugin.setLHAMapPlatformViewFactory(mapFactory);
        naviPlugin.setLHAMapTransitRoutePlatformViewFactory(transitFactory);
        naviPlugin.setLHAMapNaviPlatformViewFactory(naviFactory);
        binding.getPlatformViewRegistry().registerViewFactory(MAP_VIEW, mapFactory);
        binding.getPlatformViewRegistry().registerViewFactory(TRANSIT_ROUTE_VIEW, transitFactory);
        binding.getPlatformViewRegistry().registerViewFactory(NAVI_VIEW, naviFactory);

        channel = new MethodChannel(binding.getBinaryMessenger(), METHOD_CHANNEL);
        channel.setMethodCallHandler(this);
        eventChannel = new EventChannel(binding.getBinaryMessenger(), EVENT_CHANNEL);
        // 导航插件处理事件流；同一个 sink 也转发后台定位结果
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                eventSink = events;
                naviPlugin.onListen(arguments, events);
            }

            @Override
            public void onCancel(Object arguments) {
                eventSink = null;
                naviPlugin.onCancel(arguments);
            }
        });
        AppKeepAliveService.sinkHolder = new AppKeepAliveService.SinkHolder();
        AppKeepAliveService.sinkHolder.set(data -> {
            if (eventSink != null) {
                eventSink.success(data);
            }
        });
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (searchPlugin.onMethodCall(call, result)) {
            return;
        }
        if ("startBackgroundLocation".equals(call.method)) {
            Number interval = call.argument("intervalMs");
            Intent intent = new Intent(appContext, AppKeepAliveService.class);
            if (interval != null) {
                intent.putExtra(AppKeepAliveService.EXTRA_INTERVAL_MS, interval.longValue());
            }
            ContextCompat.startForegroundService(appContext, intent);
            result.success("SUCCESS");
        } else if ("stopBackgroundLocation".equals(call.method)) {
            appContext.stopService(new Intent(appContext, AppKeepAliveService.class));
            result.success("SUCCESS");
        } else {
            naviPlugin.onMethodCall(call, result);
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
        WalkRouteCache.clear();
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
        activity.getApplication().registerActivityLifecycleCallbacks(this);
        // 挂上时 Activity 正在 onCreate
        lifecycle.setCurrentState(Lifecycle.State.CREATED);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        if (activity != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            activity = null;
        }
        naviPlugin.onActivityDetached();
    }

    private void moveTo(Activity which, Lifecycle.State state) {
        if (which == activity) {
            lifecycle.setCurrentState(state);
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity a, Bundle state) {
        moveTo(a, Lifecycle.State.CREATED);
    }

    @Override
    public void onActivityStarted(@NonNull Activity a) {
        moveTo(a, Lifecycle.State.STARTED);
        if (a == activity) {
            ForegroundServiceHelper.setAppInForeground(true);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity a) {
        moveTo(a, Lifecycle.State.RESUMED);
    }

    @Override
    public void onActivityPaused(@NonNull Activity a) {
        moveTo(a, Lifecycle.State.STARTED);
    }

    @Override
    public void onActivityStopped(@NonNull Activity a) {
        moveTo(a, Lifecycle.State.CREATED);
        if (a == activity) {
            ForegroundServiceHelper.setAppInForeground(false);
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity a, @NonNull Bundle state) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity a) {
        moveTo(a, Lifecycle.State.DESTROYED);
    }
}
