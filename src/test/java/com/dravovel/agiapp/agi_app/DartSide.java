package com.dravovel.agiapp.agi_app;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Dart side of the engine for the start command and the tests: sends method calls,
 * listens on event channels, creates platform views, and records (and prints, when given a printer)
 * every reply, event and native-to-Dart call. It answers native-to-Dart calls with nothing, as a
 * Dart side without a handler does. Main-looper time follows real time.
 */
public final class DartSide implements BinaryMessenger.BinaryMessageHandler {
    /** One reply: success with a value, an error, or not implemented. */
    public static final class Reply {
        public final String kind;
        public final Object value;
        public final String code;
        public final String message;

        Reply(Object envelope) {
            if (envelope == null) {
                kind = "notImplemented";
                value = code = message = null;
            } else if (((List<?>) envelope).size() == 1) {
                kind = "success";
                value = ((List<?>) envelope).get(0);
                code = message = null;
            } else {
                List<?> error = (List<?>) envelope;
                kind = "error";
                code = (String) error.get(0);
                message = (String) error.get(1);
                value = error.get(2);
            }
        }

        @Override
        public String toString() {
            if ("success".equals(kind)) {
                return "success " + toJson(value);
            }
            if ("error".equals(kind)) {
                return "error " + code + " " + toJson(message) + " " + toJson(value);
            }
            return kind;
        }
    }

    private final DartExecutor executor;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Consumer<String> printer;
    private final Map<String, List<Object>> events = new HashMap<>();
    private final List<MethodCall> nativeCalls = Collections.synchronizedList(new ArrayList<>());
    private long lastTick = System.nanoTime();

    private DartSide(MainActivity activity, Consumer<String> printer) {
        this.activity = activity;
        this.executor = activity.getFlutterEngine().getDartExecutor();
        this.printer = printer;
        executor.setDartSide(this);
        main.post(() -> {
            try {
                services = new ServiceHost(activity.getApplication());
            } catch (Exception e) {
                throw new IllegalStateException("the app's services could not be hosted", e);
            }
        });
    }

    private ServiceHost services;

    /** The running instance of one of the app's services (run by the service host), or null. */
    public <T extends android.app.Service> T service(Class<T> type) {
        return services == null ? null : services.service(type);
    }

    @Override
    public void onMessage(Object message, BinaryMessenger.BinaryReply reply) {
        Object[] routed = (Object[]) message;
        String channel = (String) routed[0];
        if (routed[1] instanceof MethodCall) {
            MethodCall call = (MethodCall) routed[1];
            nativeCalls.add(call);
            print("native " + channel + " " + call.method + " " + toJson(call.arguments));
            reply.reply(null);
            return;
        }
        Object event = routed[1] == null ? null : new Reply(routed[1]);
        synchronized (events) {
            events.computeIfAbsent(channel, k -> new ArrayList<>()).add(event);
        }
        print("event " + channel + " " + (event == null ? "end" : event));
    }

    /** Starts MainActivity as Android does, on the main thread, and plays its engine's Dart side. */
    public static DartSide launch(Consumer<String> printer) {
        try {
            // the local replacement of the map maker's web service; the map plugin reads its address
            amap_web_service.AMapWebService.start();
        } catch (Exception e) {
            throw new IllegalStateException("the local map web service did not start", e);
        }
        FutureTask<MainActivity> start = new FutureTask<>(() ->
                Robolectric.buildActivity(MainActivity.class).setup().get());
        new Handler(Looper.getMainLooper()).post(start);
        try {
            return new DartSide(start.get(), printer);
        } catch (Exception e) {
            throw new IllegalStateException("MainActivity did not start", e);
        }
    }

    public final MainActivity activity;

    public Reply call(String channel, String method, Object arguments) {
        return send(channel, new MethodCall(method, arguments), channel + " " + method);
    }

    public Reply listen(String channel, Object arguments) {
        return send(channel, new MethodCall("listen", arguments), channel + " listen");
    }

