/*
 * Splits a URL scheme at the first "/custom?" marker, matched in any letter case, into a server
 * URL prefix and an ampersand-separated query, and returns the pieces as a string map. The keys
 * caller, screen and backButtonTitle are matched in any case, and the first accepted value of each
 * is kept. Caller is URL-decoded and kept only if UrlUtils.canOpenWithApp accepts it; screen
 * accepts only scan (stored as camera) or collection. Missing keys are filled with "", and
 * isInvalidScheme is set when any invalid flag is still raised at the end. A null context or URL
 * gives null, and a URL without the marker gives a map holding only rvsServerUrl.
 */
package jp.co.velralio.tamago.clicker.controller.scheme;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.velralio.tamago.clicker.controller.url.UrlUtils;

/**
 * URL scheme parser
 *
 */
public class UrlSchemeParser {

    /**
     * Log tag
     *
     */
    private static final String TAG = "b";

    /**
     * Parse URL scheme
     *
     * @param context Context
     * @param urlScheme URL scheme
     *
     * @return Map of URL parameters
     */
    public static Map<String, String> parseUrlScheme(final Context context, final String urlScheme) {

        // Stays null unless both arguments are non-null, so callers must null-check the result.
        Map<String, String> paramMap = null;
        // A later valid caller or screen clears an earlier invalid one
        boolean isInvalidCaller = false;
        boolean isInvalidScreen = false;
        // Only a decode failure raises this flag, and nothing clears it afterwards.
        boolean isInvalidBackButtonTitle = false;

        if (context != null && urlScheme != null) {
            paramMap = new HashMap<String, String>();
            // Check if customURLscheme enable
            String customUrlMarkLC = "/custom?";
            int customUrlMarkLen = customUrlMarkLC.length();
            int tokenIndexLC = urlScheme.toLowerCase(Locale.US).indexOf(customUrlMarkLC);
            if (tokenIndexLC >= 0) {
                // Get RVS server url
                paramMap.put("rvsServerUrl", urlScheme.substring(0, tokenIndexLC));
                // Split URL scheme parameters
                String schemeParams = urlScheme.substring(tokenIndexLC + customUrlMarkLen);
                // Empty segments from "&&" or a trailing "&" are dropped later by the pair length
                // check.
                String[] params = schemeParams.split("&");
                String value;
                for (String param : params) {
                    // Only the first two pieces are used, so "caller=x=y" yields the value "x"; a
                    // literal "=" in a value must be percent-encoded.
                    String[] pair = param.split("=");
                    // Skip parameters if value is invalid or empty
                    if (pair.length < 2
                            || pair[0].trim().isEmpty()
                            || pair[1].trim().isEmpty()) {
                        continue;
                    }

                    String key = pair[0].trim();
                    value = pair[1].trim();

                    // The containsKey guard ignores any caller after an accepted one, so a later
                    // bad caller cannot raise the flag again.
                    if (key.equalsIgnoreCase("caller")
                            && !paramMap.containsKey("caller")) {
                        try {
                            // The value is decoded before the emptiness check, so "%20" decodes to
                            // a blank and is silently ignored without setting the flag.
                            value = URLDecoder.decode(value, "UTF-8").trim();
                            if (!value.isEmpty()) {
                                // Check if caller url scheme is openable
                                if (UrlUtils.canOpenWithApp(context, value)) {
                                    paramMap.put("caller", value);
                                    isInvalidCaller = false;
                                } else {
                                    isInvalidCaller = true;
                                }
                            }
                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                            e.getLocalizedMessage();
                            isInvalidCaller = true;
                        }

                    } else if (key.equalsIgnoreCase("screen")
                            && !paramMap.containsKey("screen")) {
                        // The screen value is compared as sent, without URL decoding, and "scan"
                        // is stored under the app's name "camera".
                        if (value.equalsIgnoreCase("scan")) {
                            value = "camera";
                            paramMap.put("screen", value);
                            isInvalidScreen = false;
                        } else if (value.equalsIgnoreCase("collection")) {
                            value = "collection";
                            paramMap.put("screen", value);
                            isInvalidScreen = false;
                        } else {
                            isInvalidScreen = true;
                        }
                    } else if (key.equalsIgnoreCase("backButtonTitle")
                            && !paramMap.containsKey("backButtonTitle")) {
                        try {
                            value = URLDecoder.decode(value, "UTF-8").trim();
                            if (!value.isEmpty()) {
                                // An empty decoded title is neither stored nor flagged.
                                paramMap.put("backButtonTitle", value);
                            }
                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                            e.getLocalizedMessage();
                            isInvalidBackButtonTitle = true;
                        }
                    }
                }

                // Add parameters if not existing
                if (!paramMap.containsKey("caller")) {
                    // Filling defaults lets callers read all three keys without null checks.
                    paramMap.put("caller", "");
                }
                if (!paramMap.containsKey("screen")) {
                    paramMap.put("screen", "");
                }
                if (!paramMap.containsKey("backButtonTitle")) {
                    paramMap.put("backButtonTitle", "");
                }

                // Set if URL scheme is invalid
                if (isInvalidCaller || isInvalidScreen || isInvalidBackButtonTitle) {
                    paramMap.put("isInvalidScheme", Boolean.TRUE.toString());
                }
            } else {
                // Always set rvs server url
                paramMap.put("rvsServerUrl", urlScheme);
            }
        }

        return paramMap;
    }

}
