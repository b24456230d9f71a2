/*
 * Each activity class name maps to how many of its instances are started right now, in a
 * concurrent map shared through one lazily created instance. A start adds one, a stop takes one
 * away, and no count goes below zero. The other lifecycle callbacks leave the counts alone, so
 * only start and stop change what readers see.
 */
package jp.co.velralio.tamago.clicker.controller.notification;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts the started instances of each activity class, keyed by class name, so that
 * PushNotificationReceiver can tell whether the app is on screen (a count of 1).
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private static ActivityLifecycleTracker instance = null;

    public final Map<String, Integer> activityCounts = new ConcurrentHashMap<>();

    private ActivityLifecycleTracker() {
    }

    public static synchronized ActivityLifecycleTracker getInstance() {
        if (instance == null) {
            instance = new ActivityLifecycleTracker();
        }
        return instance;
    }

    /**
     * A name not yet in the map counts as 0. The result is clamped at 0, so a stop without an
     * earlier start stores 0 rather than -1 and the next start gives 1. A class stays in the map
     * at 0 after its last stop.
     */
    private void addCount(Activity activity, int delta) {
        String className = activity.getClass().getName();
        Integer count = activityCounts.get(className);
        activityCounts.put(className, Math.max(0, (count == null ? 0 : count) + delta));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        addCount(activity, 1);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        addCount(activity, -1);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
