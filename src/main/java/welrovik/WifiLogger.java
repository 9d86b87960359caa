/*
 * Appends timestamped lines to one file per day, logs/log_wifi_<yyyy-MM-dd>.txt, under the app's
 * external cache directory, and does nothing until context is set.
 */
package welrovik;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class WifiLogger {

    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    public static Context context;

    public static void log(String level, String msg) {

        if (context != null) {

            // Each line reads "<date time.millis> <level>/WifiTransmission: <msg>" and ends in a
            // newline.
            String log = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
                    Locale.getDefault()).format(new Date())
                    + " "
                    + level
                    + "/"
                    + "WifiTransmission"
                    + ": "
                    + msg
                    + "\n";
            File file = new File(context.getExternalCacheDir(), "logs");
            if (!file.exists()) {
                file.mkdirs();
            }

            // SimpleDateFormat is not thread-safe, so the shared format is cloned on each call.
            String logFileName = "log_wifi_" + ((SimpleDateFormat) DATE_FORMAT.clone()).format(new Date()) + ".txt";
            File logFile = new File(file, logFileName);

            // 写入日志到文件
            try (FileOutputStream fos = new FileOutputStream(logFile, true)) {
                // The file is opened in append mode, so earlier lines of the day are kept; a write
                // failure is printed and that message is lost.
                fos.write(log.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
