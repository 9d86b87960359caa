/*
 * Runs AMap service searches and answers each one through SearchBack.back with the service's
 * result code and a body of plain maps and lists: POI keyword, nearby and by-id lookups, input
 * tips, bus line detail, walking routes and transit routes. Each public search sets a listener on
 * a new SDK object and starts an asynchronous request, so the body is built later inside that
 * listener, while exceptions caught during setup answer with code -1 and an empty map. Input tips
 * may chain a geocode lookup and bus-line labelling before finishInputTips sorts by distance and
 * replies. Transit planning scans the returned paths for subway stations, fires entrance searches
 * that fill subwayEntranceCache, waits a fixed time on a new thread, then processBusRouteResult
 * turns each path into text details and segments and stores the kept paths in TransitRouteCache.
 * Walking planning likewise stores its paths and per-step detail lines in WalkRouteCache before
 * replying.
 */
package com.eldedor.xbr.xbr_gaode_navi_amap.search;

import android.content.Context;
import android.util.Log;

import com.amap.api.services.busline.BusLineItem;
import com.amap.api.services.busline.BusLineQuery;
import com.amap.api.services.busline.BusLineResult;
import com.amap.api.services.busline.BusLineSearch;
import com.amap.api.services.busline.BusStationItem;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItemV2;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiResultV2;
import com.amap.api.services.poisearch.PoiSearchV2;
import com.amap.api.services.route.BusPathV2;
import com.amap.api.services.route.BusRouteResultV2;
import com.amap.api.services.route.BusStepV2;
import com.amap.api.services.route.DriveRouteResultV2;
import com.amap.api.services.route.RideRouteResultV2;
import com.amap.api.services.route.RouteBusLineItem;
import com.amap.api.services.route.RouteSearchV2;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResultV2;
import com.amap.api.services.route.WalkStep;
import com.eldedor.xbr.xbr_gaode_navi_amap._code.GsonUtil;
import com.eldedor.xbr.xbr_gaode_navi_amap.amap.utils.LogUtil;
import com.eldedor.xbr.xbr_gaode_navi_amap.search.core.OnGeocodeSearchListener;
import com.eldedor.xbr.xbr_gaode_navi_amap.search.core.PoiIdQueryListener;
import com.eldedor.xbr.xbr_gaode_navi_amap.search.core.PoiQueryListener;
import com.eldedor.xbr.xbr_gaode_navi_amap.search.utils.LatLngUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The only state kept across calls is subwayEntranceCache and the lazily created busRouteSearch
 * field; every search builds its SDK objects from context, so requests made through one instance
 * do not share listeners.
 */
public class AmapSearchClient {
    /**
     * Handed to every SDK search object this class creates, for the whole life of the client.
     */
    private final Context context;
    /**
     * Subway entrance lists keyed by station name plus latitude and longitude times 1000 truncated
     * to int; a station at 39.9087, 116.3975 gets the key "name_39908_116397". Entries are written
     * only from POI search callbacks and only when at least one entrance was found, and are read
     * while building transit results, including on the waiting thread started in
     * transitRouteSearch, hence the concurrent map. Nothing removes entries, so a station keeps
     * its first non-empty list for as long as the client lives.
     */
    private Map<String, List<Map<String, Object>>> subwayEntranceCache = new ConcurrentHashMap<>();

    /**
     * The context must stay usable for as long as searches are issued, since every later SDK
     * object is created from it.
     */
    public AmapSearchClient(Context context) {
        this.context = context;
    }

    /*
     * 关键字搜索
     * keywords 关键词
     * currentCity 当前城市
     * pageNum 分页页码
     * pageSize 每页展示数量
     * location 搜索参考的位置
     */
    public void keywordsSearch(String keywords, String currentCity, int pageNum, int pageSize, LatLonPoint location,final SearchBack searchBack) {
        // Only AMapException is caught around setup, answering -1 with an empty map; otherwise the
        // reply comes once, from the listener, after searchPOIAsyn returns.
        try {
            // The category argument is left empty, so only the keyword and the city narrow the
            // search; boundSearch uses the same constructor slots the other way round.
            PoiSearchV2.Query query = new PoiSearchV2.Query(keywords, "", currentCity);
            query.setPageSize(pageSize);
            query.setPageNum(pageNum);
            // City limiting is on only for a non-null, non-empty city, so passing null or ""
            // switches it off rather than limiting to nothing.
            query.setCityLimit( currentCity!=null && !currentCity.isEmpty());
            query.setShowFields(new PoiSearchV2.ShowFields(2));
            // A reference location both sets the query's location here and, below, a 50,000 m
            // circular bound around it; without one neither is set and no distance is added to
            // results.
            if (location != null) {query.setLocation(location);}
            PoiSearchV2 poiSearch = new PoiSearchV2(context, query);
            if (location != null) {
                poiSearch.setBound(new PoiSearchV2.SearchBound(location, 50_000));
            }
            // The reply always carries both count and pois, even when result is null, so a caller
            // can read the two keys without checking for them.
            poiSearch.setOnPoiSearchListener(new PoiQueryListener() {
                @Override
                public void onPoiSearched(PoiResultV2 result, int rcode) {
                    // A fresh body per callback; nothing from an earlier search leaks into it.
                    Map<String,Object> body = new HashMap<>();
                    // 解析返回结果
                    List<PoiItemV2> poiItems = result != null ? result.getPois() : new ArrayList<>();
                    // A null result yields an empty POI list and count 0 below, but the service
                    // rcode is still passed on unchanged, so callers must check the code to tell
                    // failure from an empty page.
                    List<Map<String,Object>> list = new ArrayList<>();
                    for (PoiItemV2 poiItem : poiItems) {
                        // Null items are skipped silently and do not lower count, which comes from
                        // the result itself.
                        if(poiItem==null){continue;}
                        Map<String,Object> item = new HashMap<>();
                        Map<String, Object> locationMap=new HashMap<>();
                        // location and distance are added only when the POI has a point, so
                        // consumers must treat both keys as optional.
                        if (poiItem.getLatLonPoint()!=null){
                            locationMap.put("latitude", poiItem.getLatLonPoint().getLatitude());
                            locationMap.put("longitude", poiItem.getLatLonPoint().getLongitude());
                            item.put("location", locationMap);

                            // 添加距离信息
                            if (location != null) {
                                // Straight-line metres from the search location, not route
                                // distance; it is left unsorted here, unlike input tips.
                                double distance = calculateDistance(location, poiItem.getLatLonPoint());
                                item.put("distance", distance);
                            }
                        }
                        // The same key names are used by boundSearch and, for the fields it has,
                        // by inputTips, so results from these searches can be read the same way.
                        item.put("uid", poiItem.getPoiId());
                        item.put("name", poiItem.getTitle());
                        item.put("address", poiItem.getSnippet());
                        item.put("province", poiItem.getProvinceName());
                        item.put("pcode", poiItem.getProvinceCode());
                        item.put("city", poiItem.getCityName());
                        item.put("citycode", poiItem.getCityCode());
                        item.put("district", poiItem.getAdName());
                        item.put("adcode", poiItem.getAdCode());
                        item.put("type", poiItem.getTypeDes());
                        item.put("typecode", poiItem.getTypeCode());
                        // The telephone is read from the business part of the item, which
                        // ShowFields(2) on the query is set up to request.
                        item.put("tel", poiItem.getBusiness().getTel());
                        list.add(item);
                    }
                    // count comes from result.getCount() rather than from the list built here, so
                    // it is not tied to the items kept on this page.
                    body.put("count", result != null ? result.getCount() : 0);
                    body.put("pois",list);
                    // The rcode reaches the caller unchanged even when parsing produced an empty
                    // list.
                    searchBack.back(rcode, body); // 高德地图POI搜索API响应码 : 1000 : 成功
                }
            });
            // Starts the request and returns at once; the listener above runs later with the
            // result.
            poiSearch.searchPOIAsyn();
        } catch (AMapException e) {e.printStackTrace(); searchBack.back(-1, new HashMap<>());}
    }

    /*
     * 周边搜索  通过输入关键词和设置周边查询的中心点和半径等条件来搜索PoiItem
     * center 当前位置
     * keywords 关键词（作为POI类型传入）
     * radius 搜索半径【单位：米】
     * pageNum 分页页码
     * pageSize 每页展示数量
     */
    public void boundSearch(LatLonPoint center, String keywords, Integer radius, int pageNum, int pageSize,final SearchBack searchBack) {
        // Same flow and body shape as keywordsSearch, but keywords goes into the category slot of
        // the query with an empty keyword, there is no city limit, and the bound is a circle of
        // radius metres around center.
        try {
            // The first argument is the keyword and is left empty, so the search is driven only by
            // the category and the circle.
            PoiSearchV2.Query query = new PoiSearchV2.Query("", keywords);
            query.setPageSize(pageSize);
            query.setPageNum(pageNum);
            // Same ShowFields setting as keywordsSearch, so the tel lookup below reads the same
            // business data.
            query.setShowFields(new PoiSearchV2.ShowFields(2));
            PoiSearchV2 poiSearch = new PoiSearchV2(context, query);
            // The radius is passed straight through in metres; with center set, every result lies
            // within this circle as far as the service honours the bound.
            poiSearch.setBound(new PoiSearchV2.SearchBound(center, radius));
            poiSearch.setOnPoiSearchListener(new PoiQueryListener() {
                @Override
                public void onPoiSearched(PoiResultV2 result, int rcode) {
                    Map<String,Object> body = new HashMap<>();
                    // 解析返回结果
                    List<PoiItemV2> poiItems = result != null ? result.getPois() : new ArrayList<>();
                    // A null result gives an empty list and count 0, but the reply still goes out
                    // with the service rcode.
                    List<Map<String,Object>> list = new ArrayList<>();
                    for (PoiItemV2 poiItem : poiItems) {
                        if(poiItem==null){continue;}
                        Map<String,Object> item = new HashMap<>();
                        Map<String, Object> locationMap=new HashMap<>();
                        if (poiItem.getLatLonPoint()!=null){
                            locationMap.put("latitude", poiItem.getLatLonPoint().getLatitude());
                            locationMap.put("longitude", poiItem.getLatLonPoint().getLongitude());
                            item.put("location", locationMap);

                            // 添加距离信息
                            if (center != null) {
                                // Distance is measured from center, the bound's own centre, so it
                                // shows how far inside the radius each POI lies.
                                double distance = calculateDistance(center, poiItem.getLatLonPoint());
                                item.put("distance", distance);
                            }
                        }
                        item.put("uid", poiItem.getPoiId());
                        item.put("name", poiItem.getTitle());
                        item.put("address", poiItem.getSnippet());
                        item.put("province", poiItem.getProvinceName());
                        item.put("pcode", poiItem.getProvinceCode());
                        item.put("city", poiItem.getCityName());
                        item.put("citycode", poiItem.getCityCode());
                        item.put("district", poiItem.getAdName());
                        item.put("adcode", poiItem.getAdCode());
                        item.put("type", poiItem.getTypeDes());
                        item.put("typecode", poiItem.getTypeCode());
                        item.put("tel", poiItem.getBusiness().getTel());
                        list.add(item);
                    }
                    // As in keywordsSearch, count is the result's own figure, not the number of
                    // maps built here.
                    body.put("count", result != null ? result.getCount() : 0);
                    body.put("pois",list);
                    searchBack.back(rcode, body); // 高德地图POI搜索API响应码 : 1000 : 成功
                }
            });
            // Only AMapException is caught; the listener, not this method, sends the normal reply.
            poiSearch.searchPOIAsyn();
        } catch (AMapException e) {e.printStackTrace(); searchBack.back(-1, new HashMap<>());}
    }
    /**
     * Haversine great-circle distance in metres on a sphere of radius 6,371,000 m; a null point
     * gives 0. Example: two points 0.001 degrees of latitude apart on one meridian give deltaLat
     * about 1.745e-5 rad, a about 7.6e-11, c about 1.745e-5 rad, and about 111.2 m.
     */
    private double calculateDistance(LatLonPoint point1, LatLonPoint point2) {
        if (point1 == null || point2 == null) return 0;

        // Coordinates are in degrees and converted to radians below; longitude differences are not
        // wrapped across 180 degrees before the sine.
        double lat1 = point1.getLatitude();
        double lng1 = point1.getLongitude();
        double lat2 = point2.getLatitude();
        double lng2 = point2.getLongitude();

        double R = 6371000; // 地球半径，米
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double deltaLat = Math.toRadians(lat2 - lat1);
        double deltaLng = Math.toRadians(lng2 - lng1);

        // a is the squared half-chord between the points; it lies between 0 and 1 for valid input,
        // which keeps both square roots below defined.
        double a = Math.sin(deltaLat/2) * Math.sin(deltaLat/2) +
                Math.cos(radLat1) * Math.cos(radLat2) *
                        Math.sin(deltaLng/2) * Math.sin(deltaLng/2);
        // c is the central angle in radians; the atan2 form stays accurate for very short
        // distances such as the gaps between station entrances.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double distance = R * c;

        return distance;
    }

    /**
     * 计算线路的里程（使用高德API提供的距离）
     * @param busLineItem 线路对象
     * @return 线路里程（米）
     */
    private double calculateLineDistance(BusLineItem busLineItem) {
        // getDistance is treated as kilometres and scaled to metres; zero or negative gives 0.
        // Example: 16.4 gives 16,400 m, while 0.8 gives 800 m, which buildBusLinePoi then leaves
        // out because it keeps only values of 1,000 m or more.
        double apiDistance = busLineItem.getDistance();
        double distance = apiDistance > 0 ? apiDistance * 1000 : 0;
        LogUtil.i("inputTips", "busLine distance name=" + busLineItem.getBusLineName()
                + ", apiKm=" + apiDistance
                + ", apiMeters=" + distance);
        return distance;
    }

    /*
     * 输入提示 用于提供用户输入关键字时，依据用户的输入信息返回完全匹配或模糊匹配的地址列表，以辅助用户输入前可快速完成输入确认。
     * keywords 关键词
     * currentCity 当前城市
     * currentLatLng 当前位置
     */
    public void inputTips(String keywords, String currentCity, LatLonPoint currentLatLng,final SearchBack searchBack) {
        // Every path replies through finishInputTips except a caught setup exception, which
        // answers -1 with an empty map; depending on the tips, a geocode lookup and bus-line
        // labelling run before the final reply.
        try {
            // Null or blank keywords answer at once with no tips.
            if (keywords == null || keywords.trim().equals("")) {
                // The empty reply still uses 1000, the success code noted on the POI replies, so a
                // blank input reads as an empty success rather than an error.
                finishInputTips(new ArrayList<>(), 1000, searchBack);
                return;
            }
            // The trimmed text is kept for the geocode fallback; the tips query below is built
            // from the untrimmed keywords.
            String trimmedKeywords = keywords.trim();

            boolean isCityLimit = false;
            // A blank city is normalised to null so the query, the geocode fallback and bus-line
            // labelling all see the same absent value, and isCityLimit stays false.
            if (currentCity == null || currentCity.trim().equals("")) {
                currentCity = null;
            }else {
                isCityLimit = true;
            }
            // city is captured here because the lambda below can only use effectively final
            // locals, and currentCity is reassigned above.
            String city = currentCity;

            InputtipsQuery inputquery = new InputtipsQuery(keywords, city);
            // 有城市时限制在该城市内查询
            inputquery.setCityLimit(isCityLimit);
            // The location, when present, is also the origin for each tip's distance below, which
            // finishInputTips sorts on.
            if (currentLatLng != null) {
                inputquery.setLocation(currentLatLng);
            }

            Inputtips inputTips = new Inputtips(context, inputquery);
            // Runs on the SDK's reply. Each tip becomes a map; tips with neither a POI id nor a
            // point are dropped, and at most one of the dropped ones is kept aside as an area name
            // for geocoding.
            inputTips.setInputtipsListener((tipList,rcode)->{
                // A null tip list still replies, through finishInputTips, with an empty list and
                // the service rcode.
                if(tipList==null){
                    finishInputTips(new ArrayList<>(), rcode, searchBack);
                    return;
                }
                List<Map<String,Object>> pois = new ArrayList<>();
                // areaName and areaInsertIndex stay null and -1 unless a dropped tip qualifies;
                // the pair decides below whether the geocode fallback runs.
                String areaName = null;
                int areaInsertIndex = -1;
                for(Tip number : tipList){
                    Map<String,Object> poi = new HashMap<>();
                    // Tips carry no province, city or type, so those keys are absent here, unlike
                    // in POI search results; fillBusLineDirections may add type later.
                    poi.put("adcode", number.getAdcode());
                    poi.put("typecode", number.getTypeCode());
                    poi.put("district", number.getDistrict());
                    poi.put("address", number.getAddress());
                    poi.put("uid", number.getPoiID());
                    LogUtil.i("inputTips", "uid = " + number.getPoiID() + " , " + number.getName());
                    Map<String,Object> locationmap = new HashMap<>();
                    // location and distance exist only for tips with a point, which is why the
                    // sort later puts tips without one last.
                    if(number.getPoint()!=null){
                        locationmap.put("latitude", number.getPoint().getLatitude());
                        locationmap.put("longitude", number.getPoint().getLongitude());
                        poi.put("location", locationmap);
                        // 添加距离信息
                        if (currentLatLng != null) {
                            double distance = calculateDistance(currentLatLng, number.getPoint());
                            poi.put("distance", distance);
                        }
                    }
                    poi.put("name", number.getName());
                    // hasPoiId counts an empty id as absent, so a tip with id "" and no point is
                    // treated like one with neither.
                    boolean hasPoiId = number.getPoiID() != null && !number.getPoiID().isEmpty();
                    boolean hasPoint = number.getPoint() != null;

                    // 过滤掉无效结果（uid和坐标都为空），记录第一个区域名用于地理编码补充
                    if (!hasPoiId && !hasPoint) {
                        // Only the first dropped tip whose trimmed name ends with an area suffix
                        // is remembered, with the number of kept tips so far as its position.
                        // Example: tips [P1, P2, "朝阳区" with no id or point, P3] give areaName
                        // "朝阳区" and areaInsertIndex 2.
                        if (areaName == null && number.getName() != null && !number.getName().trim().isEmpty()
                                && isAreaName(number.getName())) {
                            areaName = number.getName().trim();
                            areaInsertIndex = pois.size();
                        }
                        // Dropped tips never reach pois, whether or not they became the area name.
                        continue;
                    }

                    // Kept tips are added in the order the service returned them; only
                    // finishInputTips reorders them, by distance.
                    pois.add(poi);
                }

                // When an area name was found the geocode fallback takes over the reply; otherwise
                // labelling runs directly. Both routes end in fillBusLineDirections and
                // finishInputTips, except when setting up the geocode throws.
                if (areaName != null) {
                    // The clamp keeps the index within 0..pois.size(); areaInsertIndex was taken
                    // from pois.size() earlier and pois only grows, so the value normally passes
                    // through unchanged.
                    int insertIndex = Math.max(0, Math.min(areaInsertIndex, pois.size()));
                    searchInputTipGeocodeFallback(areaName, trimmedKeywords, city, currentLatLng,
                            pois, insertIndex, rcode, searchBack);
                    return;
                }
                // Same ending as the geocode route, with the original rcode of the tips reply.
                fillBusLineDirections(pois, city, rcode, searchBack);
            });
            //异步查询
            inputTips.requestInputtipsAsyn();
        } catch (Exception e) {
            e.printStackTrace();
            // Only exceptions thrown while building or starting the request land here; the
            // listener's own work is not inside this try.
            searchBack.back(-1, new HashMap<>());
        }
    }

