/*
 * Sends tagged log messages to Android logcat and, separately, appends them to one size-capped
 * text file. Logcat output depends on isDebugMode, which setLogEnabled sets, or
 * setDefaultLogEnabled until setLogEnabled has run. File output needs setFileLogEnabled with a
 * directory, which opens a session. After that, each i/d/w/e call builds a timestamped line and
 * appends it through writeToFile. All file state is read and changed only while FILE_LOCK is held,
 * and the helpers ending in Locked expect their caller to hold it.
 */
package com.eldedor.xbr.xbr_gaode_navi_amap.amap.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtil {
    private static final String FILE_LOG_NAME = "amap_android_log.txt";
    /**
     * 50 MiB, or 52,428,800 bytes. Lines that would push the file past this are dropped, and
     * startFileLogSession replaces a file that has reached it.
     */
    private static final long MAX_FILE_LOG_BYTES = 50L * 1024L * 1024L;
    private static final Object FILE_LOCK = new Object();
    /**
     * SimpleDateFormat is not thread-safe, so it is used only inside writeToFile while FILE_LOCK
     * is held.
     */
    private static final SimpleDateFormat LINE_TIME_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS",
            Locale.US
    );
    /**
     * Controls only logcat output and the debug warnings below; file writes do not depend on it.
     */
    public static boolean isDebugMode = false;
    private static final String TAG = "AMap_";

    private static boolean fileLogEnabled = false;
    private static boolean fileLogSessionActive = false;
    /**
     * Set by setLogEnabled, so a later setDefaultLogEnabled call cannot override an explicit
     * choice.
     */
    private static boolean logEnabledConfigured = false;
    private static String fileLogDirectory = null;
    /**
     * Cached log file. It is cleared when logging is disabled or the file is recreated, and
     * ensureFileLocked rebuilds it when needed.
     */
    private static File currentFile = null;

    public static void setLogEnabled(boolean enabled) {
        logEnabledConfigured = true;
        isDebugMode = enabled;
    }

    public static void setDefaultLogEnabled(boolean enabled) {
        if (!logEnabledConfigured) {
            isDebugMode = enabled;
        }
    }

    public static void setFileLogEnabled(boolean enabled, String directoryPath, boolean rotateOnStart, boolean deleteOnDisable) {
        synchronized (FILE_LOCK) {
            // Captured before fileLogDirectory is overwritten, so a null argument makes the delete
            // on disable target the directory in use until now.
            String previousDirectory = directoryPath != null ? directoryPath : fileLogDirectory;
            fileLogEnabled = enabled;
            fileLogDirectory = directoryPath;
            if (!enabled) {
                fileLogSessionActive = false;
                if (deleteOnDisable) {
                    deleteCurrentFileLocked(previousDirectory);
                }
                currentFile = null;
            } else {
                fileLogSessionActive = true;
                if (directoryPath != null && directoryPath.length() > 0) {
                    // Removes old-style log files from the directory each time logging is enabled
                    // there.
                    deleteLegacyFileLogsLocked(new File(fileLogDirectory));
                }
                if (rotateOnStart) {
                    // Discards the existing file so the session starts with an empty one.
                    deleteCurrentFileLocked(fileLogDirectory);
                }
                // The file must be resolved before the header write, which also needs the session
                // flag set just above.
                ensureFileLocked();
                writeToFile("I", "LogUtil", "===== Android 高德日志已开启 =====", null);
            }
        }
    }

    public static void startFileLogSession() {
        synchronized (FILE_LOCK) {
            if (!fileLogEnabled) {
                return;
            }
            fileLogSessionActive = true;
            File file = ensureFileLocked();
            // Only a file at or above the cap is replaced; a smaller file keeps growing across
            // sessions.
            recreateFileForNewSessionIfNeededLocked(file);
        }
    }

    public static void finishFileLogSession() {
        synchronized (FILE_LOCK) {
            // 保留当前文件。
        }
    }

    public static void i(String log, String msg) {
        if (isDebugMode) {
            Log.i(TAG + log, msg);
        }
        // Runs whatever isDebugMode is; writeToFile drops the line when file logging is off or no
        // session is active.
        writeToFile("I", log, msg, null);
    }

    public static void d(String log, String msg) {
        if (isDebugMode) {
            Log.d(TAG + log, msg);
        }
        writeToFile("D", log, msg, null);
    }

    public static void w(String log, String msg) {
        if (isDebugMode) {
            Log.w(TAG + log, msg);
        }
        writeToFile("W", log, msg, null);
    }

    public static void e(String log, String msg, Throwable throwable) {
        if (isDebugMode) {
            Log.e(TAG + log, msg + " exception!!", throwable);
        }
        writeToFile("E", log, msg + " exception!!", throwable);
    }

    public static void e(String log, String msg) {
        if (isDebugMode) {
            Log.e(TAG + log, " exception = " + msg);
        }
        writeToFile("E", log, " exception = " + msg, null);
    }

    private static void writeToFile(String level, String log, String msg, Throwable throwable) {
        synchronized (FILE_LOCK) {
            if (!fileLogEnabled || !fileLogSessionActive) {
                return;
            }
            String directoryPath = fileLogDirectory;
            if (directoryPath == null || directoryPath.length() == 0) {
                return;
            }

            File file = ensureFileLocked();
            if (file == null) {
                return;
            }

            // Builds lines of the form [time] [level] [tag] message, followed by the stack trace
            // when a throwable is given.
            StringBuilder builder = new StringBuilder();
            builder.append("[").append(LINE_TIME_FORMAT.format(new Date())).append("] ");
            builder.append("[").append(level).append("] ");
            builder.append("[").append(log).append("] ");
            builder.append(msg == null ? "" : msg).append("\n");
            if (throwable != null) {
                builder.append(Log.getStackTraceString(throwable)).append("\n");
            }

            String text = builder.toString();
            // Example: with the file at 52,428,790 bytes, a 20-byte line gives 52,428,810, which
            // is over the cap, so the line is dropped without any message.
            if (!canAppendToFileLocked(file, text.getBytes(StandardCharsets.UTF_8).length)) {
                return;
            }
            FileWriter writer = null;
            try {
                // Opened in append mode and closed after each line, so the text is flushed before
                // the lock is released.
                writer = new FileWriter(file, true);
                writer.append(text);
            } catch (IOException e) {
                if (isDebugMode) {
                    Log.e(TAG + "LogUtil", "write file log failed", e);
                }
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    private static boolean canAppendToFileLocked(File file, long appendBytes) {
        // A missing file always passes, and FileWriter creates it on the first append.
        return !file.exists() || file.length() + appendBytes <= MAX_FILE_LOG_BYTES;
    }

    private static void recreateFileForNewSessionIfNeededLocked(File file) {
        // Returns while the file is under the cap, for example at 52,428,799 bytes; at 52,428,800
        // or more the file is deleted.
        if (file == null || !file.exists() || file.length() < MAX_FILE_LOG_BYTES) {
            return;
        }
        if (!file.delete() && isDebugMode) {
            Log.w(TAG + "LogUtil", "recreate oversized amap file log failed: " + file.getAbsolutePath());
            return;
        }
        // Clearing the cache makes ensureFileLocked build a fresh File. The nested writeToFile
        // call re-enters FILE_LOCK, which Java monitors allow on the same thread.
        currentFile = null;
        ensureFileLocked();
        writeToFile("I", "LogUtil", "===== Android 高德日志超过50MB，开始导航时已新建 =====", null);
    }

    private static File ensureFileLocked() {
        // The cached file is reused only while it still exists on disk; otherwise the path is
        // rebuilt from fileLogDirectory.
        if (currentFile != null && currentFile.exists()) {
            return currentFile;
        }
        if (fileLogDirectory == null) {
            return null;
        }
        File directory = new File(fileLogDirectory);
        // Creates any missing directories. If that fails it returns null, and callers skip the
        // write.
        if (!directory.exists() && !directory.mkdirs()) {
            return null;
        }
        currentFile = new File(directory, FILE_LOG_NAME);
        return currentFile;
    }

    private static void deleteCurrentFileLocked(String directoryPath) {
        if (directoryPath == null || directoryPath.length() == 0) {
            return;
        }

        File directory = new File(directoryPath);
        File file = new File(directory, FILE_LOG_NAME);
        // Because of the && order, a failed delete is reported only in debug mode. Legacy files
        // are cleaned up next either way.
        if (file.exists() && !file.delete() && isDebugMode) {
            Log.w(TAG + "LogUtil", "delete amap file log failed: " + file.getAbsolutePath());
        }
        deleteLegacyFileLogsLocked(directory);
    }

    private static void deleteLegacyFileLogsLocked(File directory) {
        // listFiles returns null when the path is not a readable directory, and then nothing is
        // deleted.
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String fileName = file.getName();
            // Only regular files named amap_log_*.text are removed; the current
            // amap_android_log.txt does not match.
            if (!file.isFile() || !fileName.startsWith("amap_log_") || !fileName.endsWith(".text")) {
                continue;
            }
            if (!file.delete() && isDebugMode) {
                Log.w(TAG + "LogUtil", "delete legacy amap file log failed: " + file.getAbsolutePath());
            }
        }
    }
}
