/*
 * Robolectric shadows for the framework tab host and its activity container. Four empty shadows
 * leave the real TabHost, TabSpec, ActivityGroup and TabActivity code in effect. Children stands
 * in for LocalActivityManager: it keeps tab activities by id, marks one as current and follows the
 * host's dispatched lifecycle as one of three ordered states. The host's dispatch calls change
 * that state and move the current child with it. startActivity chooses between reusing a child,
 * delivering a new intent and replacing the child, and every child transition goes through moveTo.
 */
package jp.co.velralio.tamago.clicker;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Lets Android's own tab host run under Robolectric (registered in robolectric.properties).
 * Robolectric's default shadows of TabHost, TabSpec, ActivityGroup and TabActivity keep a list of
 * tabs of their own and start no tab activity, so these shadows, which implement nothing, let the
 * real classes run. The tab activities are started by LocalActivityManager, which needs a system
 * process Robolectric lacks: {@link Children} starts them as the system would, each with its tab
 * host as parent, and moves them through their lifecycle with the host's.
 */
public final class TabShadows {

    /**
     * Only the nested shadow classes are used; the holder itself is never instantiated.
     */
    private TabShadows() {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(ActivityGroup.class)
    public static class Group extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class Tabs extends ShadowActivity {
    }

    /**
     * LocalActivityManager in single activity mode, as a tab host uses it: one tab activity is
     * resumed, the others are paused; a tab shown again is brought back, or gets onNewIntent when
     * it is single top, or is started anew when its intent changed.
     */
    @Implements(LocalActivityManager.class)
    public static class Children {
        /**
         * The three states are ordered so that comparisons such as target > CREATED and
         * Math.max(state, STARTED) mean "further along the lifecycle".
         */
        private static final int CREATED = 1;
        private static final int STARTED = 2;
        private static final int RESUMED = 3;

        /**
         * The real manager instance, read by reflection only to reach the host activity it was
         * built with.
         */
        @RealObject
        private LocalActivityManager realManager;
        /**
         * Insertion-ordered, so getCurrentId, stop and destroy walk the ids in the order they were
         * first started; replacing a child under an existing id keeps that id's position.
         */
        private final Map<String, Child> children = new LinkedHashMap<>();
        /**
         * The current child: the last one shown, whatever its own state. It is null before any
         * start and after destroy.
         */
        private Child resumed;
        /**
         * The host's own lifecycle state as last dispatched, which caps how far the current child
         * may go.
         */
        private int state = CREATED;

        /**
         * One tab activity: its controller, the last intent it accepted and the state moveTo last
         * brought it to.
         */
        private static final class Child {
            ActivityController<? extends Activity> controller;
            Intent intent;
            int state;
        }

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            Child child = children.get(id);
            // The previous current child is paused only when the host is resumed; otherwise it
            // already sits at the host's lower state.
            if (resumed != null && resumed != child && state == RESUMED) {
                moveTo(resumed, STARTED);
            }
            if (child != null && child.intent.getComponent().equals(intent.getComponent())) {
                // For example, a standard launch mode without FLAG_ACTIVITY_SINGLE_TOP gives
                // false, while any other manifest launch mode counts as single top.
                boolean singleTop = launchMode(intent) != ActivityInfo.LAUNCH_MULTIPLE
                        || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
                // filterEquals ignores extras, so an intent that differs only in extras counts as
                // the same; CLEAR_TOP forces a new activity even when the intents are equal.
                boolean same = child.intent.filterEquals(intent)
                        && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0;
                if (singleTop || same) {
                    if (singleTop) {
                        // Only a single-top child gets onNewIntent; a standard child with an equal
                        // intent is simply brought back.
                        child.controller.newIntent(intent);
                    }
                    child.intent = intent;
                    // For example, with the host stopped (CREATED) the child still reaches
                    // STARTED, and with the host resumed it is resumed.
                    moveTo(child, Math.max(state, STARTED));
                    resumed = child;
                    return child.controller.get().getWindow();
                }
            }
            if (child != null) {
                // A changed intent or a different component replaces the child: the old activity
                // is stopped and destroyed first.
                destroy(child);
            }
            child = new Child();
            child.intent = intent;
            child.controller = launch(id, intent);
            // launch has already run create and start, so moveTo begins at STARTED and resumes the
            // child only when the host is resumed.
            child.state = STARTED;
            children.put(id, child);
            moveTo(child, Math.max(state, STARTED));
            resumed = child;
            // Like the real method, it returns the started activity's window.
            return child.controller.get().getWindow();
        }

        @Implementation
        protected Activity getActivity(String id) {
            Child child = children.get(id);
            // Returns null for an id that was never started or has been destroyed.
            return child != null ? child.controller.get() : null;
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return resumed != null ? resumed.controller.get() : null;
        }

        @Implementation
        protected String getCurrentId() {
            // Linear identity search, because only the current Child is kept and not its id; null
            // when nothing is current.
            for (Map.Entry<String, Child> entry : children.entrySet()) {
                if (entry.getValue() == resumed) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Implementation
        protected void dispatchCreate(Bundle state) {
            // The saved bundle is ignored, matching saveInstanceState returning null, so tab
            // activities are never restored from saved state.
            this.state = CREATED;
        }

        @Implementation
        protected Bundle saveInstanceState() {
            return null;
        }

        @Implementation
        protected void dispatchResume() {
            // Only the current child is resumed; the other children keep their own states.
            state = RESUMED;
            if (resumed != null) {
                moveTo(resumed, RESUMED);
            }
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            // The current child is paused; the host drops to STARTED.
            state = STARTED;
            if (resumed != null) {
                moveTo(resumed, STARTED);
            }
        }

        @Implementation
        protected void dispatchStop() {
            // Every child is stopped, not just the current one, since the host's stop reaches all
            // its tabs.
            state = CREATED;
            for (Child child : children.values()) {
                moveTo(child, CREATED);
            }
        }

        @Implementation
        protected HashMap<String, Object> dispatchRetainNonConfigurationInstance() {
            // Nothing is carried across a configuration change, so tab activities are built anew.
            return null;
        }

        @Implementation
        protected void removeAllActivities() {
            // Delegates to dispatchDestroy, so both paths stop, destroy and forget every child.
            dispatchDestroy(true);
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            // Each child is stopped before destruction; clearing resumed makes getCurrentActivity
            // and getCurrentId return null.
            for (Child child : children.values()) {
                destroy(child);
            }
            children.clear();
            resumed = null;
        }

        @Implementation
        protected Window destroyActivity(String id, boolean finish) {
            // An unknown id returns null. Otherwise the child is removed, cleared as current if it
            // was current, destroyed, and its window returned.
            Child child = children.remove(id);
            if (child == null) {
                return null;
            }
            if (child == resumed) {
                resumed = null;
            }
            destroy(child);
            return child.controller.get().getWindow();
        }

        private int launchMode(Intent intent) {
            try {
                // The launch mode comes from the manifest entry for the intent's component; a
                // component the package manager does not know throws IllegalStateException.
                return parent().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        private Activity parent() {
            // The host activity held in the real manager's mParent field.
            return ReflectionHelpers.getField(realManager, "mParent");
        }

        /**
         * Creates the tab activity with the host as its parent and its window inside the host's
         * (so it has no title of its own), as Activity.attach would.
         */
        @SuppressWarnings("unchecked")
        private ActivityController<? extends Activity> launch(final String id, Intent intent) {
            final Activity parent = parent();
            Class<? extends Activity> type;
            try {
                // The activity class is loaded from the intent's component name; an unknown class
                // throws IllegalStateException.
                type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            final ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            // Sets the shadow's parent before create, so getParent answers the host from the
            // start.
            shadowOf(controller.get()).setParent(parent);
            // Pre-create runs before onCreate, so the activity already has its parent, embedded id
            // and contained window when its own code runs; the identity check leaves any other
            // activity created meanwhile untouched.
            Application.ActivityLifecycleCallbacks attach = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                    if (activity == controller.get()) {
                        ReflectionHelpers.setField(activity, "mParent", parent);
                        ReflectionHelpers.setField(activity, "mEmbeddedID", id);
                        activity.getWindow().setContainer(parent.getWindow());
                    }
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            };
            // Registered only for this create; the finally block removes the callback even when
            // create throws.
            parent.getApplication().registerActivityLifecycleCallbacks(attach);
            try {
                // Creation stops at started; resuming is left to moveTo and the host's state.
                controller.create().start().postCreate(null);
            } finally {
                parent.getApplication().unregisterActivityLifecycleCallbacks(attach);
            }
            return controller;
        }

        /**
         * Steps through each missing call in order. For example, RESUMED to CREATED pauses and
         * then stops, and CREATED to RESUMED restarts, starts, resumes and post-resumes.
         */
        private static void moveTo(Child child, int target) {
            ActivityController<? extends Activity> controller = child.controller;
            if (child.state == CREATED && target > CREATED) {
                controller.restart().start();
                child.state = STARTED;
            }
            if (child.state == STARTED && target == RESUMED) {
                controller.resume().postResume();
            } else if (child.state == RESUMED && target < RESUMED) {
                controller.pause();
            }
            if (child.state > CREATED && target == CREATED) {
                controller.stop();
            }
            // The target is recorded even when no call was needed, such as CREATED to CREATED.
            child.state = target;
        }

        private static void destroy(Child child) {
            // Moving to CREATED first makes sure destroy is always called on a stopped activity.
            moveTo(child, CREATED);
            child.controller.destroy();
        }
    }
}