    public Reply cancel(String channel) {
        return send(channel, new MethodCall("cancel", null), channel + " cancel");
    }

    public Reply view(String viewType, int id, Object params) {
        Map<String, Object> args = new HashMap<>();
        args.put("id", id);
        args.put("viewType", viewType);
        args.put("params", params);
        return call("flutter/platform_views", "create", args);
    }

    /**
     * The device's GPS reports a fix, on an app the user has allowed location (the permission is
     * granted first): latitude, longitude, accuracy in metres.
     */
    public void location(double latitude, double longitude, float accuracy) {
        main.post(() -> {
            android.app.Application app = activity.getApplication();
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION);
            android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setAccuracy(accuracy);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                    .simulateLocation(fix);
        });
        tick();
    }

    /**
     * The device's compass reports a heading in degrees (five readings, high accuracy). The first
     * call fits the phone with an orientation sensor; views started before that find none.
     */
    public void heading(float degrees) {
        main.post(() -> {
            android.hardware.SensorManager sensors = (android.hardware.SensorManager)
                    activity.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
            org.robolectric.shadows.ShadowSensorManager shadow = shadowOf(sensors);
            if (sensors.getDefaultSensor(android.hardware.Sensor.TYPE_ORIENTATION) == null) {
                shadow.addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ORIENTATION));
            }
            for (int i = 0; i < 5; i++) {
                shadow.sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                        .setSensor(sensors.getDefaultSensor(android.hardware.Sensor.TYPE_ORIENTATION))
                        .setValues(new float[] {degrees, 0f, 0f})
                        .setAccuracy(android.hardware.SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
                        .setTimestamp(android.os.SystemClock.elapsedRealtimeNanos())
                        .build());
            }
        });
        tick();
    }

    /** The events of a channel so far: each a success/error Reply, or null for the end of the stream. */
    public List<Object> events(String channel) {
        synchronized (events) {
            return new ArrayList<>(events.getOrDefault(channel, Collections.emptyList()));
        }
    }

    /** The native-to-Dart method calls so far. */
    public List<MethodCall> nativeCalls() {
        return new ArrayList<>(nativeCalls);
    }

    private Reply send(String channel, MethodCall call, String label) {
        final AtomicReference<Object[]> box = new AtomicReference<>();
        main.post(() -> executor.handleMessageFromDart(channel, call, envelope -> box.set(new Object[] {envelope})));
        tick();
        long deadline = System.currentTimeMillis() + 15000;
        while (box.get() == null && System.currentTimeMillis() < deadline) {
            pause(5);
            tick();
        }
        if (box.get() == null) {
            print("reply " + label + " none within 15 s");
            return null;
        }
        Reply reply = new Reply(box.get()[0]);
        print("reply " + label + " " + reply);
        return reply;
    }

    /** Lets main-looper time run for ms of real time. */
    public void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            pause(5);
            tick();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs what is due on the main looper, advancing its clock by the real time since the last tick. */
    public void tick() {
        main.post(() -> {
            if (services != null) {
                services.tick();
            }
        });
        long now = System.nanoTime();
        long elapsed = (now - lastTick) / 1_000_000;
        if (elapsed > 0) {
            lastTick += elapsed * 1_000_000;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
        } else {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void print(String line) {
        if (printer != null) {
            printer.accept(line);
        }
    }

    public static String toJson(Object value) {
        String wrapped = new JSONArray().put(JSONObject.wrap(value)).toString();
        return wrapped.substring(1, wrapped.length() - 1);
    }

    /** JSON text to maps, lists, strings, numbers, booleans and null, as Dart's codec delivers them. */
    public static Object fromJson(String text) throws Exception {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return plain(new JSONTokener(text).nextValue());
    }

    private static Object plain(Object json) throws Exception {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            if (object.length() == 1 && object.has("$bytes")) {
                return Base64.getDecoder().decode(object.getString("$bytes")); // {"$bytes": BASE64}: a Uint8List
            }
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(plain(array.get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    /** Dart's map arguments from key, value pairs. */
    public static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }
}
