package com.eldedor.xbr.xbr_gaode_navi_amap;

import android.content.Context;

import com.amap.api.services.core.ServiceSettings;
import com.amap.apis.utils.core.api.AMapUtilCoreApi;
import com.eldedor.xbr.xbr_gaode_navi_amap.search.XbrAMapSearchPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * 高德地图插件入口：方法通道 "xbr_gaode_navi_amap" 上的搜索方法交给 XbrAMapSearchPlugin。
 * 系统属性 amap.search.host（"host:port"）存在时，搜索服务的请求都发往该地址（HTTP）。
 */
public class XbrGaodeNaviAmapPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    public static final String METHOD_CHANNEL = "xbr_gaode_navi_amap";

    private MethodChannel channel;
    private XbrAMapSearchPlugin searchPlugin;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        Context appContext = binding.getApplicationContext();
        // 隐私合规：先告知并同意，搜索服务才可用
        ServiceSettings.updatePrivacyShow(appContext, true, true);
        ServiceSettings.updatePrivacyAgree(appContext, true);
        String searchHost = System.getProperty("amap.search.host");
        if (searchHost != null && !searchHost.isEmpty()) {
            ServiceSettings.getInstance().setProtocol(ServiceSettings.HTTP);
            AMapUtilCoreApi.setNetProxy((host, path) -> searchHost);
        }
        searchPlugin = new XbrAMapSearchPlugin(appContext);
        channel = new MethodChannel(binding.getBinaryMessenger(), METHOD_CHANNEL);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (!searchPlugin.onMethodCall(call, result)) {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    }

    @Override
    public void onDetachedFromActivity() {
    }
}
