package com.lanbevel.wifi.transmission;

import android.util.Base64;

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

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import welrovik.FileUtils;

/**
 * The glasses' end of the Wi-Fi transfer link: the SDK's own server side
 * (WifiChannelApi.startServer) in a JVM of its own, since TransmissionChannel and
 * TransmissionExecutor are per-process singletons.
 * Run as {@code java -cp <test classpath> com.lanbevel.wifi.transmission.WifiPeer <port> <folder>}.
 * It serves the files in folder (file id = place in the name-sorted list, from 1; the cover of
 * a.mp4 is covers/a.jpg), keeps what it is sent in folder/received, prints every listener
 * callback as one line, and ends when its standard input closes.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiPeer implements ITransmissionListener {
    private File folder;
    private TransmissionApi api;

    public static void main(String[] args) {
        System.setProperty("wifipeer.port", args[0]);
        System.setProperty("wifipeer.folder", args[1]);
        System.exit(JUnitCore.runClasses(WifiPeer.class).wasSuccessful() ? 0 : 1);
    }

    /** Starts the peer in a JVM of its own on port, serving dir; its lines go to lines. Returns once it serves. */
    public static Process launch(int port, File dir, List<String> lines) throws Exception {
        Process peer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Drobolectric.usePreinstrumentedJars=false", "-Drobolectric.looperMode=INSTRUMENTATION_TEST", "-Xmx1g",
                "-cp", System.getProperty("java.class.path"), WifiPeer.class.getName(), "" + port, dir.getPath())
                .redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // peer ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        long end = System.currentTimeMillis() + 120000;
        while (!lines.toString().contains("serving ") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return peer;
    }

    @Test
    public void serve() throws Exception {
        int port = Integer.parseInt(System.getProperty("wifipeer.port"));
        folder = new File(System.getProperty("wifipeer.folder"));
        WifiTransmissionSdk.init(RuntimeEnvironment.getApplication(), new InitParams.Builder()
                .setDownloadDir(new File(folder, "received").getPath()).setPort(port).build());
        new File(folder, "received").mkdirs();
        api = WifiTransmissionSdk.geApi(ApiEnum.FILE_TRANSMISSION);
        api.registerTransmissionListener(this);
        WifiChannelApi channel = WifiTransmissionSdk.geApi(ApiEnum.WIFI_CHANNEL);
        channel.startServer();
        print("serving " + port + " " + folder);
        while (System.in.read() != -1) {
            // runs until standard input closes
        }
    }

    private List<File> files() {
        File[] all = folder.listFiles(File::isFile);
        Arrays.sort(all);
        return Arrays.asList(all);
    }

    private static String md5(File file) {
        return String.format("%032x", new BigInteger(1, FileUtils.computeMd5(file.getPath())));
    }

    private static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    @Override
    public void onRequestMediaList(int page, int pageSize) {
        print("onRequestMediaList " + page + " " + pageSize);
        List<File> files = files();
        List<MediaInfo> list = new ArrayList<>();
        for (int i = page * pageSize; i < files.size() && i < (page + 1) * pageSize; i++) {
            File file = files.get(i);
            String base = file.getName().replaceFirst("\\.[^.]*$", "");
            File cover = new File(folder, "covers/" + base + ".jpg");
            MediaInfo info = new MediaInfo(i + 1, file.getName(), md5(file), file.lastModified(), file.getPath(), null);
            try {
                if (cover.isFile()) {
                    info.setCoverBase64(Base64.encodeToString(Files.readAllBytes(cover.toPath()), Base64.NO_WRAP));
                }
            } catch (Exception e) {
                print("cover error " + e);
            }
            list.add(info);
        }
        api.transmissionMediaList(list);
    }

    @Override
    public void onRequestTransmission(long fileId, long startPosition) {
        print("onRequestTransmission " + fileId + " " + startPosition);
        List<File> files = files();
        if (fileId >= 1 && fileId <= files.size()) {
            File file = files.get((int) fileId - 1);
            api.transmissionFile(new TransmissionFile(fileId, file.getName(), md5(file),
                    file.lastModified(), file.getPath(), startPosition));
        }
    }

    @Override
    public void channelConnectStatusChange(ChannelStatusData data) {
        print("channelConnectStatusChange " + data.getStatus());
    }

    @Override
    public boolean downloadStart(int fileType, long fileId, String fileName, String identifier, String path) {
        print("downloadStart " + fileType + " " + fileId + " " + fileName + " " + identifier + " " + path);
        return true;
    }

    @Override
    public void downloadComplete(int fileType, long fileId, String fileName, String identifier, String path, boolean success) {
        print("downloadComplete " + fileType + " " + fileId + " " + fileName + " " + identifier + " " + path + " " + success);
    }

    @Override
    public void uploadComplete(TransmissionFile file) {
        print("uploadComplete " + file.getFileId());
    }

    @Override
    public void receiveFinish(int fileType, long fileId, boolean success) {
        print("receiveFinish " + fileType + " " + fileId + " " + success);
    }

    @Override
    public void sendFinish(int fileType, long fileId) {
        print("sendFinish " + fileType + " " + fileId);
    }

    @Override
    public void onError(ErrorCode errorCode, String msg) {
        print("onError " + errorCode + " " + msg);
    }

    @Override
    public void onTransmissionStatusChange(StatusCode statusCode) {
        print("onTransmissionStatusChange " + statusCode);
    }

    @Override
    public void streamIncome(int streamType, byte[] streamData) {
        print("streamIncome " + streamType + " " + new String(streamData));
    }
}
