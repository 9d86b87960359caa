/*
 * Writes SDK log lines to logcat and, when a context is available, appends them to a per-day text
 * file under the app's external cache directory. The two level helpers do nothing until
 * ConnectionState reports ready.
 */
package pritatix;

import android.content.Context;
import android.util.Log;

import connection.ConnectionState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class LogUtil {

  public static final SimpleDateFormat DATE_FORMAT =
      new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

  public static void logError(String msg) {
      if (ConnectionState.INSTANCE.ready) {
        Log.v("SxAiGlassesSdk", msg);
        writeLog("ERROR", msg);
      }
  }

  public static void logInfo(String msg) {
      if (ConnectionState.INSTANCE.ready) {
        Log.v("SxAiGlassesSdk", msg);
        writeLog("INFO", msg);
      }
  }

  public static void writeLog(String level, String msg) {
    // Returns without writing when there is no context or no external cache directory, so file
    // logging silently stops in those cases.
    Context context = ConnectionState.INSTANCE.context;
    if (context == null) {
      return;
    }

    SimpleDateFormat logFormat =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    String logContent =
        logFormat.format(new Date()) + " " + level + "/SxAiGlassesSdk: " + msg + "\n";

    File externalCacheDir = context.getExternalCacheDir();
    if (externalCacheDir == null) {
      return;
    }
    File logDir = new File(externalCacheDir, "logs");
    if (!logDir.exists()) {
      logDir.mkdirs();
    }
    // A clone of the shared formatter is used because SimpleDateFormat is not thread-safe; each
    // day gets its own log_<yyyy-MM-dd>.txt file.
    String fileName = "log_" + ((SimpleDateFormat) DATE_FORMAT.clone()).format(new Date()) + ".txt";
    File logFile = new File(logDir, fileName);
    // Opened in append mode so earlier lines from the same day are kept.
    try (FileOutputStream fos = new FileOutputStream(logFile, true)) {
      fos.write(logContent.getBytes());
    } catch (IOException e) {
      Log.e("SxAiGlassesSdk", "write log file fail: " + e.getMessage());
    }
  }
}
