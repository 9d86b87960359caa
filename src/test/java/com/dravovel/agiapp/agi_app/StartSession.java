package com.dravovel.agiapp.agi_app;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: Android starts MainApplication and MainActivity under Robolectric, and the
 * Dart side is played from standard input, one line each:
 * call CHANNEL METHOD [JSON] | listen CHANNEL [JSON] | cancel CHANNEL | view TYPE ID [JSON] | quit
 * | location LAT LNG [ACCURACY] (the device's GPS reports a fix; location is allowed)
 * | heading DEGREES (the device's compass reports a heading) | wait MILLISECONDS
 * The permissions the manifest asks for count as granted, as after the user allowed them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartSession {
    private static final String END = "\u0000end";

    public static void main(String[] args) {
        // Replies carry Chinese text: print UTF-8 whatever the locale, as the input is read.
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        Result result = JUnitCore.runClasses(StartSession.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The device the app starts on: the user has granted the permissions the app asks for,
        // and Bluetooth is on.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(
                app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DartSide dart = DartSide.launch(line -> {
            System.out.println(line);
            System.out.flush();
        });
        System.out.println("started " + dart.activity.getClass().getName());
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.put(line);
                }
            } catch (Exception ignored) {
                // input closed
            }
            lines.add(END);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll(5, TimeUnit.MILLISECONDS);
            dart.tick();
            if (line == null) {
                continue;
            }
            if (line == END) {
                dart.idle(3000);
                break;
            }
            String[] parts = line.trim().split("\\s+", 4);
            if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                continue;
            }
            try {
                switch (parts[0]) {
                    case "call":
                        dart.call(parts[1], parts[2], DartSide.fromJson(parts.length > 3 ? parts[3] : null));
                        break;
                    case "listen":
                        dart.listen(parts[1], DartSide.fromJson(line.trim().split("\\s+", 3).length > 2 ? line.trim().split("\\s+", 3)[2] : null));
                        break;
                    case "cancel":
                        dart.cancel(parts[1]);
                        break;
                    case "view":
                        dart.view(parts[1], Integer.parseInt(parts[2]), DartSide.fromJson(parts.length > 3 ? parts[3] : null));
                        break;
                    case "location":
                        dart.location(Double.parseDouble(parts[1]), Double.parseDouble(parts[2]),
                                parts.length > 3 ? Float.parseFloat(parts[3]) : 5f);
                        break;
                    case "heading":
                        dart.heading(Float.parseFloat(parts[1]));
                        break;
                    case "wait":
                        dart.idle(Long.parseLong(parts[1]));
                        break;
                    case "quit":
                        dart.idle(200);
                        return;
                    default:
                        System.out.println("unknown line: " + line);
                }
            } catch (Exception e) {
                System.out.println("bad line: " + line + " (" + e + ")");
            }
        }
    }
}
