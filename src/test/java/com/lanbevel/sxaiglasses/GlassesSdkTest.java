package com.lanbevel.sxaiglasses;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.dravovel.agiapp.agi_app.DeviceGlassesGatt;
import com.lanbevel.sxaiglasses.core.callback.ResponseCallback;
import com.lanbevel.sxaiglasses.core.data.GlassesTypeEnum;
import com.lanbevel.sxaiglasses.core.data.ServerTypeEnum;
import com.lanbevel.sxaiglasses.core.data.ServiceTypeEnum;
import com.lanbevel.sxaiglasses.looper.request.IRequest;
import com.lanbevel.sxaiglasses.sdk.SxAiGlassesSdk;
import com.lanbevel.sxaiglasses.sdk.data.InitParams;
import com.lanbevel.sxaiglasses.servers.bluetooth.callback.BluetoothConnectCallback;
import com.lanbevel.sxaiglasses.servers.bluetooth.data.BluetoothScanResult;
import com.lanbevel.sxaiglasses.servers.bluetooth.data.PairStatusEnum;
import com.lanbevel.sxaiglasses.servers.bluetooth.worker.BluetoothServerWorker;
import com.lanbevel.sxaiglasses.servers.coc.callback.CocConnectListener;
import com.lanbevel.sxaiglasses.servers.coc.worker.CocServerWorker;
import com.lanbevel.sxaiglasses.servers.spp.callback.SppConnectListener;
import com.lanbevel.sxaiglasses.servers.spp.worker.SppServerWorker;
import com.lanbevel.sxaiglasses.services.ai.worker.AiServiceWorker;
import com.lanbevel.sxaiglasses.services.bt.worker.BluetoothWorker;
import com.lanbevel.sxaiglasses.services.debug.worker.DebugServiceWorker;
import com.lanbevel.sxaiglasses.services.glasses.worker.GlassesServiceWorker;
import com.lanbevel.sxaiglasses.services.led.worker.LedServiceWorker;
import com.lanbevel.sxaiglasses.services.media.worker.MediaServiceWorker;
import com.lanbevel.sxaiglasses.services.mediatransmission.worker.MediaTransmissionWorker;
import com.lanbevel.sxaiglasses.services.msgtransmission.data.MessageTransmissionMessage;
import com.lanbevel.sxaiglasses.services.msgtransmission.worker.MessageTransmissionWorker;
import com.lanbevel.sxaiglasses.services.notice.worker.NoticeServiceWorker;
import com.lanbevel.sxaiglasses.services.setting.worker.SettingServiceWorker;
import com.lanbevel.sxaiglasses.services.storage.worker.StorageServiceWorker;
import com.lanbevel.sxaiglasses.services.touch.worker.TouchServiceWorker;
import com.lanbevel.sxaiglasses.services.user.worker.UserServiceWorker;
import com.lanbevel.sxaiglasses.services.voice.worker.VoiceServiceWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's jobs as the app runs them: init as the app does, then scan, connect and one service at
 * a time against the glasses stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GlassesSdkTest {
    private final SxAiGlassesSdk sdk = SxAiGlassesSdk.getInstance();
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private BluetoothScanResult found;
    private BluetoothDevice glasses;

    @Before
    public void initAndConnect() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        onMain(() -> {
            sdk.init(app, new InitParams.Builder().setLogEnable(true).setGlassesType(GlassesTypeEnum.G401).build());
            ble().subscribeConnectStatus(new BluetoothConnectCallback() {
                @Override
                public void onConnectChange(BluetoothDevice device, boolean connected) {
                    events.add(connected ? "connected" : "disconnected");
                }

                @Override
                public void onConnecting(BluetoothDevice device) {
                }
            });
            ble().scanBluetoothServer(result -> events.add(result));
            return null;
        });
        found = next(BluetoothScanResult.class);
        glasses = found.getDevice();
        onMain(() -> {
            ble().stopScanBluetoothServer(null);
            ble().connect(glasses);
            return null;
        });
        assertEquals("connected", next(String.class));
        waitFor(() -> ble().connected());
    }

    @After
    public void release() {
        onMain(() -> {
            sdk.release();
            return null;
        });
    }

    @Test
    public void bluetoothServerScansConnectsAndDisconnects() {
        assertEquals(DeviceGlassesGatt.GLASSES.address, glasses.getAddress());
        assertEquals(DeviceGlassesGatt.GLASSES.serialNumber, found.getOriginalSn());
        assertEquals(PairStatusEnum.PAIRED, found.getPairStatus());
        onMain(() -> {
            ble().disconnect();
            return null;
        });
        assertEquals("disconnected", next(String.class));
        assertTrue(!ble().connected());
    }

    @Test
    public void glassesServiceAnswersDeviceFacts() {
        GlassesServiceWorker glassesInfo = worker(ServiceTypeEnum.GLASSES);
        assertEquals("1.2.0", ask(glassesInfo.getFirmwareVersion()));
        assertEquals("120", ask(glassesInfo.getSystemVersion()));
        assertEquals(Integer.valueOf(80), ask(glassesInfo.getBatteryValue()));
    }

    @Test
    public void sppConnectsAndCarriesAiPhoto() {
        SppServerWorker spp = (SppServerWorker) sdk.getServer(ServerTypeEnum.SPP).getWorker();
        spp.subscribeConnectStatus(new SppConnectListener() {
            public void connectSuccess(BluetoothDevice device) { events.add("spp up"); }
            public void connectFail(BluetoothDevice device) { events.add("spp failed"); }
            public void disconnect(BluetoothDevice device) { events.add("spp down"); }
        });
        spp.connect(glasses);
        assertEquals("spp up", next(String.class));
        AiServiceWorker ai = worker(ServiceTypeEnum.AI);
        byte[] photo = ask(ai.takePhoto());
        assertEquals(0xD8, photo[1] & 0xFF);
        spp.disconnect();
        assertEquals("spp down", next(String.class));
    }

    @Test
    public void cocConnectsAndCarriesSpeedTest() {
        CocServerWorker coc = (CocServerWorker) sdk.getServer(ServerTypeEnum.COC).getWorker();
        coc.subscribeConnectStatus(new CocConnectListener() {
            public void connectSuccess(BluetoothDevice device) { events.add("coc up"); }
            public void connectFail(BluetoothDevice device) { events.add("coc failed"); }
            public void disconnect(BluetoothDevice device) { events.add("coc down"); }
        });
        coc.connect(glasses);
        assertEquals("coc up", next(String.class));
        DebugServiceWorker debug = worker(ServiceTypeEnum.DEBUG);
        assertEquals(1024, ask(debug.speedTestCoc()).length);
        coc.disconnect();
        assertEquals("coc down", next(String.class));
    }

    @Test
    public void settingServiceReadsBackWhatWasSet() {
        SettingServiceWorker setting = worker(ServiceTypeEnum.SETTING);
        ask(setting.setGlassesName("Desk Glasses"));
        assertEquals("Desk Glasses", ask(setting.getGlassesName()));
        assertEquals(Boolean.TRUE, ask(setting.setScreenBrightness(9)));
        assertEquals(Integer.valueOf(9), ask(setting.getScreenBrightness()));
        assertEquals(Boolean.TRUE, ask(setting.setDeepSleepTime(120)));
        assertEquals(Integer.valueOf(120), ask(setting.getDeepSleepTime()));
        assertEquals(Boolean.TRUE, ask(setting.calibrateDistanceSensor(40)));
        assertEquals(40, ask(setting.getDistanceSensorParams()).getCurrentDistanceValue());
        assertEquals(Integer.valueOf(0), ask(setting.addWifi("HomeWifi", "secret")));
        assertEquals("HomeWifi", ask(setting.getConnectWifiInfo()).getSsid());
        assertEquals("SXG-0001", ask(setting.openOrCloseWifiAp(true)).getSsid());
        assertEquals("192.168.49.1", ask(setting.getWifiP2pIpAddress("192.168.49.2", "10.0.0.2")));
    }

    @Test
    public void mediaServiceSetsVolumesAndPushesPictureTaken() {
        MediaServiceWorker media = worker(ServiceTypeEnum.MEDIA);
        assertEquals(Boolean.TRUE, ask(media.setVolumes(5, 4, 3)));
        assertEquals(Integer.valueOf(6), ask(media.increaseVolume()));
        assertEquals(6, ask(media.getVolumes()).getMusic());
        BlockingQueue<Object> taken = subscribe(media.subscribeTakePicturesFinish());
        assertEquals(Integer.valueOf(0), ask(media.takePictures()));
        assertEquals(0, poll(taken));
    }

    @Test
    public void mediaTransmissionExportsEachMedium() {
        MediaServiceWorker media = worker(ServiceTypeEnum.MEDIA);
        MediaTransmissionWorker transfer = worker(ServiceTypeEnum.MEDIA_TRANSMISSION);
        assertEquals(Boolean.TRUE, ask(transfer.deleteMediaDataList()));
        ask(media.takePictures());
        BlockingQueue<Object> items = subscribe(transfer.subscribeExportSingleMediaDataToPhone());
        assertEquals(1, ask(transfer.exportMediaDataToPhone()).getImageCount());
        assertEquals("IMG_0", new String((byte[]) poll(items), StandardCharsets.UTF_8));
    }

    @Test
    public void messageTransmissionReachesTheListeners() {
        sdk.registerMessageIncomeListener(message -> {
            if (message instanceof MessageTransmissionMessage) {
                events.add(message);
            }
        });
        MessageTransmissionWorker transmission = worker(ServiceTypeEnum.MSG_TRANSMISSION);
        transmission.postTransmissionMsg("hello glasses".getBytes(StandardCharsets.UTF_8));
        assertEquals("hello glasses", next(MessageTransmissionMessage.class).getData());
    }

    @Test
    public void noticeServiceAsksForUnknownAppIcons() {
        NoticeServiceWorker notice = worker(ServiceTypeEnum.NOTICE);
        BlockingQueue<Object> iconWanted = subscribe(notice.subscribeResyncAppIcon());
        assertEquals(Integer.valueOf(0), ask(notice.postNoticeToGlasses(7, "Chat", "Ann", "", "hi", 1L, null)));
        assertEquals("Chat", poll(iconWanted));
        assertEquals(Integer.valueOf(0), ask(notice.setNoticeSwitchStatus(0)));
        assertEquals(Integer.valueOf(0), ask(notice.getNoticeSwitchStatus()));
    }

    @Test
    public void ledServiceReadsBackBrightness() {
        LedServiceWorker led = worker(ServiceTypeEnum.LED);
        ask(led.setCameraLedLightBrightness(7));
        assertEquals(Integer.valueOf(7), ask(led.getCameraLedLightBrightness()));
    }

    @Test
    public void touchServicePushesTouchesAndKeepsButtonEvent() {
        TouchServiceWorker touch = worker(ServiceTypeEnum.TOUCH);
        BlockingQueue<Object> touches = subscribe(touch.subscribeTouchEvent());
        DeviceGlassesGatt.GLASSES.touch(3);
        assertEquals(3, poll(touches));
        ask(touch.setShootingButtonEvent(2));
        assertEquals(Integer.valueOf(2), ask(touch.getShootingButtonEvent()));
    }

    @Test
    public void storageServiceReadsBackSwitches() {
        StorageServiceWorker storage = worker(ServiceTypeEnum.STORAGE);
        ask(storage.setNewUserGuideSwitchStatus(false));
        assertEquals(Integer.valueOf(0), ask(storage.getNewUserGuideSwitchStatus()));
    }

    @Test
    public void userServiceStoresAndChecksTheUser() {
        UserServiceWorker user = worker(ServiceTypeEnum.USER);
        ask(user.setUserInfo("u1", "tok", "Ann", "555", "dev"));
        assertEquals("Ann", ask(user.getUserInfo()).getName());
        assertEquals(Integer.valueOf(0), ask(user.checkAccount("u1", "tok")));
        assertEquals(Integer.valueOf(1), ask(user.checkAccount("u1", "bad")));
    }

    @Test
    public void voiceServiceReadsBackSwitches() {
        VoiceServiceWorker voice = worker(ServiceTypeEnum.VOICE);
        assertEquals(Boolean.TRUE, ask(voice.setVoiceWakeUpSwitchStatus(false)));
        assertEquals(Boolean.FALSE, ask(voice.getVoiceWakeUpSwitchStatus()));
    }

    @Test
    public void aiServicePushesWakeUpAndPlaysAudio() {
        AiServiceWorker ai = worker(ServiceTypeEnum.AI);
        BlockingQueue<Object> wakeUps = subscribe(ai.subscribeGlassesWakeUpAi());
        DeviceGlassesGatt.GLASSES.wakeUp(1);
        assertEquals(1, poll(wakeUps));
        assertEquals(Boolean.TRUE, ask(ai.playAudio(new byte[600])));
        assertEquals(Boolean.TRUE, ask(ai.broadcastText("hello")));
    }

    @Test
    public void bluetoothServiceConnectsClassicBluetooth() {
        BluetoothWorker bt = worker(ServiceTypeEnum.BLUETOOTH);
        BlockingQueue<Object> connected = subscribe(bt.subscribeConnectedBT());
        assertEquals(Boolean.TRUE, ask(bt.notifyGlassesConnectBT()));
        assertEquals(DeviceGlassesGatt.GLASSES.address, poll(connected));
        assertEquals(Integer.valueOf(0), ask(bt.acceptCall()));
    }

    @Test
    public void debugServiceKeepsConfigParams() {
        DebugServiceWorker debug = worker(ServiceTypeEnum.DEBUG);
        assertEquals(Boolean.TRUE, ask(debug.setConfigParam("mode", "fast")));
        assertEquals("fast", ask(debug.queryConfigParam("mode")).value);
        assertEquals(Integer.valueOf(1), ask(debug.getBTVisibility()));
        assertEquals(Integer.valueOf(0), ask(debug.setBTVisibility(0)));
        assertEquals(Integer.valueOf(0), ask(debug.getBTVisibility()));
        assertEquals("fast", ask(debug.queryConfigParam("mode")).value);
        assertTrue(ask(debug.getGlassesAllStatus()).startsWith("battery=80"));
    }

    @Test
    public void releaseTearsDown() {
        onMain(() -> {
            sdk.release();
            return null;
        });
        assertNull(sdk.getService(ServiceTypeEnum.GLASSES));
        assertNull(sdk.getServer(ServerTypeEnum.BLUETOOTH));
    }

    @Test
    public void requestTimesOutWhenNoAnswerComes() {
        onMain(() -> {
            ble().disconnect();
            return null;
        });
        assertEquals("disconnected", next(String.class));
        GlassesServiceWorker glassesInfo = worker(ServiceTypeEnum.GLASSES);
        BlockingQueue<Object> outcome = new LinkedBlockingQueue<>();
        glassesInfo.getFirmwareVersion().setCallback(new ResponseCallback<String>() {
            public void onResult(String result) { outcome.add("answer"); }
            public void timeOut() { outcome.add("timeout"); }
        }).setTimeOutSecond(1);
        assertEquals("timeout", poll(outcome));
    }

    // ---- helpers

    private BluetoothServerWorker ble() {
        return (BluetoothServerWorker) sdk.getServer(ServerTypeEnum.BLUETOOTH).getWorker();
    }

    @SuppressWarnings("unchecked")
    private <W> W worker(ServiceTypeEnum type) {
        return (W) sdk.getService(type).getWorker();
    }

    /** Waits for the answer of a request; a failure or timeout fails the test. */
    private <T> T ask(IRequest<T> request) {
        BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        request.setCallback(new ResponseCallback<T>() {
            @Override
            public void onResult(T result) {
                answers.add(result == null ? "null" : result);
            }

            @Override
            public void onFail() {
                answers.add(new AssertionError("request failed"));
            }

            @Override
            public void timeOut() {
                answers.add(new AssertionError("request timed out"));
            }
        });
        Object answer = poll(answers);
        if (answer instanceof AssertionError) {
            throw (AssertionError) answer;
        }
        @SuppressWarnings("unchecked")
        T result = (T) answer;
        return result;
    }

    /** Subscribes for good; the pushed values arrive in the queue. */
    private static <T> BlockingQueue<Object> subscribe(IRequest<T> request) {
        BlockingQueue<Object> pushed = new LinkedBlockingQueue<>();
        request.setCallback(pushed::add).setAlways();
        return pushed;
    }

    private <T> T next(Class<T> type) {
        return type.cast(poll(events));
    }

    private static Object poll(BlockingQueue<Object> queue) {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            Object o = queue.poll();
            if (o != null) {
                return o;
            }
            tick();
        }
        fail("nothing came within 10 s");
        return null;
    }

    private static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met within 10 s", System.currentTimeMillis() < deadline);
            tick();
        }
    }

    /** Runs on the main thread, as the app calls the SDK. */
    private static <T> T onMain(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        new Handler(Looper.getMainLooper()).post(task);
        while (!task.isDone()) {
            tick();
        }
        try {
            return task.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the main looper and the other threads run for a moment. */
    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
