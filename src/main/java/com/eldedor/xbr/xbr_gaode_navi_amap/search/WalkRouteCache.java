/*
 * Caches walking-route state in static fields shared across the process, in two parts. The first
 * is the WalkPath list from a route search, together with per-route guide segments and a selected
 * route index. The second is navigation state: either an AMapNaviPathGroup with the start and end
 * coordinates it was planned for, or a flag saying the route now lives in the navigation engine.
 * saveNaviPathGroup and markEngineWalkRoutePlanned switch between these two navigation states.
 * hasMatchingNaviPathGroup and shouldIgnoreEndPoiId decide reuse by comparing new coordinates with
 * the saved ones within a 5 m tolerance, using a haversine distance.
 */
package com.eldedor.xbr.xbr_gaode_navi_amap.search;

import android.util.Log;

import com.amap.api.navi.model.AMapNaviPathGroup;
import com.amap.api.services.route.WalkPath;

import java.util.ArrayList;
import java.util.List;

/**
 * 步行路线缓存。
 */
public class WalkRouteCache {

    private static final String TAG = "WalkRouteCache";

    // 起终点坐标匹配容差（米）
    private static final double ENDPOINT_MATCH_TOLERANCE_METERS = 5.0;

    private static List<WalkPath> walkPathList = new ArrayList<>();
    private static AMapNaviPathGroup naviPathGroup = null;
    private static double naviStartLat = 0.0;
    private static double naviStartLng = 0.0;
    private static double naviEndLat = 0.0;
    private static double naviEndLng = 0.0;
    /**
     * This flag guards the four coordinate fields, which start at 0.0. Without it, a request near
     * latitude 0, longitude 0 could match endpoints that were never saved.
     */
    private static boolean hasNaviEndpoint = false;
    /**
     * This flag counts only together with a saved endpoint, and only when the end coordinate given
     * to shouldIgnoreEndPoiId lies within tolerance.
     */
    private static boolean ignoreEndPoiId = false;
    private static boolean engineWalkRoutePlanned = false;
    /**
     * The outer list is indexed by route index. Slots that were skipped while saving hold null.
     */
    private static final List<List<PathDetailGuideItem>> pathDetailGuidesByRoute = new ArrayList<>();
    private static int selectedWalkPathIndex = 0;

    public static void saveWalkPaths(List<WalkPath> paths) {
        walkPathList.clear();
        // The selection goes back to 0, but guide segments saved for the previous routes stay in
        // place.
        selectedWalkPathIndex = 0;
        if (paths != null) {
            walkPathList.addAll(paths);
            Log.d(TAG, "saveWalkPaths: saved " + paths.size() + " walk paths");
        }
    }

    public static List<WalkPath> getWalkPaths() {
        return walkPathList;
    }

    /**
     * 保存 AMapNavi 步行引擎返回的 AMapNaviPathGroup 及其起终点，并清除引擎已规划标记。
     */
    public static void saveNaviPathGroup(AMapNaviPathGroup group, double startLat, double startLng,
                                         double endLat, double endLng, boolean ignorePoiId) {
        naviPathGroup = group;
        naviStartLat = startLat;
        naviStartLng = startLng;
        naviEndLat = endLat;
        naviEndLng = endLng;
        hasNaviEndpoint = true;
        ignoreEndPoiId = ignorePoiId;
        // Saving a group clears the engine flag, and markEngineWalkRoutePlanned drops the group.
        // So hasNaviPathGroup and isEngineWalkRoutePlanned are never both true.
        engineWalkRoutePlanned = false;
        Log.d(TAG, "saveNaviPathGroup: saved navi path group, start=(" + startLat + "," + startLng
                + "), end=(" + endLat + "," + endLng + "), ignoreEndPoiId=" + ignoreEndPoiId);
    }

    /**
     * 标记当前步行路线已规划到 AMapNavi 本地引擎缓存中。
     */
    public static void markEngineWalkRoutePlanned() {
        engineWalkRoutePlanned = true;
        // Once the endpoint is dropped, hasMatchingNaviPathGroup and shouldIgnoreEndPoiId return
        // false until the next saveNaviPathGroup.
        naviPathGroup = null;
        hasNaviEndpoint = false;
        ignoreEndPoiId = false;
        Log.d(TAG, "markEngineWalkRoutePlanned: engine walk route cached in AMapNavi");
    }

    /**
     * 判断是否已由 AMapNavi 步行引擎规划完成。
     */
    public static boolean isEngineWalkRoutePlanned() {
        return engineWalkRoutePlanned;
    }

    /**
     * 获取保存的 AMapNaviPathGroup。
     */
    public static AMapNaviPathGroup getNaviPathGroup() {
        return naviPathGroup;
    }

