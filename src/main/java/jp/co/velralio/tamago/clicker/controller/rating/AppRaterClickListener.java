/*
 * Handles the rating dialog buttons by writing the user's choice into the rating preferences
 * AppRater reads. Rate opens the store listing and marks this version rated, later stores the
 * current time for the reminder delay, and never disables prompts. A null context turns each
 * button into a no-op.
 */
package jp.co.velralio.tamago.clicker.controller.rating;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.sql.Date;

public class AppRaterClickListener implements DialogInterface.OnClickListener {
    private static final String TAG = AppRaterClickListener.class.getSimpleName();
    /**
     * Used both to start the store activity and to reach the preferences, so it must outlive the
     * dialog's clicks.
     */
    private Context context;

    public AppRaterClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        // Neutral is "later", negative is "never" and positive is "rate". Any other value does nothing.
        if (which != DialogInterface.BUTTON_NEUTRAL) {
            if (which != DialogInterface.BUTTON_NEGATIVE) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Tries the market: scheme first. If no activity can handle it, the same
                    // listing opens as an https URL. CurrVersionRated is set after either path
                    // succeeds; if the https intent also finds no activity, that exception escapes
                    // and the flag stays unset.
                    Context context = this.context;
                    if (context != null) {
                        String packageName = context.getApplicationInfo().packageName;
                        try {
                            Context storeContext = this.context;
                            Intent intent = new Intent("android.intent.action.VIEW");
                            // String.valueOf turns a null package name into "null" instead of
                            // letting concat fail.
                            String url = "market://details?id=".concat(String.valueOf(packageName));
                            intent.setData(Uri.parse(url));
                            storeContext.startActivity(intent);
                            RaterLogger.log(getClass(), "rateViaPlayStore()", url);
                        } catch (ActivityNotFoundException e) {
                            // No store app installed; fall back to the browser.
                            Context browserContext = this.context;
                            Intent intent = new Intent("android.intent.action.VIEW");
                            String url = "https://play.google.com/store/apps/details?id="
                                    .concat(String.valueOf(packageName));
                            intent.setData(Uri.parse(url));
                            browserContext.startActivity(intent);
                            RaterLogger.log(getClass(), "rateViaBrowser()", url);
                        }
                        AppRaterPreferences.putBoolean(this.context, "CurrVersionRated", true);
                    }
                    return;
                }
            } else {
                Context context = this.context;
                if (context != null) {
                    // shouldDisplayRatingsDialog checks RateNever before anything else, and only a
                    // version-change reset clears it.
                    AppRaterPreferences.putBoolean(context, "RateNever", true);
                    RaterLogger.log(getClass(), "disableRate()", "true");
                }
            }
            return;
        }
        Context context = this.context;
        if (context != null) {
            // With RateLater set, shouldDisplayRatingsDialog waits DaysBeforeReminding from
            // RateLaterDate and ignores the other thresholds; one day is 86,400,000 ms.
            AppRaterPreferences.putBoolean(context, "RateLater", true);
            long currentTimeMillis = System.currentTimeMillis();
            AppRaterPreferences.putLong(this.context, "RateLaterDate", currentTimeMillis);
            // java.sql.Date is used only for its toString, which prints the date part.
            RaterLogger.log(getClass(), "remindMeLater()", new Date(currentTimeMillis).toString());
        }
    }
}
