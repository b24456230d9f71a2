/*
 * Decides when to ask the user to rate the app and shows that prompt. All counters and flags live
 * in SharedPreferences through AppRaterPreferences, so they survive restarts; the singleton holds
 * only the current dialog. appLaunched resets state when the version name changes, increments
 * UsesCount and evaluates the rules without showing anything. A later showRateDialogIfNeeded call
 * with showImmediately true shows the dialog when the rules pass and the network is available. The
 * dialog buttons write the user's choice back through AppRaterClickListener, and the rules then
 * read it.
 */
package jp.co.velralio.tamago.clicker.controller.rating;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.co.velralio.tamago.clicker.controller.support.NetworkUtil;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;

public class AppRater {
    private static final String TAG = "a";
    private static AppRater instance;
    /**
     * Last dialog built. It is kept so dismissDialog can close it before a new one replaces the
     * reference.
     */
    private AlertDialog dialog = null;

    public static AppRater getInstance() {
        if (instance == null) {
            instance = new AppRater();
        }
        return instance;
    }

    /**
     * With UsesUntilPrompt at 0, any UsesCount of 1 or more passes the use check.
     */
    public static void clearUsesUntilPrompt(Context context) {
        AppRaterPreferences.putInt(context, "UsesUntilPrompt", 0);
    }

    /**
     * Stored as a float of days; 0.5 becomes 43,200,000 ms through daysToMillis when checked.
     */
    public static void setDaysUntilPrompt(Context context, float days) {
        AppRaterPreferences.putFloat(context, "DaysUntilPrompt", days);
    }

    /**
     * Events must exceed this count, not reach it: with 3, the check passes once
     * SignificantEventCount is 4.
     */
    public static void setSignificantEventsUntilPrompt(Context context, int count) {
        AppRaterPreferences.putInt(context, "SignificantEventsUntilPrompt", count);
    }

    /**
     * No wait after first launch, more than 0 uses, more than 3 significant events, and one day
     * after "later". These match the fallbacks shouldDisplayRatingsDialog uses when a key is
     * unset.
     */
    public static void setDefaults(Context context) {
        AppRaterPreferences.putFloat(context, "DaysUntilPrompt", 0.0F);
        AppRaterPreferences.putInt(context, "UsesUntilPrompt", 0);
        AppRaterPreferences.putInt(context, "SignificantEventsUntilPrompt", 3);
        AppRaterPreferences.putFloat(context, "DaysBeforeReminding", 1.0F);
    }

    public static void setDaysBeforeReminding(Context context, float days) {
        AppRaterPreferences.putFloat(context, "DaysBeforeReminding", days);
    }

    // Resets the counters and the rating state when the installed version changes.
    public static void resetIfVersionChanged(Context context) {
        // An empty version name becomes null, and putString with null removes CurrVersion. The
        // stored value then reads back as null, so every call resets again for as long as the name
        // stays empty.
        String version = AppEnvironment.getVersionName(context);
        if (!StringUtil.isNotEmpty(version)) {
            version = null;
        }
        String storedVersion = AppRaterPreferences.getString(context, "CurrVersion");
        // The reset restarts FirstLaunchDate from now and clears both counters and the rated,
        // later and never flags. Each new version therefore waits DaysUntilPrompt and collects
        // uses and events afresh.
        if (storedVersion == null || !storedVersion.equals(version)) {
            AppRaterPreferences.putString(context, "CurrVersion", version);
            AppRaterPreferences.putLong(context, "FirstLaunchDate", System.currentTimeMillis());
            AppRaterPreferences.putInt(context, "UsesCount", 0);
            AppRaterPreferences.putInt(context, "SignificantEventCount", 0);
            AppRaterPreferences.putBoolean(context, "CurrVersionRated", false);
            AppRaterPreferences.putBoolean(context, "RateLater", false);
            AppRaterPreferences.putBoolean(context, "RateNever", false);
        }
    }

    /**
     * Checks "never" first, then "rated". If "later" was chosen, only the reminder delay decides
     * and the other thresholds are skipped; otherwise days, uses and events must all pass. With
     * the defaults, FirstLaunchDate in the past, UsesCount 1 and SignificantEventCount 4 give
     * true; SignificantEventCount 3 gives false.
     */
    private static boolean shouldDisplayRatingsDialog(Context context) {
        if (context == null) {
            return false;
        }
        if (AppRaterPreferences.getBoolean(context, "RateNever")) {
            return false;
        }
        if (AppRaterPreferences.getBoolean(context, "CurrVersionRated")) {
            return false;
        }
        boolean rateLater = AppRaterPreferences.getBoolean(context, "RateLater");
        long currentTimeMillis = System.currentTimeMillis();
        if (rateLater) {
            // A missing RateLaterDate defaults to now, so the elapsed time is 0 and the strict
            // comparison returns false.
            return currentTimeMillis - AppRaterPreferences.getLong(context, "RateLaterDate", currentTimeMillis)
                    > AppRaterPreferences.daysToMillis(AppRaterPreferences.getFloat(context, "DaysBeforeReminding", 1.0F));
        }
        // A missing FirstLaunchDate defaults to 0, so the elapsed time is the whole clock value
        // and the day check passes.
        if (currentTimeMillis - AppRaterPreferences.getLong(context, "FirstLaunchDate", 0L)
                < AppRaterPreferences.daysToMillis(AppRaterPreferences.getFloat(context, "DaysUntilPrompt", 0.0F))) {
            return false;
        }
        // Requires strictly more uses than UsesUntilPrompt: with 0, one counted use is enough.
        if (AppRaterPreferences.getInt(context, "UsesCount", 0) <= AppRaterPreferences.getInt(context, "UsesUntilPrompt", 0)) {
            return false;
        }
        int eventsUntilPrompt = AppRaterPreferences.getInt(context, "SignificantEventsUntilPrompt", 3);
        return AppRaterPreferences.getInt(context, "SignificantEventCount", 0) > eventsUntilPrompt;
    }

