/*
 * Provides the shared tab-host base for the clicker screens. onCreate measures the display, lets
 * the subclass build its layout through initContent, wires the title bar's return, back and
 * notification arrow buttons to this activity's onClick, and then restores or seeds the history
 * stack. history holds tab tags with the current tab on top: updateTitleBar moves a tag to the
 * top, onKeyDown pops it on the hardware back key and switches to the tab underneath, and
 * onSaveInstanceState writes it out for the next onCreate. When back empties the stack, or the
 * return button is tapped, the activity may open the caller URI held by UrlSchemeSettings, clears
 * the shared launch state and may finish.
 */
package jp.co.velralio.tamago.clicker.view.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Stack;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.rvs.ZipLogs;
import jp.co.velralio.tamago.clicker.controller.scheme.UrlSchemeSettings;
import jp.co.velralio.tamago.clicker.controller.support.ui.ScreenUtil;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.url.UrlUtils;
import jp.co.velralio.tamago.clicker.sdk.AlertDialogHelper;
import jp.co.velralio.tamago.clicker.sdk.PushSdk;
import jp.co.velralio.tamago.clicker.view.CategoriesActivity;
import jp.co.velralio.tamago.clicker.view.MoreMenuActivity;
import jp.co.velralio.tamago.clicker.view.fragment.BookmarksFragment;
import jp.co.velralio.tamago.clicker.view.fragment.SettingsFragment;

/**
 * Content main activity
 *
 */
public abstract class TabHostActivity extends TabActivity implements View.OnClickListener {

    /**
     * Tag for debug
     */
    public static final String TAG = TabHostActivity.class.getSimpleName();
    /**
     * Flag which determine if the exit application.
     */
    public static boolean exitRequested = false;

    /**
     * True if any loading content is in progress
     */
    public boolean pending = false;

    /**
     * Screen width
     */
    public int screenWidth = 0;

    /**
     * Screen height
     */
    public int screenHeight = 0;
    /**
     * Navigation back list
     */
    public Stack<Object> history;

    /**
     * Notification previous button.
     */
    private ImageButton prevNotifButton;

    /**
     * Notification next button.
     */
    private ImageButton nextNotifButton;

    /**
     * Initialize screen width and height
     * Call this method before initContent.
     */
    public final void updateScreenMetrics() {

        // Stores the display size reported by ScreenUtil into the public fields. onCreate runs
        // this before initContent so subclasses can read screenWidth and screenHeight while
        // building content.
        Point size = ScreenUtil.getDisplaySize(this);
        screenWidth = size.x;
        screenHeight = size.y;
    }

    /**
     * Initializes the content.
     * Sub class should implement for set content.
     */
    public abstract void initContent(Bundle savedInstanceState);

    /**
     * Push current history id stack.
     */
    public final void updateTitleBar(String id) {

        // history is only created near the end of onCreate, after initContent, so calls made
        // before that point are ignored. An id already on the stack is taken out and pushed back
        // on top rather than added twice. With [A, B, C] and id A the stack becomes [B, C, A];
        // with a new id D it becomes [A, B, C, D].
        if (history == null) {
            return;
        }
        Object pushId = id;
        if (history.contains(id)) {
            int lastIndex = history.indexOf(id);
            pushId = history.remove(lastIndex);
        }

        // Store current activity id to the stack
        history.push(pushId);
    }

    /**
     * Initialize navigation stack
     */
    public final void resetTitleBar() {
        // Replaces any existing stack with one holding only the tag of the tab shown now. A single
        // back press from here empties it, which sends onKeyDown down the return-to-caller path.
        this.history = new Stack<Object>();
        this.history.push(this.getTabHost().getCurrentTabTag());
    }

    /**
     * Set back button title.
     *
     * @param backTitle text to show
     */
    public final void setBackTitle(final String backTitle) {
        // Switches the title bar into back mode. The return button is removed from the layout, the
        // back button shows backTitle, and the title text gets the collection padding on both the
        // left and right sides.
        Button btnReturnTo = (Button) findViewById(ResourceHelper.getResourceId(
                this, "zclicker_returnButton", ResourceType.VIEW));
        btnReturnTo.setVisibility(View.GONE);
        Button btnBack = (Button) findViewById(ResourceHelper.getResourceId(
                this, "zclicker_backButton", ResourceType.VIEW));
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setText(backTitle);
        TextView centerText = (TextView) findViewById(
                ResourceHelper.getResourceId(this, "zclicker_titleText", ResourceType.VIEW));
        int padding = getResources().getDimensionPixelSize(ResourceHelper.getResourceId(
                this, "zclicker_titlebar_collection_title_text_padding",
                ResourceType.DIMENSION));
        centerText.setPadding(padding, 0, padding, 0);
    }

