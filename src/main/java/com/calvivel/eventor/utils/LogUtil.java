package com.calvivel.eventor.utils;

import android.util.Log;

import com.calvivel.eventor.EventorApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes the app's log. Debug lines and timings are written only by a debuggable build; info and
 * errors always.
 */
public class LogUtil {

    /**
     * Start times of the timed sections, keyed by tag and label.
     */
    private static final Map<String, Long> startTimes = new HashMap<>();

    public static void logDebug(String tag, String message) {
        if (EventorApplication.isDebuggable()) {
            Log.d(tag, message);
        }
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logError(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static synchronized void logTimeStart(String tag, String label) {
        startTimes.put(tag + label, System.currentTimeMillis());
    }

    /**
     * Logs the milliseconds since the matching logTimeStart; a stop without a start logs nothing.
     */
    public static synchronized void logTimeStop(String tag, String label) {
        Long start = startTimes.remove(tag + label);
        if (start != null) {
            logDebug(tag, label + ": " + (System.currentTimeMillis() - start) + " ms");
        }
    }
}
