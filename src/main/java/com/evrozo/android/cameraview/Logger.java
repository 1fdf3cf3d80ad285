/*
 * Writes camera and recognition messages to logcat under one tag and, when asked, appends them to
 * a file. Each public method only picks a priority and passes the message to log, which applies
 * the level filter. setLogFile and setLogConfig change static state shared by the whole process.
 */
package com.evrozo.android.cameraview;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log of the camera and recognition steps. Lines below the configured level (an android.util.Log priority)
 * are dropped; with file logging on they are also appended to the log file.
 */
public class Logger {

    private static final String TAG = "CameraView";
    private static int level = Log.INFO;
    private static boolean toFile;
    private static String logFile;

    public static void setLogFile(String path) {
        logFile = path;
    }

    public static void setLogConfig(int logLevel, boolean logToFile) {
        level = logLevel;
        toFile = logToFile;
    }

    public static void print(String msg) {
        log(Log.INFO, msg);
    }

    public static void info(String msg) {
        log(Log.INFO, msg);
    }

    public static void printDebug(String msg) {
        log(Log.DEBUG, msg);
    }

    public static void debug(String msg) {
        log(Log.DEBUG, msg);
    }

    public static void printWarning(String msg) {
        log(Log.WARN, msg);
    }

    public static void warn(String msg) {
        log(Log.WARN, msg);
    }

    public static void printError(String msg) {
        log(Log.ERROR, msg);
    }

    public static void e(String msg) {
        log(Log.ERROR, msg);
    }

    private static void log(int priority, String msg) {
        // Log priorities rise from VERBOSE to ASSERT. With the default INFO level, debug lines are
        // dropped while warnings and errors pass.
        if (priority < level) {
            return;
        }
        Log.println(priority, TAG, msg);
        if (toFile && logFile != null) {
            // The file is opened for each line in append mode and closed by try-with-resources, so
            // nothing stays open between lines. The priority is written as its number.
            try (FileWriter out = new FileWriter(logFile, true)) {
                out.write(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                        + " " + priority + " " + msg + "\n");
            } catch (IOException e) {
                // A failure goes to logcat only, not back through log, so a broken file cannot set
                // off repeated write attempts.
                Log.w(TAG, "log file " + logFile + ": " + e.getMessage());
            }
        }
    }
}