    /**
     * 判断当前起终点坐标是否与上一次步行规划一致。
     */
    public static boolean hasMatchingNaviPathGroup(double startLat, double startLng,
                                                   double endLat, double endLng) {
        // Both ends must be within tolerance. A start 3 m away with an end 4 m away matches, but
        // the same start with an end 6 m away does not.
        if (naviPathGroup == null || !hasNaviEndpoint) {
            return false;
        }
        double startDistance = distanceMeters(startLat, startLng, naviStartLat, naviStartLng);
        double endDistance = distanceMeters(endLat, endLng, naviEndLat, naviEndLng);
        boolean matched = startDistance <= ENDPOINT_MATCH_TOLERANCE_METERS
                && endDistance <= ENDPOINT_MATCH_TOLERANCE_METERS;
        Log.d(TAG, "hasMatchingNaviPathGroup: matched=" + matched
                + ", startDistance=" + startDistance
                + ", endDistance=" + endDistance);
        return matched;
    }

    /**
     * 判断终点 POI ID 是否应被忽略（终点与保存的导航终点一致时）。
     */
    public static boolean shouldIgnoreEndPoiId(double endLat, double endLng) {
        // Only the end point is compared here, so a changed start point does not affect this
        // result.
        if (!ignoreEndPoiId || !hasNaviEndpoint) {
            return false;
        }
        double endDistance = distanceMeters(endLat, endLng, naviEndLat, naviEndLng);
        boolean matched = endDistance <= ENDPOINT_MATCH_TOLERANCE_METERS;
        Log.d(TAG, "shouldIgnoreEndPoiId: matched=" + matched
                + ", endDistance=" + endDistance);
        return matched;
    }

    /**
     * 判断两点是否在起终点匹配容差内（如导航起终点与步行路线起终点）。
     */
    public static boolean isWithinEndpointTolerance(double lat1, double lng1, double lat2, double lng2) {
        return distanceMeters(lat1, lng1, lat2, lng2) <= ENDPOINT_MATCH_TOLERANCE_METERS;
    }

    public static void clearNaviPathGroup() {
        naviPathGroup = null;
        hasNaviEndpoint = false;
        engineWalkRoutePlanned = false;
        ignoreEndPoiId = false;
        Log.d(TAG, "clearNaviPathGroup: cleared");
    }

    /**
     * 保存指定路线索引对应的详情播报分段。
     */
    public static void savePathDetailGuides(int routeIndex, List<PathDetailGuideItem> guides) {
        // The list is padded with nulls up to the index. For example, an empty list with
        // routeIndex 2 gains three nulls, then slot 2 is set. A negative index skips the padding,
        // and set throws IndexOutOfBoundsException.
        while (pathDetailGuidesByRoute.size() <= routeIndex) {
            pathDetailGuidesByRoute.add(null);
        }
        pathDetailGuidesByRoute.set(routeIndex, guides);
        Log.d(TAG, "savePathDetailGuides: routeIndex=" + routeIndex
                + ", segments=" + (guides != null ? guides.size() : 0));
    }

    /**
     * 获取当前选中规划路线对应的详情播报分段。
     */
    public static List<PathDetailGuideItem> getSelectedPathDetailGuides() {
        // The method returns null both when the selection is out of range and when the selected
        // slot was only padded and never saved.
        if (selectedWalkPathIndex < 0 || selectedWalkPathIndex >= pathDetailGuidesByRoute.size()) {
            return null;
        }
        return pathDetailGuidesByRoute.get(selectedWalkPathIndex);
    }

    public static void setSelectedWalkPathIndex(int index) {
        // The index is stored without a range check. getSelectedPathDetailGuides bounds-checks it
        // on read.
        selectedWalkPathIndex = index;
        Log.d(TAG, "setSelectedWalkPathIndex: " + index);
    }

    public static int getSelectedWalkPathIndex() {
        return selectedWalkPathIndex;
    }

    /**
     * Unlike clearNaviPathGroup, this also empties the walk paths and guide segments and resets
     * the selection. The saved coordinates stay, but they are unreachable while hasNaviEndpoint is
     * false.
     */
    public static void clear() {
        walkPathList.clear();
        naviPathGroup = null;
        engineWalkRoutePlanned = false;
        hasNaviEndpoint = false;
        ignoreEndPoiId = false;
        selectedWalkPathIndex = 0;
        pathDetailGuidesByRoute.clear();
        Log.d(TAG, "clear: cleared");
    }

    /**
     * 检查是否有步行路线数据。
     */
    public static boolean hasWalkPaths() {
        return !walkPathList.isEmpty();
    }

    /**
     * 检查是否有 AMapNaviPathGroup。
     */
    public static boolean hasNaviPathGroup() {
        return naviPathGroup != null;
    }

    /**
     * 检查是否存在步行规划缓存（路径组或引擎已规划）。
     */
    public static boolean hasWalkPlanCache() {
        return naviPathGroup != null || engineWalkRoutePlanned;
    }

    /**
     * 用 Haversine 近似计算经纬度距离，单位米。
     */
    private static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        // 6371000 is the mean Earth radius in metres. A latitude difference of 0.00001 degrees
        // gives about 1.11 m, so the 5 m tolerance is roughly 0.000045 degrees of latitude.
        int earthRadius = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // The atan2 form of the central angle stays numerically stable for the very small
        // separations that the 5 m tolerance checks.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return earthRadius * c;
    }

}
