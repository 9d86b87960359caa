// Stand-in for the map maker's web service (the REST service that the served com.amap.api:search
// package calls): a small HTTPS server on 127.0.0.1 answering place search (text, around, detail),
// input tips, geocode, bus line by id, walking and transit routes in the service's response form,
// computed from amap_web_data.json beside this file (places, areas, two bus lines, a subway line).
// The search package decides HTTPS for apps targeting API 28+, so the server makes its own
// certificate for 127.0.0.1 with the JDK's keytool and names it as the JVM's trust store.
package amap_web_service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AMapWebService {
    /** The JVM property the plugin reads: host:port of the search service. */
    public static final String HOST_PROPERTY = "amap.search.host";
    private static final String DATA = "stubs/amap_web_service/amap_web_data.json";
    private static final double WALK_SPEED = 1.2;
    private static final double MAX_WALK = 2500;

    private final Map<String, String> city;
    private final List<Map<String, String>> places;
    private final List<Map<String, String>> areas;
    private final List<Map<String, Object>> lines;
    private final Gson gson = new Gson();

    @SuppressWarnings("unchecked")
    private AMapWebService(String json) {
        Map<String, Object> data = gson.fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
        city = (Map<String, String>) data.get("city");
        places = (List<Map<String, String>>) data.get("places");
        areas = (List<Map<String, String>>) data.get("areas");
        lines = (List<Map<String, Object>>) data.get("lines");
    }

    /** Starts the service once per JVM and sets HOST_PROPERTY; returns its host:port. */
    public static synchronized String start() throws Exception {
        String running = System.getProperty(HOST_PROPERTY);
        if (running != null) {
            return running;
        }
        AMapWebService service = new AMapWebService(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        Path dir = Files.createTempDirectory("amap-web-service");
        String store = dir.resolve("local.p12").toString();
        String pass = "localservice";
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "local", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "30", "-storetype", "PKCS12", "-keystore", store,
                "-storepass", pass).redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        // Before any TLS context of this JVM takes the default trust managers.
        System.setProperty("javax.net.ssl.trustStore", store);
        System.setProperty("javax.net.ssl.trustStorePassword", pass);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, pass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "amap-web-service");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", service::handle);
        server.start();
        String host = "127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(HOST_PROPERTY, host);
        return host;
    }

    private void handle(HttpExchange exchange) {
        try {
            Map<String, String> q = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), q);
            parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), q);
            byte[] body = gson.toJson(answer(exchange.getRequestURI().getPath(), q)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    Map<String, Object> answer(String path, Map<String, String> q) {
        switch (path) {
            case "/v5/place/text":
            case "/v5/place/around":
                return placeSearch(q);
            case "/v5/place/detail":
                return placeDetail(q.get("id"));
            case "/v3/assistant/inputtips":
                return inputTips(q);
            case "/v3/geocode/geo":
                return geocode(q.getOrDefault("address", ""));
            case "/v3/bus/lineid":
                return busLine(q.get("id"));
            case "/v5/direction/walking":
                return walking(q);
            case "/v5/direction/transit/integrated":
                return transit(q);
            default:
                // the package's own background calls (compliance, device id)
                return ok();
        }
    }

    // ---- places ----

    private Map<String, Object> placeSearch(Map<String, String> q) {
        String keywords = q.getOrDefault("keywords", "");
        String types = q.getOrDefault("types", "");
        if (keywords.isEmpty() && types.isEmpty()) {
            return invalid();
        }
        double[] center = point(q.get("location"));
        double radius = q.containsKey("radius") ? Double.parseDouble(q.get("radius")) : 5000;
        String region = q.getOrDefault("region", "");
        boolean cityLimit = "true".equals(q.get("citylimit"));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, String> p : places) {
            if (!keywords.isEmpty() && !matches(keywords, p.get("name"))) continue;
            if (!types.isEmpty() && !typeMatches(types, p.get("typecode"))) continue;
            if (cityLimit && !region.isEmpty() && !inRegion(region, p)) continue;
            Map<String, Object> poi = poi(p);
            if (center != null) {
                double d = distance(center, point(p.get("location")));
                if (d > radius) continue;
                poi.put("distance", String.valueOf(Math.round(d)));
            }
            found.add(poi);
        }
        if (center != null) {
            found.sort(Comparator.comparingDouble(p -> Double.parseDouble((String) p.get("distance"))));
        }
        int size = intParam(q, "page_size", 10);
        int from = (intParam(q, "page_num", 1) - 1) * size;
        Map<String, Object> r = ok();
        r.put("count", String.valueOf(found.size()));
        r.put("pois", found.subList(Math.min(from, found.size()), Math.min(from + size, found.size())));
        return r;
    }

    private Map<String, Object> placeDetail(String id) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, String> p : places) {
            if (p.get("id").equals(id)) found.add(poi(p));
        }
        Map<String, Object> r = ok();
        r.put("count", String.valueOf(found.size()));
        r.put("pois", found);
        return r;
    }

    private Map<String, Object> poi(Map<String, String> p) {
        Map<String, Object> poi = new LinkedHashMap<>();
        for (String k : Arrays.asList("id", "name", "location", "type", "typecode", "address", "adname", "adcode")) {
            poi.put(k, p.get(k));
        }
        poi.put("pname", city.get("province"));
        poi.put("pcode", city.get("pcode"));
        poi.put("cityname", city.get("city"));
        poi.put("citycode", city.get("citycode"));
        Map<String, Object> business = new LinkedHashMap<>();
        business.put("tel", p.get("tel"));
        poi.put("business", business);
        return poi;
    }

    private boolean inRegion(String region, Map<String, String> p) {
        return city.get("city").startsWith(region) || region.equals(city.get("citycode")) || region.equals(city.get("pcode"))
                || region.equals(p.get("adname")) || region.equals(p.get("adcode"));
    }

    /** Every character of the query, in order, appears in the name ("国贸地铁站口" matches "国贸地铁站A口"). */
    static boolean matches(String query, String name) {
        int at = 0;
        for (char c : query.trim().toCharArray()) {
            at = name.indexOf(c, at);
            if (at < 0) return false;
            at++;
        }
        return true;
    }

    /** A type code matches the place's code at the query's level ("050000" matches every 05xxxx). */
    private static boolean typeMatches(String types, String code) {
        for (String t : types.split("\\|")) {
            String prefix = t.trim();
            while (prefix.endsWith("00")) prefix = prefix.substring(0, prefix.length() - 2);
            if (!prefix.isEmpty() && code.startsWith(prefix)) return true;
        }
        return false;
    }

    // ---- input tips and geocode ----

    private Map<String, Object> inputTips(Map<String, String> q) {
        String keywords = q.getOrDefault("keywords", "").trim();
        if (keywords.isEmpty()) {
            return invalid();
        }
        String region = q.getOrDefault("city", "");
        boolean cityLimit = "true".equals(q.get("citylimit"));
        List<Map<String, Object>> tips = new ArrayList<>();
        for (Map<String, String> p : places) {
            if (!matches(keywords, p.get("name")) || (cityLimit && !region.isEmpty() && !inRegion(region, p))) continue;
            tips.add(tip(p.get("id"), p.get("name"), p.get("adname"), p.get("adcode"), p.get("location"), p.get("address"), p.get("typecode")));
        }
        for (Map<String, Object> line : lines) {
            if (!matches(keywords, (String) line.get("name"))) continue;
            List<String> names = new ArrayList<>();
            for (List<String> stop : stops(line)) names.add(stop.get(1));
            tips.add(tip((String) line.get("id"), (String) line.get("name"), "", city.get("pcode"), "", String.join(";", names), "999901"));
        }
        for (Map<String, String> a : areas) {
            // an area comes as a bare name: no id and no point
            if (matches(keywords, a.get("name"))) tips.add(tip("", a.get("name"), a.get("adname"), a.get("adcode"), "", "", ""));
        }
        Map<String, Object> r = ok();
        r.put("count", String.valueOf(tips.size()));
        r.put("tips", tips);
        return r;
    }

    private Map<String, Object> tip(String id, String name, String adname, String adcode, String location, String address, String typecode) {
        Map<String, Object> tip = new LinkedHashMap<>();
        tip.put("id", id);
        tip.put("name", name);
        tip.put("district", city.get("province") + adname);
        tip.put("adcode", adcode);
        tip.put("location", location);
        tip.put("address", address);
        tip.put("typecode", typecode);
        return tip;
    }

    private Map<String, Object> geocode(String address) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, String> a : areas) {
            if (!address.contains(a.get("name")) && !matches(address, a.get("name"))) continue;
            Map<String, Object> g = new LinkedHashMap<>();
            g.put("formatted_address", city.get("province") + a.get("adname") + (a.get("name").equals(a.get("adname")) ? "" : a.get("name")));
            g.put("country", "中国");
            g.put("province", city.get("province"));
            g.put("citycode", city.get("citycode"));
            g.put("city", city.get("city"));
            g.put("district", a.get("adname"));
            g.put("adcode", a.get("adcode"));
            g.put("location", a.get("location"));
            g.put("level", a.get("level"));
            found.add(g);
        }
        Map<String, Object> r = ok();
        r.put("count", String.valueOf(found.size()));
        r.put("geocodes", found);
        return r;
    }

    // ---- bus lines ----

    @SuppressWarnings("unchecked")
    private static List<List<String>> stops(Map<String, Object> line) {
        return (List<List<String>>) line.get("stops");
    }

    private Map<String, Object> busLine(String id) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> line : lines) {
            if (!line.get("id").equals(id)) continue;
            List<List<String>> stops = stops(line);
            List<Map<String, Object>> busStops = new ArrayList<>();
            List<String> track = new ArrayList<>();
            for (int i = 0; i < stops.size(); i++) {
                busStops.add(stop(stops.get(i), i + 1));
                track.add(stops.get(i).get(2));
            }
            Map<String, Object> l = new LinkedHashMap<>();
            l.put("id", id);
            l.put("type", line.get("type"));
            l.put("name", line.get("name"));
            l.put("polyline", String.join(";", track));
            l.put("citycode", city.get("citycode"));
            l.put("start_stop", stops.get(0).get(1));
            l.put("end_stop", stops.get(stops.size() - 1).get(1));
            l.put("start_time", line.get("start_time"));
            l.put("end_time", line.get("end_time"));
            l.put("distance", String.format(Locale.ROOT, "%.1f", rideDistance(stops, 0, stops.size() - 1) / 1000));
            l.put("basic_price", line.get("price"));
            l.put("total_price", line.get("price"));
            l.put("busstops", busStops);
            found.add(l);
        }
        Map<String, Object> r = ok();
        r.put("count", String.valueOf(found.size()));
        r.put("buslines", found);
        return r;
    }

    private static Map<String, Object> stop(List<String> stop, int sequence) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("id", stop.get(0));
        s.put("name", stop.get(1));
        s.put("location", stop.get(2));
        if (sequence > 0) s.put("sequence", String.valueOf(sequence));
        return s;
    }

    private static double rideDistance(List<List<String>> stops, int from, int to) {
        double d = 0;
        int step = from < to ? 1 : -1;
        for (int i = from; i != to; i += step) {
            d += distance(point(stops.get(i).get(2)), point(stops.get(i + step).get(2)));
        }
        return d;
    }

    // ---- routes ----

    private Map<String, Object> walking(Map<String, String> q) {
        double[] from = point(q.get("origin"));
        double[] to = point(q.get("destination"));
        if (from == null || to == null) {
            return invalid();
        }
        List<Map<String, Object>> paths = new ArrayList<>();
        paths.add(walkingPath(walk(from, to, false, false)));
        // alternative_route 2 or 3 asks for alternatives: the other L-shaped grid walk, when the walk turns
        Map<String, Object> other = walk(from, to, false, true);
        if (intParam(q, "alternative_route", 1) > 1 && ((List<?>) other.get("steps")).size() > 1) {
            paths.add(walkingPath(other));
        }
        Map<String, Object> route = new LinkedHashMap<>();
        route.put("origin", q.get("origin"));
        route.put("destination", q.get("destination"));
        route.put("paths", paths);
        Map<String, Object> r = ok();
        r.put("count", String.valueOf(paths.size()));
        r.put("route", route);
        return r;
    }

    private static Map<String, Object> walkingPath(Map<String, Object> walk) {
        Map<String, Object> path = new LinkedHashMap<>();
        path.put("distance", walk.get("distance"));
        path.put("cost", walk.get("cost"));
        path.put("steps", walk.get("steps"));
        return path;
    }

    /**
     * A walk along the grid: first east or west, then north or south (northFirst: the other way
     * round), turning at the corner.
     * Transit walks carry their step polylines as {polyline}, as the transit service sends them.
     */
    private Map<String, Object> walk(double[] from, double[] to, boolean transitForm, boolean northFirst) {
        double[] corner = northFirst ? new double[] {from[0], to[1]} : new double[] {to[0], from[1]};
        String eastWest = to[0] > from[0] ? "东" : "西";
        String northSouth = to[1] > from[1] ? "北" : "南";
        List<Map<String, Object>> steps = new ArrayList<>();
        double total = 0;
        double first = distance(from, corner);
        double second = distance(corner, to);
        if (first >= 1) {
            String action = second < 1 ? "" : (((to[0] > from[0]) == (to[1] > from[1])) != northFirst ? "左转" : "右转");
            steps.add(walkStep(from, corner, northFirst ? northSouth : eastWest, first, action, transitForm));
            total += first;
        }
        if (second >= 1 || steps.isEmpty()) {
            steps.add(walkStep(corner, to, northFirst ? eastWest : northSouth, second, "", transitForm));
            total += second;
        }
        Map<String, Object> walk = new LinkedHashMap<>();
        walk.put("origin", lngLat(from));
        walk.put("destination", lngLat(to));
        walk.put("distance", String.valueOf(Math.round(total)));
        walk.put("cost", Map.of("duration", String.valueOf(Math.round(total / WALK_SPEED))));
        walk.put("steps", steps);
        return walk;
    }

    private static Map<String, Object> walkStep(double[] a, double[] b, String orientation, double d, String action, boolean transitForm) {
        Map<String, Object> step = new LinkedHashMap<>();
        String road = "无名道路";
        step.put("instruction", "沿" + road + "向" + orientation + "步行" + Math.round(d) + "米" + action);
        step.put("orientation", orientation);
        step.put(transitForm ? "road" : "road_name", road);
        step.put(transitForm ? "distance" : "step_distance", String.valueOf(Math.round(d)));
        step.put("cost", Map.of("duration", String.valueOf(Math.round(d / WALK_SPEED))));
        Map<String, Object> navi = new LinkedHashMap<>();
        navi.put("action", action);
        navi.put("assistant_action", action.isEmpty() ? "到达目的地" : "");
        navi.put("walk_type", "0");
        step.put("navi", navi);
        String line = lngLat(a) + ";" + lngLat(b);
        step.put("polyline", transitForm ? Map.of("polyline", line) : line);
        return step;
    }

    /** One ride on each line whose nearest stops to both ends differ and lie within walking reach. */
    private Map<String, Object> transit(Map<String, String> q) {
        double[] from = point(q.get("origin"));
        double[] to = point(q.get("destination"));
        if (from == null || to == null) {
            return invalid();
        }
        List<Map<String, Object>> transits = new ArrayList<>();
        for (Map<String, Object> line : lines) {
            List<List<String>> stops = stops(line);
            int board = nearestStop(stops, from);
            int alight = nearestStop(stops, to);
            if (board == alight) continue;
            boolean subway = ((String) line.get("type")).contains("地铁");
            List<String> boardStop = stops.get(board);
            List<String> alightStop = stops.get(alight);
            Map<String, String> entrance = subway ? nearestEntrance(boardStop.get(1), from) : null;
            Map<String, String> exit = subway ? nearestEntrance(alightStop.get(1), to) : null;
            double[] walkIn = entrance != null ? point(entrance.get("location")) : point(boardStop.get(2));
            double[] walkOut = exit != null ? point(exit.get("location")) : point(alightStop.get(2));
            Map<String, Object> first = walk(from, walkIn, true, false);
            Map<String, Object> last = walk(walkOut, to, true, false);
            double walked = Double.parseDouble((String) first.get("distance")) + Double.parseDouble((String) last.get("distance"));
            if (Double.parseDouble((String) first.get("distance")) > MAX_WALK || Double.parseDouble((String) last.get("distance")) > MAX_WALK) continue;
            double ride = rideDistance(stops, board, alight);
            long rideSeconds = Math.round(ride / (subway ? 9.7 : 5.6)) + 120;

            Map<String, Object> departure = stop(boardStop, 0);
            if (entrance != null) departure.put("entrance", doorway(entrance));
            Map<String, Object> arrival = stop(alightStop, 0);
            if (exit != null) arrival.put("exit", doorway(exit));
            List<Map<String, Object>> via = new ArrayList<>();
            List<String> track = new ArrayList<>();
            int step = board < alight ? 1 : -1;
            for (int i = board; ; i += step) {
                track.add(stops.get(i).get(2));
                if (i == alight) break;
                if (i != board) via.add(stop(stops.get(i), 0));
            }
            Map<String, Object> busLine = new LinkedHashMap<>();
            busLine.put("departure_stop", departure);
            busLine.put("arrival_stop", arrival);
            busLine.put("name", line.get("name"));
            busLine.put("id", line.get("id"));
            busLine.put("type", subway ? "地铁线路" : "普通公交线路");
            busLine.put("distance", String.valueOf(Math.round(ride)));
            busLine.put("cost", Map.of("duration", String.valueOf(rideSeconds)));
            busLine.put("polyline", Map.of("polyline", String.join(";", track)));
            busLine.put("start_time", line.get("start_time"));
            busLine.put("end_time", line.get("end_time"));
            busLine.put("via_num", String.valueOf(via.size()));
            busLine.put("via_stops", via);

            Map<String, Object> riding = new LinkedHashMap<>();
            riding.put("walking", first);
            riding.put("bus", Map.of("buslines", List.of(busLine)));
            Map<String, Object> leaving = new LinkedHashMap<>();
            leaving.put("walking", last);
            long seconds = Math.round(walked / WALK_SPEED) + rideSeconds;
            Map<String, Object> transit = new LinkedHashMap<>();
            transit.put("cost", Map.of("duration", String.valueOf(seconds), "transit_fee", line.get("price")));
            transit.put("distance", String.valueOf(Math.round(walked + ride)));
            transit.put("walking_distance", String.valueOf(Math.round(walked)));
            transit.put("nightflag", "0");
            transit.put("segments", List.of(riding, leaving));
            transits.add(transit);
        }
        transits.sort(Comparator.comparingLong(t -> Long.parseLong(((Map<?, ?>) t.get("cost")).get("duration").toString())));
        Map<String, Object> route = new LinkedHashMap<>();
        route.put("origin", q.get("origin"));
        route.put("destination", q.get("destination"));
        route.put("distance", String.valueOf(Math.round(distance(from, to))));
        route.put("transits", transits);
        Map<String, Object> r = ok();
        r.put("count", String.valueOf(transits.size()));
        r.put("route", route);
        return r;
    }

    private static int nearestStop(List<List<String>> stops, double[] p) {
        int best = 0;
        for (int i = 1; i < stops.size(); i++) {
            if (distance(point(stops.get(i).get(2)), p) < distance(point(stops.get(best).get(2)), p)) best = i;
        }
        return best;
    }

    /** The entrance of a station ("X地铁站A口") nearest to p. */
    private Map<String, String> nearestEntrance(String station, double[] p) {
        Map<String, String> best = null;
        for (Map<String, String> place : places) {
            if (!place.get("name").startsWith(station) || !place.get("name").endsWith("口") || !typeMatches("150500", place.get("typecode"))) continue;
            if (best == null || distance(point(place.get("location")), p) < distance(point(best.get("location")), p)) best = place;
        }
        return best;
    }

    private static Map<String, Object> doorway(Map<String, String> place) {
        String name = place.get("name");
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("name", name.substring(name.indexOf("站") + 1));
        d.put("location", place.get("location"));
        return d;
    }

    // ---- helpers ----

    private static Map<String, Object> ok() {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", "1");
        r.put("info", "OK");
        r.put("infocode", "10000");
        return r;
    }

    private static Map<String, Object> invalid() {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", "0");
        r.put("info", "INVALID_PARAMS");
        r.put("infocode", "20000");
        return r;
    }

    private static int intParam(Map<String, String> q, String key, int fallback) {
        try {
            return Integer.parseInt(q.get(key));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** "lng,lat" to {lng, lat}; null for anything else. */
    static double[] point(String lngLat) {
        if (lngLat == null) return null;
        String[] parts = lngLat.split(",");
        if (parts.length != 2) return null;
        try {
            return new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String lngLat(double[] p) {
        return String.format(Locale.ROOT, "%.6f,%.6f", p[0], p[1]);
    }

    /** Great-circle distance in metres. */
    static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[1] - a[1]);
        double dLng = Math.toRadians(b[0] - a[0]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
