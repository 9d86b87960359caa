package com.eldedor.xbr.xbr_gaode_navi_amap.location.keep_alive_service.utils;

import com.amap.api.location.AMapLocation;

import java.util.HashMap;
import java.util.Map;

public class LocationUtil {
    /**
     * 定位结果转为可修改的 Map，调用方可再加字段（如 pluginKey）。
     */
    public static Map<String, Object> buildLocationResultMap(AMapLocation location) {
        Map<String, Object> result = new HashMap<>();
        result.put("latitude", location.getLatitude());
        result.put("longitude", location.getLongitude());
        result.put("accuracy", location.getAccuracy());
        result.put("altitude", location.getAltitude());
        result.put("bearing", location.getBearing());
        result.put("speed", location.getSpeed());
        result.put("time", location.getTime());
        result.put("provider", location.getProvider());
        result.put("locationType", location.getLocationType());
        result.put("satellites", location.getSatellites());
        result.put("errorCode", location.getErrorCode());
        result.put("errorInfo", location.getErrorInfo());
        return result;
    }
}
