/*
 * Gives null-safe typed access to one private SharedPreferences file holding every rating key.
 * With a null context, reads return the given default (false for getBoolean, null for getString)
 * and writes do nothing. Each put opens its own editor and commits, so the value is stored before
 * the call returns and a following get sees it.
 */
package jp.co.velralio.tamago.clicker.controller.rating;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppRaterPreferences {
    /**
     * As with SharedPreferences in general, reading a key stored under a different type throws
     * ClassCastException.
     */
    public static float getFloat(Context context, String key, float defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        return context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", 0).getFloat(key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        return context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", 0).getInt(key, defaultValue);
    }

    /**
     * The arithmetic is done in float: 1 day gives 86,400,000 ms and 0.5 gives 43,200,000 ms, then
     * the result is truncated to long.
     */
    public static long daysToMillis(float days) {
        return (long) (days * 24.0F * 60.0F * 60.0F * 1000.0F);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        return context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", 0).getLong(key, defaultValue);
    }

    /**
     * A null value removes the key, which is how resetIfVersionChanged ends up clearing
     * CurrVersion for an empty version name.
     */
    public static void putString(Context context, String key, String value) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", 0)
                .edit();
        editor.putString(key, value);
        // commit writes synchronously and blocks the calling thread until the file is updated; its
        // boolean result is not checked.
        editor.commit();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", 0)
                .edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * A missing key reads as false, so unset flags mean "not chosen".
     */
    public static boolean getBoolean(Context context, String key) {
        if (context == null) {
            return false;
        }
        return context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", 0).getBoolean(key, false);
    }

    /**
     * Returns null both for a missing key and for a null context.
     */
    public static String getString(Context context, String key) {
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", 0).getString(key, null);
    }

    public static void putFloat(Context context, String key, float value) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", 0)
                .edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public static void putInt(Context context, String key, int value) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", 0)
                .edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void putLong(Context context, String key, long value) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", 0)
                .edit();
        editor.putLong(key, value);
        editor.commit();
    }
}
