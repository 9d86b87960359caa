package com.eldedor.xbr.xbr_gaode_navi_amap.search.utils;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class LatLngUtil {
    /**
     * 坐标串："lng,lat;lng,lat"，空列表得 ""。
     */
    public static String objListJoin(List<LatLonPoint> points) {
        StringBuilder sb = new StringBuilder();
        if (points == null) {
            return "";
        }
        for (LatLonPoint point : points) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(point.getLongitude()).append(',').append(point.getLatitude());
        }
        return sb.toString();
    }
}