    /**
     * Builds a three-button dialog from string resources looked up by name. The rate and message
     * strings are format patterns filled with the app name, and the rate text serves as both the
     * title and the positive button label.
     */
    private void showAppRaterDialog(Context context) {
        if (context == null) {
            RaterLogger.log(getClass(), "showAppRaterDialog()", "no context");
            return;
        }
        // Closes any dialog still showing before the field is overwritten; otherwise the old
        // dialog would stay on screen with no reference left to dismiss it.
        dismissDialog();
        AlertDialog.Builder builder;
        if (AppEnvironment.isAndroid9OrLater()) {
            builder = new AlertDialog.Builder(context,
                    ResourceHelper.getResourceId(context, "zclicker_AlertStyle", ResourceType.STYLE));
        } else {
            builder = new AlertDialog.Builder(context);
        }
        AppRaterClickListener listener = new AppRaterClickListener(context);
        String appName = ResourceHelper.getAppName(context);
        ResourceType stringType = ResourceType.STRING;
        String rateText = String.format(context.getString(ResourceHelper.getResourceId(context,
                "zclicker_ids_appirater_rate", stringType)), appName);
        String message = String.format(context.getString(ResourceHelper.getResourceId(context,
                "zclicker_ids_appirater_message", stringType)), appName);
        String laterText = context.getString(ResourceHelper.getResourceId(context,
                "zclicker_ids_appirater_later", stringType));
        String noText = context.getString(ResourceHelper.getResourceId(context,
                "zclicker_ids_appirater_no", stringType));
        builder.setTitle(rateText);
        builder.setMessage(message);
        builder.setPositiveButton(rateText, listener);
        builder.setNeutralButton(laterText, listener);
        builder.setNegativeButton(noText, listener);
        (dialog = builder.create()).setCanceledOnTouchOutside(false);
        if (AppEnvironment.isAndroid9OrLater()) {
            // -2 is WRAP_CONTENT for width and height. It applies only with the custom style used
            // on API 28 and later.
            dialog.getWindow().setLayout(-2, -2);
        }
        // Gives the three buttons equal width.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, -1, 1.0F);
        // The one params object (width 0, weight 1, height MATCH_PARENT) is shared by all three
        // buttons, so each gets an equal share of the row.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public final void onShow(DialogInterface di) {
                AlertDialog shownDialog = (AlertDialog) di;
                // The buttons exist only once the dialog is shown, which is why the layout is set
                // in onShow.
                Button positiveButton = shownDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (positiveButton != null) {
                    positiveButton.setLayoutParams(buttonParams);
                }
                Button neutralButton = shownDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                if (neutralButton != null) {
                    neutralButton.setLayoutParams(buttonParams);
                }
                Button negativeButton = shownDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (negativeButton != null) {
                    negativeButton.setLayoutParams(buttonParams);
                }
            }
        });
        dialog.show();
    }

    /**
     * Shows the dialog only when showImmediately, the rules and NetworkUtil.isNetworkAvailable all
     * agree. With showImmediately false it evaluates the rules and shows nothing, which is how
     * appLaunched calls it.
     */
    public final void showRateDialogIfNeeded(Context context, boolean showImmediately) {
        boolean shouldDisplay = shouldDisplayRatingsDialog(context);
        String.format("[AppRater] shouldDisplayRatingsDialog:%s, showImmediately:%s", String.valueOf(shouldDisplay),
                String.valueOf(showImmediately));
        if (showImmediately && shouldDisplay && NetworkUtil.isNetworkAvailable(context)) {
            showAppRaterDialog(context);
        }
    }

    /**
     * The isShowing guard skips a dialog that was never shown or is already gone; the reference
     * itself is kept.
     */
    public final void dismissDialog() {
        AlertDialog current = dialog;
        if (current != null && current.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * The version check runs before the increment. After an upgrade the count is reset to 0 and
     * this launch makes it 1.
     */
    public final void appLaunched(Context context) {
        if (context == null) {
            return;
        }
        RaterLogger.log(getClass(), "appLaunched()", "");
        resetIfVersionChanged(context);
        int usesCount = AppRaterPreferences.getInt(context, "UsesCount", 0);
        new StringBuilder("[AppRater] usageCount:").append(String.valueOf(usesCount));
        AppRaterPreferences.putInt(context, "UsesCount", usesCount + 1);
        showRateDialogIfNeeded(context, false);
    }
}
