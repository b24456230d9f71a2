package jp.co.velralio.tamago.clicker.controller.scheme;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.rvs2.RvsPreferences;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.debug.DebugAction;
import jp.co.velralio.tamago.clicker.debug.DebugLogger;

/**
 * URL scheme settings
 *
 */
public class UrlSchemeSettings {

    /**
     * Log tag
     *
     */
    private static final String TAG = "a";

    /**
     * URL scheme settings instance
     *
     */
    private static UrlSchemeSettings instance;

    /**
     * RVS server url
     *
     */
    public String rvsServerUrl;

    /**
     * Activity screen
     *
     */
    public String screen;

    /**
     * Caller url scheme
     *
     */
    public String caller;

    /**
     * Back button title
     *
     */
    public String backButtonTitle;

    /**
     * URL scheme parsed result
     *
     */
    public boolean parsed;

    /**
     * Configured with URL scheme or not
     *
     */
    public boolean configured;

    /**
     * Value of the standalone flag passed to applyUrlScheme
     *
     */
    public boolean standalone;

    /**
     * True if URL scheme is invalid
     *
     */
    public boolean invalidScheme;

    /**
     * Constructor
     *
     */
    private UrlSchemeSettings() {
        // Every string field starts as "" rather than null, so readers such as applyUrlScheme can
        // call isEmpty without a null check.
        reset();
    }

    /**
     * Get instance of URL scheme settings
     *
     * @return Instance of URL scheme settings
     */
    public static UrlSchemeSettings getInstance() {
        // Created lazily on first call, so values set by applyUrlScheme stay in place across calls
        // until reset is called.
        if (instance == null) {
            instance = new UrlSchemeSettings();
        }
        return instance;
    }

    /**
     * Set RVS server url
     *
     */
    public final void setRvsServerUrl(String url) {
        // Once BookmarkClicker reports initialized, later values are ignored. A null value also
        // keeps the previous one, while "" overwrites it.
        if (!BookmarkClicker.isInitialized() && url != null) {
            rvsServerUrl = url;
        }
    }

    /**
     * Set invalid scheme status
     *
     */
    public final void setInvalidScheme(boolean value) {
        // Ignored after initialization, so an invalid flag set before initialization stays until
        // reset.
        if (BookmarkClicker.isInitialized()) {
            return;
        }
        invalidScheme = value;
    }

    /**
     * Apply URL scheme
     *
     * @param context Context
     * @param url URL scheme
     * @param tamagoIsUp If true, the standalone preference is not checked
     *
     * @return True if configured with URL scheme
     */
    public final boolean applyUrlScheme(final Context context, final String url, final boolean tamagoIsUp) {
        DebugAction debugAction = DebugAction.URL_SCHEME_HANDLER;
        DebugLogger.isEnabled();
        boolean hasConfig = false;
        String.format("applyUrlScheme, url='%s'", url);

        SharedPreferences prefs = context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", Context.MODE_PRIVATE);
        // Recorded before the early return below, so it is set even when the method returns false.
        standalone = tamagoIsUp;
        // When the caller did not say it is up, the scheme is applied only if the stored
        // standalone preference is true (the default when missing) or the startup flag is set.
        // Otherwise parsed, configured and the init-done flag are left untouched.
        if (!tamagoIsUp) {
            boolean isStandalone = prefs.getBoolean("pref_is_standalone", true);
            boolean startupFlagSet = AppEnvironment.isBlockingScreenShown();
            if (!isStandalone && !startupFlagSet) {
                return false;
            }
        }
        Map<String, String> paramMap = UrlSchemeParser.parseUrlScheme(context, url);
        if (paramMap != null) {
            String rvsServerUrl = paramMap.get("rvsServerUrl");
            String screenValue = paramMap.get("screen");
            String callerValue = paramMap.get("caller");
            String backButtonTitleValue = paramMap.get("backButtonTitle");
            // Boolean.valueOf(null) is false, so a missing key means the scheme is valid.
            boolean isInvalidScheme = Boolean.valueOf(paramMap.get("isInvalidScheme"));
            // Set usl scheme settings
            setScreen(screenValue);
            setCaller(callerValue);
            setBackButtonTitle(backButtonTitleValue);
            setInvalidScheme(isInvalidScheme);
            setRvsServerUrl(rvsServerUrl);
            // Set even when the setters above ignored every value because initialization had
            // already happened.
            parsed = true;
            // Check if configured with URL scheme
            if (screen != null && !screen.isEmpty()
                    || caller != null && !caller.isEmpty()) {
                // Uses the fields rather than the parsed values, so a screen or caller kept from
                // an earlier call still counts here.
                if (!BookmarkClicker.isInitialized()
                        && RvsPreferences.RvsStatus.NOT_SET == RvsPreferences.getInstance().getStatus(context)) {
                    hasConfig = true;
                }
            }
            configured = hasConfig;
        }
        // Reset Done flag
        BookmarkClicker.setInitDone(RvsPreferences.RvsStatus.NOT_SET != RvsPreferences.getInstance().getStatus(context));
        return hasConfig;
    }

    /**
     * Reset
     *
     */
    public final void reset() {
        rvsServerUrl = "";
        screen = "";
        caller = "";
        backButtonTitle = "";
        parsed = false;
        configured = false;
        standalone = false;
        invalidScheme = false;
    }

    /**
     * Set activity screen
     *
     */
    public final void setScreen(String value) {
        if (!BookmarkClicker.isInitialized() && value != null) {
            screen = value;
        }
    }

    /**
     * Set caller
     *
     */
    public final void setCaller(String value) {
        if (!BookmarkClicker.isInitialized() && value != null) {
            caller = value;
        }
    }

    /**
     * Set back button title
     *
     */
    public final void setBackButtonTitle(String value) {
        if (!BookmarkClicker.isInitialized() && value != null) {
            backButtonTitle = value;
        }
    }

}