    /**
     * For each tip that isBusLineTip accepts and that has no type yet, sets type to the subway or
     * bus line label, judged from the name alone since tips carry no line type, then hands the
     * list to finishInputTips. The maps are changed in place.
     */
    private void fillBusLineDirections(List<Map<String,Object>> pois, String currentCity,
                                       int rcode, SearchBack searchBack) {
        for (Map<String, Object> poi : pois) {
            // Tips that are not bus lines pass through untouched, keeping whatever keys they had.
            if (!isBusLineTip(poi)) {
                continue;
            }
            Object nameObj = poi.get("name");
            String name = nameObj == null ? "" : nameObj.toString();

            // Tips built in inputTips never set type, so any accepted one is labelled here; an
            // existing non-empty type, such as the level a geocode entry carries, is kept.
            String type = poi.get("type") == null ? "" : poi.get("type").toString();
            if (type.isEmpty()) {
                // isSubwayLine gets a null type, so only the name decides: "1号线" becomes a subway
                // line, "5路" a bus line.
                poi.put("type", isSubwayLine(null, name) ? "地铁线路" : "公交线路");
            }
        }
        finishInputTips(pois, rcode, searchBack);
    }

    /**
     * Decides in three tiers: a uid starting with 900000 wins; otherwise a non-empty typecode
     * decides alone, true only for 999901 or 999902; only with no typecode is the name tested.
     */
    private boolean isBusLineTip(Map<String, Object> poi) {
        Object uidObj = poi.get("uid");
        Object nameObj = poi.get("name");
        Object typeCodeObj = poi.get("typecode");
        String uid = uidObj == null ? "" : uidObj.toString();
        String name = nameObj == null ? "" : nameObj.toString();
        String typeCode = typeCodeObj == null ? "" : typeCodeObj.toString().trim();

        if (uid.startsWith("900000")) {
            return true;
        }
        if (!typeCode.isEmpty()) {
            return "999901".equals(typeCode) || "999902".equals(typeCode);
        }
        // Example: "12A路" matches the digits, optional letter, 路 pattern, while "人民路" does not; a
        // tip whose typecode is present but different never reaches this line, even if its name
        // contains 地铁.
        return name.contains("地铁") || name.contains("轻轨") || name.matches(".*\\d+[A-Za-z]?路.*");
    }

    /**
     * Looks a line up by id and replies with at most one map built by buildBusLinePoi, always with
     * count and pois; any exception while setting up answers -1 with an empty map.
     */
    public void getBusLineById(String lineId, String city, final SearchBack searchBack) {
        try {
            // The query gets "" for a null city, while the raw city, possibly null, goes into the
            // built map.
            String safeCity = city == null ? "" : city;
            BusLineQuery query = new BusLineQuery(lineId, BusLineQuery.SearchType.BY_LINE_ID, safeCity);
            // One result is enough, since the listener reads only the first line of the reply.
            query.setPageSize(1);
            query.setExtensions("all");
            BusLineSearch busLineSearch = new BusLineSearch(context, query);
            busLineSearch.setOnBusLineSearchListener(new BusLineSearch.OnBusLineSearchListener() {
                @Override
                public void onBusLineSearched(BusLineResult result, int rcode) {
                    Map<String, Object> body = new HashMap<>();
                    List<Map<String, Object>> pois = new ArrayList<>();
                    // Anything but code 1000 with a non-empty line list replies count 0 and an
                    // empty pois list, still carrying the service rcode.
                    if (rcode == 1000 && result != null && result.getBusLines() != null && !result.getBusLines().isEmpty()) {
                        BusLineItem busLineItem = result.getBusLines().get(0);
                        // uid is the requested lineId, not an id read back from the item, so the
                        // caller gets back the same id it asked with.
                        pois.add(buildBusLinePoi(busLineItem, lineId, city));
                    }
                    body.put("count", pois.size());
                    body.put("pois", pois);
                    searchBack.back(rcode, body);
                }
            });
            // Logged before the request starts, since the reply may arrive at any time after
            // searchBusLineAsyn.
            LogUtil.i("inputTips", "busLine detail query uid=" + lineId + ", city=" + safeCity);
            busLineSearch.searchBusLineAsyn();
        } catch (Exception e) {
            LogUtil.e("inputTips", "busLine detail query failed", e);
            searchBack.back(-1, new HashMap<>());
        }
    }

    /**
     * Turns a line into a tip-shaped map like the input tips, so a line detail can be shown with
     * the same fields a tip has.
     */
    private Map<String, Object> buildBusLinePoi(BusLineItem busLineItem, String uid, String city) {
        Map<String, Object> poi = new HashMap<>();
        String lineName = busLineItem.getBusLineName();
        String startName = busLineItem.getOriginatingStation();
        String endName = busLineItem.getTerminalStation();
        poi.put("uid", uid);
        poi.put("name", lineName);
        poi.put("city", city);
        poi.put("citycode", busLineItem.getCityCode());
        // A fixed typecode that isBusLineTip accepts, so the map is recognised as a bus line if it
        // passes through input-tip handling.
        poi.put("typecode", "999902");
        // Unlike fillBusLineDirections, the line type from the service is available here and is
        // checked before the name.
        poi.put("type", isSubwayLine(busLineItem.getBusLineType(), lineName) ? "地铁线路" : "公交线路");
        // Terminal names are trimmed and stored only when non-blank, so lineStart and lineEnd may
        // each be absent.
        if (startName != null && !startName.trim().isEmpty()) {
            poi.put("lineStart", startName.trim());
        }
        if (endName != null && !endName.trim().isEmpty()) {
            poi.put("lineEnd", endName.trim());
        }
        // Example: start "甲站" and end "乙站" give the address "甲站 开往 乙站 方向"; with either end blank
        // no address is set.
        if (startName != null && !startName.trim().isEmpty()
                && endName != null && !endName.trim().isEmpty()) {
            poi.put("address", startName.trim() + " 开往 " + endName.trim() + " 方向");
        }
        // HH:mm text, or null when the service gives no time, in which case the key is left out.
        String firstTime = formatTimeOnly(busLineItem.getFirstBusTime());
        String lastTime = formatTimeOnly(busLineItem.getLastBusTime());
        if (firstTime != null) {
            poi.put("firstTime", firstTime);
        }
        if (lastTime != null) {
            poi.put("lastTime", lastTime);
        }
        double distance = calculateLineDistance(busLineItem);
        // Lengths under 1 km, including the 0 that calculateLineDistance returns for a missing
        // value, are left out.
        if (distance >= 1000) {
            poi.put("lineDistance", distance);
        }
        // stationCount appears only for a non-empty station list, so callers must not assume it is
        // present.
        if (busLineItem.getBusStations() != null && !busLineItem.getBusStations().isEmpty()) {
            poi.put("stationCount", busLineItem.getBusStations().size());
        }
        return poi;
    }

    /**
     * Sorts the given list in place and replies with count equal to its size. Entries with a
     * distance come first, ascending, and those without follow. Example: distances 500, none, 120
     * become 120, 500, none.
     */
    private void finishInputTips(List<Map<String,Object>> pois, int rcode, SearchBack searchBack) {
        // 按距离排序（最近的在前，无距离的在后）
        pois.sort((a, b) -> {
            Object distA = a.get("distance");
            Object distB = b.get("distance");
            // List.sort is stable, so entries that compare equal here keep their prior order; with
            // no current location no entry has a distance, and the tips order with the geocode
            // insertion is kept as built.
            if (distA == null && distB == null) return 0;
            if (distA == null) return 1;
            if (distB == null) return -1;
            // The cast works because every distance put into these maps is a double boxed as
            // Double.
            return Double.compare(((Number) distA).doubleValue(), ((Number) distB).doubleValue());
        });

        Map<String,Object> body = new HashMap<>();
        // count is the list size after all filtering and insertion, not a figure from the service.
        body.put("count", pois.size());
        body.put("pois", pois);
        searchBack.back(rcode, body);
    }