    /**
     * Enable / disable back button.
     *
     * @param enabled true is enabled, false is disabled.
     */
    public final void setBackEnabled(boolean enabled) {
        Button back = (Button) findViewById(ResourceHelper.getResourceId(this,
                "zclicker_backButton", ResourceType.VIEW));
        // Null-checked, unlike the other lookups, so this does nothing when the current layout has
        // no back button.
        if (back != null) {
            back.setEnabled(enabled);
        }
    }

    /**
     * Update return button state.
     */
    public final void updateReturnButton() {
        Button btnReturnTo = (Button) findViewById(ResourceHelper.getResourceId(
                this, "zclicker_returnButton", ResourceType.VIEW));

        SharedPreferences pref = getSharedPreferences(
                "jp.co.velralio.tamago.clicker_preferences", Context.MODE_PRIVATE);
        // The standalone flag defaults to true when the preference has never been written.
        boolean isStandalone = pref.getBoolean(
                "pref_is_standalone", true);
        String callerUri = UrlSchemeSettings.getInstance().caller;
        // The return button is left as it is only when the app is standalone and the caller URI
        // cannot be opened; otherwise it is shown. This method never hides it, because
        // onChildTitleChanged does that before calling here.
        if (!UrlUtils.canOpenWithApp(this, callerUri)
                && isStandalone) {

            TextView centerText = (TextView) findViewById(
                    ResourceHelper.getResourceId(this, "zclicker_titleText",
                            ResourceType.VIEW));
            // With no return button shown, the title text drops all padding.
            centerText.setPadding(0, 0, 0, 0);
        } else {
            btnReturnTo.setVisibility(View.VISIBLE);

            String backButtonTitle = UrlSchemeSettings.getInstance().backButtonTitle;
            // A caller-supplied title is used first; a null or empty title falls back to the
            // packaged default label.
            if (backButtonTitle != null && !backButtonTitle.isEmpty()) {
                btnReturnTo.setText(backButtonTitle);
            } else {
                btnReturnTo.setText(getString(ResourceHelper.getResourceId(this,
                        "zclicker_ids_lbl_return_to_caller_app",
                        ResourceType.STRING)));
            }

            TextView centerText = (TextView) findViewById(
                    ResourceHelper.getResourceId(this, "zclicker_titleText",
                            ResourceType.VIEW));
            // Return mode uses its own padding dimension, separate from the one setBackTitle
            // applies.
            int padding = getResources().getDimensionPixelSize(ResourceHelper
                            .getResourceId(this,
                                    "zclicker_titlebar_return_title_text_padding",
                                    ResourceType.DIMENSION));
            centerText.setPadding(padding, 0, padding, 0);
        }
    }

/**
 * Call when activity was created
 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters here. Metrics are set first so initContent can use them, and initContent
        // must set the content view, because every findViewById below assumes the title bar views
        // already exist.
        updateScreenMetrics();
        // Call sub class content initializing
        initContent(savedInstanceState);

        TextView centerText =
                (TextView) findViewById(ResourceHelper.getResourceId(this,
                        "zclicker_titleText", ResourceType.VIEW));
        // The bar starts with this activity's own title; child activities later replace it through
        // onChildTitleChanged.
        centerText.setText(getTitle().toString());
        Button btnReturnTo = (Button) findViewById(ResourceHelper.getResourceId(
                this, "zclicker_returnButton", ResourceType.VIEW));
        btnReturnTo.setOnClickListener(this);
        Button btnBack = (Button) findViewById(ResourceHelper.getResourceId(
                this, "zclicker_backButton", ResourceType.VIEW));
        btnBack.setOnClickListener(this);

        // The arrow buttons are cached here so the enable methods further down can reach them.
        prevNotifButton = (ImageButton) findViewById(ResourceHelper.getResourceId(
                this, "zclicker_nav_notif_prev", ResourceType.VIEW));
        prevNotifButton.setOnClickListener(this);
        nextNotifButton = (ImageButton) findViewById(ResourceHelper.getResourceId(
                this, "zclicker_nav_notif_next", ResourceType.VIEW));
        nextNotifButton.setOnClickListener(this);

        // A fresh start, or saved state without a usable history array, begins with only the
        // current tab. Otherwise entries are pushed in array order, so index 0 is again the bottom
        // and the last element is the current tab, mirroring onSaveInstanceState.
        if (savedInstanceState == null) {
            resetTitleBar();
        } else {
            String[] stackArray = savedInstanceState.getStringArray("historyList");
            if (stackArray == null || stackArray.length == 0) {
                resetTitleBar();
            } else {
                this.history = new Stack<Object>();
                for (int i = 0; i < stackArray.length; i++) {
                    this.history.push(stackArray[i]);
                }
            }
        }
    }

    /**
     * Show / hide the notification navigation buttons.
     *
     * @param visible true to show, false to hide.
     */
    public final void setNotifNavVisible(boolean visible) {
        // Hiding uses GONE, so the arrows also give up their space in the layout.
        int visibility = View.GONE;
        if (visible) {
            visibility = View.VISIBLE;
        }

        // Each button is looked up again if it has not been stored yet.
        if (prevNotifButton == null) {
            prevNotifButton = (ImageButton) findViewById(ResourceHelper.getResourceId(
                    this, "zclicker_nav_notif_prev", ResourceType.VIEW));
        }
        if (nextNotifButton == null) {
            nextNotifButton = (ImageButton) findViewById(ResourceHelper.getResourceId(
                    this, "zclicker_nav_notif_next", ResourceType.VIEW));
        }

        prevNotifButton.setVisibility(visibility);
        nextNotifButton.setVisibility(visibility);
    }

