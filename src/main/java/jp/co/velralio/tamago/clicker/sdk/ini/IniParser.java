/*
 * Turns the INI asset into settings in three steps used by IniLoader. It picks the file name from
 * an asset listing, reads and decrypts the file into a JSONObject, and reduces that to a map of
 * four trimmed, non-blank values. Failures show up as an empty name, a thrown exception, or a null
 * map respectively.
 */
package jp.co.velralio.tamago.clicker.sdk.ini;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jp.co.velralio.tamago.clicker.controller.support.crypto.StringDecryptor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Support to parsing the INI file to extract data
 */
public class IniParser {

    private static final String TAG = "c";

    public static String findIniFile(
            @NonNull final String[] files) {
        try {
            // Sorts the caller's array in place, case-insensitively, so the first match is the
            // lowest name alphabetically, not numerically. For example, {"CAS2.ini","cas10.ini"}
            // returns "cas10.ini" because '1' sorts before '2'.
            Arrays.sort(files, String.CASE_INSENSITIVE_ORDER);
            // Look for INI files, case-insensitive.
            final Pattern pattern = Pattern.compile("^CAS\\d+\\.ini$", Pattern.CASE_INSENSITIVE);
            for (final String fileName : files) {
                // With the ^ and $ anchors, find() needs the whole name to match, so names like
                // "CAS1.ini.bak" or "xCAS1.ini" are skipped.
                if (pattern.matcher(fileName).find()) {
                    return fileName;
                }
            }
        } catch (PatternSyntaxException pe) {
            // ignored
        }
        // An empty string means no match, which IniLoader reports as a missing file.
        return "";
    }

    @Nullable
    public static Map<String, String> toIniMap(@Nullable final JSONObject jsonData) {
        final String pushNotification;
        final String moduleId;
        final String dbId;
        final String dbType;
        if (jsonData == null) {
            return null;
        }
        try {
            // PushNotification may be any JSON type; for example, the number 10 becomes "10". A
            // missing key among the four throws and returns null.
            pushNotification = String.valueOf(jsonData.get("PushNotification"));
            moduleId = jsonData.getString("ModuleID");
            dbId = jsonData.getString("DBID");
            dbType = jsonData.getString("DBType");
        } catch (JSONException je) {
            return null;
        }
        // Remove whitespace from string
        final String trimId = moduleId.trim();
        final String trimDbId = dbId.trim();
        final String trimDbType = dbType.trim();
        final String trimPushNotification = pushNotification.trim();
        // Whitespace-only values count as missing. For example, " " for DBID gives null, while "
        // 42 " is stored as "42".
        if (trimId.isEmpty() || trimDbId.isEmpty() || trimDbType.isEmpty()
                || trimPushNotification.isEmpty()) {
            return null;
        }
        final Map<String, String> iniMap = new HashMap<>();
        iniMap.put("ModuleID", trimId);
        iniMap.put("DBType", trimDbType);
        iniMap.put("DBID", trimDbId);
        iniMap.put("PushNotification", trimPushNotification);
        return iniMap;
    }

    @NonNull
    public static JSONObject readJsonAsset(
            @NonNull final Context context, @NonNull final String fileName)
            throws IOException, JSONException {
        final InputStream fis = context.getAssets().open(fileName);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The stream is closed in finally even if a read fails, and the IOException still
        // propagates to the caller.
        try {
            int b;
            while ((b = fis.read()) != -1) {
                baos.write(b);
            }
        } finally {
            fis.close();
        }
        baos.flush();
        // The whole byte buffer is decrypted at once with the padded ECB mode. The resulting text
        // must be a single JSON object, or JSONException is thrown.
        final String decryptedData =
                StringDecryptor.decrypt(
                        baos.toByteArray(), StringDecryptor.CipherMode.ECB_PADDED);
        return new JSONObject(decryptedData);
    }

}
