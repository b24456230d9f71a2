package jp.co.velralio.tamago.clicker.controller.download;

import android.webkit.MimeTypeMap;

import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

/**
 * This class includes useful methods to support download capability
 */
public final class DownloadUtils {

    private static final String TAG = "d";

    private DownloadUtils() {}

    /**
     * Format the download progress as a percentage when the total size is known, otherwise as
     * the data size in KB (Kilo Byte), MB (Mega Byte) or GB (Giga Byte).
     *
     * @param bytesSoFar number of bytes was downloaded
     * @param totalBytes total number of bytes
     * @return the progress notation in {@code String}
     */
    public static String formatProgress(double bytesSoFar, int totalBytes) {
        // A negative total means the size is unknown, so only the amount read so far is shown. For
        // example, 1,572,864 bytes gives "1.50 MB".
        if (totalBytes < 0) {
            double kb = bytesSoFar / 1024;
            double mb = bytesSoFar / (1024 * 1024);
            // 1024 * 1024 * 1024 = 1,073,741,824 still fits in an int, so this int product does
            // not overflow.
            double gb = bytesSoFar / (1024 * 1024 * 1024);

            String unit = "KB";
            double bytes = kb;
            if (gb >= 1) {
                bytes = gb;
                unit = "GB";
            } else if (mb >= 1) {
                bytes = mb;
                unit = "MB";
            }

            return String.format(Locale.getDefault(), "%.2f %s", bytes, unit);
        } else if (totalBytes > 0) {
            // The result is truncated, so 512 of 2048 bytes gives "25%" and 2047 of 2048 gives
            // "99%".
            int percentage = (int) (bytesSoFar * 100 / totalBytes);
            return String.format(Locale.getDefault(), "%d%%", percentage);
        } else {
            // Reached only when totalBytes is 0, and always gives "0%". MediaDownloader relies on
            // this for its first message.
            return String.format(Locale.getDefault(), "%d%%", totalBytes);
        }
    }

    /**
     * Checks whether a given URL can signal a file that can be downloaded.
     *
     * @param urlString the URL to check
     * @param downloadableExtensionList the allowed extensions
     * @return {@code true} if the given URL can signal a file that can be downloaded, {@code false}
     * otherwise
     */
    public static boolean isDownloadableUrl(String urlString,
                                            List<String> downloadableExtensionList) {
        if (!StringUtil.isNotEmpty(urlString)) {
            return false;
        }

        // create URL
        URL filename = null;
        try {
            // Strings that java.net.URL cannot parse are rejected here.
            filename = new URL(urlString);
        } catch (MalformedURLException e) {
            e.getLocalizedMessage();
            return false;
        }

        // Encode the URL to URI compliance
        String encodedUrl = urlString;
        try {
            // UTF-8 is a charset every Java platform must support, so the catch below leaves
            // encodedUrl as the raw URL.
            encodedUrl = URLEncoder.encode(filename.getPath(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.getLocalizedMessage();
            // If we can't encode it, the unencoded URL is used.
        }

        // Make sure there is a file extension.
        String ext = MimeTypeMap.getFileExtensionFromUrl(encodedUrl).toLowerCase(Locale.getDefault());
        // The extension has been lowercased, so "VCF" and "vcf" match alike.
        if (!StringUtil.isNotEmpty(ext)) {
            // There is no extension
            return false;
        }

        // Make sure this looks like a download URL.
        if (downloadableExtensionList.contains(ext) == false) {
            return false;
        } else if (MediaDownloader.HEIC_EXTENSIONS.contains(ext) && !AppEnvironment.isAndroid9OrLater()) {
            return false;
        }
        return true;
    }
}