    /**
     * Sets both clickable and enabled. Does nothing if the button has not been found yet.
     */
    public final void setPrevNotifEnabled(boolean isEnabled) {
        if (prevNotifButton != null) {
            prevNotifButton.setClickable(isEnabled);
            prevNotifButton.setEnabled(isEnabled);
        }
    }

    /**
     * Same rule as the previous-arrow method, applied to the next arrow.
     */
    public final void setNextNotifEnabled(boolean isEnabled) {
        if (nextNotifButton != null) {
            nextNotifButton.setClickable(isEnabled);
            nextNotifButton.setEnabled(isEnabled);
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses any dialog held by AlertDialogHelper before the activity is torn down.
        AlertDialogHelper.dismiss();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Every entry is a String, because both updateTitleBar and resetTitleBar only push
        // Strings, so copying into a String[] cannot throw. Index 0 holds the bottom of the stack.
        String[] items = history.toArray(new String[1]);

        // Uses the same key that onCreate reads back.
        outState.putStringArray("historyList", items);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Handle back button click.
     *
     * @param activity current activity
     */
    private static void handleBack(final FragmentActivity activity) {
        // Walks the current activity's fragments in order. The first BookmarksFragment found stops
        // the scan and hands the press to that activity's own onBackPressed. Any SettingsFragment
        // seen before it cancels the pending URL load. If there is no BookmarksFragment, the whole
        // fragment back stack is popped instead.
        boolean moreMenuContained = false;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BookmarksFragment) {
                moreMenuContained = true;
                break;
            } else if (fragment instanceof SettingsFragment) {
                BookmarkClicker.cancelLoadUrl();
            }
        }

        if (moreMenuContained) {
            activity.onBackPressed();
        } else {
            popBackStack(activity);
        }
    }


    /**
     * Pops all entries from the fragment back stack.
     *
     * @param activity current activity
     */
    private static void popBackStack(final FragmentActivity activity) {
        // 1: pop inclusive
        activity.getSupportFragmentManager().popBackStack(null, 1);
    }


