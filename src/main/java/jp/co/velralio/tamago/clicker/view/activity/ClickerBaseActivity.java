/*
 * Base activity for the clicker screens. It builds an optional custom title bar with a return
 * button and a show/hide button. It listens for local broadcasts that set a URL, show dialogs,
 * toggle a progress indicator, show an error or cancel a URL load, and forwards each to an
 * overridable hook such as setUrl, onUrlSet or showErrorMessageInWebView. Its lifecycle callbacks
 * keep BookmarkClicker's static flags (suspended, paused, restoring, startup done) in step:
 * onPause marks the activity suspended, onStop turns a stop that no resume cleared into a
 * "restoring" state, and onResume consumes that state to call the resume listener and refresh the
 * location. Static fields share the last location, the custom-URL alert state and the
 * return-button flag across instances.
 */
package jp.co.velralio.tamago.clicker.view.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.location.FusedLocator;
import jp.co.velralio.tamago.clicker.controller.rvs2.RvsPreferences;
import jp.co.velralio.tamago.clicker.controller.scheme.UrlSchemeSettings;
import jp.co.velralio.tamago.clicker.controller.rating.AppRater;
import jp.co.velralio.tamago.clicker.controller.support.ui.DialogUtil;
import jp.co.velralio.tamago.clicker.controller.support.ui.ScreenUtil;
import jp.co.velralio.tamago.clicker.controller.receiver.LocalBroadcastReceiver;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.model.Url;
import jp.co.velralio.tamago.clicker.sdk.AlertDialogHelper;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.sdk.ClickerWebView;
import jp.co.velralio.tamago.clicker.sdk.ProgressDialogHelper;
import jp.co.velralio.tamago.clicker.sdk.UrlType;
import jp.co.velralio.tamago.clicker.view.fragment.WebTabFragment;

/**
 * 
 * Base class for Clicker {@link android.app.Activity} This class will contain
 * common code to be reused, such as the custom title bar.
 */
