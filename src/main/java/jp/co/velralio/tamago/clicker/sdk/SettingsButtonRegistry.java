/*
 * Keeps a static registry of settings-button click listeners, grouped first by view id and then by
 * key, with each id's keys kept in insertion order. getListeners returns the live map, so readers
 * see later registrations. No access is synchronized.
 */
package jp.co.velralio.tamago.clicker.sdk;

import android.view.View;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.velralio.tamago.clicker.controller.support.StringUtil;

public final class SettingsButtonRegistry {
    private static final String TAG = SettingsButtonRegistry.class.getSimpleName();

    private static Map<Integer, LinkedHashMap<String, View.OnClickListener>> listeners;

    static {
        listeners = new HashMap<>();
    }

    public static Map<Integer, LinkedHashMap<String, View.OnClickListener>> getListeners() {
        return listeners;
    }

    public static void addListener(int viewId, String key,
                            View.OnClickListener onClickListener) {
        // Calls with View.NO_ID or an empty key are ignored. Re-adding an existing key replaces
        // its listener but keeps the key's original position, and a null listener is stored as
        // given.
        if (viewId != View.NO_ID && StringUtil.isNotEmpty(key)) {
            LinkedHashMap<String, View.OnClickListener> listenerList =
                    listeners.get(viewId);
            if (listenerList == null) {
                listenerList = new LinkedHashMap<>();
            }
            listenerList.put(key, onClickListener);
            listeners.put(viewId, listenerList);
        }
    }
}
