/*
 * Holds the most recent public transit route search results in static fields, so every caller in
 * the process shares one copy. saveBusPaths replaces the path list and the search start and end
 * points, and resets the selection to the first path. Readers then use getBusPaths, getBusPath or
 * getSelectedBusPath, and setSelectedBusPathIndex can move the selection. A bounds check in
 * getBusPath makes any out-of-range index read as null rather than throw. clear empties the list
 * and the selection but keeps the last start and end points.
 */
package com.eldedor.xbr.xbr_gaode_navi_amap.search;

import android.util.Log;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusPathV2;
import com.amap.api.services.route.BusStepV2;
import com.amap.api.services.route.RouteBusLineItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 公交/地铁路线缓存
 */
public class TransitRouteCache {
    private static final String TAG = "TransitRouteCache";
    
    /**
     * The cache owns this list. getBusPaths returns this same instance, so anything a caller holds
     * from it changes on the next save or clear. addAll copies element references, so later edits
     * to the caller's own list do not reach the cache.
     */
    private static List<BusPathV2> busPathList = new ArrayList<>();
    /**
     * This index is never checked against the list size when it is set. Readers go through
     * getBusPath, which turns a stale or invalid index into null.
     */
    private static int selectedBusPathIndex = 0;
    private static LatLonPoint searchStartPoint = null;
    private static LatLonPoint searchEndPoint = null;
    
    /**
     * 保存公交路线列表
     */
    public static void saveBusPaths(List<BusPathV2> paths) {
        // Because this overload passes null endpoints, it also wipes any start and end points
        // saved earlier.
        saveBusPaths(paths, null, null);
    }
    
    /**
     * 保存公交路线列表（包含搜索的起终点）
     */
    public static void saveBusPaths(List<BusPathV2> paths, LatLonPoint startPoint, LatLonPoint endPoint) {
        // The reset happens before the null check. Passing null therefore leaves an empty list,
        // selection 0, and whatever endpoints were passed.
        busPathList.clear();
        selectedBusPathIndex = 0;
        searchStartPoint = startPoint;
        searchEndPoint = endPoint;
        // Only logging follows the addAll. The nested loop reads each path's steps, walk segment,
        // entrance, exit and first bus line, and changes nothing that is stored.
        if (paths != null) {
            busPathList.addAll(paths);
            android.util.Log.d(TAG, "saveBusPaths: saved " + paths.size() + " bus paths");
            android.util.Log.d(TAG, "searchStartPoint: " + (startPoint != null ? 
                "(" + startPoint.getLatitude() + "," + startPoint.getLongitude() + ")" : "null"));
            android.util.Log.d(TAG, "searchEndPoint: " + (endPoint != null ? 
                "(" + endPoint.getLatitude() + "," + endPoint.getLongitude() + ")" : "null"));
            
            // 调试：打印每条路线的详细信息
            for (int i = 0; i < paths.size(); i++) {
                BusPathV2 path = paths.get(i);
                android.util.Log.d(TAG, "Path " + i + ": steps=" + (path.getSteps() != null ? path.getSteps().size() : 0));
                if (path.getSteps() != null) {
                    for (int j = 0; j < path.getSteps().size(); j++) {
                        BusStepV2 step = path.getSteps().get(j);
                        android.util.Log.d(TAG, "  Step " + j + ": walk=" + (step.getWalk() != null) + 
                            ", busLines=" + (step.getBusLines() != null ? step.getBusLines().size() : 0));
                        if (step.getWalk() != null && step.getWalk().getSteps() != null) {
                            android.util.Log.d(TAG, "    Walk steps: " + step.getWalk().getSteps().size());
                            android.util.Log.d(TAG, "    Walk polyline: " + 
                                (step.getWalk().getPolyline() != null ? step.getWalk().getPolyline().size() : 0));
                            android.util.Log.d(TAG, "    Walk distance: " + step.getWalk().getDistance());
                        }
                        if (step.getEntrance() != null) {
                            android.util.Log.d(TAG, "    Entrance: " + step.getEntrance().getName() + 
                                ", location: " + (step.getEntrance().getLatLonPoint() != null ? "exists" : "null"));
                        }
                        if (step.getExit() != null) {
                            android.util.Log.d(TAG, "    Exit: " + step.getExit().getName() + 
                                ", location: " + (step.getExit().getLatLonPoint() != null ? "exists" : "null"));
                        }
                        if (step.getBusLines() != null && !step.getBusLines().isEmpty()) {
                            // Only the first bus line of a step is logged, even when the step
                            // offers several alternatives.
                            RouteBusLineItem busLine = step.getBusLines().get(0);
                            android.util.Log.d(TAG, "    BusLine polyline: " + 
                                (busLine.getPolyline() != null ? busLine.getPolyline().size() : 0));
                            android.util.Log.d(TAG, "    BusLine passStations: " + 
                                (busLine.getPassStations() != null ? busLine.getPassStations().size() : 0));
                            android.util.Log.d(TAG, "    BusLine departure: " + 
                                (busLine.getDepartureBusStation() != null ? busLine.getDepartureBusStation().getBusStationName() : "null"));
                            android.util.Log.d(TAG, "    BusLine arrival: " + 
                                (busLine.getArrivalBusStation() != null ? busLine.getArrivalBusStation().getBusStationName() : "null"));
                        }
                    }
                }
            }
        }
    }
    
    /**
     * 获取搜索起点
     */
    public static LatLonPoint getSearchStartPoint() {
        return searchStartPoint;
    }
    
    /**
     * 获取搜索终点
     */
    public static LatLonPoint getSearchEndPoint() {
        return searchEndPoint;
    }
    
    /**
     * 获取公交路线列表
     */
    public static List<BusPathV2> getBusPaths() {
        return busPathList;
    }
    
    /**
     * 获取指定索引的公交路线
     */
    public static BusPathV2 getBusPath(int index) {
        // For example, with 3 cached paths, index 2 returns the last path, while 3 or -1 returns
        // null instead of throwing.
        if (index >= 0 && index < busPathList.size()) {
            return busPathList.get(index);
        }
        return null;
    }
    
    /**
     * 获取当前选中的公交路线
     */
    public static BusPathV2 getSelectedBusPath() {
        return getBusPath(selectedBusPathIndex);
    }
    
    /**
     * 设置选中的公交路线索引
     */
    public static void setSelectedBusPathIndex(int index) {
        // Any int is accepted. If the index is out of range, getSelectedBusPath returns null until
        // a valid index is set or saveBusPaths resets it to 0.
        selectedBusPathIndex = index;
        android.util.Log.d(TAG, "setSelectedBusPathIndex: " + index);
    }
    
    /**
     * 获取选中的公交路线索引
     */
    public static int getSelectedBusPathIndex() {
        return selectedBusPathIndex;
    }
    
    /**
     * 清空缓存
     */
    public static void clear() {
        // The search start and end points are not reset here, so getSearchStartPoint and
        // getSearchEndPoint keep returning the values from the last save.
        busPathList.clear();
        selectedBusPathIndex = 0;
        android.util.Log.d(TAG, "clear: cleared");
    }
}
