package com.dravovel.shokzglass;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dravovel.agiapp.agi_app.DartSide;
import com.dravovel.agiapp.agi_app.DeviceGlassesGatt;
import com.lanbevel.sxaiglasses.core.data.ServerTypeEnum;
import com.lanbevel.sxaiglasses.core.data.ServiceTypeEnum;
import com.lanbevel.sxaiglasses.sdk.SxAiGlassesSdk;
import com.lanbevel.sxaiglasses.servers.bluetooth.BluetoothServer;
import com.lanbevel.sxaiglasses.services.glasses.worker.GlassesServiceWorker;
import com.lanbevel.wifi.transmission.WifiPeer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import io.flutter.plugin.common.MethodCall;
import transfer.TransmissionConfig;

import static com.dravovel.agiapp.agi_app.DartSide.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The glasses bridge as GeneratedPluginRegistrant registers it: the shokzglass.sx jobs, one group a
 * test, against the glasses stand-in; then the bridge's reconnect, watchdog and timeout rules.
 */
@RunWith(RobolectricTestRunner.class)
public class ShokzglassPluginTest {
    private static final String SX = "shokzglass.sx";
    private static final String GLASSES = DeviceGlassesGatt.GLASSES.address;
    private DartSide dart;

    @Before
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.NEARBY_WIFI_DEVICES);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        dart = DartSide.launch(null);
    }

    @After
    public void close() throws Exception {
        BluetoothServer ble = (BluetoothServer) SxAiGlassesSdk.getInstance().getServer(ServerTypeEnum.BLUETOOTH);
        if (ble.getWorker().connected()) { // the glasses go back to factory settings for the next test
            CountDownLatch reset = new CountDownLatch(1);
            ((GlassesServiceWorker) SxAiGlassesSdk.getInstance().getService(ServiceTypeEnum.GLASSES).getWorker())
                    .resetFactory().setCallback(code -> reset.countDown());
            reset.await(5, TimeUnit.SECONDS);
        }
        FutureTask<Void> end = new FutureTask<>(() -> {
            dart.activity.getFlutterEngine().destroy();
            SxAiGlassesSdk.getInstance().release();
            return null;
        });
        new Handler(Looper.getMainLooper()).post(end);
        end.get();
    }

    private Object sx(String method, Object... pairs) {
        DartSide.Reply reply = dart.call(SX, method, args(pairs));
        assertEquals(method + " " + reply, "success", reply.kind);
        return reply.value;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> sxMap(String method, Object... pairs) {
        return (Map<String, Object>) sx(method, pairs);
    }

    /** Waits for a native-to-Dart call of that method whose arguments' text contains part. */
    private MethodCall await(String method, String part) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (MethodCall call : dart.nativeCalls()) {
                if (call.method.equals(method) && DartSide.toJson(call.arguments).contains(part)) {
                    return call;
                }
            }
            dart.idle(20);
        }
        fail("no " + method + " with " + part + " in " + dart.nativeCalls().size() + " calls");
        return null;
    }

    private void connect() {
        assertEquals(true, sx("connect", "address", GLASSES));
        await("onConnectStatus", "true");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> bound() {
        return ((List<Map<String, Object>>) sx("getBoundList")).get(0);
    }

    @Test
    public void scansConnectsDisconnectsAndRemoves() {
        assertEquals(true, sx("init", "btAddr", GLASSES));
        assertEquals(true, sx("startScan"));
        await("onScanResult", GLASSES);
        assertEquals(true, sx("stopScan"));
        connect();
        await("updateLEDeviceStatus", "\"isActive\":true");
        assertEquals(true, bound().get("isConnected"));
        assertEquals(true, sxMap("disconnect").get("bleWasConnected"));
        await("onConnectStatus", "false");
        assertEquals(false, bound().get("isConnected"));
        assertEquals(true, sx("autoConnect", "address", GLASSES));
        dart.idle(1000);
        assertEquals(true, bound().get("isConnected"));
        assertEquals(true, sx("remove"));
    }

    @Test
    public void glassesHotspotTakesItsNameAndOpens() {
        connect();
        assertEquals(0, sxMap("setCustomizeWifiApInfo", "ssid", "DeskAp", "password", "pw123456").get("code"));
        Map<String, Object> ap = sxMap("openOrCloseWifiAp", "open", true);
        assertEquals("DeskAp", ap.get("ssid"));
        assertEquals("pw123456", ap.get("pwd"));
        assertEquals(true, sxMap("getWifiApInfo").get("success"));
        assertEquals("ap-mode-active", sxMap("addWifi", "ssid", "HomeWifi", "password", "secret").get("error"));
        assertEquals(true, sxMap("openOrCloseWifiAp", "open", false).get("success"));
    }

    @Test
    public void phoneJoinsTheHotspotAndRelaysBothWays() throws Exception {
        connect();
        sx("openOrCloseWifiAp", "open", true);
        assertEquals("available", sxMap("connectWifiNetwork", "ssid", "SXG-0001", "password", "12345678").get("phase"));
        assertEquals("127.0.0.1", sxMap("getJoinedWifiNetworkInfo").get("ip"));
        try (ServerSocket echo = echoServer(); ServerSocket free = new ServerSocket(0)) {
            int out = (Integer) sxMap("ensureWifiJoinTcpRelay", "targetIp", "127.0.0.1", "targetPort", echo.getLocalPort()).get("relayPort");
            assertEquals("out", roundTrip(out, "out"));
            int listen = free.getLocalPort();
            free.close();
            assertEquals(true, sxMap("startWifiJoinTcpServerRelay", "listenPort", listen, "forwardPort", echo.getLocalPort()).get("success"));
            assertEquals("in", roundTrip(listen, "in"));
            assertEquals(true, sxMap("stopWifiJoinTcpServerRelay", "listenPort", listen).get("success"));
        }
        assertEquals(true, sxMap("disconnectWifiNetwork").get("success"));
        assertEquals("active", sxMap("getJoinedWifiNetworkInfo").get("source"));
    }

    private static ServerSocket echoServer() throws Exception {
        ServerSocket server = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    socket.getOutputStream().write(socket.getInputStream().read());
                } catch (Exception e) {
                    if (server.isClosed()) {
                        return;
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    private static String roundTrip(int port, String text) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(text.charAt(0));
            return socket.getInputStream().read() == text.charAt(0) ? text : "?";
        }
    }

    @Test
    public void glassesJoinWifiAndWakeIt() {
        connect();
        assertEquals(true, sxMap("addWifi", "ssid", "HomeWifi", "password", "secret").get("success"));
        assertEquals("HomeWifi", sx("getLastWifiSsid"));
        Map<String, Object> wake = sxMap("wakeGlassesWifi", "ssid", "HomeWifi");
        assertEquals(true, wake.get("success"));
        assertEquals("HomeWifi", wake.get("connectedSsid"));
    }

    @Test
    public void p2pGroupFormsReportsAndCloses() {
        connect();
        Map<String, Object> group = sxMap("startP2pGroup", "ssidSuffix", "ab");
        assertEquals(group.toString(), true, group.get("success"));
        assertEquals("DIRECT-7E-SxAiGlasses-ab", group.get("ssid"));
        assertEquals("192.168.49.1", group.get("glassesIp"));
        await("onP2pEvent", "createGroupSuccess");
        assertEquals("formed", sxMap("getP2pState").get("state"));
        assertEquals(true, sxMap("getP2pNetworkInfo").get("success"));
        assertEquals(true, sxMap("closeP2pGroup").get("success"));
        assertEquals("idle", sxMap("getP2pState").get("state"));
    }

    @Test
    public void streamingTurnsOnWithItsUrl() {
        connect();
        assertEquals(true, sx("enableStreaming", "enable", true));
        assertEquals("rtmp://192.168.49.1/live/" + DeviceGlassesGatt.GLASSES.serialNumber, sx("getStreamingUrl"));
    }

    @Test
    public void otaPackageReachesTheGlassesWifiEndAndUpgradeStarts() throws Exception {
        File peerDir = Files.createTempDirectory("glasses-wifi").toFile();
        List<String> peerLines = Collections.synchronizedList(new ArrayList<>());
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process peer = WifiPeer.launch(port, peerDir, peerLines);
        try {
            TransmissionConfig.port = port; // the glasses' Wi-Fi end listens there
            connect();
            File pkg = new File(peerDir, "pkg.zip");
            Files.write(pkg.toPath(), new byte[700]);
            assertEquals(true, sx("startOtaTransfer", "deviceIp", "127.0.0.1", "path", pkg.getPath(), "version", "1.3.0", "fileId", 7));
            await("onOtaEvent", "\"type\":\"uploading\"");
            await("onOtaEvent", "\"success\":true");
            assertEquals(700L, new File(peerDir, "received/update.zip").length());
            assertEquals("1.2.0", sxMap("getOtaDeviceInfo").get("firmwareVersion"));
            assertEquals(0, sx("checkSupportUpgradeOta", "version", "1.3.0"));
            assertEquals(0, sx("startUpgradeOta"));
            assertEquals(true, sx("closeOta"));
        } finally {
            peer.destroy();
        }
    }

    @Test
    public void deviceInfoBatteryAndDiagnostics() {
        connect();
        assertEquals(80, sxMap("getDeviceInfo").get("battery"));
        assertEquals(80, sx("getBattery"));
        Map<String, Object> report = sxMap("refreshDiagnostics");
        assertEquals(report.toString(), true, report.get("success"));
        assertEquals("G401", report.get("model"));
    }

    @Test
    public void officialSubscriptionsPushStatusAndTouch() {
        connect();
        assertEquals(true, sxMap("startOfficialSubscriptions").get("success"));
        await("updateSxOfficialStatus", "\"eventType\":\"wearDeepSleepMode\"");
        DeviceGlassesGatt.GLASSES.touch(1);
        await("updateSxOfficialTouch", "\"eventType\":\"touch\"");
        assertEquals(true, sxMap("stopOfficialSubscriptions").get("success"));
    }

    @Test
    public void classicAudioConnects() {
        connect();
        Map<String, Object> audio = sxMap("connectClassicAudio");
        assertEquals(audio.toString(), true, audio.get("classicConnected"));
        assertEquals(GLASSES, audio.get("classicAddress"));
        await("onClassicAudioEvent", "\"event\":\"connected\"");
    }

    @Test
    public void adbAndWearStateAreSetAndReadBack() {
        connect();
        assertEquals(false, sxMap("getAdbEnableStatus").get("enabled"));
        assertEquals(true, sxMap("setAdbEnabled", "enabled", true).get("enabled"));
        assertEquals(true, sxMap("getAdbEnableStatus").get("enabled"));
        Map<String, Object> wear = sxMap("setWearState", "worn", false);
        assertEquals(wear.toString(), true, wear.get("success"));
        assertEquals(0, wear.get("wearStatus"));
    }

    // ---- the bridge's rules ----

    @Test
    public void failedReconnectsBackOffStepByStep() {
        String away = "00:11:22:33:44:55"; // the radio reports every connection to it failed at once
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(away)).setGattConnectionInterceptor(gatt ->
                new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyDisconnection(away)));
        ShadowLog.clear();
        assertEquals(true, sx("connect", "address", away));
        List<Long> delays = new ArrayList<>();
        long failedAt = -1;
        int seen = 0;
        long end = SystemClock.uptimeMillis() + 400_000;
        while (delays.size() < 5 && SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SxBridge");
            // An attempt counts when the backoff set it off. The SDK defers its own retries in real
            // time, so a late link report can set off another one ("disconnected") while main-looper
            // time runs ahead; that one is not measured.
            for (; seen < logs.size(); seen++) {
                String msg = logs.get(seen).msg;
                if (msg.contains(" 失败 reason=")) {
                    failedAt = SystemClock.uptimeMillis();
                } else if (msg.contains("开始尝试") && failedAt >= 0) { // the next attempt
                    if (msg.contains("trigger=backoff")) {
                        delays.add((SystemClock.uptimeMillis() - failedAt + 50) / 1000);
                    }
                    failedAt = -1;
                }
            }
        }
        assertEquals(List.of(3L, 5L, 10L, 30L, 30L), delays);
    }

    @Test
    public void watchdogDeclaresTheDeviceDeadAfterTwoSilentRounds() throws Exception {
        connect();
        sx("disconnect"); // the link goes and no reconnect is wanted; the address stays known
        await("onConnectStatus", "false");
        Field field = ShokzglassPlugin.class.getDeclaredField("bridge");
        field.setAccessible(true);
        Object bridge = field.get(dart.activity.getFlutterEngine().getPlugins().get(ShokzglassPlugin.class));
        Method round = SxBridge.class.getDeclaredMethod("runWatchdogRound");
        round.setAccessible(true);
        round.invoke(bridge);
        dart.idle(100);
        assertTrue(dart.nativeCalls().stream().noneMatch(c -> DartSide.toJson(c.arguments).contains("watchdog")));
        round.invoke(bridge);
        await("onClassicAudioEvent", "\"source\":\"watchdog\"");
    }

    @Test
    public void requestThatTimesOutAnswersWithAnError() {
        DartSide.Reply reply = dart.call(SX, "getBattery", null); // no glasses connected: nothing answers
        assertEquals("error", reply.kind);
        assertEquals("request-timeout", reply.code);
    }
}