    @Override
    public void onClick(View v) {
        // Plain Buttons are the return and back buttons, and ImageButtons are the notification
        // arrows. Each one is matched by a resource id looked up at click time.
        if (v instanceof Button) {
            if (v.getId() == ResourceHelper.getResourceId(this,
                    "zclicker_returnButton", ResourceType.VIEW)) {
                SharedPreferences pref =
                        getSharedPreferences("jp.co.velralio.tamago.clicker_preferences",
                                Context.MODE_PRIVATE);
                boolean isStandalone =
                        pref.getBoolean("pref_is_standalone", true);
                // The launch condition reduces to standalone or caller openable. Traced by case:
                // standalone opens the caller and finishes; not standalone with an openable caller
                // opens it and stays; not standalone with an unopenable caller skips the launch
                // and finishes.
                String callerUri = UrlSchemeSettings.getInstance().caller;
                // Return to the caller.
                if ((isStandalone) || (!isStandalone && UrlUtils.canOpenWithApp(this, callerUri))) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(callerUri));
                    // CLEAR_TOP closes any activities sitting above an already running instance of
                    // the target in its task, instead of stacking a new instance.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                // Launch state is cleared in every case, whether or not the caller was opened and
                // whether or not this activity finishes.
                BookmarkClicker.setClickerStarted(false);
                UrlSchemeSettings.getInstance().reset();
                ZipLogs.getInstance().zipped = false;

                if ((isStandalone) || !UrlUtils.canOpenWithApp(this, callerUri)) {
                    exitRequested = false;
                    finish();
                }
            } else if (v.getId() == ResourceHelper.getResourceId(
                    this, "zclicker_backButton", ResourceType.VIEW)) {
                // The back button acts on the child activity currently shown inside the tab, which
                // the cast requires to be a FragmentActivity.
                FragmentActivity activity = (FragmentActivity) getLocalActivityManager().getCurrentActivity();
                if (activity instanceof MoreMenuActivity) {
                    handleBack(activity);
                } else {
                    // Categories screens cancel the in-flight URL load before their back stack is
                    // emptied.
                    if (activity instanceof CategoriesActivity) {
                        BookmarkClicker.cancelLoadUrl();
                    }
                    popBackStack(activity);
                }
            }
        } else if (v instanceof ImageButton) {
            if (v.getId() == ResourceHelper.getResourceId(this,
                    "zclicker_nav_notif_prev", ResourceType.VIEW)) {
                // Arrow taps are only forwarded as broadcasts named for the direction; this
                // activity changes no arrow state itself.
                PushSdk.getInstance();
                PushSdk.sendBroadcast("notifications_nav_prev");
            } else if (v.getId() == ResourceHelper.getResourceId(this,
                    "zclicker_nav_notif_next", ResourceType.VIEW)) {
                PushSdk.getInstance();
                PushSdk.sendBroadcast("notifications_nav_next");
            }
        }
    }

    /**
     * close dialog
     */
    @Override
    public void finish() {
        // Any dialog from AlertDialogHelper is dismissed first, so both exit paths, in onClick and
        // in onKeyDown, close it before finishing.
        AlertDialogHelper.dismiss();
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the hardware back key is handled here, and it is consumed by returning true; every
        // other key goes to the TabActivity default. The top entry is the tab being left, so it is
        // popped first. For example, [A, B] becomes [A] and tab A is shown, while [A] becomes
        // empty and the return-to-caller branch runs.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (!history.isEmpty()) {
                    history.pop();
                }
                // onContentReady is called on the child showing now, before the tab switches, so
                // that child must be a ClickerBaseActivity.
                if (history.size() > 0) {
                    ((ClickerBaseActivity) this.getLocalActivityManager().getCurrentActivity())
                            .onContentReady();
                    Object tabId = history.lastElement();
                    // A non-String top entry leaves the current tab unchanged.
                    if (tabId instanceof String) {
                        getTabHost().setCurrentTabByTag((String) tabId);
                    }
                }
            else { // Return to app
                SharedPreferences pref =
                        getSharedPreferences("jp.co.velralio.tamago.clicker_preferences",
                                Context.MODE_PRIVATE);
                boolean isStandalone =
                        pref.getBoolean("pref_is_standalone", true);
                String callerUri = UrlSchemeSettings.getInstance().caller;
                // Unlike the return button, this path opens the caller whenever it can, regardless
                // of the standalone flag. Finishing follows the same rule as in onClick.
                if (UrlUtils.canOpenWithApp(this, callerUri)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(callerUri));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }

                BookmarkClicker.setClickerStarted(false);
                UrlSchemeSettings.getInstance().reset();
                ZipLogs.getInstance().zipped = false;

                if ((isStandalone) || !UrlUtils.canOpenWithApp(this, callerUri)) {
                    exitRequested = false;
                    finish();
                }
            }
            return true;
            default:
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onChildTitleChanged(Activity childActivity, CharSequence title) {
        super.onChildTitleChanged(childActivity, title);

        TextView titleText = (TextView) findViewById(ResourceHelper
                .getResourceId(this, "zclicker_titleText",
                        ResourceType.VIEW));
        Button returnToButton =
                (Button) findViewById(ResourceHelper.getResourceId(this,
                        "zclicker_returnButton", ResourceType.VIEW));
        Button backButton =
                (Button) findViewById(ResourceHelper.getResourceId(this,
                        "zclicker_backButton", ResourceType.VIEW));

        // Every child title change resets the bar: both buttons are hidden, then
        // updateReturnButton may bring the return button back. The back button stays hidden until
        // a later setBackTitle call.
        returnToButton.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        updateReturnButton();

        titleText.setText(title);
    }
}
