/*
 * Sends every message to logcat and, at or above the minimum level, appends a timestamped line to
 * a log file on one background thread. init points the file at the app's files directory once, and
 * setLogDir replaces that location and deletes the old file. File writes are dropped until one of
 * them has run. The file is deleted and started afresh once it grows past 20 MB.
 */
package com.baidu.otaplugin.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 *  日志工具类
 *
 */
public final class OtaLogger {
    /**
     * The default is VERBOSE, so every level reaches the file until setLevel raises it.
     */
    private static int level = Log.VERBOSE;
    private static boolean initialized = false;

    private static File logFile;
    private static final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();


    private static void log(int level, String tag, final String msg) {
        // The level filters only file output; logcat gets every message below.
        if (level >= OtaLogger.level) {
            writeExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The timestamp is taken when the task runs, which can trail the call if the
                    // queue is long.
                    writeToFile(withTimestamp(msg));
                }
            });
        }

        logToLogcat(level, tag, msg);
    }

    public static void init(Context context) {
        // Only the first call has effect; later calls are ignored, even after setLogDir has
        // changed the file.
        if (!initialized) {
            initialized = true;
            String logPath = context.getFilesDir().getPath() + "/" + "ota_log.txt";
            logFile = new File(logPath);
        }
    }

    /**
     * Clamped to the VERBOSE..ERROR range of 2 to 6: 10 becomes 6 and 0 becomes 2.
     */
    public static void setLevel(int level) {
        if (level < Log.VERBOSE) {
            level = Log.VERBOSE;
        }
        if (level > Log.ERROR) {
            level = Log.ERROR;
        }
        OtaLogger.level = level;
    }

    public static synchronized void setLogDir(String path) {
        if (!TextUtils.isEmpty(path)) {
            String logPath = "";
            // Avoids a doubled slash when the path already ends with one.
            if (path.endsWith("/")) {
                logPath = path + "ota_log.txt";
            } else {
                logPath = path + "/" + "ota_log.txt";
            }

            // The old file is deleted rather than moved, so earlier log lines are lost.
            if (logFile != null && logFile.exists()) {
                logFile.delete();
            }

            logFile = new File(logPath);
        }
    }

    public static void verbose(String tag, String msg) {
        log(Log.VERBOSE, tag, msg);
    }

    public static void debug(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void debugFormat(String tag, String fmt, Object... args) {
        // A bad format string throws on the caller's thread before anything is queued.
        log(Log.DEBUG, tag, String.format(fmt, args));
    }

    public static void infoFormat(String tag, String fmt, Object... args) {
        log(Log.INFO, tag, String.format(fmt, args));
    }

    public static void warnFormat(String tag, String fmt, Object... args) {
        log(Log.WARN, tag, String.format(fmt, args));
    }

    public static void warn(String tag, String msg) {
        log(Log.WARN, tag, msg);
    }

    public static void error(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    private static void logToLogcat(int level, String tag, String msg) {
        switch (level) {
            case Log.ERROR:
                Log.e(tag, msg);
                break;
            case Log.WARN:
                Log.w(tag, msg);
                break;
            case Log.INFO:
                Log.i(tag, msg);
                break;
            case Log.VERBOSE:
                Log.v(tag, msg);
                break;
            case Log.DEBUG:
                Log.d(tag, msg);
                break;
        }
    }

    private static void writeToFile(String msg) {
        // Nothing is written before init or setLogDir.
        if (logFile == null) {
            return;
        }

        rotateIfNeeded();
        FileOutputStream outputStream = null;
        try {
            // The file is opened in append mode and closed for each message.
            outputStream = new FileOutputStream(logFile, true);
            outputStream.write(msg.getBytes("UTF-8"));
            outputStream.write("\n".getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 日志文件超过20MB时重新创建
    private static synchronized void rotateIfNeeded() {
        // 20971520 is 20 × 1024 × 1024 bytes. The file is deleted, and the next append recreates
        // it empty.
        if (logFile.length() > 20971520L) {
            String path = logFile.getPath();
            logFile.delete();
            logFile = new File(path);
        }
    }

    private static String withTimestamp(String log) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
        return fmt.format(new Date()) + " " + log;
    }

}
