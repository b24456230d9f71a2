package b.c;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON entries of the push client kept in one preference file. All entries are stored together as
 * one JSON object, so getAll and putAll read and write the whole file. Nothing can be read or
 * written before context is set.
 */
public class Store {
    private static final String KEY = "entries";

    public final String name;
    public Context context;

    public Store(String name) {
        this.name = name;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * The entry stored under key, or null when there is none.
     */
    public synchronized JSONObject get(String key) {
        return getAll().optJSONObject(key);
    }

    public synchronized void put(String key, JSONObject value) {
        JSONObject entries = getAll();
        try {
            entries.put(key, value);
        } catch (JSONException e) {
            return;
        }
        putAll(entries);
    }

    /**
     * A copy of all entries; an empty or unreadable file gives an empty object.
     */
    public synchronized JSONObject getAll() {
        try {
            return new JSONObject(preferences().getString(KEY, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public synchronized void putAll(JSONObject entries) {
        preferences().edit().putString(KEY, entries.toString()).commit();
    }

    public synchronized void clear() {
        preferences().edit().remove(KEY).commit();
    }
}
