package jp.co.velralio.tamago.clicker.controller.url;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.velralio.tamago.clicker.controller.download.CalendarDownloader;
import jp.co.velralio.tamago.clicker.controller.download.ContactDownloadTask;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;

/**
 * Utility class for processing url
 *
 */
public final class UrlUtils {
    /**
     * Check if the url can be opened with the installed app in the device, if it can be opened, returned value is true
     * @param context Context
     * @param url a url scheme
     * @return returned true if there are installed apps that can process the url
     */
    public static boolean canOpenWithApp(final Context context, final String url) {
        // Null or empty input returns false before the package manager is queried.
        if (context == null || url == null || url.isEmpty()) {
            return false;
        }
        final PackageManager packageManager = context.getPackageManager();
        final Intent uriSchemeIntent = new Intent(Intent.ACTION_VIEW);
        uriSchemeIntent.setData(Uri.parse(url));

        // Flags 0 count every activity that declares a matching VIEW filter; an empty list means
        // nothing installed handles the URL.
        List<?> installedApps = packageManager.queryIntentActivities(uriSchemeIntent,  0);
        return installedApps.size() > 0;
    }

    /**
     * Check if url is under URI specification
     * @param url url
     * @return returned true if url is under URI specification
     */
    public static boolean isWellFormedUrl(String url) {
        try {
            new URL(url).toURI();
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Check if url is not a valid web url but an installed app can open it
     * @param context Context
     * @param url url
     * @return returned true if url is an app url scheme that an installed app can process
     */
    public static boolean isOpenableExternalLink(final Context context, final String url) {
        return context != null && StringUtil.isNotEmpty(url) && !URLUtil.isValidUrl(url)
                && canOpenWithApp(context, url);
    }

    /**
     * Check if url is an valid http or https url
     * @param url url
     * @return returned true if url is an valid http or https url
     */
    public static boolean isHttpLink(String url) {
        // The URL must be well formed and its scheme must be http or https.
        return isWellFormedUrl(url) && (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url));
    }

    /**
     * Check if url is a pdf file
     * @param url url
     * @return returned true if url file is a pdf file
     */
    public static boolean isPdfUrl(String url) {
        if (!StringUtil.isNotEmpty(url)) {
            return false;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // Case-insensitive, so "a.PDF" and "a.pdf" both match.
        return "pdf".equalsIgnoreCase(extension);
    }

    /**
     * Check if url is a document file
     * @param url url
     * @return returned true if url file is a document file
     */
    public static boolean isDocumentUrl(String url) {
        if (!StringUtil.isNotEmpty(url)) {
            return false;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // The set lookup is exact, so the extension's case must match the entries, unlike
        // isPdfUrl.
        return CalendarDownloader.CALENDAR_EXTENSIONS.contains(extension);
    }

    /**
     * Check if url is a multimedia file
     * @param url url
     * @return returned true if url file is a multimedia file
     */
    public static boolean isMultimediaUrl(String url) {
        if (!StringUtil.isNotEmpty(url)) {
            return false;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // The set lookup is exact, so the extension's case must match the entries.
        return ContactDownloadTask.VCARD_EXTENSIONS.contains(extension);
    }

    /**
     * Check if url has the tag=[ext] query parameter
     * @param url url
     * @return returned true if url has the tag=[ext] query parameter
     */
    public static boolean hasExtensionTag(String url) {
        if (!StringUtil.isNotBlank(url)) {
            return false;
        }
        int param = url.indexOf("?");
        if (param < 0) {
            // no query string
            return false;
        }
        // Only the text from the first "?" onward is searched, so the marker in the path is
        // ignored. For example, "a.com/x?tag=[ext]" gives true.
        String tag = url.substring(url.indexOf("?"));
        return tag.contains("tag=[ext]");
    }

    /**
     * Extract the encoded image URI from a compatible image deep-link.
     * <p/>
     * Expected format <code>clicker-ar://image?url=http://www...com/a b.png</code>
     * <p/>
     * This method will tolerate some non-URI-compliant encoding in the image
     * URL, such as not escaping spaces in the path with <code>%20</code>.
     *
     * @param  url a deep-link to an image
     * @return the enclosed image URL or null bad input
     *
     */
    public static String extractImageUrl(String url) {
        if (!StringUtil.isNotEmpty(url)) {
            return null;
        }

        // matches() requires the whole string to fit the pattern. Everything after "url=" is
        // returned as is, including spaces and any later "&" parameters.
        Pattern pattern = Pattern.compile(
                "clicker-ar:\\/\\/image\\?url=(.*)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);

        if (matcher.matches()) {
            return matcher.group(1);
        }

        return null;
    }

    /**
     * Get url origin (scheme://host:port)
     *
     * @param url url to extract origin from
     * @return origin of the url, or empty string if bad input
     */
    public static String getOrigin(String url) {
        // Null gives "", but an unparseable string is returned unchanged.
        if (url == null) {
            return "";
        }

        URL parts;

        try {
            parts = new URL(url);
            return parts.getProtocol() + "://" + parts.getAuthority();
        } catch (Exception e) {
            return url;
        }
    }

    /**
     * Normalize url
     */
    public static String normalizeUrl(String url) {
        try {
            // Characters in the list stay literal and all others are percent-encoded, e.g. a space
            // becomes "%20". Keeping "%" stops existing escapes from being encoded again.
            String normalized = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
            return stripTrailingSlash(normalized);
        } catch (Exception e) {
            return url;
        }
    }

    /**
     * Removes at most one slash, so "a//" gives "a/". A null argument throws.
     */
    public static String stripTrailingSlash(final String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
