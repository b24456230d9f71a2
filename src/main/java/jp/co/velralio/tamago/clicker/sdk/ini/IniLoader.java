/*
 * Reads the first asset named CAS plus digits plus .ini through IniParser and records in shared
 * preferences either its four settings or the resource ids of an error. loadFromAssets first
 * removes the keys of any earlier run, so afterwards the stored state reflects only that attempt.
 * That state is the settings on success or the error title and message ids on failure, with
 * PushNotification written in both cases. getPreferenceValues and getIniError are the read side.
 * getIniError yields a pair only when a failed load left both ids.
 */
package jp.co.velralio.tamago.clicker.sdk.ini;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.co.velralio.tamago.clicker.controller.support.config.PreferenceHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class IniLoader {

    private static final String TAG = "a";
    private static IniLoader instance = null;

    private IniLoader() {
    }

    public static IniLoader getInstance() {
        if (instance == null) {
            instance = new IniLoader();
        }
        return instance;
    }

    /**
     * Load first INI file from Assets and store to SharedPreferences as permanent data.
     *
     * @param context Application context
     * @return Load INI result
     */
    public static boolean loadFromAssets(@Nullable final Context context) {
        // A null context returns false without touching preferences.
        if (context == null) {
            return false;
        }

        // Clear previous INI/error data
        final SharedPreferences prefs = PreferenceHelper.getPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove("ModuleID");
        editor.remove("DBID");
        editor.remove("DBType");
        editor.remove("PushNotification");
        editor.remove("ini_error_title_id");
        editor.remove("ini_error_msg_id");
        // commit writes synchronously, so the removal is finished before any result or error is
        // written below.
        editor.commit();

        try {
            // Read files in asset folder
            final String[] files = context.getAssets().list("");
            if (files.length == 0) {
                savePreferences(context, false, IniError.ERROR_INI_DNE.getErrorMap());
                return false;
            }

            final String iniFileName = IniParser.findIniFile(files);
            if (iniFileName.isEmpty()) {
                savePreferences(context, false, IniError.ERROR_INI_DNE.getErrorMap());
                return false;
            }

            // readJsonAsset throws rather than returning null, so a null map here means a required
            // field is absent or blank.
            final JSONObject jsonData = IniParser.readJsonAsset(context, iniFileName);
            final Map<String, String> iniData = IniParser.toIniMap(jsonData);
            if (iniData == null) {
                savePreferences(context, false, IniError.ERROR_DATA_MISSING.getErrorMap());
                return false;
            }
            savePreferences(context, true, iniData);
            return true;
        } catch (IOException e) {
            savePreferences(context, false, IniError.ERROR_READ_IO.getErrorMap());
        } catch (SecurityException e) {
            savePreferences(context, false, IniError.ERROR_READ_DECRYPTION.getErrorMap());
        } catch (JSONException e) {
            savePreferences(context, false, IniError.ERROR_READ_JSON.getErrorMap());
        } catch (Exception e) {
            savePreferences(context, false, IniError.ERROR_INI_DNE.getErrorMap());
        }
        return false;
    }

    private static void savePreferences(
            @NonNull final Context context,
            final boolean found, @NonNull final Map<String, String> data) {
        final SharedPreferences prefs = PreferenceHelper.getPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();

        // On success the three ids are copied from the parsed map. On failure only the error title
        // and message resource names from IniError.getErrorMap are stored.
        if (found) {
            editor.putString("ModuleID", data.get("ModuleID"));
            editor.putString("DBID", data.get("DBID"));
            editor.putString("DBType", data.get("DBType"));
        } else {
            editor.putString("ini_error_title_id", data.get("ini_error_title_id"));
            editor.putString("ini_error_msg_id", data.get("ini_error_msg_id"));
        }
        String pushNotification;
        if (found) {
            pushNotification = data.get("PushNotification");
        } else {
            // Failures store the fixed value "10", so the PushNotification key is present after
            // every load that reaches this method.
            pushNotification = "10";
        }
        editor.putString("PushNotification", pushNotification);

        editor.commit();
    }

    public static Map<String, String> getPreferenceValues(
            @Nullable final Context context, @Nullable final String[] keys) {
        // A null or empty key array gives null, not an empty map. Each missing preference maps to
        // an empty string, and a repeated key yields one entry.
        if (context == null || keys == null || keys.length == 0) {
            return null;
        }
        final Map<String, String> data = new HashMap<>();
        final SharedPreferences pref = PreferenceHelper.getPreferences(context);
        for (final String key : keys) {
            data.put(key, pref.getString(key, ""));
        }
        return data;
    }

    @Nullable
    public static Pair<String, String> getIniError(@Nullable final Context context) {
        // A null context still yields a non-null pair of placeholder text, so it reads as an error
        // rather than as no error.
        if (context == null) {
            return new Pair<>("null context", "null context");
        }
        final SharedPreferences prefs = PreferenceHelper.getPreferences(context);
        final String errorTitle = prefs.getString("ini_error_title_id", "");
        final String errorMsg = prefs.getString("ini_error_msg_id", "");
        // Both ids must be non-empty. After a successful load they were removed at the start, so
        // the result is null.
        if (!errorTitle.isEmpty() && !errorMsg.isEmpty()) {
            return new Pair<>(errorTitle, errorMsg);
        }
        return null;
    }
}
