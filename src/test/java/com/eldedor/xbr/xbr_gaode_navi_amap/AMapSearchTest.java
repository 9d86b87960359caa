package com.eldedor.xbr.xbr_gaode_navi_amap;

import static com.dravovel.agiapp.agi_app.DartSide.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravovel.agiapp.agi_app.DartSide;
import com.eldedor.xbr.xbr_gaode_navi_amap.search.AmapSearchClient;
import com.eldedor.xbr.xbr_gaode_navi_amap.search.TransitRouteCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** The search methods on the plugin's channel, answered by the local web service. */
@RunWith(RobolectricTestRunner.class)
public class AMapSearchTest {
    private static final Map<String, Object> GUOMAO = point(39.9085, 116.4580);
    private static final Map<String, Object> WANGFUJING = point(39.9140, 116.4110);
    private DartSide dart;

    @Before
    public void launch() {
        dart = DartSide.launch(null);
    }

    @Test
    public void keywordsSearchListsMatchesWithDistances() {
        List<Map<String, Object>> pois = pois(call("keywordsSearch", "keywords", "咖啡", "city", "北京", "location", GUOMAO));
        assertEquals(2, pois.size());
        assertEquals("星巴克咖啡(国贸商城店)", pois.get(0).get("name"));
        assertEquals(115, ((Number) pois.get(0).get("distance")).doubleValue(), 1);
    }

    @Test
    public void keywordsSearchWithoutKeywordsAnswersTheServiceError() {
        DartSide.Reply reply = dart.call("xbr_gaode_navi_amap", "keywordsSearch", args("keywords", "", "location", GUOMAO));
        assertEquals("error", reply.kind);
        assertEquals("1200", reply.code);
    }

    @Test
    public void boundSearchMatchesTypeWithinRadius() {
        List<Map<String, Object>> pois = pois(call("boundSearch", "keywords", "050000", "center", GUOMAO, "radius", 200));
        assertEquals(1, pois.size());
        assertEquals("B000A7BD6C", pois.get(0).get("uid"));
    }

    @Test
    public void inputTipsSortsByDistance() {
        List<Map<String, Object>> pois = pois(call("inputTips", "keywords", "咖啡", "location", WANGFUJING));
        assertEquals("瑞幸咖啡(建外SOHO店)", pois.get(1).get("name"));
        assertTrue(((Number) pois.get(0).get("distance")).doubleValue() < ((Number) pois.get(1).get("distance")).doubleValue());
    }

    @Test
    public void inputTipsGeocodesAnAreaName() {
        Map<String, Object> tip = pois(call("inputTips", "keywords", "建国路", "city", "北京", "location", GUOMAO)).get(0);
        assertEquals("", tip.get("uid"));
        assertEquals("道路", tip.get("type"));
        assertEquals(116.47, ((Number) ((Map<?, ?>) tip.get("location")).get("longitude")).doubleValue(), 1e-6);
    }

    @Test
    public void inputTipsTagsLinesBySubwayOrBus() {
        List<Map<String, Object>> pois = pois(call("inputTips", "keywords", "1"));
        assertEquals("地铁线路", pois.get(0).get("type"));
        assertEquals("公交线路", pois.get(1).get("type"));
    }

    @Test
    public void inputTipsWithBlankKeywordsAnswersEmpty() {
        assertEquals(0, call("inputTips", "keywords", "  ").get("count"));
    }

    @Test
    public void getBusLineByIdGivesTerminalsAndTimes() {
        Map<String, Object> line = pois(call("getBusLineById", "uid", "900000011001", "city", "北京")).get(0);
        assertEquals("王府井 开往 国贸 方向", line.get("address"));
        assertEquals("05:05", line.get("firstTime"));
        assertEquals(5, line.get("stationCount"));
    }

    @Test
    public void getPOIByIdGivesOnePlace() {
        Map<String, Object> poi = pois(call("getPOIById", "uid", "B000A816R6")).get(0);
        assertEquals("王府井百货大楼", poi.get("name"));
        assertEquals("010-65126677", poi.get("tel"));
        // two lookups in flight at once each get their own place
        AmapSearchClient client = new AmapSearchClient(RuntimeEnvironment.getApplication());
        List<String> answers = new CopyOnWriteArrayList<>();
        client.getPOIById("B000A816R6", (rcode, body) -> answers.add("1 " + pois(body).get(0).get("name")));
        client.getPOIById("B000A7BD6C", (rcode, body) -> answers.add("2 " + pois(body).get(0).get("name")));
        dart.idle(1500);
        assertEquals(List.of("1 王府井百货大楼", "2 星巴克咖啡(国贸商城店)"), answers.stream().sorted().collect(Collectors.toList()));
    }

    @Test
    public void routeSearchWalksWithTurns() {
        Map<String, Object> path = paths(call("routeSearch", "points", Arrays.asList(GUOMAO, WANGFUJING))).get(0);
        assertEquals(1, path.get("turnCount"));
        assertEquals(4620, ((Number) path.get("distance")).doubleValue(), 5);
    }

    @Test
    public void routeSearchWithoutPointsIsAnError() {
        assertEquals("error", dart.call("xbr_gaode_navi_amap", "routeSearch", args("points", new ArrayList<>())).kind);
    }

    @Test
    public void transitRouteSearchJoinsStationEntrancesAndFillsTheCache() {
        Map<String, Object> body = call("transitRouteSearch", "points", Arrays.asList(WANGFUJING, point(39.9092, 116.4590)),
                "strategy", "0", "city", "010");
        List<?> transits = (List<?>) body.get("transits");
        Map<?, ?> ride = (Map<?, ?>) ((List<?>) ((Map<?, ?>) transits.get(0)).get("segments")).get(0);
        assertEquals("王府井地铁站A口", ride.get("enterName"));
        assertEquals("国贸地铁站A口", ride.get("exitName"));
        assertEquals(transits.size(), TransitRouteCache.getBusPaths().size());
    }

    private Map<String, Object> call(String method, Object... keyValues) {
        DartSide.Reply reply = dart.call("xbr_gaode_navi_amap", method, args(keyValues));
        assertEquals("success", reply.kind);
        @SuppressWarnings("unchecked")
        Map<String, Object> body = (Map<String, Object>) reply.value;
        return body;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> pois(Map<String, Object> body) {
        return (List<Map<String, Object>>) body.get("pois");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> paths(Map<String, Object> body) {
        return (List<Map<String, Object>>) body.get("paths");
    }

    private static Map<String, Object> point(double latitude, double longitude) {
        return args("latitude", latitude, "longitude", longitude);
    }
}
