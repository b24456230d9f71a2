/*
 * All state is static and shared by every caller. init fixes whether marks are written and sets
 * the clock. Methods that call markStart(String) reset the clock and then log. The other public
 * methods only log the time since the last reset. For example, with start at 1500 ms elapsed
 * realtime and end at 1800 ms, end logs "end: 300 ms".
 */
package jp.co.velralio.tamago.clicker.debug;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.util.Log;

import jp.co.velralio.tamago.clicker.BookmarkClicker;

/**
 * Timing marks for the debug actions (see {@link DebugAction}). A start mark sets the clock, an
 * end mark logs the time since the last start, other marks log the time since it. Marks are
 * written from init on, when the app is debuggable.
 */
public final class DebugLogger {
    private static final String TAG = DebugLogger.class.getSimpleName();

    private static boolean enabled = false;
    private static long startTime = 0L;

    private DebugLogger() {
    }

    public static void init() {
        Context context = BookmarkClicker.getAppContext();
        // Marks are written only when there is an app context and its FLAG_DEBUGGABLE bit is set.
        // Before init runs, or with a null context, nothing is logged.
        enabled = context != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // The clock is set even when marks are off, so shutdown and the other non-start marks
        // measure from init until a start mark resets it.
        startTime = SystemClock.elapsedRealtime();
    }

    /**
     * The launch screen is gone: marks the time since init. Later marks are still written.
     */
    public static void shutdown() {
        mark("shutdown");
    }

    public static boolean isEnabled() {
        return enabled;
    }

    private static void markStart(String name) {
        // The clock is reset before logging, so a start mark itself logs about 0 ms.
        startTime = SystemClock.elapsedRealtime();
        mark(name);
    }

    private static void mark(String name) {
        // When disabled, markStart still moves startTime; only the log line is skipped.
        if (enabled) {
            Log.d(TAG, name + ": " + (SystemClock.elapsedRealtime() - startTime) + " ms");
        }
    }

    public static void startTrace() {
        markStart("startTrace");
    }

    public static void start() {
        markStart("start");
    }

    public static void logStart() {
        markStart("logStart");
    }

    public static void traceStart() {
        markStart("traceStart");
    }

    public static void begin() {
        markStart("begin");
    }

    public static void logBegin() {
        markStart("logBegin");
    }

    public static void markStart() {
        markStart("markStart");
    }

    public static void logStartup() {
        markStart("logStartup");
    }

    public static void actionStarted() {
        markStart("actionStarted");
    }

    public static void traceRequest() {
        markStart("traceRequest");
    }

    public static void endTrace() {
        mark("endTrace");
    }

    public static void end() {
        mark("end");
    }

    public static void logEnd() {
        mark("logEnd");
    }

    public static void traceEnd() {
        mark("traceEnd");
    }

    public static void markEnd() {
        mark("markEnd");
    }

    public static void logFlush() {
        mark("logFlush");
    }

    public static void actionFinished() {
        mark("actionFinished");
    }

    public static void log() {
        mark("log");
    }

    public static void d() {
        mark("d");
    }

    public static void trace() {
        mark("trace");
    }

    public static void logStatus() {
        mark("logStatus");
    }

    public static void logCollectionTab() {
        mark("logCollectionTab");
    }

    public static void logCategoryLinksTab() {
        mark("logCategoryLinksTab");
    }

    public static void logFirstRun() {
        mark("logFirstRun");
    }

    public static void logUpgrade() {
        mark("logUpgrade");
    }
}
