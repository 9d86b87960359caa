package com.eldedor.xbr.xbr_gaode_navi_amap.navi.utils;

import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

public class NaviUtil {
    /**
     * [[lat, lng], ...] 转为导航坐标；缺值的点跳过，结果不为 null。
     */
    public static List<NaviLatLng> coverPoint(List<Double[]> points) {
        List<NaviLatLng> list = new ArrayList<>();
        if (points == null) {
            return list;
        }
        for (Double[] point : points) {
            if (point != null && point.length >= 2 && point[0] != null && point[1] != null) {
                list.add(new NaviLatLng(point[0], point[1]));
            }
        }
        return list;
    }
}