public abstract class ClickerBaseActivity extends FragmentActivity implements
    DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
    View.OnClickListener, LocalBroadcastReceiver.OnIntentListener {
    public static final String TAG = ClickerBaseActivity.class.getSimpleName();

    /**
     * Static, so it spans instances. onCreate marks restoring and clears startup-done only for the
     * first recreation from saved state while this is false; later recreations leave those flags
     * alone.
     */
    private static boolean sLoadedOnce;

    /**
     * Created in onCreate and registered there and in every onStart; onStop unregisters it.
     */
    private LocalBroadcastReceiver apiReceiver;

    /** Whether the invalid custom url alert is shown */
    public static boolean sCustomUrlAlertShown = false;

    /**
     * Set from requestWindowFeature only for a top-level activity. It decides whether onCreate
     * inflates the title layout and whether onResume re-applies the title.
     */
    public boolean hasTitleBar = false;

    /**
     * Filled from ScreenUtil before setupContent runs, so subclasses can size their views with
     * these values in setupContent.
     */
    public int screenWidth = 0;

    public int screenHeight = 0;

    /**
     * Set by onStop when the resume listener was told the clicker paused. A later restoring
     * onResume refreshes the location and clears it.
     */
    public static boolean sPausedForClicker = false;

    /**
     * Consumed by the next onResume, which pops the whole back stack, passes it to onFragmentShown
     * and then clears it.
     */
    public Fragment pendingFragment = null;

    /**
     * While true, onKeyDown consumes every key. onResume resets it to false.
     */
    public boolean keyEventsBlocked = false;

    /**
     * Shared by all instances. The latitude, longitude and accuracy getters below read it
     * directly, so it must be set before they are called.
     */
    public static Location lastLocation = null;

    public static void setLastLocation(Location lastLocation) {
        ClickerBaseActivity.lastLocation = lastLocation;
    }

    /**
     * When true, onCreate skips marking the clicker started. A click on the return button resets
     * it to false.
     */
    public static boolean returnButtonPressed = false;

    /**
     * Returns without registering when onCreate has not yet created the receiver. The six actions
     * added here are exactly the ones onIntentReceived dispatches.
     */
    private void registerApiReceiver() {
        if (this.apiReceiver == null) {
            return;
        }
        // Register Broadcast receiver
        IntentFilter apiFilter = new IntentFilter();
        // setUrl
        apiFilter.addAction("ACTION_SET_URL");
        // progress dialog
        apiFilter.addAction("ACTION_SHOW_PROGRESS_DIALOG");
        // alert dialog
        apiFilter.addAction("ACTION_SHOW_ALERT_DIALOG_BROADCAST_ID");
        // progress indicator
        apiFilter.addAction("ACTION_SET_PROGRESS_INDICATOR_VISIBILITY");
        // error message
        apiFilter.addAction("ACTION_SHOW_ERROR_MESSAGE_IN_WEBVIEW");
        // load URL cancelled
        apiFilter.addAction("ACTION_ON_LOAD_URL_CANCELLED");
        this.apiReceiver.register(this, apiFilter);

    }

    /**
     * Notify the delegate that loading of the last set URL was cancelled.
     */
    private void notifyLoadUrlCancelled() {
        // Acts only when both a load listener and a current URL exist. Because getCurrentUrl
        // returns null unless a subclass overrides it, the base class alone never reaches the
        // listener.
        Url currentUrl = getCurrentUrl();
        ClickerSDK.OnLoadUrlListener loadUrlListener = BookmarkClicker
            .getLoadUrlListener();

        if ((loadUrlListener != null) && (currentUrl != null)) {
            // The listener's boolean answer is passed on unchanged as the "cancelled" value to
            // setIsLoadedUrlCancelled.
            boolean isLoadUrlAllowed = loadUrlListener.onLoadUrlCancelled(
                currentUrl.type, currentUrl.address);

            // The address is cleared before onUrlSet, so the subclass receives the URL object with
            // no address to load.
            currentUrl.address = null;
            setIsLoadedUrlCancelled(currentUrl.type, isLoadUrlAllowed);
            onUrlSet(currentUrl);
        }
    }

    /**
     * Reset the last url which is set by the delegate.
     */
    private void resetLoadUrl() {
        // Unlike notifyLoadUrlCancelled, this still calls onUrlSet when there is no current URL,
        // passing null.
        Url currentUrl = getCurrentUrl();
        if (null != currentUrl) {
            currentUrl.address = null;
        }
        onUrlSet(currentUrl);
    }

    /**
     * Retrieve the last location.
     *
     * @return the last location or null
     */
    public static Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Retrieve the last latitude information.
     *
     * @return string representation of the latitude up to 6 decimal places
     */
    public static String getLatitudeString() {
        // Formatted to 6 decimals by StringUtil from the stored location; there is no fallback
        // when none has been stored.
        return StringUtil.formatDecimal(getLastLocation().getLatitude(), 6);
    }

    /**
     * Retrieve the last longitude information.
     *
     * @return string representation of the longitude up to 6 decimal places
     */
    public static String getLongitudeString() {
        return StringUtil.formatDecimal(getLastLocation().getLongitude(), 6);
    }

    /**
     * Retrieve the last accuracy information.
     *
     * @return string representation of the accuracy up to 4 decimal places
     */
    public static String getAccuracyString() {
        // Accuracy uses 4 decimals rather than the 6 used for coordinates.
        return StringUtil.formatDecimal(getLastLocation().getAccuracy(), 4);
    }

    @Override
    public final void onIntentReceived(Intent intent) {

        if (intent == null) {
            return;
        }

        // get Action from Intent
        final String action = intent.getAction();

        Log.d(TAG, "[onApiBroadcastReceive] Intent Action: "
            + intent.getAction() + " on " + getLocalClassName());

        // UrlType.valueOf needs the type extra to match an enum constant name exactly; any other
        // string throws IllegalArgumentException.
        if (action.equals("ACTION_SET_URL")) {
            final String urlType = intent
                .getStringExtra("key_set_url_type");
            setUrl(UrlType.valueOf(urlType),
                intent.getStringExtra("key_set_url_string"));

            // the url has been handled, so clear its address
            resetLoadUrl();
        } else if (action.equals("ACTION_SET_PROGRESS_INDICATOR_VISIBILITY")) {
            // The visibility defaults to false when the extra is missing. The web view name must
            // match a ClickerWebView constant.
            setProgressIndicatorVisibility(
                ClickerWebView.valueOf(intent
                    .getStringExtra("key_set_progress_indicator_webview")),
                intent.getBooleanExtra(
                    "key_set_progress_indicator_visibility", false));
        } else if (action.equals("ACTION_SHOW_ERROR_MESSAGE_IN_WEBVIEW")) {
            showErrorMessageInWebView(
                intent.getStringExtra("key_error_message"),
                ClickerWebView.valueOf(intent
                    .getStringExtra("key_show_error_message_webview")));

            // After the error hook, the current URL's address is cleared and onUrlSet is called,
            // just as after setUrl.
            resetLoadUrl();
        } else if (action.equals("ACTION_ON_LOAD_URL_CANCELLED")) {
            notifyLoadUrlCancelled();
        }

        // See if the intent is for opening the progress dialog
        else if (intent.getAction().equals(("ACTION_SHOW_PROGRESS_DIALOG"))
            ) {

            // The progress dialog is skipped while the activity is finishing; the title, message
            // and button text come straight from the extras.
            if (!isFinishing()) {
                ProgressDialogHelper.showDialog(
                    this,
                    intent.getStringExtra("extra_progress_dialog_title"),
                    intent.getStringExtra("extra_progress_dialog_msg"),
                    intent
                        .getStringExtra("extra_progress_dialog_btn"));
            }

        } else if (intent.getAction().equals("ACTION_SHOW_ALERT_DIALOG_BROADCAST_ID")
            ) {

            // See if the intent is for opening the alert dialog

            AlertDialogHelper.show(this, null);
            // The alert is shown with no dismiss listener, then the pending URL is reset.
            resetLoadUrl();
        }

    }

    /**
     * Activity can use this to setup their contents
     */
    public abstract void setupContent(Bundle savedInstanceState);

    /**
     * Called on resume with the pending fragment, if any.
     */
    public void onFragmentShown(Fragment frag) {

    }

    /**
     * Display the error message in a web view.
     *
     * @param errStr
     *            error message
     * @param clickerWebView
     *            the web view to show the message in
     */
    public void showErrorMessageInWebView(String errStr,
                                          ClickerWebView clickerWebView) {
        // The default only logs. clickerWebView must be non-null because name() is called on it.
        Log.d(TAG,
            "[showErrorMessageInWebView] message: " + errStr + " | webView: "
                + clickerWebView.name());
    }

    /**
     * Gets called when an URL is set by the delegate.
     */

    public void onUrlSet(Url url) {
    }

    /**
     * Logging-only default for subclasses to override; clickerWebView must be non-null.
     */
    public void setProgressIndicatorVisibility(ClickerWebView clickerWebView,
                                               boolean isVisible) {
        Log.d(TAG, "[setProgressIndicatorVisibility] webView: "
            + clickerWebView.name() + " | isVisible: " + isVisible);
    }

    /**
     * Set the URL of the given type.
     */

    public void setUrl(UrlType urlType, String urlString) {
        // Logging-only default; urlType must be non-null because name() is called on it.
        Log.d(TAG, "[setUrl] urlType: " + urlType.name() + " | url: "
            + urlString);
    }

    /**
     * Set whether the loading of the last URL set was cancelled.
     *
     * @param cancelled
     *            {@code true} if loading was cancelled.
     */
    public void setIsLoadedUrlCancelled(UrlType urlType, boolean cancelled) {
        // Logging-only default. In this class it is called only from notifyLoadUrlCancelled, with
        // the listener's answer.
        Log.d(TAG, "[setIsLoadedUrlCancelled] urlType: " + urlType.name()
            + " | isLoadedUrlCancelled: " + cancelled);
    }

    /**
     * Show the show/hide button, set whether it is enabled and set its
     * {@link android.view.View.OnClickListener}.
     */
    public final void setShowHideButton(boolean isVisible,
                                        View.OnClickListener onClickListener) {
        // The button is made visible whenever it exists in the layout. isVisible only chooses
        // between enabled and disabled-with-tint, and a layout without the button makes this a
        // no-op.
        ImageButton showHideButton = (ImageButton) findViewById(ResourceHelper
            .getResourceId(this, "zclicker_showHideButton",
                ResourceType.VIEW));

        if (showHideButton != null) {
            showHideButton.setVisibility(View.VISIBLE);

            if (isVisible) {
                showHideButton.setEnabled(true);
                showHideButton.setColorFilter(null);
            } else {
                showHideButton.setEnabled(false);
                // The tint colour for the disabled state is looked up by resource name at runtime.
                showHideButton.setColorFilter(getResources().getColor(
                    ResourceHelper.getResourceId(this,
                        "zclicker_highlight_transparent_show_hide",
                        ResourceType.COLOR)));
            }

            // The listener is attached in both branches, even when the button is disabled.
            showHideButton.setOnClickListener(onClickListener);
        }
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void onContentReady() {
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void onContentDetached() {
    }

    /**
     * Enable or disable the Return and show/hide buttons on the title bar.
     */
    public final void setReturnButtonEnabled(boolean enabled) {
        // Each button is looked up separately, and any button missing from the layout is skipped.
        Button returnButton = (Button) findViewById(ResourceHelper
            .getResourceId(this, "zclicker_returnButton",
                ResourceType.VIEW));
        if (returnButton != null) {
            returnButton.setEnabled(enabled);
        }
        ImageButton showHideButton = (ImageButton) findViewById(ResourceHelper
            .getResourceId(this, "zclicker_showHideButton",
                ResourceType.VIEW));
        if (showHideButton != null) {
            showHideButton.setEnabled(enabled);
        }

    }

    /**
     * Returns false by default, so onResume's rating prompt appears only in subclasses that return
     * true.
     */
    public boolean canShowReview() {
        return false;
    }

    public void onSessionEnd() {

    }

    /**
     * Called when Activity wants to close itself. This can be override by
     * subclass to handle additional returns.
     */
    public void closeActivity() {
        // Default close just finishes; the return button's handler calls this, so overriding it
        // changes what the return button does.
        finish();
    }

    /**
     * @see android.app.Activity#finish()
     */
    @Override
    public void finish() {
        // Dismisses any alert held by AlertDialogHelper before finishing.
        AlertDialogHelper.dismiss();
        super.finish();
    }

    /**
     * Gets the currently set URL.
     *
     * @return current URL, can be {@code null} if it hasn't been set yet.
     */
    public Url getCurrentUrl() {
        // The default null makes notifyLoadUrlCancelled a no-op and makes resetLoadUrl pass null
        // to onUrlSet.
        return null;
    }

    @Override
    public void onBackPressed() {
        // With fragments on the back stack, the back press is flagged as paused so onStop does not
        // report a clicker pause. onWindowFocusChanged clears the flag when focus is lost.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            BookmarkClicker.setPaused(true);
        }
        super.onBackPressed();
    }

    /**
     * Set user selection when custom AlertDialog is canceled.
     */
    @Override
    public void onCancel(DialogInterface dialog) {

        // Both dialog callbacks clear the invalid-scheme flag and the shown flag, so the next
        // invalid scheme can raise the alert again.
        dialog.dismiss();
        UrlSchemeSettings.getInstance().setInvalidScheme(false);
        sCustomUrlAlertShown = false;
    }

    /**
     * Set user selection when custom AlertDialog is dismissed.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();
        UrlSchemeSettings.getInstance().setInvalidScheme(false);
        sCustomUrlAlertShown = false;
    }

    @Override
    public void onClick(View v) {

        // Only the title bar's return button is handled; any other view click does nothing here.
        if (v instanceof Button) {
            if (v.getId() == ResourceHelper.getResourceId(this,
                "zclicker_returnButton", ResourceType.VIEW)) {
                // Marking startup done makes the following onStop skip its pause-reporting branch,
                // which requires startup not done.
                returnButtonPressed = false;

                BookmarkClicker.setStartupDone(true);
                closeActivity();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresh start: restoring is set false. First recreation in the process: restoring is set
        // true and startup-done false. Later recreations: the flags are unchanged.
        if (savedInstanceState == null) {
            BookmarkClicker.setRestoring(false);
        } else if (!sLoadedOnce) {
            BookmarkClicker.setRestoring(true);
            BookmarkClicker.setStartupDone(false);
            sLoadedOnce = true;
        } else {
            sLoadedOnce = true;
        }
        // Every creation marks the clicker started unless the return button flag is set.
        if (returnButtonPressed != true) {
            BookmarkClicker.setClickerStarted(true);
        }

        // Only a top-level activity requests the custom title. Android requires this before the
        // content view is set, so it must stay ahead of setupContent.
        if (this.getParent() == null) {
            hasTitleBar = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        }

        Point screenSize = ScreenUtil.getDisplaySize(this);

        screenWidth = screenSize.x;
        screenHeight = screenSize.y;

        // The theme is applied before setupContent so that the inflated content picks it up.
        setTheme(ResourceHelper.getResourceId(this, "zclicker_DefaultTheme",
            ResourceType.STYLE));
        // Set the content vie w, it will behave based on the Activity that
        // extends this class
        setupContent(savedInstanceState);

        if (hasTitleBar) {

            // FEATURE_CUSTOM_TITLE expects its layout to be set after the content view, hence this
            // comes after setupContent. The title layout must contain the title text and the
            // return button, which the next lines use without null checks.
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                ResourceHelper.getResourceId(this,
                    "zclicker_titlebar_activities", ResourceType.LAYOUT));

            TextView titleText = (TextView) findViewById(ResourceHelper
                .getResourceId(this, "zclicker_titleText",
                    ResourceType.VIEW));
            titleText.setText(getTitle().toString());

            Button returnButton = (Button) findViewById(ResourceHelper
                .getResourceId(this, "zclicker_returnButton",
                    ResourceType.VIEW));
            returnButton.setOnClickListener(this);
        }

        // default hidden
        ImageButton showHideButton = (ImageButton) findViewById(ResourceHelper
            .getResourceId(this, "zclicker_showHideButton",
                ResourceType.VIEW));
        // The show/hide button stays hidden until a subclass calls setShowHideButton.
        if (showHideButton != null) {
            showHideButton.setVisibility(View.GONE);
        }

        apiReceiver = new LocalBroadcastReceiver();
        apiReceiver.listener = this;
        registerApiReceiver();
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        AlertDialogHelper.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Blocked keys are reported as handled, so neither back nor other keys reach super.
        if (this.keyEventsBlocked) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In a child activity, back goes to super only when the fragment back stack is
            // non-empty. Returning false otherwise leaves the key to the parent.
            if (getParent() != null) {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    return super.onKeyDown(keyCode, event);
                }
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();

        // onResume clears this flag, so it is still true in onStop only when the stop was not
        // preceded by a resume. onStop reads it that way.
        BookmarkClicker.setSuspended(true);
        AppRater.getInstance().dismissDialog();

        ClickerSDK.OnLoadUrlListener loadUrlListener = BookmarkClicker
            .getLoadUrlListener();

        if (loadUrlListener != null) {
            // Every pause with a load listener present reports the current URL load as cancelled.
            notifyLoadUrlCancelled();
        }

    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        keyEventsBlocked = false;

        if (!hasTitleBar) {
            // Re-applying the title runs onTitleChanged, which updates a title text view if the
            // content contains one.
            setTitle(getTitle().toString());
        }

        // Check if fragment pending, if any
        if (pendingFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry before the
            // pending fragment is reported.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            onFragmentShown(pendingFragment);
            pendingFragment = null;

        }
        // Show invalid custom scheme Alert Dialog

        if (UrlSchemeSettings.getInstance().invalidScheme) {
            // The alert appears once until onCancel or onClick resets the shown flag; this
            // activity serves as both of those listeners.
            boolean canOpenCustomSchemeAlert = !sCustomUrlAlertShown;

            if (canOpenCustomSchemeAlert) {
                DialogUtil.showAlertDialog(
                    this,
                    this,
                    this,
                    getString(ResourceHelper.getResourceId(this,
                        "zclicker_ids_err_msg_invalid_custom_url_values",
                        ResourceType.STRING)));

                sCustomUrlAlertShown = true;
            }
        }

        // The rating check runs once per init: the init flag is cleared whether or not the dialog
        // was shown.
        if (BookmarkClicker.isAppiraterEnabled() && BookmarkClicker.isInitDone()) {
            if (canShowReview() && RvsPreferences.RvsStatus.RVS_OK == RvsPreferences.getInstance().getStatus(this)) {
                AppRater.getInstance().showRateDialogIfNeeded(this, true);
            }
            BookmarkClicker.setInitDone(false);
        }

        // The status is reset on every resume, so an RVS_OK set elsewhere counts only for the next
        // resume.
        RvsPreferences.getInstance().setStatus(RvsPreferences.RvsStatus.NOT_SET, this);

        BookmarkClicker.setSuspended(false);

        // Restoring is set by onCreate on recreation or by onStop. This branch consumes it once:
        // it clears the flag, notifies the resume listener, and refreshes the location only if
        // onStop had reported a pause.
        if (BookmarkClicker.isRestoring() && !BookmarkClicker.isStartupDone()) {
            BookmarkClicker.setRestoring(false);
            if (BookmarkClicker.getResumeListener() != null) {
                BookmarkClicker.getResumeListener().onClickerResume();
            }
            if (sPausedForClicker == true) {
                FusedLocator.getInstance(getApplicationContext()).refreshLocation(getApplicationContext());
                sPausedForClicker = false;
            }
        }

        // An alert prepared while no activity could show it is displayed on resume.
        if (AlertDialogHelper.isReady() == true) {
            AlertDialogHelper.show(this, null);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering again on every start matches the unregister in every onStop.
        registerApiReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Trace: onPause sets suspended, no resume follows, then onStop. If the stop was not a
        // back press and startup is not done, the first such stop reports the pause, sets
        // sPausedForClicker and marks both web tab states paused, and every such stop sets
        // restoring. Startup-done is cleared for any suspended stop.
        if (BookmarkClicker.isSuspended()) {
            if (!BookmarkClicker.isPaused() && !BookmarkClicker.isStartupDone()) {
                if (!BookmarkClicker.isRestoring()) {
                    if (BookmarkClicker.getResumeListener() != null) {
                        BookmarkClicker.getResumeListener().onClickerPaused();
                    }
                    sPausedForClicker = true;
                    WebTabFragment.homeState.paused = true;
                    WebTabFragment.howToState.paused = true;
                }
                BookmarkClicker.setRestoring(true);
            }
            BookmarkClicker.setStartupDone(false);
        }

        // Cleared on every stop, so the next onStop sees true only after a new onPause.
        BookmarkClicker.setSuspended(false);
        apiReceiver.unregister(this);
    }

    /**
     * Update the title text of the custom title bar.
     */
    @Override
    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // The title view may be absent (no custom title), so the lookup is null-checked.
        TextView titleText = (TextView) findViewById(ResourceHelper
            .getResourceId(this, "zclicker_titleText",
                ResourceType.VIEW));
        if (null != titleText) {
            titleText.setText(title);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Clears the paused flag set by a fragment back press once the window loses focus.
        if (BookmarkClicker.isPaused() && !hasFocus) {
            BookmarkClicker.setPaused(false);
        }
        super.onWindowFocusChanged(hasFocus);
    }
}
