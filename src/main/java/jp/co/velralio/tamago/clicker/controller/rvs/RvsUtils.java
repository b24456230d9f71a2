package jp.co.velralio.tamago.clicker.controller.rvs;

import java.net.URI;
import java.util.Map;

import jp.co.velralio.tamago.clicker.BookmarkClicker;

public final class RvsUtils {

    /**
     * Strips the scheme from a string representing a URL.
     */
    public static String stripScheme(String url) {
        if (url == null || url.isEmpty()) {
            return url;
        }

        try {
            // Remove the scheme
            URI input = new URI(url);
            url = url.substring(input.getScheme().length());
        } catch (Exception e) {
            // Not a parseable URI with a scheme
            url = null;
        }
        return url;
    }

    /**
     * Clears the map first, so every earlier entry is lost. It then holds exactly these three
     * keys.
     */
    public static void fillDefaults(Map<String, String> otk) {
        otk.clear();
        otk.put("didDefaultToRVSFromINI", "true");
        otk.put("apiServer", BookmarkClicker.getParameter("apiServer"));
        otk.put("databaseID", BookmarkClicker.getParameter("databaseID"));
    }

    /**
     * Tests whether all the fields are non-empty
     */
    public static boolean allNonEmpty(String[] fields) {
        // Only the exact empty string counts as empty; " " passes. A null element throws
        // NullPointerException.
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equals("")) {
                return false;
            }
        }
        return true;
    }
}
