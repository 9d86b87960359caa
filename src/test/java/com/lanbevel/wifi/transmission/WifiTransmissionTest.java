package com.lanbevel.wifi.transmission;

import com.lanbevel.wifi.transmission.api.impl.TransmissionApi;
import com.lanbevel.wifi.transmission.api.impl.WifiChannelApi;
import com.lanbevel.wifi.transmission.callback.ITransmissionListener;
import com.lanbevel.wifi.transmission.data.ApiEnum;
import com.lanbevel.wifi.transmission.data.ChannelStatusData;
import com.lanbevel.wifi.transmission.data.ErrorCode;
import com.lanbevel.wifi.transmission.data.InitParams;
import com.lanbevel.wifi.transmission.data.MediaInfo;
import com.lanbevel.wifi.transmission.data.StatusCode;
import com.lanbevel.wifi.transmission.data.TransmissionFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The transfer jobs over loopback, from WifiTransmissionSdk.init on this end to WifiPeer (the
 * glasses' end, its own JVM) on the other.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTransmissionTest {
    private static final byte[] COVER = "cover-of-a".getBytes();
    private static Process peer;
    private static File peerDir;
    private static int port;
    private static final List<String> peerLines = Collections.synchronizedList(new ArrayList<>());

    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final BlockingQueue<List<MediaInfo>> mediaLists = new LinkedBlockingQueue<>();
    private TransmissionApi api;
    private WifiChannelApi channel;
    private File downloads;

    private final ITransmissionListener listener = new ITransmissionListener() {
        public void channelConnectStatusChange(ChannelStatusData data) { events.add("channel " + data.getStatus()); }
        public boolean downloadStart(int type, long id, String name, String identifier, String path) {
            events.add("downloadStart " + type + " " + id + " " + name + " " + identifier + " " + path);
            return true;
        }
        public boolean downloading(int type, long id, long progress) { events.add("downloading " + type + " " + id + " " + progress); return true; }
        public void downloadComplete(int type, long id, String name, String identifier, String path, boolean ok) {
            events.add("downloadComplete " + type + " " + id + " " + name + " " + identifier + " " + path + " " + ok);
        }
        public void uploadStart(TransmissionFile file) { events.add("uploadStart " + file.getFileId()); }
        public void uploading(int progress) { events.add("uploading " + progress); }
        public void uploadComplete(TransmissionFile file) { events.add("uploadComplete " + file.getFileId()); }
        public void receiveFinish(int type, long id, boolean ok) { events.add("receiveFinish " + type + " " + id + " " + ok); }
        public void sendFinish(int type, long id) { events.add("sendFinish " + type + " " + id); }
        public void onTransmissionStatusChange(StatusCode code) { events.add("status " + code); }
        public void mediaListIncome(List<MediaInfo> list) { mediaLists.add(list); }
        public void onError(ErrorCode code, String msg) { events.add("onError " + code + " " + msg); }
    };

    private static void startPeer() throws Exception {
        peerDir = Files.createTempDirectory("wifipeer").toFile();
        new File(peerDir, "covers").mkdirs();
        Files.write(new File(peerDir, "a.mp4").toPath(), "a short clip".getBytes());
        Files.write(new File(peerDir, "covers/a.jpg").toPath(), COVER);
        Files.write(new File(peerDir, "b.bin").toPath(), bytes(1000, 2));
        Files.write(new File(peerDir, "c.bin").toPath(), bytes(15 * 1024, 3));
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        peer = WifiPeer.launch(port, peerDir, peerLines);
        Runtime.getRuntime().addShutdownHook(new Thread(peer::destroy));
    }

    private static byte[] bytes(int size, long seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    /** Waits for a line that starts with prefix among all lines so far. */
    private static String await(List<String> lines, String prefix, int seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (System.nanoTime() < end) {
            synchronized (lines) {
                for (String line : lines) {
                    if (line.startsWith(prefix)) {
                        return line;
                    }
                }
            }
            Thread.sleep(20);
        }
        fail("no \"" + prefix + "\" in time, only: " + lines);
        return null;
    }

    private String expect(String prefix) throws InterruptedException {
        return await(events, prefix, 20);
    }

    private static String peerSays(String prefix) throws InterruptedException {
        return await(peerLines, prefix, 20);
    }

    @Before
    public void connect() throws Exception {
        if (peer == null) {
            startPeer();
        }
        downloads = Files.createTempDirectory("downloads").toFile();
        WifiTransmissionSdk.init(RuntimeEnvironment.getApplication(), new InitParams.Builder()
                .setDownloadDir(downloads.getPath()).setPort(port).build());
        api = WifiTransmissionSdk.geApi(ApiEnum.FILE_TRANSMISSION);
        channel = WifiTransmissionSdk.geApi(ApiEnum.WIFI_CHANNEL);
        api.registerTransmissionListener(listener);
        peerLines.clear();
        channel.connectServer("127.0.0.1");
        expect("channel ACTIVE");
    }

    @After
    public void close() throws Exception {
        api.unregisterTransmissionListener(listener);
        if (channel.isActive()) {
            channel.close();
            peerSays("channelConnectStatusChange INACTIVE");
        }
    }

    @Test
    public void tcpLinkConnectsAndCloses() throws Exception {
        peerSays("channelConnectStatusChange ACTIVE");
        assertTrue(channel.isActive());
        channel.close();
        expect("channel CLOSE");
        assertFalse(channel.isActive());
        peerSays("channelConnectStatusChange INACTIVE");
    }

    @Test
    public void mediaListArrivesWithCovers() throws Exception {
        api.requestMediaList((short) 0, (short) 10);
        peerSays("onRequestMediaList 0 10");
        List<MediaInfo> list = mediaLists.poll(20, TimeUnit.SECONDS);
        assertEquals("a.mp4", list.get(0).getFileName());
        assertEquals(2, list.get(0).getFileType());
        assertArrayEquals(COVER, Files.readAllBytes(new File(downloads, "cover/a.jpg").toPath()));
        assertEquals("b.bin", list.get(1).getFileName());
        assertEquals(1000, list.get(1).getFileLength());
        assertEquals("", list.get(1).getCoverPath());
    }

    @Test
    public void fetchResumesFromAnOffsetAndChecksMd5() throws Exception {
        byte[] want = bytes(1000, 2);
        File local = new File(downloads, "b.bin");
        Files.write(local.toPath(), Arrays.copyOf(want, 300));
        api.requestTransmissionFile(2, 300);
        peerSays("onRequestTransmission 2 300");
        expect("downloadStart 5 2 b.bin ");
        expect("downloading 5 2 ");
        assertTrue(expect("downloadComplete 5 2 b.bin ").endsWith(" " + local.getPath() + " true"));
        assertArrayEquals(want, Files.readAllBytes(local.toPath()));
        peerSays("receiveFinish 5 2 true");
        expect("sendFinish 5 2");
    }

    @Test
    public void pushedFileReachesThePeer() throws Exception {
        byte[] data = bytes(700, 7);
        File file = new File(downloads, "ota.zip");
        Files.write(file.toPath(), data);
        api.transmissionFile(new TransmissionFile(7, "update.zip", "zip", 1L, file.getPath(), 0));
        expect("uploadStart 7");
        expect("uploading ");
        expect("uploadComplete 7");
        assertTrue(peerSays("downloadComplete 5 7 update.zip zip ").endsWith(" true"));
        assertArrayEquals(data, Files.readAllBytes(new File(peerDir, "received/update.zip").toPath()));
        expect("receiveFinish 5 7 true");
    }

    @Test
    public void streamReachesThePeer() throws Exception {
        api.transmissionStream(3, "live frame".getBytes());
        peerSays("streamIncome 3 live frame");
    }

    @Test
    public void stopEndsTheUploadOnBothEnds() throws Exception {
        File file = new File(downloads, "big.bin");
        Files.write(file.toPath(), bytes(128 * 60, 9));
        api.transmissionFile(new TransmissionFile(8, "big.bin", "big", 1L, file.getPath(), 0));
        expect("uploading ");
        api.stopTransmissionFile();
        expect("status STOP_TRANSMISSION");
        peerSays("onTransmissionStatusChange REMOTE_STOP_TRANSMISSION");
    }

    @Test
    public void stopRequestDuringADownloadReachesThePeer() throws Exception {
        api.requestTransmissionFile(3, 0);
        expect("downloading 5 3 ");
        peerLines.clear(); // the stop test's REMOTE_STOP_TRANSMISSION must not count here
        api.requestStopTransmission();
        peerSays("onTransmissionStatusChange REMOTE_STOP_TRANSMISSION");
        // Stopping its upload is the peer's app's part; WifiPeer only prints, so the file, kept
        // open here, runs to its end.
        expect("downloadComplete 5 3 c.bin ");
        assertEquals(1, events.stream().filter(e -> e.startsWith("downloadStart ")).count());
    }
}
