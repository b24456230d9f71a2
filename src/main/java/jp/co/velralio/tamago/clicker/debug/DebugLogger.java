package jp.co.velralio.tamago.clicker.debug;

import android.os.SystemClock;
import android.util.Log;

import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;

/**
 * Timing marks for the debug actions (see {@link DebugAction}). A start mark sets the clock, an
 * end mark logs the time since the last start, other marks log the time since it. Marks are
 * written only between init and shutdown, in debug builds.
 */
public final class DebugLogger {
    private static final String TAG = DebugLogger.class.getSimpleName();

    private static boolean enabled = false;
    private static long startTime = 0L;

    private DebugLogger() {
    }

    public static void init() {
        enabled = AppEnvironment.isDebugBuild();
        startTime = SystemClock.elapsedRealtime();
    }

    public static void shutdown() {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    private static void markStart(String name) {
        startTime = SystemClock.elapsedRealtime();
        mark(name);
    }

    private static void mark(String name) {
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
