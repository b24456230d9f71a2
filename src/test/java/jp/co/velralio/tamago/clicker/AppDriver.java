package jp.co.velralio.tamago.clicker;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.velralio.tamago.clicker.view.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Android's part for the runner and the tests: starts activities as the system would, lets the
 * main looper (and the background tasks it waits for) run, and reads and taps a screen.
 */
public final class AppDriver {

    /** The activities started here for the current test's application, oldest first. */
    private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private static Application startedIn;

    private AppDriver() {
    }

    /** The app's preferences. */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", 0);
    }

    /**
     * An install whose user went through the onboarding and the first push-tag choice on an
     * earlier run, and allowed the given permissions.
     */
    public static void installed(String... permissions) {
        prefs().edit().putBoolean("pref_camera_onboarding_already_shown", true)
                .putBoolean("pref_location_onboarding_already_shown", true)
                .putBoolean("pref_rvs_logs_onboarding_already_shown", true)
                .putBoolean("pref_pushtag_initial_settings_already_set", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Installs another app whose activity takes the action on URLs of the schemes (any, if none). */
    public static void installApp(String name, String action, String... schemes) {
        ComponentName activity = new ComponentName("org.example." + name, "org.example." + name + ".Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        packages.addIntentFilterForActivity(activity, filter);
    }

    /** The launcher intent of the manifest's MAIN/LAUNCHER activity. */
    public static Intent launchIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Creates, starts and resumes the activity the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (startedIn != RuntimeEnvironment.getApplication()) {
            started.clear();
            startedIn = RuntimeEnvironment.getApplication();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        return controller.setup().get();
    }

    /** Starts the launcher activity and follows the app past its splash screen; returns the screen reached. */
    public static Activity launch() {
        return follow(start(launchIntent()));
    }

    /**
     * Follows the app from the activity until it rests on a screen other than the splash screen,
     * which waits for the update and server checks (real time); returns that screen.
     */
    public static Activity follow(Activity current) {
        long end = System.currentTimeMillis() + 20000;
        do {
            current = follow(current, 300);
        } while (current instanceof SplashActivity && System.currentTimeMillis() < end);
        return current;
    }

    /**
     * The user leaves the app with Back, pressed on each open activity (the newest first) until
     * it finishes; what is left open is then stopped and destroyed.
     */
    public static void close() {
        List<ActivityController<? extends Activity>> open = new ArrayList<>(started);
        for (int i = open.size() - 1; i >= 0; i--) {
            Activity activity = open.get(i).get();
            for (int press = 0; press < 5 && !activity.isFinishing(); press++) {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                idle(100);
            }
        }
        while (!started.isEmpty()) {
            started.remove(started.size() - 1).pause().stop().destroy();
        }
    }

    /** The user goes to the home screen and back: the open activities are stopped, then resumed. */
    public static void leaveAndReturn() {
        for (int i = started.size() - 1; i >= 0; i--) {
            if (!started.get(i).get().isFinishing()) {
                started.get(i).pause().stop();
            }
        }
        for (ActivityController<? extends Activity> controller : started) {
            if (!controller.get().isFinishing()) {
                controller.restart().start().resume();
            }
        }
        idle(500);
    }

    /** Shows the tab with the tag (a tap on its button, unless it shows already); returns its activity. */
    public static Activity tab(TabActivity tabs, String tag) {
        if (!tag.equals(tabs.getTabHost().getCurrentTabTag())) {
            View button = tabs.getTabWidget().findViewWithTag(tag);
            long now = SystemClock.uptimeMillis();
            button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            idle(300);
        }
        return tabs.getCurrentActivity();
    }

    /** The next activity the app asked the system for, or null. */
    public static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Runs the main looper for the given time, giving background tasks room to finish; the
     * activities that finish are destroyed, as the system does.
     */
    public static void idle(long millis) {
        for (long done = 0; done < millis; done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (int i = started.size() - 1; i >= 0 && startedIn == RuntimeEnvironment.getApplication(); i--) {
                if (started.get(i).get().isFinishing()) {
                    started.remove(i).pause().stop().destroy();
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Runs the main looper until the condition holds or the given real time is up (the app waits
     * on background tasks and the stand-in servers); returns the condition.
     */
    public static boolean until(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(50);
        }
        return condition.getAsBoolean();
    }

    /**
     * Lets the app run and starts each activity it asks for, until none is asked for within the
     * given time; returns the last activity started (or current if none).
     */
    public static Activity follow(Activity current, long quietMillis) {
        Application app = RuntimeEnvironment.getApplication();
        for (long quiet = 0; quiet < quietMillis; quiet += 100) {
            idle(100);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app.getPackageName())) {
                current = start(next);
                quiet = 0;
            }
        }
        return current;
    }

    /** The view with the given id name (the code looks its views up by name). */
    public static View view(Activity activity, String idName) {
        return view(activity.getWindow().getDecorView(), idName);
    }

    /** The view under the parent with the given id name. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T view(View parent, String idName) {
        return (T) parent.findViewById(parent.getResources().getIdentifier(idName, "id",
                RuntimeEnvironment.getApplication().getPackageName()));
    }

    /** The visible text of the screen, one line per text view. */
    public static String text(Activity activity) {
        return text(activity.getWindow().getDecorView());
    }

    /** The visible text under the view (a dialog's window, say), one line per text view. */
    public static String text(View root) {
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        return text.toString();
    }

    /** The shown text view under root with the text, or null. */
    public static TextView find(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The visible text of the dialog. */
    public static String text(Dialog dialog) {
        return text(dialog.getWindow().getDecorView());
    }

    /** A finger's tap on the view's centre: down, then up, through its window. */
    public static void tap(View view) {
        touch(view, 0, 0);
    }

    /** A finger held on the view's centre until the long press fires. */
    public static void longPress(View view) {
        touch(view, 0, ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
    }

    /** A finger put down on the view's centre, moved sideways by dx pixels and lifted. */
    public static void swipe(View view, int dx) {
        touch(view, dx, 0);
    }

    private static void touch(View view, int dx, long holdMillis) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(holdMillis);
        if (dx != 0) {
            window.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
        idle(300);
    }

    private static void collectText(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }

    /** Draws the activity's window into a PNG file (needs @GraphicsMode(NATIVE)). */
    public static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
