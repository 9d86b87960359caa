package com.eldedor.xbr.xbr_gaode_navi_amap.search;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * 搜索方法：参数交给 AmapSearchClient，结果在主线程回复（rcode 1000 为成功，其余为错误，code 为 rcode）。
 * 坐标参数形如 {latitude, longitude}；未带参考位置的搜索使用地图最近一次定位。
 */
public class XbrAMapSearchPlugin {
    private static volatile LatLonPoint latestMapLocation;

    private final AmapSearchClient client;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public XbrAMapSearchPlugin(Context context) {
        client = new AmapSearchClient(context);
    }

    /**
     * 地图定位回调时同步最新位置。
     */
    public static void updateLatestMapLocation(double lat, double lng, float accuracy, int locationType, int satellites) {
        latestMapLocation = new LatLonPoint(lat, lng);
    }

    /**
     * 处理搜索方法，不是搜索方法时返回 false。
     */
    public boolean onMethodCall(MethodCall call, MethodChannel.Result result) {
        SearchBack back = (rcode, body) -> mainHandler.post(() -> {
            if (rcode == 1000) {
                result.success(body);
            } else {
                result.error(String.valueOf(rcode), "AMap search failed", body);
            }
        });
        switch (call.method) {
            case "keywordsSearch":
                client.keywordsSearch(call.argument("keywords"), call.argument("city"),
                        intArg(call, "pageNum", 1), intArg(call, "pageSize", 20), pointArg(call, "location"), back);
                return true;
            case "boundSearch":
                client.boundSearch(pointArg(call, "center"), call.argument("keywords"),
                        intArg(call, "radius", 1000), intArg(call, "pageNum", 1), intArg(call, "pageSize", 20), back);
                return true;
            case "inputTips":
                client.inputTips(call.argument("keywords"), call.argument("city"), pointArg(call, "location"), back);
                return true;
            case "getBusLineById":
                client.getBusLineById(call.argument("uid"), call.argument("city"), back);
                return true;
            case "getPOIById":
                client.getPOIById(call.argument("uid"), back);
                return true;
            case "routeSearch":
                client.routeSearch(pointsArg(call), call.argument("strategy"), call.argument("showFields"),
                        Boolean.TRUE.equals(call.argument("onlyOneResult")),
                        Boolean.TRUE.equals(call.argument("isResultSimplified")), back);
                return true;
            case "transitRouteSearch":
                client.transitRouteSearch(pointsArg(call), call.argument("strategy"), call.argument("city"),
                        call.argument("avoidpolygons"), Boolean.TRUE.equals(call.argument("onlyOneResult")), back);
                return true;
            default:
                return false;
        }
    }

    private static int intArg(MethodCall call, String key, int fallback) {
        Number value = call.argument(key);
        return value == null ? fallback : value.intValue();
    }

    private static LatLonPoint pointArg(MethodCall call, String key) {
        Map<String, Object> point = call.argument(key);
        if (point == null) {
            return latestMapLocation;
        }
        return toPoint(point);
    }

    /** points: [{latitude, longitude}, ...]，取首尾两点为起终点。 */
    private static List<LatLonPoint> pointsArg(MethodCall call) {
        List<Map<String, Object>> points = call.argument("points");
        List<LatLonPoint> list = new ArrayList<>();
        if (points != null) {
            for (Map<String, Object> point : points) {
                list.add(toPoint(point));
            }
        }
        return list;
    }

    private static LatLonPoint toPoint(Map<String, Object> point) {
        return new LatLonPoint(((Number) point.get("latitude")).doubleValue(), ((Number) point.get("longitude")).doubleValue());
    }
}
