package jp.co.velralio.tamago.clicker;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowTabHost;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app for the push tests as the system would: starts the activities it asks for (tab
 * contents too), stops and destroys those that finish, sends it to the background and back, and
 * delivers push messages to the manifest's push receiver as the push service does.
 */
final class PushApp {

    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();

    /** An install whose onboarding and first push-tag choice are done. */
    static PushApp installed() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions("android.permission.CAMERA", "android.permission.ACCESS_FINE_LOCATION");
        prefs().edit().putBoolean("pref_rvs_logs_onboarding_already_shown", true)
                .putBoolean("pref_pushtag_initial_settings_already_set", true).commit();
        return new PushApp();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", 0);
    }

    /** Starts the launcher activity and follows the app until it rests; returns the top activity. */
    Activity launch() {
        return start(AppDriver.launchIntent());
    }

    /**
     * Starts the activity of the intent (none: lets the app run) and those it leads to, until the
     * app rests.
     */
    Activity start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        do {
            if (intent != null) {
                running.add(Robolectric.buildActivity(type(intent), intent).setup());
            }
            intent = null;
            for (long quiet = 0; quiet < 4000 && intent == null; quiet += 100) {
                AppDriver.idle(100);
                close(false);
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && next.getComponent() != null
                        && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    intent = next;
                }
            }
        } while (intent != null);
        return top();
    }

    /**
     * Starts the content of the host's current tab as its LocalActivityManager would (Robolectric's
     * tab host starts none): the tab's intent, with the host as parent.
     */
    Activity tab(TabActivity host) {
        ShadowTabHost tabs = Shadow.extract(host.getTabHost());
        Intent intent = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(tabs.getCurrentTabSpec())).getContentAsIntent();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type(intent), intent);
        shadowOf(controller.get()).setParent(host);
        ((ShadowActivityGroup) Shadow.extract(host)).setCurrentActivity(controller.get());
        running.add(controller.setup());
        AppDriver.idle(300);
        return top();
    }

    /** The activity on top. */
    Activity top() {
        return running.get(running.size() - 1).get();
    }

    /** Stops and destroys the finished activities, or with all, every activity. */
    void close(boolean all) {
        for (int i = running.size() - 1; i >= 0; i--) {
            if (all || running.get(i).get().isFinishing()) {
                running.remove(i).pause().stop().destroy();
            }
        }
    }

    /**
     * The user leaves the app with the home button and comes back to it. Tab contents pause and
     * resume before their host's own code runs, as ActivityGroup has them.
     */
    void leaveAndReturn() {
        for (int i = running.size() - 1; i >= 0; i--) {
            running.get(i).pause().stop();
        }
        for (int i = running.size() - 1; i >= 0; i--) {
            running.get(i).restart().start().resume();
        }
        AppDriver.idle(500);
    }

    /** Delivers a push message as the push service does. */
    static void push(int id, String message, String url) {
        Bundle data = new Bundle();
        data.putString("growthpush", "{\"notificationId\":" + id + "}");
        data.putString("message", message);
        data.putString("url", url);
        data.putString("sound", "true");
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(data));
        AppDriver.idle(100);
    }

    /** The user opens the spinner and picks the option at position. */
    static void select(Activity activity, String spinner, int position) {
        Spinner view = (Spinner) AppDriver.view(activity, spinner);
        view.performClick();
        AppDriver.idle(100);
        view.setSelection(position);
        AppDriver.idle(1000);
    }

    /** The first view under root that shows the text. */
    static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> type(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
