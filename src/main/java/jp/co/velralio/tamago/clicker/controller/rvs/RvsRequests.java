/*
 * Builds the HTTP POST for RVS calls with identifying headers: device UUID, module id from
 * preferences, a fixed DB type, package name, SDK version, GPS, a push token when push is enabled,
 * and the device model. Each header goes through addHeader, which skips and logs any empty value.
 * The module id, DB type, app id and version are also copied into the ErrorReport instance.
 */
package jp.co.velralio.tamago.clicker.controller.rvs;

import android.content.Context;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.cache.LogCache;
import jp.co.velralio.tamago.clicker.sdk.PushSdk;
import jp.co.velralio.tamago.clicker.sdk.ini.IniLoader;

import org.apache.http.client.methods.HttpPost;

public class RvsRequests {
    private static final String TAG = "k";

    /**
     * Encodes as UTF-8 and swaps the form-style "+" for "%20", so "my module" becomes
     * "my%20module". If UTF-8 were unsupported, the result would be empty.
     */
    private
    static String urlEncode(final String str) {
        String encoded = "";
        try {
            encoded = URLEncoder.encode(str, "UTF-8").replace("+", "%20");
        } catch (final UnsupportedEncodingException e) {
            e.getLocalizedMessage();
        }
        return encoded;
    }

    /**
     * Returns null when the context or url is missing or the url is blank. Otherwise it returns a
     * post whose headers depend on the current UUID, the stored preferences and the push setting.
     */
    public static HttpPost createPost(final Context context, final String url, final String gps) {
        if (context == null || url == null || url.trim().isEmpty()) {
            return null;
        }
        final HttpPost post = new HttpPost(url);

        final ErrorReport errorReport = ErrorReport.getInstance(context);

        IniLoader.getInstance();

        final UUID uuid = BookmarkClicker.getUuid();
        // Without a UUID, the UIID header is left out and the omission is only logged.
        if (uuid == null) {
            LogCache.getInstance().appendLog("RVS", "%s is excluded, no generated UIID", RvsHeader.UIID.toString());
        } else {
            addHeader(post, RvsHeader.UIID, uuid.toString());
        }

        // ModuleID is read from stored preferences and URL-encoded before use.
        final String moduleId = urlEncode((String) IniLoader.getPreferenceValues(context,
                new String[]{"ModuleID", "DBType"}).get("ModuleID"));
        addHeader(post, RvsHeader.MODULE_ID, moduleId);
        errorReport.addField(ReportHeader.MODULE_ID, moduleId);

        final String dbType = urlEncode("REF");
        addHeader(post, RvsHeader.DBTYPE, dbType);
        errorReport.addField(ReportHeader.DB_TYPE, dbType);

        final String appId = urlEncode(context.getPackageName());
        addHeader(post, RvsHeader.APPID, appId);
        errorReport.addField(ReportHeader.APP_ID, appId);

        String clickerSdkVersion = "3.8.0";

        addHeader(post, RvsHeader.VERSION, clickerSdkVersion);
        errorReport.addField(ReportHeader.CLICKERSDK_VERSION, clickerSdkVersion);

        // The gps value is added as given, without URL encoding.
        addHeader(post, RvsHeader.GPS, gps);

        // The device token is sent only when push notifications are enabled.
        if (BookmarkClicker.isPushNotificationEnabled(context)) {
            PushSdk.getInstance();
            String deviceToken = PushSdk.getClientId();
            addHeader(post, RvsHeader.DEVICE_TOKEN, deviceToken);
        } else {
            LogCache.getInstance().appendLog("RVS", "%s is excluded, post request/context is invalid or push is disabled", RvsHeader.DEVICE_TOKEN.toString());
        }

        final String model = Build.MODEL;
        addHeader(post, RvsHeader.DEVICE_MODEL, model);

        return post;
    }

    /**
     * The header name comes from toString, while the log line uses displayName. A value that
     * StringUtil.isNotEmpty rejects is never added.
     */
    private
    static void addHeader(final HttpPost post, final RvsHeader header, final String value) {
        final LogCache cache = LogCache.getInstance();
        if (StringUtil.isNotEmpty(value)) {
            post.addHeader(header.toString(), value);
            cache.appendLog("RVS", "%s: %s", header.displayName, value);
        } else {
            cache.appendLog("RVS", "%s is excluded, empty or null", header.displayName);
        }
    }
}