    /**
     * Geocodes the query within currentCity, inserts at most one geocoded entry into a copy of
     * pois at insertIndex, then continues with bus-line labelling and the final reply.
     */
    private void searchInputTipGeocodeFallback(String areaName, String keywords, String currentCity,
                                               LatLonPoint currentLatLng,
                                               List<Map<String,Object>> pois, int insertIndex,
                                               int rcode, SearchBack searchBack) {
        try {
            // Called from inputTips the keywords are never blank, so the query is the user's text;
            // areaName becomes the entry's display name instead.
            String query = keywords != null && !keywords.trim().isEmpty() ? keywords.trim() : areaName;
            GeocodeSearch geocodeSearch = new GeocodeSearch(context);
            GeocodeQuery geocodeQuery = new GeocodeQuery(query, currentCity);
            geocodeSearch.setOnGeocodeSearchListener(new OnGeocodeSearchListener() {
                @Override
                public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
                    // A copy, so the list handed in stays as it was; the insertion happens only in
                    // merged.
                    List<Map<String,Object>> merged = new ArrayList<>(pois);
                    if (geocodeResult != null && geocodeResult.getGeocodeAddressList() != null) {
                        // Takes the first address that has a point and stops, so several geocode
                        // matches still add one entry; with none, merged equals pois.
                        for (GeocodeAddress address : geocodeResult.getGeocodeAddressList()) {
                            if (address == null || address.getLatLonPoint() == null) {
                                continue;
                            }
                            // insertIndex is at most pois.size(), which equals merged.size()
                            // before this insert, so the add is within range.
                            merged.add(insertIndex, buildInputTipGeocodePoi(areaName, address, currentLatLng));
                            break;
                        }
                    }
                    LogUtil.i("inputTips", "geocode fallback keyword = " + areaName
                            + ", count = " + merged.size());
                    // The tips' rcode is reported, not the geocode's rCode, so a failed geocode
                    // still answers with the tips' status.
                    fillBusLineDirections(merged, currentCity, rcode, searchBack);
                }
            });
            geocodeSearch.getFromLocationNameAsyn(geocodeQuery);
        } catch (Exception e) {
            e.printStackTrace();
            // If setting up the geocode throws, the original tips go straight to finishInputTips,
            // without the bus-line labels that fillBusLineDirections would add.
            finishInputTips(pois, rcode, searchBack);
        }
    }

    /**
     * True when the trimmed name ends with any listed suffix; each check is a plain endsWith, so
     * "朝阳区" and "中关村大街" match while "北京南站" does not.
     */
    private boolean isAreaName(String name) {
        if (name == null) {
            return false;
        }
        String value = name.trim();
        if (value.isEmpty()) {
            return false;
        }
        // Longer suffixes such as "自治区" are also covered by shorter ones such as "区"; the order
        // only affects which entry returns true first, not the result.
        String[] suffixes = {
                "省", "市", "自治区", "自治州", "地区", "盟", "区", "县", "旗",
                "镇", "乡", "街道", "村", "社区", "开发区", "新区", "园区",
                "路", "街", "巷", "弄", "号", "小区"
        };
        for (String suffix : suffixes) {
            if (value.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a tip-shaped entry from a geocoded address; the caller has already checked that the
     * address has a point, so the coordinate reads below need no null check.
     */
    private Map<String,Object> buildInputTipGeocodePoi(String area, GeocodeAddress address, LatLonPoint currentLatLng) {
        Map<String, Object> poi = new HashMap<>();
        Map<String, Object> locationMap = new HashMap<>();
        locationMap.put("latitude", address.getLatLonPoint().getLatitude());
        locationMap.put("longitude", address.getLatLonPoint().getLongitude());
        poi.put("location", locationMap);
        // Distance is set only with a current location, matching the tips, so the geocoded entry
        // sorts among them on equal terms.
        if (currentLatLng != null) {
            double distance = calculateDistance(currentLatLng, address.getLatLonPoint());
            poi.put("distance", distance);
        }
        // An empty uid marks the entry as having no POI id, the same state that got the original
        // tip dropped.
        poi.put("uid", "");
        // The name is the area name from the dropped tip, not the formatted address, which goes
        // into address instead.
        poi.put("name", area);
        poi.put("address", address.getFormatAddress());
        poi.put("province", address.getProvince());
        poi.put("city", address.getCity());
        poi.put("district", address.getDistrict());
        poi.put("adcode", address.getAdcode());
        // type holds the geocode level, which also keeps fillBusLineDirections from replacing it.
        poi.put("type", address.getLevel());
        return poi;
    }

    /**
     * 初始化 PoiSearch
     * Creates a PoiSearchV2, with an empty query and ShowFields(2), for one getPOIById call.
     */
    public PoiSearchV2 getPoiSearch() throws AMapException {
        // An empty keyword and type are enough because the instance is used only for a lookup by
        // id.
        PoiSearchV2.Query poiSearchQuery = new PoiSearchV2.Query("", "");
        // 开启需要的附加字段
        poiSearchQuery.setShowFields(new PoiSearchV2.ShowFields(2));
        return new PoiSearchV2(context, poiSearchQuery);
    }
    /*
     * 根据POI ID检索POI详情
     * uid POI ID
     */
    public void getPOIById(String uid, final SearchBack searchBack){
        // Replies with count 1 and one map when the SDK returns an item, otherwise count 0 and an
        // empty list, always with the service rcode; setup exceptions answer -1 with an empty map.
        try {
            // Each call uses its own instance, so every reply reaches the listener of its own call.
            final PoiSearchV2 idSearch = getPoiSearch();
            idSearch.setOnPoiSearchListener(new PoiIdQueryListener() {
                @Override
                public void onPoiItemSearched(PoiItemV2 result, int rcode){
                    Map<String,Object> body = new HashMap<>();
                    List<Map<String,Object>> list = new ArrayList<>();
                    if(result!=null) {
                        // 解析返回结果
                        Map<String,Object> item = new HashMap<>();
                        Map<String, Object> locationMap=new HashMap<>();
                        if (result.getLatLonPoint()!=null){
                            locationMap.put("latitude", result.getLatLonPoint().getLatitude());
                            locationMap.put("longitude", result.getLatLonPoint().getLongitude());
                            item.put("location", locationMap);
                        }
                        item.put("name", result.getTitle());
                        item.put("city", result.getCityName());
                        item.put("citycode", result.getCityCode());
                        item.put("district", result.getAdName());
                        // Unlike the search results, the province is stored under provinceName and
                        // there is no distance, since no reference point is given.
                        item.put("provinceName", result.getProvinceName());
                        item.put("adcode", result.getAdCode());
                        item.put("address", result.getSnippet());
                        item.put("type", result.getTypeDes());
                        item.put("typecode", result.getTypeCode());
                        item.put("uid", result.getPoiId());
                        item.put("tel", result.getBusiness().getTel());
                        list.add(item);
                    }
                    // count is 0 or 1 and always matches the list size here.
                    body.put("count", (result!=null)?1:0);
                    body.put("pois",list);
                    searchBack.back(rcode, body);
                }
            });
            // The id is sent as given; a blank or unknown id is left for the service to reject
            // through rcode.
            idSearch.searchPOIIdAsyn(uid);
        } catch (Exception e) {
            e.printStackTrace();
            searchBack.back(-1, new HashMap<>());
        }
    }

    /**
     * 路径规划（步行）
     */
    public RouteSearchV2 getWalkRouteSearch() throws AMapException {
        // A new instance for each call, so every reply reaches the listener of its own call.
        return new RouteSearchV2(context);
    }

    /**
     * 步行路线规划
     *
     * @param PointList          途经点，取首尾两点作为起点和终点
     * @param strategy           未使用
     * @param showFields         结果简化时返回的字段：16 仅polyline，1 仅距离和时长，17 两者都有
     * @param onlyOneResult      仅一个结果
     * @param isResultSimplified 是否简化结果
     */
    public void routeSearch(List<LatLonPoint> PointList,Integer strategy,Integer showFields,boolean onlyOneResult,boolean isResultSimplified,final SearchBack searchBack){
        // Plans a walk from the first to the last point of PointList, sending no middle points, so
        // the list must hold at least one point; a one-point list plans from a point to itself.
        try {
            RouteSearchV2.FromAndTo fromAndTo = new RouteSearchV2.FromAndTo( PointList.get(0), PointList.get(PointList.size() - 1));
            RouteSearchV2.WalkRouteQuery query = new RouteSearchV2.WalkRouteQuery(fromAndTo);
            query.setAlternativeRoute((onlyOneResult)?1:3); // 仅一个结果时只请求一条路线，否则三条
            // All fields are requested from the service whatever showFields says; showFields only
            // trims what goes into the reply.
            query.setShowFields(-1);

            // A new instance per call, so this call's listener receives this call's reply.
            final RouteSearchV2 walkSearch = getWalkRouteSearch();
            walkSearch.setRouteSearchListener(new RouteSearchV2.OnRouteSearchListener() {
                @Override
                public void onWalkRouteSearched(WalkRouteResultV2 result, int rcode) {
                    Map<String,Object> body = new HashMap<>();
                    // A null result or path list leaves the body empty, but the rcode is still
                    // replied.
                    if (result != null && result.getPaths() != null) {
                        List<WalkPath> bPathList = result.getPaths();
                        // 缓存路线与每条路线的详情播报分段，供 setSelectNaviRoute 选中后导航使用
                        WalkRouteCache.saveWalkPaths(bPathList);
                        // Guides are saved under each path's index in the returned order, so index
                        // i of the cached paths and of the guides refer to the same path; this
                        // runs before the reply is trimmed, so with onlyOneResult the cache still
                        // holds every path.
                        for (int i = 0; i < bPathList.size(); i++) {
                            WalkRouteCache.savePathDetailGuides(i, PathDetailGuideItem.parseList(pathDetailLines(bPathList.get(i))));
                        }
                        List<Map<String,Object>> paths=new ArrayList<>();
                        // The three trimmed shapes apply only when isResultSimplified is true and
                        // showFields is 16, 1 or 17; any other combination, including
                        // isResultSimplified false, gives the full shape with steps.
                        if(showFields!=null && isResultSimplified && 16 == showFields){
                            for(WalkPath walkPath : bPathList){
                                Map<String,Object> path=new HashMap<>();
                                // The polyline is joined into one string by
                                // LatLngUtil.objListJoin, so the caller receives text rather than
                                // a point list.
                                path.put("polyline",LatLngUtil.objListJoin(walkPath.getPolyline()));
                                paths.add(path);
                            }
                        }else if(showFields!=null && isResultSimplified && 1 == showFields){
                            for(WalkPath walkPath : bPathList){
                                Map<String,Object> path=new HashMap<>();
                                path.put("distance",walkPath.getDistance());
                                path.put("duration",walkPath.getDuration());
                                paths.add(path);
                            }
                        }else if(showFields!=null && isResultSimplified && 17 == showFields){
                            for(WalkPath walkPath : bPathList){
                                Map<String,Object> path=new HashMap<>();
                                path.put("polyline",LatLngUtil.objListJoin(walkPath.getPolyline()));
                                path.put("distance",walkPath.getDistance());
                                path.put("duration",walkPath.getDuration());
                                paths.add(path);
                            }
                        }else{
                            // Full shape: the totals plus per-step maps and a turn count, the only
                            // branch that reads steps.
                            for(WalkPath walkPath : bPathList){
                                Map<String,Object> path=new HashMap<>();
                                path.put("polyline",LatLngUtil.objListJoin(walkPath.getPolyline()));
                                path.put("distance",walkPath.getDistance());
                                path.put("duration",walkPath.getDuration());

                                // 解析steps，提取转弯信息
                                List<Map<String,Object>> steps = new ArrayList<>();
                                // Counts steps whose action contains a left or right turn or a
                                // U-turn; e.g. actions 左转, 直行, 向右前方行驶, 右转 give 2.
                                int turnCount = 0;
                                Log.d("WalkRoute", "=== 开始解析步行路线，steps数量: " + (walkPath.getSteps() != null ? walkPath.getSteps().size() : 0));
                                // A path with no step list gets an empty steps list and turnCount
                                // 0 rather than missing keys.
                                if (walkPath.getSteps() != null) {
                                    for (WalkStep step : walkPath.getSteps()) {
                                        Map<String,Object> stepMap = new HashMap<>();
                                        stepMap.put("road", step.getRoad());
                                        stepMap.put("instruction", step.getInstruction());
                                        stepMap.put("distance", step.getDistance());
                                        stepMap.put("polyline",LatLngUtil.objListJoin(step.getPolyline()));
                                        stepMap.put("duration", step.getDuration());
                                        stepMap.put("action", step.getAction());
                                        steps.add(stepMap);

                                        // 统计转弯次数
                                        String action = step.getAction();
                                        Log.d("WalkRoute", "step action: " + action + ", road: " + step.getRoad());
                                        if (action != null && isTurnAction(action)) {
                                            turnCount++;
                                            Log.d("WalkRoute", "检测到转弯: " + action + ", 当前转弯次数: " + turnCount);
                                        }
                                    }
                                }
                                // steps keeps the service order, so the caller can pair step i
                                // with the step polylines drawn on a map.
                                path.put("steps", steps);
                                path.put("turnCount", turnCount); // 转弯次数
                                Log.d("WalkRoute", "=== 路线解析完成，总转弯次数: " + turnCount + ", 距离: " + walkPath.getDistance() + "m");

                                paths.add(path);
                            }
                        }

                        // With onlyOneResult only the first path is sent, wrapped by initList in a
                        // new mutable list; an empty list is sent as is.
                        if(onlyOneResult&&paths.size()>0){
                            body.put("paths",initList(paths.get(0)));
                        }else{
                            body.put("paths",paths);
                        }
                    }
                    // Sent whether or not paths were parsed; the body may be empty.
                    searchBack.back(rcode, body);
                }

                @Override
                public void onBusRouteSearched(BusRouteResultV2 result, int rCode) {}

                @Override
                public void onDriveRouteSearched(DriveRouteResultV2 result, int rCode) {}

                @Override
                public void onRideRouteSearched(RideRouteResultV2 result, int rCode) {}
            });

            // Starts the request; the reply arrives in onWalkRouteSearched, and the other
            // callbacks are left empty because only walk queries are sent through this instance.
            walkSearch.calculateWalkRouteAsyn(query);
        } catch (AMapException e) {e.printStackTrace(); searchBack.back(-1, new HashMap<>());}
    }

    /**
     * 步行路线每个 step 一行详情：「沿X行走N米」（无路名时「向X行走N米」），有动作时接「，动作」，终点段接「，到达目的地」。
     */
    private static List<String> pathDetailLines(WalkPath walkPath) {
        // Example: a step on 长安街 of 120.4 m with action 左转 gives "沿长安街行走120米，左转"; a step with no
        // road, orientation 东 and 35.6 m gives "向东行走36米".
        List<String> lines = new ArrayList<>();
        for (WalkStep step : walkPath.getSteps()) {
            String road = step.getRoad();
            // Math.round on the float distance gives a whole number of metres; an empty road
            // counts like a missing one.
            String line = (road == null || road.isEmpty() ? "向" + step.getOrientation() : "沿" + road)
                    + "行走" + Math.round(step.getDistance()) + "米";
            if (step.getAction() != null && !step.getAction().isEmpty()) {
                line += "，" + step.getAction();
            }
            // The arrival suffix follows the assistant action text, not the step's position, so it
            // appears on whichever step carries that text.
            if ("到达目的地".equals(step.getAssistantAction())) {
                line += "，到达目的地";
            }
            lines.add(line);
        }
        // One line per walk step, in step order, which is what lets each cached guide line up with
        // its step.
        return lines;
    }

    /**
     * 公交路线规划
     */
    RouteSearchV2 busRouteSearch;
    /**
     * Creates the instance on first call and returns the same one afterwards, so every caller of
     * this method shares one object and its listener; transitRouteSearch builds its own local
     * instance instead.
     */
    public RouteSearchV2 getBusRouteSearch() throws AMapException {
        if(busRouteSearch==null){
            busRouteSearch=new RouteSearchV2(context);
        }
        return busRouteSearch;
    }

    /**
     * 公交线路规划
     *
     * @param PointList        途经点，取首尾两点作为起点和终点
     * @param strategy         换乘策略（RouteSearchV2.BusMode）
     * @param city             起点所在城市
     * @param avoidpolygons    未使用
     * @param onlyOneResult_f  未使用
     */
    public void transitRouteSearch(List<LatLonPoint> PointList,String strategy,String city,String avoidpolygons,boolean onlyOneResult_f,final SearchBack searchBack){
        // Plans transit between the first and last points; before replying it prefetches entrance
        // lists for subway stations that the paths board or leave at street level, so the later
        // name lookups can find them in subwayEntranceCache.
        try {
            // Only the end points are used; the list must hold at least one point.
            RouteSearchV2.FromAndTo fromAndTo = new RouteSearchV2.FromAndTo(PointList.get(0), PointList.get(PointList.size()-1));
            // strategy must parse as an int; only AMapException is caught around setup.
            RouteSearchV2.BusRouteQuery query = new RouteSearchV2.BusRouteQuery(fromAndTo, Integer.parseInt(strategy), city, 0);

            query.setShowFields(-1); // 设置为-1获取所有字段
            Log.d("TransitRoute", "setShowFields: POLYLINE enabled");

            // A new local instance per call, shadowing the field, so this call's listener gets
            // this call's reply.
            final RouteSearchV2 busRouteSearch = new RouteSearchV2(context);
            busRouteSearch.setRouteSearchListener(new RouteSearchV2.OnRouteSearchListener() {
                @Override
                public void onBusRouteSearched(BusRouteResultV2 busRouteResultV2, int rcode) {
                    Log.d("TransitRoute", "onBusRouteSearched code: " + rcode);
                    HashMap<String, Object> resultMap = new HashMap<>();
                    // Both null cases reply with an empty map and the service rcode, skipping the
                    // prefetch and TransitRouteCache.
                    if (busRouteResultV2 == null) {
                        Log.e("TransitRoute", "busRouteResultV2 is null");
                        searchBack.back(rcode, resultMap);
                        return;
                    }
                    if (busRouteResultV2.getPaths() == null) {
                        Log.e("TransitRoute", "busRouteResultV2.getPaths() is null");
                        searchBack.back(rcode, resultMap); // 返回空对象
                        return;
                    }
                    List<BusPathV2> busPaths = busRouteResultV2.getPaths();
                    Log.d("TransitRoute", "busPaths size: " + busPaths.size());

                    // Start and end come from the request points, not from the result;
                    // processBusRouteResult uses them to infer missing walk ends.
                    LatLonPoint startPoint = PointList.get(0);
                    LatLonPoint endPoint = PointList.get(PointList.size() - 1);

                    // 收集需要搜索的地铁站入口
                    Set<String> stationsToSearch = new HashSet<>();

                    // Every path is scanned, not only the first, and the set collapses stations
                    // shared by several paths into one search each.
                    for (BusPathV2 busPath : busPaths) {
                        if (busPath.getSteps() != null) {
                            List<BusStepV2> firstBusSteps = busPath.getSteps();
                            // 遍历所有步骤，检查所有地铁/轻轨站点
                            for (int i = 0; i < firstBusSteps.size(); i++) {
                                BusStepV2 step = firstBusSteps.get(i);
                                // Only the first line of each step is examined; steps without
                                // lines or whose first line is not a subway line are skipped.
                                if(step.getBusLines()!=null && !step.getBusLines().isEmpty() ){
                                    RouteBusLineItem first_busline = step.getBusLines().get(0);
                                    String firstLineName = simplifyLineName(first_busline.getBusLineName());
                                    boolean isSubwayLine=isSubwayLine(first_busline.getBusLineType(), firstLineName);
                                    if (!isSubwayLine) {
                                        continue;
                                    }

                                    Log.d("TransitRoute", "[POI优化] 检查线路: " + firstLineName);

                                    // 上一段也是公交/地铁时，上车站视为站内换乘，不需要搜索入口
                                    boolean isStationInternalTransferAtDeparture = false;
                                    // Any preceding step with lines marks the boarding as a
                                    // transfer, whatever walk this step has before the ride.
                                    if (i > 0) {
                                        BusStepV2 prevStep = firstBusSteps.get(i - 1);
                                        if (prevStep.getBusLines() != null && !prevStep.getBusLines().isEmpty()) {
                                            isStationInternalTransferAtDeparture = true;
                                            Log.d("TransitRoute", "[POI优化] 上车站是站内换乘，跳过入口搜索");
                                        }
                                    }

                                    // 下一段是公交/地铁且无步行或仅站内步行时，下车站视为站内换乘，不需要搜索出口
                                    boolean isStationInternalTransferAtArrival = false;
                                    if (i + 1 < firstBusSteps.size()) {
                                        BusStepV2 nextStep = firstBusSteps.get(i + 1);
                                        Log.d("TransitRoute", "[POI优化] 检查下一段: walk=" + (nextStep.getWalk() != null ? nextStep.getWalk().getDistance() : -1) 
                                            + ", busLines=" + (nextStep.getBusLines() != null ? nextStep.getBusLines().size() : 0));
                                        // The arrival counts as a transfer only when the next step
                                        // rides again and its walk is missing, zero, or made only
                                        // of roadType 5 steps; a walk with a null step list counts
                                        // as not indoor.
                                        if (nextStep.getBusLines() != null && !nextStep.getBusLines().isEmpty()) {
                                            boolean hasWalkingDistance = nextStep.getWalk() != null && nextStep.getWalk().getDistance() != 0;
                                            if (!hasWalkingDistance) {
                                                // 没有步行距离，说明是直接换乘，无需搜索出口
                                                isStationInternalTransferAtArrival = true;
                                                Log.d("TransitRoute", "[POI优化] 下车站是站内换乘（无步行），跳过出口搜索");
                                            } else {
                                                // roadType=5表示站内通道，所有步行步骤都是站内通道时视为站内换乘
                                                WalkPath walkPath = nextStep.getWalk();
                                                // Starts false so that a walk with a null step list
                                                // is never taken as all indoor.
                                                boolean isAllIndoor = false;
                                                if (walkPath.getSteps() != null) {
                                                    isAllIndoor = true;
                                                    for (WalkStep walkStep : walkPath.getSteps()) {
                                                        int roadType = walkStep.getRoadType();
                                                        if (roadType != 5) { // 不是站内道路
                                                            isAllIndoor = false;
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (isAllIndoor) {
                                                    isStationInternalTransferAtArrival = true;
                                                    Log.d("TransitRoute", "[POI优化] 下车站是站内换乘（站内步行），跳过出口搜索");
                                                }
                                            }
                                        }
                                    }

                                    // 收集上车站入口（不是站内换乘才需要搜索）
                                    if (first_busline.getDepartureBusStation() != null && !isStationInternalTransferAtDeparture) {
                                        // Assumes the station carries a point; the key below is
                                        // built from it without a null check.
                                        String stationName = first_busline.getDepartureBusStation().getBusStationName();
                                        LatLonPoint stationPoint = first_busline.getDepartureBusStation().getLatLonPoint();
                                        // 缓存键：站名_纬度*1000_经度*1000
                                        String cacheKey = stationName + "_" + (int)(stationPoint.getLatitude() * 1000) + "_" + (int)(stationPoint.getLongitude() * 1000);
                                        // Cached stations are not searched again; because only
                                        // non-empty results are cached, a station with no
                                        // entrances found is searched on every plan.
                                        if (!subwayEntranceCache.containsKey(cacheKey)) {
                                            stationsToSearch.add(cacheKey);
                                            Log.d("TransitRoute", "[POI优化] 需要搜索上车站入口: " + stationName);
                                        } else {
                                            Log.d("TransitRoute", "[POI优化] 上车站入口缓存命中: " + stationName);
                                        }
                                    }

                                    // 收集下车站出口（不是站内换乘才需要搜索）
                                    if (first_busline.getArrivalBusStation() != null && !isStationInternalTransferAtArrival) {
                                        // The arrival station key is built the same way as the
                                        // departure key, so one cache entry serves a station used
                                        // both ways.
                                        String stationName = first_busline.getArrivalBusStation().getBusStationName();
                                        LatLonPoint stationPoint = first_busline.getArrivalBusStation().getLatLonPoint();
                                        // 缓存键：站名_纬度*1000_经度*1000
                                        String cacheKey = stationName + "_" + (int)(stationPoint.getLatitude() * 1000) + "_" + (int)(stationPoint.getLongitude() * 1000);
                                        // Truncation toward zero lets nearby stations with the
                                        // same name share a key: latitudes 39.90871 and 39.90899
                                        // both give 39908.
                                        if (!subwayEntranceCache.containsKey(cacheKey)) {
                                            stationsToSearch.add(cacheKey);
                                            Log.d("TransitRoute", "[POI优化] 需要搜索下车站出口: " + stationName);
                                        } else {
                                            Log.d("TransitRoute", "[POI优化] 下车站出口缓存命中: " + stationName);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The list handed on is the service's own, unfiltered; taxi paths are dropped
                    // later in processBusRouteResult.
                    List<BusPathV2> finalPaths = busPaths;
                    // 触发stationsToSearch里所有出入口的异步搜索，结果写入缓存
                    int stationsToSearchCount = stationsToSearch.size();
                    // With nothing to search, no waiting thread is started and the reply is built
                    // on the callback thread.
                    if (stationsToSearchCount > 0) {
                        // 解析cacheKey恢复站点信息并触发搜索
                        for (String cacheKey : stationsToSearch) {
                            // 解析cacheKey: 站名_纬度*1000_经度*1000
                            int lastUnderscore = cacheKey.lastIndexOf("_");
                            // The key is split from the right, so underscores inside a station
                            // name stay part of the name. Example: "A_B站_39908_116397" gives name
                            // "A_B站", latitude 39.908 and longitude 116.397.
                            if (lastUnderscore > 0) {
                                String lonStr = cacheKey.substring(lastUnderscore + 1);
                                String rest = cacheKey.substring(0, lastUnderscore);
                                int secondUnderscore = rest.lastIndexOf("_");
                                if (secondUnderscore > 0) {
                                    String latStr = rest.substring(secondUnderscore + 1);
                                    String stationName = rest.substring(0, secondUnderscore);
                                    try {
                                        // The rebuilt point is the truncated one, up to about
                                        // 0.001 degrees from the real station, which is close
                                        // enough for the 200 m search bound around it.
                                        double latitude = Double.parseDouble(latStr) / 1000.0;
                                        double longitude = Double.parseDouble(lonStr) / 1000.0;
                                        LatLonPoint stationPoint = new LatLonPoint(latitude, longitude);
                                        Log.d("TransitRoute", "[POI优化] 触发搜索: " + stationName + " at " + latitude + "," + longitude);
                                        // 调用searchSubwayEntranceExits触发异步搜索，结果会被缓存
                                        searchSubwayEntranceExits(stationPoint, stationName);
                                    } catch (NumberFormatException e) {
                                        // A key whose numbers fail to parse is skipped; that
                                        // station simply gets no prefetched entrances.
                                        Log.e("TransitRoute", "[POI优化] 解析cacheKey失败: " + cacheKey);
                                    }
                                }
                            }
                        }

                        // 按每个站点100ms、至少300ms等待POI搜索结果
                        int waitTime = Math.max(300, stationsToSearchCount * 100);
                        Log.d("TransitRoute", "=== POI Search ===");
                        Log.d("TransitRoute", "stationsToSearchCount: " + stationsToSearchCount);
                        Log.d("TransitRoute", "waitTime: " + waitTime + "ms");
                        Log.d("TransitRoute", "current cache size: " + subwayEntranceCache.size());

                        // 异步等待POI搜索完成后再返回结果
                        new Thread(() -> {
                            // The wait runs on a new thread so the SDK callback returns at once;
                            // processBusRouteResult and the reply then run on that thread.
                            try {
                                Log.d("TransitRoute", "Thread started, waiting " + waitTime + "ms...");
                                // The sleep is the only synchronisation with the entrance
                                // searches; nothing checks whether each one has answered.
                                Thread.sleep(waitTime);
                                Log.d("TransitRoute", "Wait complete. Cache size: " + subwayEntranceCache.size());
                                // 打印缓存内容
                                for (Map.Entry<String, List<Map<String, Object>>> entry : subwayEntranceCache.entrySet()) {
                                    Log.d("TransitRoute", "Cache key: " + entry.getKey() + ", entrances: " + entry.getValue().size());
                                }
                            } catch (InterruptedException e) {
                                // An interrupt cuts the wait short, but the result is still
                                // processed and replied below.
                                e.printStackTrace();
                            }
                            // 继续处理结果
                            processBusRouteResult(finalPaths, startPoint, endPoint, rcode, searchBack);
                        }).start();
                    } else {
                        // 如果没有需要搜索的站点，直接处理结果
                        processBusRouteResult(finalPaths, startPoint, endPoint, rcode, searchBack);
                    }
                }

                @Override
                public void onDriveRouteSearched(DriveRouteResultV2 result, int rCode) {}

                @Override
                public void onWalkRouteSearched(WalkRouteResultV2 result, int rCode) {}

                @Override
                public void onRideRouteSearched(RideRouteResultV2 result, int rCode) {}
            });
            // Starts the request; the bus callback does all further work, and the other callbacks
            // stay empty because only a bus query is sent here.
            busRouteSearch.calculateBusRouteAsyn(query);
        } catch (AMapException e) {e.printStackTrace(); searchBack.back(-1, new HashMap<>());}
    }

    /**
     * Builds one transit map per path that uses no taxi, then saves exactly the kept paths to
     * TransitRouteCache in the same order, so transits[i] and cached path i match. A path that
     * throws while being built is dropped from both lists, keeping them aligned. Replies once with
     * body holding transits.
     */
    private void processBusRouteResult(List<BusPathV2> busPaths, LatLonPoint startPoint, LatLonPoint endPoint, int rcode, SearchBack searchBack) {
        Map<String,Object> body = new HashMap<>();
        List<Map<String, Object>> transitList = new ArrayList<>();
        // Holds the raw paths that made it into transitList, one for one, for the cache.
        List<BusPathV2> filteredPaths = new ArrayList<>();

        for (BusPathV2 busPath : busPaths) {
            Log.d("TransitRoute", "=== BusPath ===");
            Log.d("TransitRoute", "distance: " + busPath.getDistance() + ", duration: " + busPath.getDuration());
            Log.d("TransitRoute", "walkDistance: " + busPath.getWalkDistance() + ", cost: " + busPath.getCost());
            Log.d("TransitRoute", "steps size: " + (busPath.getSteps() != null ? busPath.getSteps().size() : 0));

            // 过滤方案：有taxi就跳过
            if (hasTaxi(busPath)) {
                Log.d("TransitRoute", "Skipped: contains taxi");
                // Taxi paths are dropped before anything is built, so they appear neither in the
                // reply nor in the cache.
                continue;
            }

            try {
                Map<String, Object> transit = new HashMap<>();
                transit.put("distance", busPath.getDistance());
                // Example: 3900 s becomes "1小时5分钟"; the other totals are passed through as the
                // service gave them.
                transit.put("duration", formatDuration(busPath.getDuration()));
                transit.put("walkingDistance", busPath.getWalkDistance());
                transit.put("cost", busPath.getCost());
                transit.put("nightflag", busPath.isNightBus());

                // 生成 description
                transit.put("description", generateTransitDescription(busPath));

                // 生成 pathDetails
                List<Object> pathDetails = generatePathDetails(busPath, startPoint, endPoint);
                // pathDetails is built before segments because the segment entrance and exit names
                // are read out of it.
                transit.put("pathDetails", pathDetails);

                // 从pathDetails提取入出口信息
                List<Map<String, String>> trackEntranceExitInfo = extractEntranceExitFromPathDetails(pathDetails);

                // 生成 typeArr
                List<Map<String, Object>> typeArr = generateTypeArr(busPath);
                // typeArr gives one compact entry per walk, ride or railway part for icon rows,
                // separate from the text in pathDetails.
                transit.put("typeArr", typeArr);

                // 生成 segments
                List<Map<String, Object>> segments = new ArrayList<>();
                // A path with no steps still gets an empty segments list.
                if (busPath.getSteps() != null) {
                    Log.d("TransitRoute", "Processing " + busPath.getSteps().size() + " steps...");
                    // stepIndex counts every step; lineStepIndex counts only steps with lines and
                    // indexes the entrance list taken from pathDetails.
                    int stepIndex = 0;
                    int lineStepIndex = 0;
                    // Set after each ride so the next walk without its own polyline can start from
                    // that ride's arrival station.
                    LatLonPoint lastArrivalPoint = null; // 记录上一辆公交的下车点
                    for (BusStepV2 step : busPath.getSteps()) {
                        Log.d("TransitRoute", "Step " + stepIndex + ": walk=" + (step.getWalk() != null) + ", busLines=" + (step.getBusLines() != null ? step.getBusLines().size() : 0));
                        // stepIndex is incremented before it is used below, so from here on it is
                        // one-based. stepIndex == 1 means the first step, and lineStepIndex counts
                        // only steps with lines, as trackEntranceExitInfo does.
                        stepIndex++;
                        Map<String, Object> segment = new HashMap<>();

                        // 从pathDetails获取该segment对应的入出口信息（主要数据源）
                        if (step.getBusLines() != null && !step.getBusLines().isEmpty()
                                && lineStepIndex++ < trackEntranceExitInfo.size()) {
                            // lineStepIndex was post-incremented in the test above, and only for
                            // steps with lines thanks to the short-circuit, so lineStepIndex - 1
                            // is this line step's position. Example: steps walk-only, line, line
                            // read entries 0 and 1.
                            Map<String, String> entranceExitInfo = trackEntranceExitInfo.get(lineStepIndex - 1);
                            String enterName = entranceExitInfo.get("entranceName");
                            String exitName = entranceExitInfo.get("exitName");
                            // Names from pathDetails are set first; the SDK entrance and exit
                            // names further down fill only keys still missing.
                            if (enterName != null && !enterName.isEmpty()) {
                                segment.put("enterName", enterName);
                                Log.d("TransitRoute", "Segment enterName from pathDetails: " + enterName);
                            }
                            if (exitName != null && !exitName.isEmpty()) {
                                segment.put("exitName", exitName);
                                Log.d("TransitRoute", "Segment exitName from pathDetails: " + exitName);
                            }
                        }

                        // 提前获取当前公交线路的departurePoint（用于推断walk destination）
                        LatLonPoint currentBusDeparturePoint = null;
                        // Read before the walk is handled because the walk in this step leads to
                        // this step's boarding station and may need it as its inferred end.
                        if (step.getBusLines() != null && !step.getBusLines().isEmpty()) {
                            RouteBusLineItem firstLine = step.getBusLines().get(0);
                            if (firstLine.getDepartureBusStation() != null) {
                                currentBusDeparturePoint = firstLine.getDepartureBusStation().getLatLonPoint();
                                Log.d("TransitRoute", "currentBusDeparturePoint (subway station): " + (currentBusDeparturePoint != null ? currentBusDeparturePoint.getLatitude() + "," + currentBusDeparturePoint.getLongitude() : "null"));
                            }
                        }

                        // walking
                        if (step.getWalk() != null) {
                            Log.d("TransitRoute", "Processing walk path...");
                            // One walking map per step, with origin, destination and steps filled
                            // as far as the data allows.
                            Map<String, Object> walking = new HashMap<>();
                            WalkPath walkPath = step.getWalk();
                            walking.put("distance", walkPath.getDistance());
                            walking.put("duration", walkPath.getDuration());

                            // 检查是否是地铁线路的步行
                            boolean isCurrentSubwayLine = false;
                            if (step.getBusLines() != null && !step.getBusLines().isEmpty()) {
                                RouteBusLineItem firstLine = step.getBusLines().get(0);
                                String lineName = simplifyLineName(firstLine.getBusLineName());
                                isCurrentSubwayLine = isSubwayLine(firstLine.getBusLineType(), lineName);
                                Log.d("TransitRoute", "isCurrentSubway: " + isCurrentSubwayLine + ", lineName: " + firstLine.getBusLineName());
                            }

                            boolean hasWalkOrigin = false;
                            boolean hasWalkDestination = false;
                            // Origin and destination come from the walk's own polylines when it
                            // has steps; otherwise both are inferred further down.
                            if (walkPath.getSteps() != null && !walkPath.getSteps().isEmpty()) {
                                Log.d("TransitRoute", "walkPath.getSteps() size: " + walkPath.getSteps().size());
                                WalkStep firstStep = walkPath.getSteps().get(0);
                                WalkStep lastStep = walkPath.getSteps().get(walkPath.getSteps().size() - 1);
                                // 走路起点
                                if (firstStep.getPolyline() != null && !firstStep.getPolyline().isEmpty()) {
                                    // The first point of the first walk step is taken as the walk
                                    // origin.
                                    LatLonPoint originPoint = firstStep.getPolyline().get(0);
                                    Map<String, Object> origin = new HashMap<>();
                                    origin.put("latitude", originPoint.getLatitude());
                                    origin.put("longitude", originPoint.getLongitude());
                                    walking.put("origin", origin);
                                    hasWalkOrigin = true;
                                }

                                // 对于地铁线路，通过POI搜索获取入口位置作为走路终点
                                if (isCurrentSubwayLine) {
                                    Log.d("TransitRoute", "Searching subway entrance via POI for subway line...");
                                    // For a subway ride the walk is pointed at the nearest cached
                                    // entrance, measured from the first roadType 5 passage point
                                    // or else from the walk origin.
                                    if (step.getBusLines() != null && !step.getBusLines().isEmpty()) {
                                        RouteBusLineItem busLine = step.getBusLines().get(0);
                                        if (busLine.getDepartureBusStation() != null) {
                                            BusStationItem stationItem = busLine.getDepartureBusStation();
                                            LatLonPoint stationPoint = stationItem.getLatLonPoint();
                                            String stationName = stationItem.getBusStationName();

                                            // 从步行路线中提取地铁通道起点（roadType=5）
                                            LatLonPoint subwayPassageStart = null;
                                            // Same scan as findSubwayPassageStartPoint, inlined
                                            // here.
                                            if (walkPath.getSteps() != null) {
                                                for (WalkStep ws : walkPath.getSteps()) {
                                                    if (ws.getRoadType() == 5 && ws.getPolyline() != null && !ws.getPolyline().isEmpty()) {
                                                        subwayPassageStart = ws.getPolyline().get(0);
                                                        Log.d("TransitRoute", "Found subway passage start: (" + subwayPassageStart.getLatitude() + "," + subwayPassageStart.getLongitude() + ")");
                                                        break;
                                                    }
                                                }
                                            }

                                            // 搜索地铁入口列表（优先从缓存获取）
                                            List<Map<String, Object>> allEntrances = searchSubwayEntranceExits(stationPoint, stationName);

                                            // On a cache miss searchSubwayEntranceExits starts
                                            // another search and returns an empty list, so this
                                            // falls through to the polyline end; the search may
                                            // still fill the cache for later plans.
                                            if (!allEntrances.isEmpty()) {
                                                Map<String, Object> nearestEntrance = null;
                                                if (subwayPassageStart != null) {
                                                    // 找到距离通道起点最近的入口
                                                    nearestEntrance = findNearestEntrance(allEntrances, subwayPassageStart);
                                                    Log.d("TransitRoute", "Using subway passage start to find entrance");
                                                } else {
                                                    // 如果没有通道起点，使用步行起点
                                                    LatLonPoint referencePoint = null;
                                                    // The walk origin was set only if the first walk
                                                    // step had points, so without it no entrance is
                                                    // chosen here.
                                                    if (walking.containsKey("origin")) {
                                                        @SuppressWarnings("unchecked")
                                                        Map<String, Object> walkOriginMap = (Map<String, Object>) walking.get("origin");
                                                        // The casts hold because the origin map above was
                                                        // filled from double coordinates.
                                                        Double originLat = (Double) walkOriginMap.get("latitude");
                                                        Double originLng = (Double) walkOriginMap.get("longitude");
                                                        if (originLat != null && originLng != null) {
                                                            referencePoint = new LatLonPoint(originLat, originLng);
                                                        }
                                                    }
                                                    if (referencePoint != null) {
                                                        nearestEntrance = findNearestEntrance(allEntrances, referencePoint);
                                                        Log.d("TransitRoute", "Using walk origin to find entrance");
                                                    }
                                                }

                                                if (nearestEntrance != null) {
                                                    // findNearestEntrance returns the location map
                                                    // itself, holding only latitude and longitude, so it
                                                    // serves directly as the destination.
                                                    walking.put("destination", nearestEntrance);
                                                    hasWalkDestination = true;
                                                    Log.d("TransitRoute", "Walk destination set to nearest subway entrance from POI search");
                                                }
                                            }
                                        }
                                    }
                                }

                                // 如果不是地铁或者POI搜索失败，使用步行step的终点
                                if (!hasWalkDestination && lastStep.getPolyline() != null && !lastStep.getPolyline().isEmpty()) {
                                    // Falls back to the last point of the last walk step, used for
                                    // bus rides and when no entrance could be picked.
                                    List<LatLonPoint> polyline = lastStep.getPolyline();
                                    LatLonPoint walkEndPoint = polyline.get(polyline.size() - 1);
                                    Map<String, Object> destination = new HashMap<>();
                                    destination.put("latitude", walkEndPoint.getLatitude());
                                    destination.put("longitude", walkEndPoint.getLongitude());
                                    walking.put("destination", destination);
                                    hasWalkDestination = true;
                                    Log.d("TransitRoute", "Walk destination from last step polyline: " + walkEndPoint.getLatitude() + "," + walkEndPoint.getLongitude());
                                }
                            }

                            // 推断walk的origin（如果没有从polyline获取到）
                            if (!hasWalkOrigin) {
                                // Reached only when the first walk step had no points. stepIndex
                                // is one-based, so 1 is the path's first step, whose walk starts
                                // at the request start; a later walk starts where the previous
                                // ride ended; with neither, origin stays unset.
                                LatLonPoint inferredOrigin = null;
                                if (stepIndex == 1) {
                                    // 第一段步行，起点是用户起点
                                    Log.d("TransitRoute", "Walk origin inferred from start point");
                                    inferredOrigin = startPoint;
                                } else if (lastArrivalPoint != null) {
                                    // 不是第一段步行，起点是上一辆公交的下车点
                                    Log.d("TransitRoute", "Walk origin inferred from last bus arrival");
                                    inferredOrigin = lastArrivalPoint;
                                }
                                if (inferredOrigin != null) {
                                    Map<String, Object> origin = new HashMap<>();
                                    origin.put("latitude", inferredOrigin.getLatitude());
                                    origin.put("longitude", inferredOrigin.getLongitude());
                                    walking.put("origin", origin);
                                }
                            }

                            // 推断walk的destination（如果前面没有得到）
                            if (!hasWalkDestination) {
                                // Reached only when no destination came from entrances or
                                // polylines; a ride in this same step wins, else the walk ends at
                                // the request end only on the last step. Example: a 3-step path
                                // whose third step has only a walk without points gets endPoint,
                                // since stepIndex is 3.
                                LatLonPoint inferredDestination = null;
                                if (currentBusDeparturePoint != null) {
                                    // 后面有公交线路，终点是公交的出发点
                                    Log.d("TransitRoute", "Walk destination inferred from bus departure");
                                    inferredDestination = currentBusDeparturePoint;
                                } else if (stepIndex == busPath.getSteps().size()) {
                                    // 最后一段步行，终点是用户终点
                                    Log.d("TransitRoute", "Walk destination inferred from end point");
                                    inferredDestination = endPoint;
                                }
                                if (inferredDestination != null) {
                                    Map<String, Object> destination = new HashMap<>();
                                    destination.put("latitude", inferredDestination.getLatitude());
                                    destination.put("longitude", inferredDestination.getLongitude());
                                    walking.put("destination", destination);
                                }
                            }

                            // 获取步行路段方向
                            List<Map<String, Object>> walkingSteps = new ArrayList<>();
                            // Each walk step is copied with its polyline joined into a string; a
                            // walk with no steps gets an empty list.
                            if (walkPath.getSteps() != null) {
                                for (WalkStep ws : walkPath.getSteps()) {
                                    Map<String, Object> wsMap = new HashMap<>();
                                    wsMap.put("instruction", ws.getInstruction());
                                    wsMap.put("distance", ws.getDistance());
                                    wsMap.put("duration", ws.getDuration());
                                    wsMap.put("road", ws.getRoad());
                                    wsMap.put("action", ws.getAction());
                                    wsMap.put("orientation", ws.getOrientation());
                                    wsMap.put("polyline", LatLngUtil.objListJoin(ws.getPolyline()));
                                    walkingSteps.add(wsMap);
                                }
                            }
                            walking.put("steps", walkingSteps);
                            segment.put("walking", walking);
                        }

                        // buslines
                        if (step.getBusLines() != null && !step.getBusLines().isEmpty()) {
                            // Every line of the step is listed, not only the first; the first one
                            // alone drives lastArrivalPoint and the subway checks.
                            Log.d("TransitRoute", "Processing " + step.getBusLines().size() + " bus lines...");
                            List<Map<String, Object>> buslines = new ArrayList<>();
                            for (RouteBusLineItem busLine : step.getBusLines()) {
                                Log.d("TransitRoute", "BusLine: " + busLine.getBusLineName());
                                Map<String, Object> busLineMap = new HashMap<>();
                                busLineMap.put("uid", busLine.getBusLineId());
                                busLineMap.put("name", busLine.getBusLineName());
                                busLineMap.put("type", busLine.getBusLineType());
                                busLineMap.put("distance", busLine.getDistance());
                                busLineMap.put("duration", busLine.getDuration());
                                // startTime and endTime are HH:mm text or null when the service
                                // gives no time.
                                busLineMap.put("startTime", formatTimeOnly(busLine.getFirstBusTime()));
                                busLineMap.put("endTime", formatTimeOnly(busLine.getLastBusTime()));
                                busLineMap.put("citycode", busLine.getCityCode());
                                busLineMap.put("basicPrice", busLine.getBasicPrice());
                                busLineMap.put("totalPrice", busLine.getTotalPrice());
                                busLineMap.put("startStop", busLine.getDepartureBusStation() != null ? busLine.getDepartureBusStation().getBusStationName() : null);
                                busLineMap.put("endStop", busLine.getArrivalBusStation() != null ? busLine.getArrivalBusStation().getBusStationName() : null);
                                // Stop maps carry location only when the station has a point, so
                                // consumers must treat location as optional.
                                if (busLine.getDepartureBusStation() != null) {
                                    Map<String, Object> departureStop = new HashMap<>();
                                    BusStationItem departureStation = busLine.getDepartureBusStation();
                                    departureStop.put("uid", departureStation.getBusStationId());
                                    departureStop.put("name", departureStation.getBusStationName());
                                    if (departureStation.getLatLonPoint() != null) {
                                        Map<String, Object> location = new HashMap<>();
                                        location.put("latitude", departureStation.getLatLonPoint().getLatitude());
                                        location.put("longitude", departureStation.getLatLonPoint().getLongitude());
                                        departureStop.put("location", location);
                                    }
                                    busLineMap.put("departureStop", departureStop);
                                }
                                if (busLine.getArrivalBusStation() != null) {
                                    Map<String, Object> arrivalStop = new HashMap<>();
                                    BusStationItem arrivalStation = busLine.getArrivalBusStation();
                                    arrivalStop.put("uid", arrivalStation.getBusStationId());
                                    arrivalStop.put("name", arrivalStation.getBusStationName());
                                    if (arrivalStation.getLatLonPoint() != null) {
                                        Map<String, Object> location = new HashMap<>();
                                        location.put("latitude", arrivalStation.getLatLonPoint().getLatitude());
                                        location.put("longitude", arrivalStation.getLatLonPoint().getLongitude());
                                        arrivalStop.put("location", location);
                                    }
                                    busLineMap.put("arrivalStop", arrivalStop);
                                }
                                // viaNum is the size of this list, so it counts only pass
                                // stations, not the two end stops.
                                List<Map<String, Object>> viaBusStops = new ArrayList<>();
                                if (busLine.getPassStations() != null) {
                                    for (BusStationItem via : busLine.getPassStations()) {
                                        Map<String, Object> viaStop = new HashMap<>();
                                        viaStop.put("uid", via.getBusStationId());
                                        viaStop.put("name", via.getBusStationName());
                                        if (via.getLatLonPoint() != null) {
                                            Map<String, Object> location = new HashMap<>();
                                            location.put("latitude", via.getLatLonPoint().getLatitude());
                                            location.put("longitude", via.getLatLonPoint().getLongitude());
                                            viaStop.put("location", location);
                                        }
                                        viaBusStops.add(viaStop);
                                    }
                                }
                                busLineMap.put("viaBusStops", viaBusStops);
                                busLineMap.put("viaNum", viaBusStops.size());
                                String polyline = LatLngUtil.objListJoin(busLine.getPolyline());
                                // Without a line polyline, one is made from the stations in order,
                                // longitude first. Example: departure 39.9, 116.4 and arrival
                                // 39.91, 116.41 with no pass stations give
                                // "116.4,39.9;116.41,39.91".
                                if (polyline == null || polyline.isEmpty()) {
                                    // 没有线路polyline时，用站点坐标拼接（经度,纬度;经度,纬度）
                                    StringBuilder stationPolyline = new StringBuilder();
                                    if (busLine.getDepartureBusStation() != null && busLine.getDepartureBusStation().getLatLonPoint() != null) {
                                        LatLonPoint stationPoint = busLine.getDepartureBusStation().getLatLonPoint();
                                        stationPolyline.append(stationPoint.getLongitude()).append(",").append(stationPoint.getLatitude());
                                    }
                                    if (busLine.getPassStations() != null) {
                                        for (BusStationItem via : busLine.getPassStations()) {
                                            if (via.getLatLonPoint() != null) {
                                                // The separator goes in only after an earlier point,
                                                // so a missing departure point leaves no leading
                                                // ";".
                                                if (stationPolyline.length() > 0) {
                                                    stationPolyline.append(";");
                                                }
                                                stationPolyline.append(via.getLatLonPoint().getLongitude()).append(",").append(via.getLatLonPoint().getLatitude());
                                            }
                                        }
                                    }
                                    if (busLine.getArrivalBusStation() != null && busLine.getArrivalBusStation().getLatLonPoint() != null) {
                                        if (stationPolyline.length() > 0) {
                                            stationPolyline.append(";");
                                        }
                                        LatLonPoint stationPoint = busLine.getArrivalBusStation().getLatLonPoint();
                                        stationPolyline.append(stationPoint.getLongitude()).append(",").append(stationPoint.getLatitude());
                                    }
                                    // With no station points at all the string stays empty and is
                                    // stored as is.
                                    polyline = stationPolyline.toString();
                                    Log.d("TransitRoute", "BusLine polyline generated from stations: " + polyline.length() + " chars");
                                }
                                busLineMap.put("polyline", polyline);
                                buslines.add(busLineMap);
                            }
                            segment.put("buslines", buslines);
                            // 更新最后一辆公交的下车点（用于下一段步行推断起点）
                            RouteBusLineItem lastLine = step.getBusLines().get(0);
                            // Uses the first line of the step, the same one the pathDetails text
                            // is built from; the next walk's origin inference reads it.
                            if (lastLine.getArrivalBusStation() != null) {
                                lastArrivalPoint = lastLine.getArrivalBusStation().getLatLonPoint();
                            }
                        }

                        // 入口/出口
                        Log.d("TransitRoute", "=== Checking entrance/exit for step " + stepIndex + " ===");
                        Log.d("TransitRoute", "entrance object: " + step.getEntrance());
                        Log.d("TransitRoute", "exit object: " + step.getExit());
                        // Recomputed here because the earlier flag exists only inside the walk
                        // block, and this part runs for steps without a walk too.
                        boolean isCurrentSubwayLine = false;
                        if (step.getBusLines() != null && !step.getBusLines().isEmpty()) {
                            RouteBusLineItem firstLine = step.getBusLines().get(0);
                            String lineName = simplifyLineName(firstLine.getBusLineName());
                            isCurrentSubwayLine = isSubwayLine(firstLine.getBusLineType(), lineName);
                            Log.d("TransitRoute", "isCurrentSubwayLine: " + isCurrentSubwayLine + ", busLineType: " + firstLine.getBusLineType());
                        }
                        if (step.getEntrance() != null) {
                            Log.d("TransitRoute", "Entrance name: " + step.getEntrance().getName());
                            Log.d("TransitRoute", "Entrance latLon: " + step.getEntrance().getLatLonPoint());
                            Map<String, Object> enterLocation = new HashMap<>();
                            // The SDK's own entrance point, when given for a subway ride with a
                            // walk, overrides the destination chosen above, so it takes precedence
                            // over cache and polyline picks.
                            if (step.getEntrance().getLatLonPoint() != null) {
                                enterLocation.put("latitude", step.getEntrance().getLatLonPoint().getLatitude());
                                enterLocation.put("longitude", step.getEntrance().getLatLonPoint().getLongitude());
                                Log.d("TransitRoute", "Entrance coords: " + step.getEntrance().getLatLonPoint().getLatitude() + "," + step.getEntrance().getLatLonPoint().getLongitude());
                                // 地铁线路：用入口坐标作为步行终点
                                if (isCurrentSubwayLine && segment.containsKey("walking")) {
                                    Log.d("TransitRoute", "Updating walking destination with entrance coords...");
                                    @SuppressWarnings("unchecked")
                                    Map<String, Object> walkingMap = (Map<String, Object>) segment.get("walking");
                                    if (walkingMap != null) {
                                        Map<String, Object> destination = new HashMap<>();
                                        destination.put("latitude", step.getEntrance().getLatLonPoint().getLatitude());
                                        destination.put("longitude", step.getEntrance().getLatLonPoint().getLongitude());
                                        walkingMap.put("destination", destination);
                                        segment.put("walking", walkingMap);
                                        Log.d("TransitRoute", "Walk destination updated to subway entrance location: " + step.getEntrance().getLatLonPoint().getLatitude() + "," + step.getEntrance().getLatLonPoint().getLongitude());
                                    } else {
                                        Log.d("TransitRoute", "walkingMap is null, cannot update destination");
                                    }
                                } else {
                                    Log.d("TransitRoute", "Not updating: isCurrentSubwayLine=" + isCurrentSubwayLine + ", hasWalking=" + segment.containsKey("walking"));
                                }
                            }
                            // An entrance without a point still yields an empty enterLocation map,
                            // so the key's presence does not promise coordinates.
                            segment.put("enterLocation", enterLocation);
                            // pathDetails names take precedence; the SDK name fills in only when
                            // none was set, and may itself be null.
                            if (!segment.containsKey("enterName")) {
                                segment.put("enterName", step.getEntrance().getName());
                            }
                        }
                        if (step.getExit() != null) {
                            Log.d("TransitRoute", "Exit name: " + step.getExit().getName());
                            Log.d("TransitRoute", "Exit latLon: " + step.getExit().getLatLonPoint());
                            Map<String, Object> exitLocation = new HashMap<>();
                            if (step.getExit().getLatLonPoint() != null) {
                                exitLocation.put("latitude", step.getExit().getLatLonPoint().getLatitude());
                                exitLocation.put("longitude", step.getExit().getLatLonPoint().getLongitude());
                            }
                            // Like enterLocation, exitLocation may be an empty map.
                            segment.put("exitLocation", exitLocation);
                            if (!segment.containsKey("exitName")) {
                                segment.put("exitName", step.getExit().getName());
                            }
                        }

                        // Every step adds exactly one segment, even one with neither walk nor
                        // lines, so segments line up with the service steps.
                        segments.add(segment);
                    }
                }
                transit.put("segments", segments);

                transitList.add(transit);
                // Added only after the whole transit map was built, so a path that throws earlier
                // is missing from both lists alike.
                filteredPaths.add(busPath);
            } catch (Exception e) {
                // The error is logged and the path dropped; the remaining paths are still
                // processed.
                Log.e("TransitRoute", "Error processing busPath: " + e.getMessage());
                e.printStackTrace();
            }
        }

        body.put("transits", transitList);
        // 缓存过滤后的公交方案
        TransitRouteCache.saveBusPaths(filteredPaths, startPoint, endPoint);
        // raw can exceed transits by the taxi paths and any paths that threw.
        Log.d("TransitRoute",
                "TRANSIT_ROUTE filtered cache paths: raw=" + busPaths.size()
                + ", transits=" + transitList.size()
                + ", cache=" + filteredPaths.size());

        Log.d("TransitRoute", "=== Final Result ===");
        Log.d("TransitRoute", "transits size: " + transitList.size());
        // The whole body is serialised only to feed the log lines below; the reply sends the map
        // itself.
        String resultJson = GsonUtil.toJson(body);
        Log.d("TransitRoute", "result json length: " + resultJson.length());
        Log.d("TransitRoute", "result json: " + resultJson);

        // The single reply for the transit search, carrying the service rcode even when every path
        // was dropped.
        searchBack.back(rcode, body);
    }

    /**
     * 检查公交方案是否包含taxi
     */
    private boolean hasTaxi(BusPathV2 busPath) {
        // A null step list counts as no taxi; otherwise any step with a taxi leg marks the whole
        // path.
        if (busPath.getSteps() == null) {
            return false;
        }
        for (BusStepV2 step : busPath.getSteps()) {
            if (step.getTaxi() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 格式化时长（秒转为“x小时x分钟”）
     */
    private String formatDuration(long timestamp) {
        // Integer division drops leftover seconds: 3900 s gives 1 h and 300/60 = 5 min, "1小时5分钟";
        // 3600 gives "1小时0分钟" and 59 gives "0分钟".
        long hours = timestamp / 3600;
        long minutes = (timestamp % 3600) / 60;
        if (hours > 0) {
            return hours + "小时" + minutes + "分钟";
        }
        return minutes + "分钟";
    }

    /**
     * 生成 description，例如：步行300米 -> 1号线 -> 步行200米
     */
    private String generateTransitDescription(BusPathV2 busPath) {
        // Each step can add up to three parts in order: its walk if longer than 0, the simplified
        // name of its first line, and its railway. Example: steps (walk 300.7 m, line "1号线(甲--乙)")
        // and (walk 200 m) give "步行300米 -> 1号线 -> 步行200米".
        StringBuilder description = new StringBuilder();
        // A null or empty step list gives "".
        if (busPath.getSteps() == null || busPath.getSteps().isEmpty()) {
            return description.toString();
        }
        boolean isFirst = true;
        for (BusStepV2 step : busPath.getSteps()) {
            if (step.getWalk() != null && step.getWalk().getDistance() > 0) {
                if (!isFirst) {
                    description.append(" -> ");
                }
                // The cast truncates, so 300.7 m prints as 300米.
                description.append("步行").append((int) step.getWalk().getDistance()).append("米");
                isFirst = false;
            }
            if (step.getBusLines() != null && !step.getBusLines().isEmpty()) {
                if (!isFirst) {
                    description.append(" -> ");
                }
                description.append(simplifyLineName(step.getBusLines().get(0).getBusLineName()));
                isFirst = false;
            }
            if (step.getRailway() != null) {
                if (!isFirst) {
                    description.append(" -> ");
                }
                String railwayName = step.getRailway().getName();
                if (railwayName == null || railwayName.isEmpty()) {
                    // A railway leg without a name still shows up, as "火车".
                    railwayName = "火车";
                }
                description.append(railwayName);
                isFirst = false;
            }
        }
        return description.toString();
    }

    /**
     * A substring test: "左转" counts, "向左前方行走" does not, since it contains neither 左转 nor 右转; both
     * spellings of U-turn are matched.
     */
    private boolean isTurnAction(String action) {
        if (action == null) return false;
        return action.contains("左转") || action.contains("右转") || action.contains("调头") || action.contains("掉头");
    }

    /**
     * 简化线路名称，截取到“(”前的部分
     * 例如：M17路(东呼中街--石家庄客站)以西段 → M17路
     */
    private String simplifyLineName(String lineName) {
        if (lineName == null) return "";
        // idx > 0, not >= 0, so a name starting with "(" is returned whole; a null name becomes
        // "". Example: "1号线(甲--乙)" gives "1号线".
        int idx = lineName.indexOf("(");
        if (idx > 0) {
            return lineName.substring(0, idx);
        }
        return lineName;
    }

    /**
     * 格式化距离（详细信息用）
     * 米：例如 300米
     * 公里：例如 16.4公里
     */
    private String formatDistanceDetail(float distanceMeters) {
        // Example: 1640 gives "1.6公里", 999.9 gives "999米" since the cast truncates.
        if (distanceMeters >= 1000) {
            // String.format uses the default locale, so the decimal mark follows the device
            // settings.
            return String.format("%.1f公里", distanceMeters / 1000.0);
        }
        return (int) distanceMeters + "米";
    }

    /**
     * 格式化时长（详细信息用）
     * 分钟：例如 15分钟
     * 小时：例如 1小时20分钟
     */
    private String formatDurationDetail(long seconds) {
        // Unlike formatDuration, whole hours drop the minutes: 3600 gives "1小时", 3900 gives
        // "1小时5分钟", 600 gives "10分钟".
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        if (hours > 0) {
            return hours + "小时" + (minutes > 0 ? minutes + "分钟" : "");
        }
        return minutes + "分钟";
    }

    /**
     * 格式化时间（精确到分钟）
     * 输出: "HH:mm"
     */
    private String formatTimeOnly(Date date) {
        if (date == null) {
            return null;
        }
        // A new formatter per call, in the device's default locale and time zone; null input gives
        // null, which callers treat as absent.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return sdf.format(date);
    }

    /**
     * 生成 pathDetails（路径细节）- 详细版本
     * 每个步骤都有详细的路线描述
     */
    private List<Object> generatePathDetails(BusPathV2 busPath, LatLonPoint startPoint, LatLonPoint endPoint) {
        // Produces a list mixing strings (walk, transfer, boarding and railway text) and maps
        // holding buslines and defaultName, one map per step with lines, and ends with "步行至终点"
        // whenever the path has steps. Entrance and exit names come only from subwayEntranceCache,
        // so a station whose prefetch has not answered gets text without an entrance letter.
        List<Object> pathDetails = new ArrayList<>();
        if (busPath.getSteps() == null || busPath.getSteps().isEmpty()) {
            return pathDetails;
        }

        List<BusStepV2> steps = busPath.getSteps();
        int stepCount = steps.size();
        // Updated after each ride and used as the boarding reference when a later step and its
        // predecessor have no walk points.
        LatLonPoint lastArrivalPoint = null;

        for (int i = 0; i < stepCount; i++) {
            BusStepV2 currentStep = steps.get(i);

            // 当前步骤乘坐地铁时，先取得上车入口简称，用于步行提示
            String nextEntranceShortName = null;
            // Decided before the walk text so the walk can name the entrance it leads to; the
            // choice order is passage point, whole walk polyline, then a cache lookup against the
            // walk end or, with no polyline, the request start.
            if (currentStep.getBusLines() != null && !currentStep.getBusLines().isEmpty()) {
                RouteBusLineItem busLine = currentStep.getBusLines().get(0);
                String lineName = simplifyLineName(busLine.getBusLineName());
                if (isSubwayLine(busLine.getBusLineType(), lineName) && busLine.getDepartureBusStation() != null) {
                    String departureStationName = busLine.getDepartureBusStation().getBusStationName();
                    LatLonPoint stationPoint = busLine.getDepartureBusStation().getLatLonPoint();
                    LatLonPoint subwayPassageStart = findSubwayPassageStartPoint(currentStep);
                    List<LatLonPoint> walkPolyline = collectWalkPolyline(currentStep);
                    // Only the cache-lookup branch below reads walkDest.
                    LatLonPoint walkDest = walkPolyline.isEmpty() ? startPoint : walkPolyline.get(walkPolyline.size() - 1);
                    String fullEntranceName;
                    if (subwayPassageStart != null) {
                        fullEntranceName = getNearestEntranceBySubwayPassage(departureStationName, stationPoint, subwayPassageStart, true);
                    } else if (!walkPolyline.isEmpty()) {
                        fullEntranceName = getNearestEntranceByWalkDirection(departureStationName, stationPoint, walkPolyline, true);
                    } else {
                        fullEntranceName = getNearestEntranceNameFromCache(departureStationName, stationPoint, walkDest);
                    }
                    // Null when no name was found or the name has no letter before 口, in which
                    // case the walk text has no bracket.
                    nextEntranceShortName = extractEntranceShortName(fullEntranceName);
                }
            }

            // 站内换乘判断：
            // 有步行且全部是站内通道（roadType=5）时为站内步行换乘；
            // 无步行且上一段也是公交/地铁时为直接换乘
            boolean isInStationTransfer = false;
            // isIndoorWalkTransfer marks the walk-based case, so the separate "站内换乘" line below is
            // emitted only for direct transfers.
            boolean isIndoorWalkTransfer = false;
            // Only a walk longer than 0 is considered here; a zero-length walk falls to the next
            // branch.
            if (currentStep.getWalk() != null && currentStep.getWalk().getDistance() > 0) {
                WalkPath walkPath = currentStep.getWalk();
                if (currentStep.getBusLines() != null && !currentStep.getBusLines().isEmpty()
                        && walkPath.getSteps() != null && !walkPath.getSteps().isEmpty()) {
                    boolean isAllIndoor = true;
                    for (WalkStep ws : walkPath.getSteps()) {
                        if (ws.getRoadType() != 5) {
                            isAllIndoor = false;
                            break;
                        }
                    }
                    if (isAllIndoor) {
                        Log.d("TransitRoute", "站内换乘：所有步行步骤都是站内通道(roadType=5)");
                        isInStationTransfer = true;
                        isIndoorWalkTransfer = true;
                    }
                }
            } else if (currentStep.getBusLines() != null && !currentStep.getBusLines().isEmpty() && i > 0) {
                BusStepV2 prevStep = steps.get(i - 1);
                if (prevStep.getBusLines() != null && !prevStep.getBusLines().isEmpty()) {
                    Log.d("TransitRoute", "站内换乘：无步行距离，公交直接换乘");
                    isInStationTransfer = true;
                }
            }

            // 1. 步行路线
            if (currentStep.getWalk() != null && currentStep.getWalk().getDistance() > 0) {
                WalkPath walkPath = currentStep.getWalk();
                StringBuilder walkingDesc = new StringBuilder();

                // An in-station walk omits the destination text and entrance letter.
                if (isInStationTransfer) {
                    // 站内换乘：显示"站内步行xx米，预计xx"
                    walkingDesc.append("站内步行").append(formatDistanceDetail(walkPath.getDistance()));
                    walkingDesc.append("，预计").append(formatDurationDetail(walkPath.getDuration()));
                } else {
                    // 普通步行
                    walkingDesc.append("步行").append(formatDistanceDetail(walkPath.getDistance()));
                    walkingDesc.append("，预计").append(formatDurationDetail(walkPath.getDuration()));

                    // Null means no destination is appended; see getWalkDestinationName for when
                    // that happens.
                    String walkDestName = getWalkDestinationName(currentStep, steps, i);
                    if (walkDestName != null && !walkDestName.isEmpty()) {
                        walkingDesc.append("，步行至").append(walkDestName);
                        // Example: a 350 m, 300 s walk to 西单 subway with entrance A口 reads
                        // "步行350米，预计5分钟，步行至西单地铁站(A口)".
                        if (nextEntranceShortName != null && !nextEntranceShortName.isEmpty()) {
                            walkingDesc.append("(").append(nextEntranceShortName).append(")");
                        }
                    }
                }
                pathDetails.add(walkingDesc.toString());
            } else if (isInStationTransfer && !isIndoorWalkTransfer) {
                // 直接换乘时没有步行距离，单独显示"站内换乘"
                pathDetails.add("站内换乘");
            }

            // 2. 公交线路
            if (currentStep.getBusLines() != null && !currentStep.getBusLines().isEmpty()) {
                // The first line of the step decides the station type, the entrance and the exit
                // for the whole step.
                RouteBusLineItem firstBusLine = currentStep.getBusLines().get(0);
                String firstBusLineName = simplifyLineName(firstBusLine.getBusLineName());
                boolean isFirstSubway = isSubwayLine(firstBusLine.getBusLineType(), firstBusLineName);
                String stationType = isFirstSubway ? "地铁站" : "公交站";
                String departureStopName = firstBusLine.getDepartureBusStation() != null ? firstBusLine.getDepartureBusStation().getBusStationName() : null;
                String arrivalStopName = firstBusLine.getArrivalBusStation() != null ? firstBusLine.getArrivalBusStation().getBusStationName() : null;

                // 从当前步骤的步行路线收集polyline和地铁通道起点（roadType=5）
                List<LatLonPoint> walkPolylineForEntrance = new ArrayList<>();
                LatLonPoint subwayPassageStartPoint = null;
                LatLonPoint walkEndPoint = null;
                // Gathers every walk point of this step plus the first point of the first roadType
                // 5 walk step, the preferred reference for the boarding entrance.
                if (currentStep.getWalk() != null && currentStep.getWalk().getSteps() != null && !currentStep.getWalk().getSteps().isEmpty()) {
                    for (WalkStep ws : currentStep.getWalk().getSteps()) {
                        if (ws.getPolyline() != null) {
                            walkPolylineForEntrance.addAll(ws.getPolyline());
                            int roadType = ws.getRoadType();
                            Log.d("TransitRoute", "WalkStep roadType: " + roadType + ", road: " + ws.getRoad());
                            if (roadType == 5 && subwayPassageStartPoint == null) {
                                List<LatLonPoint> passagePolyline = ws.getPolyline();
                                if (passagePolyline != null && !passagePolyline.isEmpty()) {
                                    subwayPassageStartPoint = passagePolyline.get(0);
                                    Log.d("TransitRoute", "Subway passage found: start=(" + subwayPassageStartPoint.getLatitude() + "," + subwayPassageStartPoint.getLongitude() + ")");
                                }
                            }
                        }
                    }
                    if (!walkPolylineForEntrance.isEmpty()) {
                        // The last walk point is the reference when the cache lookup is the only
                        // option left.
                        walkEndPoint = walkPolylineForEntrance.get(walkPolylineForEntrance.size() - 1);
                        Log.d("TransitRoute", "walkEndPoint from current step polyline: " + walkEndPoint.getLatitude() + "," + walkEndPoint.getLongitude());
                        Log.d("TransitRoute", "walkPolylineForEntrance size: " + walkPolylineForEntrance.size());
                    }
                }

                // 当前步骤没有步行数据时，尝试从前一个步骤的步行路线获取
                if (walkEndPoint == null && i > 0) {
                    // Reaching here means walkPolylineForEntrance is still empty, so it ends up
                    // holding only the previous step's walk, which the entrance choice below then
                    // uses.
                    BusStepV2 prevStep = steps.get(i - 1);
                    if (prevStep.getWalk() != null && prevStep.getWalk().getSteps() != null && !prevStep.getWalk().getSteps().isEmpty()) {
                        for (WalkStep ws : prevStep.getWalk().getSteps()) {
                            if (ws.getPolyline() != null) {
                                walkPolylineForEntrance.addAll(ws.getPolyline());
                            }
                        }
                        if (!walkPolylineForEntrance.isEmpty()) {
                            walkEndPoint = walkPolylineForEntrance.get(walkPolylineForEntrance.size() - 1);
                            Log.d("TransitRoute", "walkEndPoint from prev step polyline: " + walkEndPoint.getLatitude() + "," + walkEndPoint.getLongitude());
                        }
                    }
                }
                // 最后的备选：使用用户起点或上一辆公交的下车点
                if (walkEndPoint == null) {
                    // Only the first step can fall back to the request start; later steps use the
                    // previous ride's arrival, and with neither the reference stays null.
                    if (i == 0) {
                        Log.d("TransitRoute", "walkEndPoint inferred from start point");
                        walkEndPoint = startPoint;
                    } else if (lastArrivalPoint != null) {
                        Log.d("TransitRoute", "walkEndPoint inferred from last bus arrival");
                        walkEndPoint = lastArrivalPoint;
                    }
                }

                Log.d("TransitRoute", "=== Subway Entrance Selection ===");
                Log.d("TransitRoute", "isFirstSubway: " + isFirstSubway);
                Log.d("TransitRoute", "firstDepartureStation: " + departureStopName);
                Log.d("TransitRoute", "firstArrivalStation: " + arrivalStopName);
                Log.d("TransitRoute", "walkEndPoint: " + (walkEndPoint != null ? walkEndPoint.getLatitude() + "," + walkEndPoint.getLongitude() : "null"));
                Log.d("TransitRoute", "subwayPassageStartPoint: " + (subwayPassageStartPoint != null ? "(" + subwayPassageStartPoint.getLatitude() + "," + subwayPassageStartPoint.getLongitude() + ")" : "null"));

                // 上车入口：优先地铁通道起点，其次步行路线，最后步行终点
                String entranceName = null;
                String entranceShortName = null;
                // Boarding entrance order: passage point, then the walk polyline, then the cache
                // lookup against walkEndPoint; a bus ride gets no entrance name.
                if (isFirstSubway && firstBusLine.getDepartureBusStation() != null) {
                    String departureStationName = firstBusLine.getDepartureBusStation().getBusStationName();
                    LatLonPoint entranceLatLng = firstBusLine.getDepartureBusStation().getLatLonPoint();
                    Log.d("TransitRoute", "Getting entrance for: " + departureStationName);
                    if (subwayPassageStartPoint != null) {
                        entranceName = getNearestEntranceBySubwayPassage(departureStationName, entranceLatLng, subwayPassageStartPoint, true);
                    } else if (!walkPolylineForEntrance.isEmpty()) {
                        entranceName = getNearestEntranceByWalkDirection(departureStationName, entranceLatLng, walkPolylineForEntrance, true);
                    } else {
                        entranceName = getNearestEntranceNameFromCache(departureStationName, entranceLatLng, walkEndPoint);
                    }
                    entranceShortName = extractEntranceShortName(entranceName);
                    Log.d("TransitRoute", "entranceName: " + entranceName + ", entranceShortName: " + entranceShortName);
                }

                // 下车出口：使用下一步骤的步行路线
                List<LatLonPoint> exitPolyline = new ArrayList<>();
                String exitName = null;
                String exitShortName = null;
                // The exit reference is the last point of the first roadType 5 walk step in the
                // next step, then the whole next walk polyline, then the route end.
                if (isFirstSubway && firstBusLine.getArrivalBusStation() != null) {
                    String arrivalStationName = firstBusLine.getArrivalBusStation().getBusStationName();
                    LatLonPoint arrivalStationLatLng = firstBusLine.getArrivalBusStation().getLatLonPoint();
                    int nextStepIndex = i + 1;
                    LatLonPoint subwayPassageEndPoint = null;  // 地铁通道终点（roadType=5的end点）
                    LatLonPoint exitWalkEndPoint = null;
                    if (nextStepIndex < stepCount) {
                        BusStepV2 exitStep = steps.get(nextStepIndex);
                        if (exitStep.getWalk() != null && exitStep.getWalk().getSteps() != null && !exitStep.getWalk().getSteps().isEmpty()) {
                            for (WalkStep ws : exitStep.getWalk().getSteps()) {
                                if (ws.getPolyline() != null) {
                                    exitPolyline.addAll(ws.getPolyline());
                                    int roadType = ws.getRoadType();
                                    Log.d("TransitRoute", "Exit WalkStep roadType: " + roadType + ", road: " + ws.getRoad());
                                    if (roadType == 5 && subwayPassageEndPoint == null) {
                                        List<LatLonPoint> passagePolyline = ws.getPolyline();
                                        if (passagePolyline != null && !passagePolyline.isEmpty()) {
                                            subwayPassageEndPoint = passagePolyline.get(passagePolyline.size() - 1);
                                            Log.d("TransitRoute", "Exit subway passage found: end=(" + subwayPassageEndPoint.getLatitude() + "," + subwayPassageEndPoint.getLongitude() + ")");
                                        }
                                    }
                                }
                            }
                            if (!exitPolyline.isEmpty()) {
                                exitWalkEndPoint = exitPolyline.get(exitPolyline.size() - 1);
                            }
                        }
                        // 下一步骤是最后的步行时，使用路线终点
                        if (exitWalkEndPoint == null && exitStep.getWalk() != null && (exitStep.getBusLines() == null || exitStep.getBusLines().isEmpty())) {
                            Log.d("TransitRoute", "walkDestination inferred from end point (next step is final walk)");
                            exitWalkEndPoint = endPoint;
                        }
                    }
                    // With no following step the ride ends the path, so the exit is judged against
                    // the request end.
                    if (exitWalkEndPoint == null && nextStepIndex >= stepCount) {
                        Log.d("TransitRoute", "walkDestination inferred from end point");
                        exitWalkEndPoint = endPoint;
                    }
                    Log.d("TransitRoute", "Getting exit for: " + arrivalStationName + ", walkDestination: " + (exitWalkEndPoint != null ? exitWalkEndPoint.getLatitude() + "," + exitWalkEndPoint.getLongitude() : "null"));
                    Log.d("TransitRoute", "walkPolylineForExit size: " + exitPolyline.size());
                    Log.d("TransitRoute", "subwayPassageExitEndPoint: " + (subwayPassageEndPoint != null ? "(" + subwayPassageEndPoint.getLatitude() + "," + subwayPassageEndPoint.getLongitude() + ")" : "null"));

                    // Exit choice mirrors the entrance choice, but with isEntrance false, so the
                    // walk polyline picks by its end point.
                    if (subwayPassageEndPoint != null) {
                        exitName = getNearestEntranceBySubwayPassage(arrivalStationName, arrivalStationLatLng, subwayPassageEndPoint, false);
                    } else if (!exitPolyline.isEmpty()) {
                        exitName = getNearestEntranceByWalkDirection(arrivalStationName, arrivalStationLatLng, exitPolyline, false);
                    } else {
                        exitName = getNearestEntranceNameFromCache(arrivalStationName, arrivalStationLatLng, exitWalkEndPoint);
                    }
                    exitShortName = extractEntranceShortName(exitName);
                    Log.d("TransitRoute", "exitName: " + exitName + ", exitShortName: " + exitShortName);
                }

                // 非站内换乘时输出上车提示
                if (departureStopName != null && !isInStationTransfer) {
                    // Example: "西单地铁站(A口)上车", or "西单公交站上车" without a letter.
                    StringBuilder entranceText = new StringBuilder();
                    entranceText.append(departureStopName).append(stationType);
                    if (entranceShortName != null && !entranceShortName.isEmpty()) {
                        entranceText.append("(").append(entranceShortName).append(")上车");
                    } else {
                        entranceText.append("上车");
                    }
                    pathDetails.add(entranceText.toString());
                }

                // 构建buslines map
                Map<String, Map<String, Object>> buslines = new HashMap<>();
                // Lines are keyed by simplified name, so alternatives whose names simplify alike
                // keep only the later; every line's text uses the first line's entrance and exit
                // letters, and only subway lines get the full names.
                for (RouteBusLineItem item : currentStep.getBusLines()) {
                    String lineName = simplifyLineName(item.getBusLineName());
                    boolean isSubwayLine = isSubwayLine(item.getBusLineType(), lineName);
                    Map<String, Object> busLineInfo = generateBuslineInfo(item, isSubwayLine, entranceShortName, exitShortName);
                    if (isSubwayLine) {
                        busLineInfo.put("entranceName", entranceName);
                        busLineInfo.put("exitName", exitName);
                    }
                    buslines.put(lineName, busLineInfo);
                }

                if (!buslines.isEmpty()) {
                    Map<String, Object> subwayMap = new HashMap<>();
                    subwayMap.put("buslines", buslines);
                    // defaultName is the first line's simplified name, the key under which that
                    // line's details can be found in buslines unless a later line replaced it.
                    subwayMap.put("defaultName", firstBusLineName);
                    pathDetails.add(subwayMap);
                }
                // 更新最后一辆公交的下车点
                if (firstBusLine.getArrivalBusStation() != null) {
                    lastArrivalPoint = firstBusLine.getArrivalBusStation().getLatLonPoint();
                }
            }

            // 3. 火车/高铁
            if (currentStep.getRailway() != null) {
                // A railway leg adds two strings: the boarding text and the trip text.
                String railwayName = currentStep.getRailway().getName();
                if (railwayName == null || railwayName.isEmpty()) {
                    railwayName = "火车";
                }

                String departureStationName = currentStep.getRailway().getDeparturestop() != null ?
                    currentStep.getRailway().getDeparturestop().getName() : null;
                String arrivalStationName = currentStep.getRailway().getArrivalstop() != null ?
                    currentStep.getRailway().getArrivalstop().getName() : null;

                StringBuilder railwayDesc = new StringBuilder();
                // Example: departure 甲 with an empty railway name gives "甲火车站上车，乘坐火车".
                if (departureStationName != null) {
                    railwayDesc.append(departureStationName).append("火车站上车，乘坐").append(railwayName);
                } else {
                    railwayDesc.append("乘坐").append(railwayName);
                }
                pathDetails.add(railwayDesc.toString());

                // 行程
                StringBuilder tripDesc = new StringBuilder();
                if (arrivalStationName != null) {
                    tripDesc.append("开往").append(arrivalStationName).append("方向");
                }
                // Example: 3 via stops give "共计4站", counting the arrival stop but not the
                // departure.
                int viaNum = currentStep.getRailway().getViastops() != null ?
                    currentStep.getRailway().getViastops().size() : 0;
                tripDesc.append("，共计").append(viaNum + 1).append("站");

                if (arrivalStationName != null) {
                    tripDesc.append("，").append(arrivalStationName).append("火车站下车");
                }
                pathDetails.add(tripDesc.toString());
            }
        }

        // 最后添加步行至终点
        pathDetails.add("步行至终点");

        // The returned list is the one processBusRouteResult stores under pathDetails and also
        // mines for entrance names.
        return pathDetails;
    }

    /**
     * 从pathDetails中提取入出口信息
     * 每个busline条目取第一条线路的入出口信息
     */
    private List<Map<String, String>> extractEntranceExitFromPathDetails(List<Object> pathDetails) {
        // Returns one map per buslines entry in pathDetails, in order, holding entranceName and
        // exitName when set; only subway lines carry them, so a bus step gives an empty map that
        // still holds its slot. That one-per-line-step order is what lets processBusRouteResult
        // index it with lineStepIndex.
        List<Map<String, String>> result = new ArrayList<>();
        
        if (pathDetails == null || pathDetails.isEmpty()) {
            return result;
        }
        
        // 统计pathDetails中有多少个busline entries
        List<Integer> buslineIndices = new ArrayList<>();
        // Strings in pathDetails are skipped; only the maps holding a buslines key count.
        for (int i = 0; i < pathDetails.size(); i++) {
            Object item = pathDetails.get(i);
            if (item instanceof Map && ((Map<?, ?>) item).containsKey("buslines")) {
                buslineIndices.add(i);
            }
        }
        
        // 对每个busline entry提取入出口信息
        for (int i = 0; i < buslineIndices.size(); i++) {
            Object item = pathDetails.get(buslineIndices.get(i));
            
            try {
                Map<?, ?> itemMap = (Map<?, ?>) item;
                Object busLinesObj = itemMap.get("buslines");
                
                if (busLinesObj instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> busLinesDetails = (Map<String, Object>) busLinesObj;
                    
                    // Stops after the first map value; the inner maps are HashMaps, so with
                    // several lines in a step it is the first in that map's iteration order.
                    for (Object lineDetailObj : busLinesDetails.values()) {
                        if (lineDetailObj instanceof Map) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> lineDetail = (Map<String, Object>) lineDetailObj;
                            Map<String, String> entranceExit = new HashMap<>();
                            
                            Object entranceNameObj = lineDetail.get("entranceName");
                            // A null name, as stored for subway lines whose lookup failed, leaves
                            // the key out rather than storing "null".
                            if (entranceNameObj != null) {
                                entranceExit.put("entranceName", entranceNameObj.toString());
                            }
                            
                            Object exitNameObj = lineDetail.get("exitName");
                            if (exitNameObj != null) {
                                entranceExit.put("exitName", exitNameObj.toString());
                            }
                            
                            result.add(entranceExit);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("TransitRoute", "Error extracting entrance/exit from pathDetails: " + e.getMessage());
            }
        }
        
        // The count logged equals the number of steps with lines when every entry was read without
        // error.
        Log.d("TransitRoute", "extractEntranceExitFromPathDetails: found " + result.size() + " segments with entrance/exit info");
        
        return result;
    }

    /**
     * 查找地铁通道起点（roadType=5）
     */
    private LatLonPoint findSubwayPassageStartPoint(BusStepV2 busStep) {
        // Returns the first point of the first walk step with roadType 5 and a non-empty polyline,
        // the same rule the inline scans in processBusRouteResult and generatePathDetails apply;
        // null when there is none.
        if (busStep.getWalk() != null && busStep.getWalk().getSteps() != null) {
            for (WalkStep ws : busStep.getWalk().getSteps()) {
                if (ws.getRoadType() == 5 && ws.getPolyline() != null && !ws.getPolyline().isEmpty()) {
                    return ws.getPolyline().get(0);
                }
            }
        }
        return null;
    }

    /**
     * 收集步行polyline（用于入口判断）
     */
    private List<LatLonPoint> collectWalkPolyline(BusStepV2 busStep) {
        // Concatenates the walk step polylines in order; empty when the step has no walk or no
        // walk steps.
        List<LatLonPoint> polyline = new ArrayList<>();
        if (busStep.getWalk() != null && busStep.getWalk().getSteps() != null) {
            for (WalkStep ws : busStep.getWalk().getSteps()) {
                if (ws.getPolyline() != null) {
                    polyline.addAll(ws.getPolyline());
                }
            }
        }
        return polyline;
    }

    /**
     * 从入口名称提取简称（A口、B口等）
     * 取最后一个“口”字前面的字母
     * 例如：长椿街地铁站A口 → A口
     */
    private String extractEntranceShortName(String entranceName) {
        // Only the single character right before the last 口 is checked, and only ASCII letters
        // pass: "长椿街地铁站B口" gives "B口", "某站东北口" gives null, and "b口" stays lowercase.
        if (entranceName == null || entranceName.isEmpty()) {
            return null;
        }
        // 找到"口"字的位置
        int koIndex = entranceName.lastIndexOf("口");
        // A 口 at index 0 has no character before it, so such a name gives null.
        if (koIndex <= 0) {
            return null;
        }
        // 找到"口"字前面的字母
        int letterIndex = koIndex - 1;
        if (letterIndex >= 0) {
            char letter = entranceName.charAt(letterIndex);
            if ((letter >= 'A' && letter <= 'Z') || (letter >= 'a' && letter <= 'z')) {
                return String.valueOf(letter) + "口";
            }
        }
        return null;
    }

    /**
     * 从预先搜索的入口缓存中获取距离走路终点最近的入口名称
     * 与 searchSubwayEntranceExits 使用相同的 cacheKey 格式：stationName_lat_lng（坐标乘以1000取整）
     *
     * @param departureStationName 车站名称
     * @param departureStationLatLng 车站坐标
     * @param walkEndPoint 参考点坐标
     * @return 最近入口名（优先带字母的入口），找不到返回null
     */
    private String getNearestEntranceNameFromCache(String departureStationName, LatLonPoint departureStationLatLng, LatLonPoint walkEndPoint) {
        // Null name or station point gives null; the key is rebuilt the same way as in
        // transitRouteSearch, so a lookup finds only what the prefetch stored for those truncated
        // coordinates.
        if (departureStationName == null || departureStationLatLng == null) {
            return null;
        }
        String cacheKey = departureStationName + "_"
            + (int)(departureStationLatLng.getLatitude() * 1000) + "_"
            + (int)(departureStationLatLng.getLongitude() * 1000);
        List<Map<String, Object>> entrances = subwayEntranceCache.get(cacheKey);

        if (entrances == null || entrances.isEmpty()) {
            Log.d("TransitRoute", "[NearestEntrance] No cache for: " + cacheKey);
            return null;
        }

        // 如果walkEndPoint为null，直接返回第一个带字母的入口
        if (walkEndPoint == null) {
            // With no reference point the first lettered entrance in list order wins, else the
            // first entry at all.
            for (Map<String, Object> entrance : entrances) {
                String name = (String) entrance.get("name");
                if (extractEntranceShortName(name) != null) {
                    Log.d("TransitRoute", "[NearestEntrance] No reference point, return first with letter: " + name);
                    return name;
                }
            }
            Log.d("TransitRoute", "[NearestEntrance] No reference point, return first: " + entrances.get(0).get("name"));
            return (String) entrances.get(0).get("name");
        }

        // Entrances without a location map or with a missing coordinate are skipped. A lettered
        // entrance beats a closer unlettered one: A口 at 80 m and 东南口 at 30 m give A口.
        double minDistance = Double.MAX_VALUE;
        double minDistanceWithLetter = Double.MAX_VALUE;
        Map<String, Object> nearestEntrance = null;
        Map<String, Object> nearestEntranceWithLetter = null;

        for (Map<String, Object> entrance : entrances) {
            @SuppressWarnings("unchecked")
            Map<String, Object> locationMap = (Map<String, Object>) entrance.get("location");
            if (locationMap != null) {
                Double lat = (Double) locationMap.get("latitude");
                Double lng = (Double) locationMap.get("longitude");
                if (lat != null && lng != null) {
                    LatLonPoint entrancePoint = new LatLonPoint(lat, lng);
                    double distance = calculateDistance(walkEndPoint, entrancePoint);
                    String name = (String) entrance.get("name");
                    // 打印每个入口与 walkEndPoint 的距离
                    Log.d("TransitRoute", "[NearestEntrance] " + name + " at (" + lat + "," + lng + ") distance: " + distance + "m from (" + walkEndPoint.getLatitude() + "," + walkEndPoint.getLongitude() + ")");
                    // Strict less-than keeps the earlier entrance on a tie.
                    if (distance < minDistance) {
                        minDistance = distance;
                        nearestEntrance = entrance;
                    }
                    // 只考虑带字母的入口
                    if (extractEntranceShortName(name) != null && distance < minDistanceWithLetter) {
                        minDistanceWithLetter = distance;
                        nearestEntranceWithLetter = entrance;
                    }
                }
            }
        }

        // 优先返回带字母的入口
        if (nearestEntranceWithLetter != null) {
            String selectedName = (String) nearestEntranceWithLetter.get("name");
            Log.d("TransitRoute", "[NearestEntrance] Selected (with letter): " + selectedName + " (distance: " + minDistanceWithLetter + "m)");
            return selectedName;
        }
        if (nearestEntrance != null) {
            String selectedName = (String) nearestEntrance.get("name");
            Log.d("TransitRoute", "[NearestEntrance] Selected: " + selectedName + " (distance: " + minDistance + "m)");
            return selectedName;
        }
        return null;
    }

    /**
     * 使用地铁通道点来找最近的入口/出口
     * walkPath步骤中roadType=5的地方就是地铁通道
     *
     * @param departureStationName 车站名称
     * @param stationPoint 车站坐标
     * @param subwayPassageStart 地铁通道点坐标
     * @param isEntrance true为入口选择，false为出口选择（仅用于日志）
     * @return 最近入口名（优先带字母的入口），找不到返回null
     */
    private String getNearestEntranceBySubwayPassage(String departureStationName, LatLonPoint stationPoint,
            LatLonPoint subwayPassageStart, boolean isEntrance) {

        // Same preference for lettered entrances as getNearestEntranceNameFromCache, measured from
        // the passage point; unlike it, a missing reference point returns null rather than the
        // first entrance.
        if (departureStationName == null || stationPoint == null || subwayPassageStart == null) {
            return null;
        }

        // 从缓存获取入口列表
        String cacheKey = departureStationName + "_"
            + (int)(stationPoint.getLatitude() * 1000) + "_"
            + (int)(stationPoint.getLongitude() * 1000);
        // Only the prefetched cache is read; no search is started here on a miss.
        List<Map<String, Object>> entrances = subwayEntranceCache.get(cacheKey);

        if (entrances == null || entrances.isEmpty()) {
            Log.d("TransitRoute", "[SubwayPassage] No cache for: " + cacheKey);
            return null;
        }

        Log.d("TransitRoute", "[SubwayPassage] " + (isEntrance ? "Entrance" : "Exit") +
                " selection using subway passage point: (" +
                subwayPassageStart.getLatitude() + "," + subwayPassageStart.getLongitude() + ")");

        double nearestDistance = Double.MAX_VALUE;
        Map<String, Object> nearestEntrance = null;
        double nearestDistanceWithLetter = Double.MAX_VALUE;
        Map<String, Object> nearestEntranceWithLetter = null;

        for (Map<String, Object> entrance : entrances) {
            @SuppressWarnings("unchecked")
            Map<String, Object> locationMap = (Map<String, Object>) entrance.get("location");
            if (locationMap != null) {
                Double lat = (Double) locationMap.get("latitude");
                Double lng = (Double) locationMap.get("longitude");
                if (lat != null && lng != null) {
                    String entranceName = (String) entrance.get("name");
                    String entranceShortName = extractEntranceShortName(entranceName);

                    // 计算地铁通道点到入口的距离
                    double distance = calculateDistance(subwayPassageStart, new LatLonPoint(lat, lng));
                    Log.d("TransitRoute", "[SubwayPassage] " + entranceName + " at (" + lat + "," + lng + ") distance: " + String.format("%.1f", distance) + "m");

                    // Both the overall nearest and the nearest lettered entrance are tracked in
                    // one pass, so the lettered one can be returned even when an unlettered one is
                    // closer.
                    if (distance < nearestDistance) {
                        nearestDistance = distance;
                        nearestEntrance = entrance;
                    }
                    if (entranceShortName != null && distance < nearestDistanceWithLetter) {
                        nearestDistanceWithLetter = distance;
                        nearestEntranceWithLetter = entrance;
                    }
                }
            }
        }

        // 优先返回带字母的入口
        if (nearestEntranceWithLetter != null) {
            String selectedName = (String) nearestEntranceWithLetter.get("name");
            Log.d("TransitRoute", "[SubwayPassage] Selected (with letter): " + selectedName + " (distance: " + String.format("%.1f", nearestDistanceWithLetter) + "m)");
            return selectedName;
        }
        if (nearestEntrance != null) {
            String selectedName = (String) nearestEntrance.get("name");
            Log.d("TransitRoute", "[SubwayPassage] Selected: " + selectedName + " (distance: " + String.format("%.1f", nearestDistance) + "m)");
            return selectedName;
        }
        return null;
    }

    /**
     * 根据走路polyline来判断入口/出口
     * 入口选择使用走路起点，出口选择使用走路终点，取离参考点最近的入口
     * polyline不足两个点时，以车站坐标为参考点
     * 
     * @param departureStationName 车站名称
     * @param stationPoint 车站坐标（用于从缓存获取入口列表）
     * @param walkPolyline 步行路线坐标列表
     * @param isEntrance true为入口选择，false为出口选择
     * @return 最近入口名（优先带字母的入口），找不到返回null
     */
    private String getNearestEntranceByWalkDirection(String departureStationName, LatLonPoint stationPoint, 
            List<LatLonPoint> walkPolyline, boolean isEntrance) {
        
        // Needs a cached list; a null name or station point gives null before the cache is read.
        if (departureStationName == null || stationPoint == null) {
            return null;
        }
        
        // 从缓存获取入口列表
        String cacheKey = departureStationName + "_" 
            + (int)(stationPoint.getLatitude() * 1000) + "_" 
            + (int)(stationPoint.getLongitude() * 1000);
        List<Map<String, Object>> entrances = subwayEntranceCache.get(cacheKey);
        
        if (entrances == null || entrances.isEmpty()) {
            Log.d("TransitRoute", "[NearestEntranceByDir] No cache for: " + cacheKey);
            return null;
        }
        
        // The fallback measures from the station itself, so the pick is the lettered entrance
        // nearest the station point.
        if (walkPolyline == null || walkPolyline.size() < 2) {
            Log.d("TransitRoute", "[NearestEntranceByDir] No polyline, using station location");
            return getNearestEntranceNameFromCache(departureStationName, stationPoint, stationPoint);
        }
        
        // 获取走路的起点和终点
        LatLonPoint walkStart = walkPolyline.get(0);
        LatLonPoint walkEnd = walkPolyline.get(walkPolyline.size() - 1);
        
        LatLonPoint referencePoint;
        // Only one end of the walk is used; the points between start and end do not affect the
        // pick.
        if (isEntrance) {
            // 入口选择：使用走路的起点
            referencePoint = walkStart;
            Log.d("TransitRoute", "[NearestEntranceByDir] Entrance selection - using walk START point: (" + 
                    referencePoint.getLatitude() + "," + referencePoint.getLongitude() + ")");
        } else {
            // 出口选择：使用走路的终点
            referencePoint = walkEnd;
            Log.d("TransitRoute", "[NearestEntranceByDir] Exit selection - using walk END point: (" + 
                    referencePoint.getLatitude() + "," + referencePoint.getLongitude() + ")");
        }
        
        // 找出距离参考点最近的入口/出口
        double nearestDistance = Double.MAX_VALUE;
        Map<String, Object> nearestEntrance = null;
        double nearestDistanceWithLetter = Double.MAX_VALUE;
        Map<String, Object> nearestEntranceWithLetter = null;
        
        for (Map<String, Object> entrance : entrances) {
            @SuppressWarnings("unchecked")
            Map<String, Object> locationMap = (Map<String, Object>) entrance.get("location");
            if (locationMap != null) {
                Double lat = (Double) locationMap.get("latitude");
                Double lng = (Double) locationMap.get("longitude");
                if (lat != null && lng != null) {
                    String entranceName = (String) entrance.get("name");
                    String entranceShortName = extractEntranceShortName(entranceName);
                    
                    // 计算参考点到入口的距离
                    double distance = calculateDistance(referencePoint, new LatLonPoint(lat, lng));
                    Log.d("TransitRoute", "[NearestEntranceByDir] " + entranceName + " at (" + lat + "," + lng + ") distance: " + String.format("%.1f", distance) + "m");
                    // Strict comparison keeps the earlier entrance on equal distances, as in the
                    // other nearest-entrance searches.
                    if (distance < nearestDistance) {
                        nearestDistance = distance;
                        nearestEntrance = entrance;
                    }
                    if (entranceShortName != null && distance < nearestDistanceWithLetter) {
                        nearestDistanceWithLetter = distance;
                        nearestEntranceWithLetter = entrance;
                    }
                }
            }
        }
        
        // 优先返回带字母的入口
        if (nearestEntranceWithLetter != null) {
            String selectedName = (String) nearestEntranceWithLetter.get("name");
            Log.d("TransitRoute", "[NearestEntranceByDir] Selected (with letter): " + selectedName + " (distance: " + String.format("%.1f", nearestDistanceWithLetter) + "m)");
            return selectedName;
        }
        if (nearestEntrance != null) {
            String selectedName = (String) nearestEntrance.get("name");
            Log.d("TransitRoute", "[NearestEntranceByDir] Selected: " + selectedName + " (distance: " + String.format("%.1f", nearestDistance) + "m)");
            return selectedName;
        }
        return null;
    }

    /**
     * 生成 buslineInfo
     */
    private Map<String, Object> generateBuslineInfo(RouteBusLineItem busLine, boolean isSubway, String entranceShortName, String exitShortName) {
        // Builds the per-line detail used in pathDetails. Example: line "142路(甲站--乙站)" with 4 pass
        // stations, arrival 乙站, no exit letter and 900 s gives "开往乙站方向，共计5站，乙站公交站下车，预计15分钟".
        Map<String, Object> buslineInfo = new HashMap<>();

        String lineName = simplifyLineName(busLine.getBusLineName());
        String stationType = isSubway ? "地铁站" : "公交站";

        // time is "" unless both first and last times exist, so one missing time hides both.
        String firstTime = formatTimeOnly(busLine.getFirstBusTime());
        String lastTime = formatTimeOnly(busLine.getLastBusTime());
        String timeInfo = firstTime != null && lastTime != null ?
            "首班：" + firstTime + " - 末班：" + lastTime : "";
        buslineInfo.put("time", timeInfo);

        // busStops: 首站 -> 经停站 -> 终点站
        List<String> busStops = new ArrayList<>();
        // busStops lists departure, pass stations and arrival in order; a missing end is simply
        // skipped.
        if (busLine.getDepartureBusStation() != null) {
            busStops.add(busLine.getDepartureBusStation().getBusStationName());
        }
        if (busLine.getPassStations() != null) {
            for (BusStationItem pass : busLine.getPassStations()) {
                busStops.add(pass.getBusStationName());
            }
        }
        if (busLine.getArrivalBusStation() != null) {
            busStops.add(busLine.getArrivalBusStation().getBusStationName());
        }
        buslineInfo.put("busStops", busStops);

        // 线路信息
        buslineInfo.put("departureStopName", busLine.getDepartureBusStation() != null ? busLine.getDepartureBusStation().getBusStationName() : "");
        String arrivalName = "";
        if (busLine.getArrivalBusStation() != null) {
            arrivalName = busLine.getArrivalBusStation().getBusStationName();
        }
        buslineInfo.put("arrivalStopName", arrivalName);
        buslineInfo.put("buslineType", stationType);

        // 方向
        String direction = extractDirection(busLine.getBusLineName());
        // A name without "--" gives an empty direction, producing "开往方向".
        if (direction == null) {
            direction = "";
        }

        // 经停站数
        int viaNum = busLine.getPassStations() != null ? busLine.getPassStations().size() : 0;
        int totalStopsCount = viaNum + 1;  // 经停站 + 终点站

        // busInfoText 格式：开往X方向，共计N站，Y地铁站(A口)下车，预计Z分钟
        long duration = (long)busLine.getDuration();
        // The duration is cast to whole seconds before formatting, so fractions of a second are
        // dropped.
        String durationStr = formatDurationDetail(duration);
        StringBuilder busInfoText = new StringBuilder();
        busInfoText.append("开往").append(direction).append("方向，共计").append(totalStopsCount).append("站，");

        // 终点站名称 + 出口简称 + 下车
        busInfoText.append(arrivalName).append(stationType);
        // The exit letter is the one chosen for the step's first line, passed in by
        // generatePathDetails.
        if (exitShortName != null && !exitShortName.isEmpty()) {
            busInfoText.append("(").append(exitShortName).append(")");
        }
        busInfoText.append("下车，预计").append(durationStr);

        buslineInfo.put("busInfoText", busInfoText.toString());

        buslineInfo.put("name", lineName);

        return buslineInfo;
    }

    /**
     * 获取走路目的地名称
     */
    private String getWalkDestinationName(BusStepV2 currentStep, List<BusStepV2> steps, int currentIndex) {
        // 检查当前步骤是否有公交步段
        if (currentStep.getBusLines() != null && !currentStep.getBusLines().isEmpty()) {
            // The code treats a step's walk as leading to that step's ride, so the current step's
            // boarding station is tried first, then the next step's, and only the last step falls
            // back to "终点"; other cases return null and the walk text omits a destination.
            RouteBusLineItem busLine = currentStep.getBusLines().get(0);
            if (busLine.getDepartureBusStation() != null) {
                String stationName = busLine.getDepartureBusStation().getBusStationName();
                String lineName = simplifyLineName(busLine.getBusLineName());
                boolean isSubway = isSubwayLine(busLine.getBusLineType(), lineName);
                String stationType = isSubway ? "地铁站" : "公交站";
                return stationName + stationType;
            }
        }
        // 检查下一步骤是否有公交步段
        int nextIndex = currentIndex + 1;
        // The next step's station is used only when the current step has no line, or has one
        // without a departure station.
        if (nextIndex < steps.size()) {
            BusStepV2 nextStep = steps.get(nextIndex);
            if (nextStep.getBusLines() != null && !nextStep.getBusLines().isEmpty()) {
                RouteBusLineItem busLine = nextStep.getBusLines().get(0);
                if (busLine.getDepartureBusStation() != null) {
                    String stationName = busLine.getDepartureBusStation().getBusStationName();
                    String lineName = simplifyLineName(busLine.getBusLineName());
                    boolean isSubway = isSubwayLine(busLine.getBusLineType(), lineName);
                    String stationType = isSubway ? "地铁站" : "公交站";
                    return stationName + stationType;
                }
            }
        }
        // 最后一步
        if (currentIndex == steps.size() - 1) {
            return "终点";
        }
        return null;
    }

    /**
     * 提取方向信息：第一个 "--" 之后到最后一个 ")" 之前的内容
     * 例如："142路(甲站--乙站)" → "乙站"
     */
    private String extractDirection(String lineName) {
        if (lineName == null) {
            return null;
        }
        // 查找 "--" 的位置，从其后开始
        int dashDash = lineName.indexOf("--");
        // A name without "--" gives null, e.g. "2号线(环线)".
        if (dashDash == -1) {
            return null;
        }
        // The text runs from just after "--" up to the last ")", so for "142路(甲站--乙站)" it is "乙站".
        int start = dashDash + 2;  // "--" 是2个字
        if (start >= lineName.length()) {
            return null;
        }
        // 查找最后一个 ")" 的位置
        int lastParen = lineName.lastIndexOf(")");
        // The last ")" must come after "--", otherwise there is no direction to cut out.
        if (lastParen == -1 || lastParen <= dashDash) {
            return null;
        }
        return lineName.substring(start, lastParen);
    }

    /**
     * 生成 typeArr（类型数组）
     */
    private List<Map<String, Object>> generateTypeArr(BusPathV2 busPath) {
        // One entry per walk over 0 m, per step with lines and per railway, in step order: type 0
        // for walk, 1 for bus, 2 when any line in the step is a subway line, and 2 also for
        // railway. Example: a step with 1号线 and 5路 gives type 2 with name "1号线/5路".
        List<Map<String, Object>> typeArr = new ArrayList<>();
        if (busPath.getSteps() == null || busPath.getSteps().isEmpty()) {
            return typeArr;
        }

        for (BusStepV2 step : busPath.getSteps()) {
            // 步行
            if (step.getWalk() != null && step.getWalk().getDistance() > 0) {
                Map<String, Object> walkType = new HashMap<>();
                walkType.put("type", 0);
                walkType.put("name", "步行");
                typeArr.add(walkType);
            }

            // 公交/地铁
            if (step.getBusLines() != null && !step.getBusLines().isEmpty()) {
                boolean hasSubway = false;
                List<String> lineNames = new ArrayList<>();
                for (RouteBusLineItem bl : step.getBusLines()) {
                    String lineName = simplifyLineName(bl.getBusLineName());
                    lineNames.add(lineName);
                    if (isSubwayLine(bl.getBusLineType(), lineName)) {
                        hasSubway = true;
                    }
                }

                Map<String, Object> busType = new HashMap<>();
                if (hasSubway) {
                    busType.put("type", 2);
                } else {
                    busType.put("type", 1);
                }
                // All lines of the step are joined, unlike the description, which names only the
                // first.
                busType.put("name", String.join("/", lineNames));
                typeArr.add(busType);
            }

            // 铁路
            if (step.getRailway() != null) {
                String railwayName = step.getRailway().getName();
                if (railwayName == null || railwayName.isEmpty()) {
                    railwayName = "火车";
                }
                Map<String, Object> railwayType = new HashMap<>();
                railwayType.put("type", 2);
                railwayType.put("name", railwayName);
                typeArr.add(railwayType);
            }
        }

        return typeArr;
    }

    /**
     * 搜索地铁站入口出口
     *
     * @param stationPoint  地铁站坐标
     * @param stationName   地铁站名称
     * @return 缓存命中时返回缓存的入口列表 [{name, location:{latitude, longitude}}, ...]，
     *         否则发起异步搜索（结果写入缓存）并返回空列表
     */
    private List<Map<String, Object>> searchSubwayEntranceExits(LatLonPoint stationPoint, String stationName) {
        // On a hit returns the cached list itself; on a miss starts a POI search and returns a
        // fresh empty list at once, the search later caching any names containing 口. Callers that
        // need names must therefore look again after the callback has run.
        ArrayList<Map<String, Object>> entrances = new ArrayList<>();

        if (stationPoint == null || stationName == null) {
            return entrances;
        }

        // 先检查缓存
        String cacheKey = stationName + "_"
            + (int)(stationPoint.getLatitude() * 1000) + "_"
            + (int)(stationPoint.getLongitude() * 1000);
        // The key is built exactly as in transitRouteSearch, so a prefetch and a later lookup for
        // the same truncated coordinates meet.
        if (subwayEntranceCache.containsKey(cacheKey)) {
            Log.d("TransitRoute", "[SubwayEntrance] Using cached entrances for: " + stationName);
            return subwayEntranceCache.get(cacheKey);
        }

        Log.d("TransitRoute", "[SubwayEntrance] Starting async search for: " + stationName + " at " + stationPoint.getLatitude() + "," + stationPoint.getLongitude());

        try {
            // 使用关键词搜索车站附近的出入口
            String keyword = stationName.replace("站", "").replace("地铁站", "") + "地铁站口";
            // Every 站 is removed first, so "西单站" becomes "西单地铁站口".
            Log.d("TransitRoute", "[SubwayEntrance] Search keyword: " + keyword);

            // The search is narrowed by this type code and, below, by a 200 m circle around the
            // station; at most 20 results are read.
            PoiSearchV2.Query query = new PoiSearchV2.Query(keyword, "150500");
            query.setPageSize(20);
            query.setShowFields(new PoiSearchV2.ShowFields(2));

            PoiSearchV2 poiSearch = new PoiSearchV2(context, query);
            poiSearch.setBound(new PoiSearchV2.SearchBound(stationPoint, 200)); // 200米范围
            poiSearch.setOnPoiSearchListener(new PoiQueryListener() {
                @Override
                public void onPoiSearched(PoiResultV2 result, int rcode) {
                    Log.d("TransitRoute", "[SubwayEntrance] POI search callback, code: " + rcode);
                    // Only a 1000 reply is used, and the cache is written only when some title
                    // contains 口, so failures and empty answers leave the key absent and allow a
                    // later retry.
                    if (rcode == 1000 && result != null && result.getPois() != null) {
                        List<Map<String, Object>> searchResults = new ArrayList<>();
                        Log.d("TransitRoute", "[SubwayEntrance] Found " + result.getPois().size() + " POIs");
                        for (PoiItemV2 poiItem : result.getPois()) {
                            if (poiItem == null) continue;
                            String name = poiItem.getTitle();
                            // Titles without 口 are dropped, so station halls or other POIs in the
                            // circle do not enter the list.
                            if (name != null && poiItem.getLatLonPoint() != null && name.contains("口")) {
                                Map<String, Object> entrance = new HashMap<>();
                                entrance.put("name", name);
                                Map<String, Object> locationMap = new HashMap<>();
                                locationMap.put("latitude", poiItem.getLatLonPoint().getLatitude());
                                locationMap.put("longitude", poiItem.getLatLonPoint().getLongitude());
                                entrance.put("location", locationMap);
                                searchResults.add(entrance);
                                Log.d("TransitRoute", "[SubwayEntrance] Added: " + name);
                            }
                        }
                        if (!searchResults.isEmpty()) {
                            // put replaces any list already stored for the key, so the latest
                            // non-empty answer wins when two searches for one station both reply.
                            subwayEntranceCache.put(cacheKey, searchResults);
                            Log.d("TransitRoute", "[SubwayEntrance] Cached " + searchResults.size() + " entrances for: " + cacheKey);
                        }
                    }
                }
            });
            poiSearch.searchPOIAsyn();
        } catch (Exception e) {
            Log.e("TransitRoute", "[SubwayEntrance] Error: " + e.getMessage());
        }
        // On a miss this is always the empty list created at the top; the search fills the cache,
        // not this list.
        return entrances;
    }

    /**
     * 根据参考点找最近的入口，返回该入口的坐标Map
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> findNearestEntrance(List<Map<String, Object>> entrances, LatLonPoint walkEndPoint) {
        // Returns the location map of the nearest entrance, not the entrance entry, so the result
        // has only latitude and longitude and can be used directly as a walk destination. Ties
        // keep the earlier entry; null or empty input gives null.
        if (entrances == null || entrances.isEmpty() || walkEndPoint == null) {
            return null;
        }

        Map<String, Object> nearestEntrance = null;
        double minDistance = Double.MAX_VALUE;

        for (Map<String, Object> entrance : entrances) {
            Map<String, Object> location = (Map<String, Object>) entrance.get("location");
            if (location == null) {
                continue;
            }
            Double lat = (Double) location.get("latitude");
            Double lng = (Double) location.get("longitude");
            if (lat == null || lng == null) {
                continue;
            }
            double distance = calculateDistance(walkEndPoint, new LatLonPoint(lat, lng));
            if (distance < minDistance) {
                minDistance = distance;
                nearestEntrance = location;
            }
        }

        if (nearestEntrance != null) {
            Log.d("SubwayEntrance", "Nearest entrance distance: " + minDistance + "m");
        }

        return nearestEntrance;
    }

    /**
     * 判断是否是地铁线路
     */
    private boolean isSubwayLine(String lineType, String lineName) {
        // A type containing 地铁, or a name containing 地铁, 号线 or 轻轨, counts: "1号线" and "机场轻轨" are
        // subway lines, "M17路" is not.
        if (lineType != null && lineType.contains("地铁")) {
            return true;
        }
        if (lineName != null && (lineName.contains("地铁") || lineName.contains("号线") || lineName.contains("轻轨"))) {
            return true;
        }
        return false;
    }

    private String formatDistance(float distance) {
        // Metres below 1,000 print the float as is, e.g. 300.0f gives "300.0米"; 1,500 gives
        // "1.5公里".
        if (distance >= 1000) {
            return String.format("%.1f公里", distance / 1000.0);
        }
        return distance + "米";
    }

    /**
     * 将任意数量的参数收集到可修改的 List<T> 中
     *
     * @param <T> 元素类型
     * @return 包含所有传入参数的 ArrayList
     */
    @SafeVarargs
    public static <T> List<T> initList(T... elems) {
        // 将数组转为固定大小的 List（不可直接增删），再转为可修改的 ArrayList
        List<T> list = Arrays.asList(elems);
        // routeSearch uses it to send a one-element list holding the first path.
        return new ArrayList<>(list);
    }

}
