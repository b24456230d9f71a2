/*
 * Keeps the app's push-tag choices in two SharedPreferences entries. Each entry is a JSON object
 * mapping a tag key to an option value: a saved list of chosen values and an unsent list of values
 * still to deliver. A singleton loads the available tags and their options from a raw JSON
 * settings resource into pushTagList, and static helpers merge and rewrite the two stored maps
 * against that list. Sending starts one PushTagTask per unsent tag on the AsyncTask thread pool.
 * The inner PushTagCallback counts the replies and, after the last one, reconciles the saved list
 * and rewrites the unsent list. Helpers that consult pushTagList see nothing until loadPushTagList
 * has filled it.
 */
package jp.co.velralio.tamago.clicker.controller.notification;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.rvs2.RvsPreferences;
import jp.co.velralio.tamago.clicker.controller.support.config.PreferenceHelper;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.model.Campaign2;
import jp.co.velralio.tamago.clicker.model.KeyValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PushTagManager {
    public static final String TAG = "c";

    /**
     * Upper bound on how many tags loadPushTagList keeps. Parsing stops once the list reaches this
     * size, so later valid elements in the settings are ignored.
     */
    private static final int NUM_PUSH_TAGS = 5;

    /**
     * Name of the raw resource read by loadPushTagList. It must hold a JSON object with a
     * "PushTags" array.
     */
    private static final String RAW_SETTINGS = "zclicker_settings";

    /**
     * Created lazily by getInstance. loadPushTagList returns null while this is still unset.
     */
    private static PushTagManager instance = null;
    /**
     * Only one dialog is tracked. showProgressDialog replaces it unless it is showing, and
     * dismissProgress and isProgressShowing act on whichever one was created last.
     */
    private ProgressDialog progressDialog;
    /**
     * Set only when sendUnsentTags builds its own callback. A listener supplied by the caller is
     * not stored here.
     */
    public PushTagCallback callback;
    /**
     * Tasks started by the latest send run. startSendTasks clears it first, so older tasks drop
     * out of tracking without being cancelled.
     */
    public List<PushTagTask> sendTasks;
    public int pendingCount;
    public boolean dirty;
    /**
     * Tags parsed from the settings resource. loadPushTagList clears and refills it, and the
     * callback and hasUnsentEntries look tags up here.
     */
    public List<Campaign2> pushTagList;
    public boolean loading;
    public boolean saving;

    private PushTagManager() {
        super();
        this.sendTasks = new ArrayList<>();
        this.loading = false;
        this.pushTagList = new ArrayList<>();
        this.saving = false;
    }

    /**
     * Not synchronized. Every caller shares the one instance and its pushTagList.
     */
    public static PushTagManager getInstance() {
        if (instance == null) {
            instance = new PushTagManager();
        }
        return instance;
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * Lets the inner callback reach the list of its enclosing instance.
     */
    public static List getTagList(PushTagManager manager) {
        return manager.pushTagList;
    }

    /**
     * Linear scan for the first entry whose tag key equals key. Returns -1 for an empty key or a
     * null list; every element must have a non-null tag.
     */
    public static int indexOfEntry(String key, List<Campaign2> entries) {
        if (StringUtil.isNotEmpty(key) && entries != null) {
            int index;
            for (index = 0; index < entries.size(); ++index) {
                if (entries.get(index).tag.key.equals(key)) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Linear scan over option keys, first match wins. reconcileSavedList uses it to check that a
     * saved value is still one of a tag's options.
     */
    public static int indexOfOption(String key, List<KeyValue> options) {
        if (StringUtil.isNotEmpty(key) && options != null) {
            int index;
            for (index = 0; index < options.size(); ++index) {
                if (options.get(index).key.equals(key)) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Sets the flag that needsInitialSetup checks, so that method returns false from then on for
     * this preferences store. commit writes synchronously before returning.
     */
    public static void markInitialSettingsDone(Context context) {
        if (context == null) {
            return;
        }
        else {
            SharedPreferences preferences = PreferenceHelper.getPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("pref_pushtag_initial_settings_already_set", true);
            editor.commit();
        }
    }

    /**
     * Read-modify-write of the saved list: the whole map is loaded, this tag's value is
     * overwritten, and the map is written back. Other tags' saved values survive, and a later call
     * for the same key replaces the earlier value.
     */
    public static void saveCampaign(Context context, Campaign2 entry) {
        if (context != null) {
            if (entry != null) {
                HashMap<String, String> saved = new HashMap<>();
                PushTagManager.loadMapFromPrefs(context, saved, "pref_pushtag_saved_list");
                saved.put(entry.tag.key, entry.selectedValue);
                PushTagManager.writePrefMap(context, saved, "pref_pushtag_saved_list");
            }
        }
    }

    /**
     * Marks every entry unsent and merges each current selectedValue into the stored unsent list
     * in a single write. A null or empty list changes nothing.
     */
    public static void addUnsentEntries(Context context, List<Campaign2> entries) {
        if (context != null && entries != null && !(entries.isEmpty())) {
            HashMap<String, String> unsent = new HashMap<>();
            PushTagManager.loadMapFromPrefs(context, unsent, "pref_pushtag_unsent_list");
            int index;
            for (index = 0; index < entries.size(); ++index) {
                Campaign2 entry = entries.get(index);
                entry.unsent = true;
                unsent.put(entry.tag.key, entry.selectedValue);
            }

            PushTagManager.writePrefMap(context, unsent, "pref_pushtag_unsent_list");
        }
    }

    /**
     * Single-entry form of addUnsentEntries. It flags the entry in memory and merges its value
     * into the stored unsent list.
     */
    public static void persistCampaign(Context context, Campaign2 entry) {
        if (context != null) {
            if (entry != null) {
                HashMap<String, String> unsent = new HashMap<>();
                PushTagManager.loadMapFromPrefs(context, unsent, "pref_pushtag_unsent_list");
                entry.unsent = true;
                unsent.put(entry.tag.key, entry.selectedValue);
                PushTagManager.writePrefMap(context, unsent, "pref_pushtag_unsent_list");
            }
        }
    }

    /**
     * Merges raw key/value pairs into the stored unsent list. Keys already present take the new
     * value, and no entry of pushTagList is flagged.
     */
    public static void addUnsentMap(Context context, Map<String, String> values) {
        if (context != null && values != null && !values.isEmpty()) {
            HashMap<String, String> unsent = new HashMap<>();
            PushTagManager.loadMapFromPrefs(context, unsent, "pref_pushtag_unsent_list");
            Iterator<String> iterator = values.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                unsent.put(key, values.get(key));
            }

            PushTagManager.writePrefMap(context, unsent, "pref_pushtag_unsent_list");
        }
    }

    /**
     * Same match as indexOfEntry but only reports presence. Unlike indexOfEntry it requires a
     * non-null list.
     */
    private static boolean containsEntry(String key, List<Campaign2> entries) {
        if (entries.isEmpty()) {
            return false;
        }
        Iterator<Campaign2> iterator = entries.iterator();
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            if (!iterator.next().tag.key.equals(key)) {
                continue;
            }

            return true;
        }
        while (true);
    }

    /**
     * Presence check over option keys. It requires a non-null list and is used while building
     * options to drop duplicate values.
     */
    private static boolean containsOption(String key, List<KeyValue> options) {
        if (options.isEmpty()) {
            return false;
        }
        Iterator<KeyValue> iterator = options.iterator();
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            if (!iterator.next().key.equals(key)) {
                continue;
            }

            return true;
        }
        while (true);
    }

    /**
     * Returns the matching entry object itself, so callers can change its fields in place. Returns
     * null for an empty key, a null list or no match.
     */
    public static Campaign2 findEntry(String key, List<Campaign2> entries) {
        if (StringUtil.isNotEmpty(key) && entries != null) {
            int index;
            for (index = 0; index < entries.size(); ++index) {
                Campaign2 entry = entries.get(index);
                if (entry.tag.key.equals(key)) {
                    return entries.get(index);
                }
            }
        }

        return null;
    }

    /**
     * Answers whether the stored unsent list has anything to send. With onlyKnownTags false, any
     * stored entry counts. With it true, only keys that also appear in the singleton's pushTagList
     * count, so a list that was never loaded yields false. A stored list that loads as empty is
     * deleted as a side effect. Example: unsent {a, b}, pushTagList holding only b, and
     * onlyKnownTags true give count 1, so the method returns true.
     */
    public static boolean hasUnsentEntries(Context context, boolean onlyKnownTags) {
        int count = 0;
        if (context == null) {
            return false;
        }
        else if (!BookmarkClicker.isInitialized(context)) {
            return false;
        }

        SharedPreferences preferences = PreferenceHelper.getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        if (preferences.contains("pref_pushtag_unsent_list")) {
            HashMap<String, String> unsent = new HashMap<>();
            PushTagManager.loadMapFromPrefs(context, unsent, "pref_pushtag_unsent_list");
            if (unsent.size() == 0) {
                editor.remove("pref_pushtag_unsent_list");
                editor.commit();
            }
            else {
                if (!onlyKnownTags) {
                    count = 1;
                }
                else {
                    // only unsent tags that are still in the current push tag list count
                    Iterator<String> iterator = unsent.keySet().iterator();
                    while (iterator.hasNext()) {
                        if (PushTagManager.findEntry(iterator.next(), PushTagManager.getInstance().pushTagList) != null) {
                            ++count;
                        }
                    }
                }

                if (count == 0) {
                    return false;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Reloads pushTagList from the settings, which resets every selectedValue to "NONE", then lets
     * reconcileSavedList restore saved choices. The returned map holds only the keys that
     * reconciliation added, reset or dropped, each with the value it recorded.
     */
    public static Map<String, String> getUnsentValues(Context context) {
        PushTagManager.getInstance().loadPushTagList(context);
        HashMap<String, String> values = new HashMap<>();
        PushTagManager.getInstance();
        PushTagManager.reconcileSavedList(context, PushTagManager.getInstance().pushTagList, values);
        return values;
    }

    /**
     * Replaces the contents of map with the JSON object stored under key. The map is cleared
     * before the lookup, so a missing key, an empty stored string or unparsable JSON all leave it
     * empty. If context or map is null or key is empty, the map is left as it was.
     */
    public static void loadMapFromPrefs(Context context, Map<String, String> map, String key) {
        if (context != null && map != null && (StringUtil.isNotEmpty(key))) {
            map.clear();
            JSONObject json = null;
            SharedPreferences preferences = PreferenceHelper.getPreferences(context);
            if (preferences.contains(key)) {
                String stored = preferences.getString(key, "");
                if (!(stored.isEmpty())) {
                    try {
                        json = new JSONObject(stored);
                    }
                    catch (JSONException e) {
                        // an unparsable stored list is treated as empty
                    }

                    if (json != null) {
                        Iterator<String> keys = json.keys();
                        while (keys.hasNext()) {
                            String name = keys.next();
                            try {
                                map.put(name, json.getString(name));
                            }
                            catch (JSONException e) {
                                // entries that are not strings are skipped
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Aligns the stored saved list with entries and copies saved choices into them. A saved value
     * that is still an option becomes the entry's selectedValue. A saved value no longer offered
     * resets both the entry and the saved list to "NONE". A tag not yet saved is stored with its
     * current selectedValue. Saved keys with no matching entry are removed. Each addition, reset
     * or removal is also put into changes when changes is non-null.
     */
    public static void reconcileSavedList(Context context, List<Campaign2> entries, Map<String, String> changes) {
        if (context == null) {
            return;
        }

        SharedPreferences preferences = PreferenceHelper.getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        HashMap<String, String> saved = new HashMap<>();
        PushTagManager.loadMapFromPrefs(context, saved, "pref_pushtag_saved_list");
        // Example: saved {t1:X, old:Y}, entry t1 with options [NONE, A], and entry t2 showing
        // NONE. t1 resets to NONE, t2 is saved as NONE, and old is dropped. changes becomes
        // {t1:NONE, t2:NONE, old:NONE} and the saved list becomes {t1:NONE, t2:NONE}.
        if (entries != null && !entries.isEmpty()) {
            int index;
            for (index = 0; index < entries.size(); ++index) {
                Campaign2 entry = entries.get(index);
                String key = entry.tag.key;
                String value = entry.selectedValue;
                if (saved.containsKey(key)) {
                    String savedValue = saved.get(key);
                    // A saved value that matches no option key is treated as stale.
                    if (PushTagManager.indexOfOption(savedValue, entry.options) != -1) {
                        entry.selectedValue = savedValue;
                    }
                    else {
                        entry.selectedValue = "NONE";
                        saved.put(key, "NONE");
                        if (changes != null) {
                            changes.put(key, "NONE");
                        }
                    }
                }
                else {
                    // A tag seen for the first time keeps whatever selectedValue it already has;
                    // straight after loadPushTagList that is "NONE".
                    saved.put(key, value);
                    if (changes != null) {
                        changes.put(key, value);
                    }
                }
            }

            // drop saved tags that no longer exist in the push tag list
            Iterator<Map.Entry<String, String>> iterator = saved.entrySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next().getKey();
                // entries is known to be non-null and non-empty in this branch, as containsEntry
                // requires.
                if (!PushTagManager.containsEntry(key, entries)) {
                    if (changes != null) {
                        changes.put(key, "NONE");
                    }

                    // Removing through the iterator is required here. Calling saved.remove while
                    // iterating would throw ConcurrentModificationException.
                    iterator.remove();
                }
            }

            JSONObject json;
            try {
                // A NullPointerException from the constructor returns before commit, so nothing
                // queued in this call is written.
                json = new JSONObject(saved);
            }
            catch (NullPointerException e) {
                return;
            }

            String serialized = json.toString();
            if (StringUtil.isNotEmpty(serialized)) {
                editor.putString("pref_pushtag_saved_list", serialized);
            }
            else if (preferences.contains("pref_pushtag_saved_list")) {
                editor.remove("pref_pushtag_saved_list");
            }
        }
        else {
            // With no entries, every saved tag is reported as reset to "NONE" and the saved list
            // is deleted outright.
            if (changes != null) {
                Iterator<String> iterator = saved.keySet().iterator();
                while (iterator.hasNext()) {
                    changes.put(iterator.next(), "NONE");
                }
            }

            if (preferences.contains("pref_pushtag_saved_list")) {
                editor.remove("pref_pushtag_saved_list");
            }
        }

        // One commit covers whichever put or remove was queued above.
        editor.commit();
        preferences.getString("pref_pushtag_saved_list", "EMPTY");
    }

    /**
     * Resets every entry to "NONE" in memory only; preferences are not touched.
     */
    public static void resetStatuses(List<Campaign2> entries) {
        if (entries == null) {
            return;
        }
        else {
            Iterator<Campaign2> iterator = entries.iterator();
            while (iterator.hasNext()) {
                iterator.next().selectedValue = "NONE";
            }
        }
    }

    /**
     * Copies every pair of values into the stored unsent list through addUnsentMap. entries only
     * has to be non-null, but values must be non-null because its keys are iterated without a
     * check.
     */
    public static void syncUnsent(Context context, List<Campaign2> entries, Map<String, String> values) {
        if (context != null) {
            if (entries == null) {
                return;
            }
            else {
                HashMap<String, String> unsent = new HashMap<>();
                Iterator<String> iterator = values.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    PushTagManager.findEntry(key, entries);
                    unsent.put(key, values.get(key));
                }

                PushTagManager.addUnsentMap(context, unsent);
            }
        }
    }

    /**
     * Serializes map as a JSON object and commits it under key, or removes the key when the
     * serialized text is empty. Callers pass a non-null context and map. A NullPointerException
     * from the JSONObject constructor makes it return without writing.
     */
    private static void writePrefMap(Context context, Map<String, String> map, String key) {
        SharedPreferences preferences = PreferenceHelper.getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        JSONObject json;
        try {
            json = new JSONObject(map);
        }
        catch (NullPointerException e) {
            return;
        }

        String serialized = json.toString();
        if (StringUtil.isNotEmpty(serialized)) {
            editor.putString(key, serialized);
        }
        else {
            editor.remove(key);
        }

        editor.commit();
        if (key.equals("pref_pushtag_unsent_list")) {
            preferences.getString("pref_pushtag_unsent_list", "EMPTY");
        }
        else {
            preferences.getString("pref_pushtag_saved_list", "EMPTY");
        }
    }

    /**
     * Unlike addUnsentMap, this replaces the whole unsent list with map instead of merging, so
     * keys missing from map are dropped. The callback uses it to store exactly the tags still
     * pending.
     */
    public static void writeUnsentList(Context context, Map<String, String> map) {
        if (context != null && map != null) {
            SharedPreferences preferences = PreferenceHelper.getPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            JSONObject json;
            try {
                json = new JSONObject(map);
            }
            catch (NullPointerException e) {
                return;
            }

            String serialized = json.toString();
            if (StringUtil.isNotEmpty(serialized)) {
                editor.putString("pref_pushtag_unsent_list", serialized);
            }
            else {
                editor.remove("pref_pushtag_unsent_list");
            }

            editor.commit();
            preferences.getString("pref_pushtag_unsent_list", "EMPTY");
        }
    }

    /**
     * Cancels each task whose status is RUNNING through cancelSending and puts its tag name and
     * value into values, so the caller can keep them for a later send. Pending and finished tasks
     * are left alone.
     */
    public final void collectRunningValues(Map<String, String> values) {
        if (this.sendTasks != null && !(this.sendTasks.isEmpty())) {
            Iterator<PushTagTask> iterator = this.sendTasks.iterator();
            while (iterator.hasNext()) {
                PushTagTask task = iterator.next();
                if (task.getStatus() != AsyncTask.Status.RUNNING) {
                    continue;
                }

                task.cancelSending();
                values.put(task.tagName, task.tagValue);
            }
        }
    }

    public final boolean isProgressShowing() {
        if (this.progressDialog == null) {
            return false;
        }

        return this.progressDialog.isShowing();
    }

    /**
     * Parses the settings resource into pushTagList and returns that list, or null when the
     * resource is empty, unparsable or has no push tags. The unsent flag of each tag comes from
     * the stored unsent list, which is read once before parsing.
     */
    public final List<Campaign2> loadPushTagList(Context context) {
        if ((PushTagManager.instance == null) || (context == null)) {
            return null;
        }
        else {
            HashMap<String, String> unsent = new HashMap<>();
            PushTagManager.loadMapFromPrefs(context, unsent, "pref_pushtag_unsent_list");
            // Cleared before parsing, so every null return below leaves the list empty.
            this.pushTagList.clear();
            String settings = (String) ResourceHelper.readRawResource(context, RAW_SETTINGS);
            if (settings.length() > 0) {
                JSONArray pushTags;
                try {
                    pushTags = ((JSONObject) new JSONTokener(settings).nextValue()).getJSONArray("PushTags");
                }
                catch (JSONException e) {
                    return null;
                }

                if (pushTags.length() == 0) {
                    return null;
                }

                // the diagnostic messages below are built but not logged
                int index;
                // Each element is validated step by step and skipped with continue at its first
                // failed check, so one bad tag never stops the others from loading.
                for (index = 0; index < pushTags.length(); ++index) {
                    JSONObject pushTag;
                    try {
                        pushTag = pushTags.getJSONObject(index);
                    }
                    catch (JSONException e) {
                        new StringBuilder("[getPushTagListFromSettings] Push Tag Index [").append(index).append("] does not exist");
                        continue;
                    }

                    String titleValue;
                    try {
                        titleValue = pushTag.getString("TagTitleValue");
                    }
                    catch (JSONException e) {
                        new StringBuilder("[getPushTagListFromSettings] Push Tag Index [").append(index).append("] is not added because TagTitleValue json key does not exist");
                        continue;
                    }

                    if (titleValue.isEmpty()) {
                        new StringBuilder("[getPushTagListFromSettings] Push Tag Index [").append(index).append("] is not added because TagTitleValue is empty");
                        continue;
                    }

                    // Keeps tag keys unique: a later element whose key is already in the list is
                    // skipped, and the first one stays.
                    if (PushTagManager.containsEntry(titleValue, this.pushTagList)) {
                        new StringBuilder("[getPushTagListFromSettings] Push Tag Index [").append(index).append("] is not added because TagTitleValue already exists in Push Tag List. (Duplicate)");
                        continue;
                    }

                    String titleDisplayName;
                    try {
                        titleDisplayName = pushTag.getString("TagTitleDisplayName");
                    }
                    catch (JSONException e) {
                        new StringBuilder("[getPushTagListFromSettings] Push Tag Index [").append(index).append("] is not added because TagTitleDisplayName json key does not exist");
                        continue;
                    }

                    if (titleDisplayName.isEmpty()) {
                        // A blank display name is replaced with a single space instead of
                        // rejecting the tag.
                        titleDisplayName = " ";
                    }

                    JSONArray optionValues;
                    try {
                        optionValues = pushTag.getJSONArray("TagOptionValues");
                    }
                    catch (JSONException e) {
                        new StringBuilder("[getPushTagListFromSettings] Push Tag Index [").append(index).append("] is not added because TagOptionValues json key does not exist");
                        continue;
                    }

                    if (optionValues.length() == 0) {
                        new StringBuilder("[getPushTagListFromSettings] Push Tag Index [").append(index).append("] is not added because TagOptionValues is empty");
                        continue;
                    }

                    JSONArray optionDisplayNames;
                    try {
                        optionDisplayNames = pushTag.getJSONArray("TagOptionDisplayNames");
                    }
                    catch (JSONException e) {
                        new StringBuilder("[getPushTagListFromSettings] Push Tag Index [").append(index).append("] is not added because TagOptionDisplayNames json key does not exist");
                        continue;
                    }

                    if (optionDisplayNames.length() == 0) {
                        new StringBuilder("[getPushTagListFromSettings] Push Tag Index [").append(index).append("] is not added because TagOptionDisplayNames is empty");
                        continue;
                    }

                    ArrayList<KeyValue> options = new ArrayList<>();
                    int optionIndex;
                    // Option values and display names are paired by index, and a value whose index
                    // has no display name is skipped. Example: values [A, NONE, A, ""] with names
                    // [a, n, x, e] give [NONE:n, A:a]. A is added, NONE is moved to the front, the
                    // second A is dropped as a duplicate, and the empty value is skipped.
                    for (optionIndex = 0; optionIndex < optionValues.length(); ++optionIndex) {
                        String optionValue;
                        try {
                            optionValue = optionValues.getString(optionIndex);
                        }
                        catch (JSONException e) {
                            new StringBuilder("[getPushTagListFromSettings] TagOptionValue Index [").append(optionIndex).append("] does not exist");
                            continue;
                        }

                        if (optionValue.isEmpty()) {
                            new StringBuilder("[getPushTagListFromSettings] TagOptionValue Index [").append(optionIndex).append("] is not added in options list because TagOptionValue is empty");
                        }
                        else if (!PushTagManager.containsOption(optionValue, options)) {
                            String optionDisplayName;
                            try {
                                optionDisplayName = optionDisplayNames.getString(optionIndex);
                            }
                            catch (JSONException e) {
                                new StringBuilder("[getPushTagListFromSettings] TagOptionValue Index [").append(optionIndex).append("] is not added in options list because it does not have a corresponding display name");
                                continue;
                            }

                            // the "NONE" option always goes first
                            if (optionValue.equals("NONE") && !(options.isEmpty())) {
                                options.add(0, new KeyValue(optionValue, optionDisplayName));
                            }
                            else {
                                options.add(new KeyValue(optionValue, optionDisplayName));
                            }
                        }
                        else {
                            new StringBuilder("[getPushTagListFromSettings] TagOptionValue Index [").append(optionIndex).append("] is not added in options list because TagOptionValue already exists in Options List. (Duplicate)");
                        }
                    }

                    // A tag offering nothing besides "NONE" gives no real choice, so it is
                    // dropped.
                    if (options.isEmpty() || (options.size() == 1 && options.get(0).key.equals("NONE"))) {
                        new StringBuilder("[getPushTagListFromSettings] Push Tag Index [").append(index).append("] is not added because options list is empty or only option is \"None\".");
                        continue;
                    }

                    // When the settings omit "NONE", it is added at the front with a label from
                    // the string resources, so every kept tag starts with "NONE".
                    if (!options.get(0).key.equals("NONE")) {
                        options.add(0, new KeyValue("NONE", context.getString(ResourceHelper.getResourceId(context, "zclicker_ids_push_tag_option_none", ResourceType.STRING))));
                    }

                    // Each tag starts with "NONE" selected; reconcileSavedList later applies the
                    // saved choices.
                    this.pushTagList.add(new Campaign2(new KeyValue(titleValue, titleDisplayName), options, "NONE", unsent.containsKey(titleValue)));
                    // Stops at the cap even if later elements are valid.
                    if (this.pushTagList.size() == NUM_PUSH_TAGS) {
                        break;
                    }
                }

                return this.pushTagList;
            }
            else {
                return null;
            }
        }
    }

    /**
     * True only when push tags exist, loading them if needed, and markInitialSettingsDone has not
     * yet set the flag.
     */
    public final boolean needsInitialSetup(Context context) {
        if (context == null) {
            return false;
        }

        return (this.hasPendingEntries(context)) && (!PreferenceHelper.getPreferences(context).getBoolean("pref_pushtag_initial_settings_already_set", false));
    }

    /**
     * Cancels the first task whose status is RUNNING through cancelSending and returns its
     * tagType. Any later running tasks keep running. Returns -1 when no task is running.
     */
    public final int getRunningTaskId() {
        List<PushTagTask> runningTasks = this.sendTasks;
        if ((runningTasks != null) && !(runningTasks.isEmpty())) {
            Iterator<PushTagTask> iterator = this.sendTasks.iterator();
            while (iterator.hasNext()) {
                PushTagTask task = iterator.next();
                if (task.getStatus() != AsyncTask.Status.RUNNING) {
                    continue;
                }

                task.cancelSending();
                return task.tagType;
            }
        }

        return -1;
    }

    /**
     * Returns true as soon as one tracked task reports RUNNING. Pending and finished tasks don't
     * count.
     */
    public final boolean hasRunningTasks() {
        List<PushTagTask> runningTasks = this.sendTasks;
        if ((runningTasks != null) && !(runningTasks.isEmpty())) {
            Iterator<PushTagTask> iterator = this.sendTasks.iterator();
            do {
                do {
                    if (!iterator.hasNext()) {
                        return false;
                    }
                }
                while (iterator.next().getStatus() != AsyncTask.Status.RUNNING);

                return true;
            }
            while (true);
        }

        return false;
    }

    /**
     * Loads from the settings only when the list is empty, so a loaded list is not re-read and its
     * in-memory selectedValue changes survive.
     */
    public final boolean hasPendingEntries(Context context) {
        if (context == null) {
            return false;
        }

        if ((this.pushTagList != null) && !(this.pushTagList.isEmpty())) {
            return true;
        }

        this.loadPushTagList(context);
        return (this.pushTagList != null) && !(this.pushTagList.isEmpty());
    }

    /**
     * Sends every tag in the stored unsent list. Without a listener, a new PushTagCallback is made
     * and kept in callback. The callback and this method both read the unsent list, so the
     * callback's expected count matches the tags read here only if nothing writes the list in
     * between.
     */
    public final void sendUnsentTags(Context context, PushTagTask.Callback listener) {
        if (context == null) {
            return;
        }

        if (listener == null) {
            PushTagCallback created = new PushTagCallback(context);
            listener = created;
            this.callback = created;
        }

        HashMap<String, String> unsent = new HashMap<>();
        PushTagManager.loadMapFromPrefs(context, unsent, "pref_pushtag_unsent_list");
        this.startSendTasks(context, listener, unsent);
    }

    /**
     * index counts tags in the map's iteration order and is handed to each task. Tags that
     * startSendTask rejects still use up an index.
     */
    private void startSendTasks(Context context, PushTagTask.Callback listener, Map<String, String> values) {
        if (context == null) {
            return;
        }
        this.sendTasks.clear();

        int index = 0;
        Iterator<String> iterator = values.keySet().iterator();
        while (iterator.hasNext()) {
            String tagName = iterator.next();
            this.startSendTask(context, listener, tagName, values.get(tagName), index);
            ++index;
        }
    }

    /**
     * An empty name or value starts no task, so that tag never reports to the listener; with
     * PushTagCallback this leaves the completed count short of the total. Each accepted task runs
     * on the shared thread pool, so tags send in parallel, and it is recorded in sendTasks for the
     * running checks.
     */
    public final void startSendTask(Context context, PushTagTask.Callback listener, String tagName, String tagValue, int index) {
        if (context != null) {
            if (!(StringUtil.isNotEmpty(tagName))) {
                return;
            }

            if (!(StringUtil.isNotEmpty(tagValue))) {
                return;
            }

            RvsPreferences.getInstance();
            // Whether push is disabled is read once here and fixed in the task when it is created.
            boolean pushDisabled = !RvsPreferences.isPushEnabled(context);
            PushTagTask task = new PushTagTask(context, listener, tagName, tagValue, index, pushDisabled);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[0]);
            this.sendTasks.add(task);
        }
    }

    /**
     * Does nothing unless all three arguments are non-null. An already showing dialog is left in
     * place instead of stacking a second one.
     */
    public final void showProgressDialog(Context context, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        if (context != null && clickListener != null && cancelListener != null) {
            if (this.progressDialog != null && (this.progressDialog.isShowing())) {
                return;
            }

            if (AppEnvironment.isAndroid9OrLater()) {
                this.progressDialog = new ProgressDialog(context, ResourceHelper.getResourceId(context, "zclicker_AlertStyle", ResourceType.STYLE));
                // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, applied to both width and height.
                this.progressDialog.getWindow().setLayout(-2, -2);
            }
            else {
                this.progressDialog = new ProgressDialog(context);
            }

            // Cancelling with the back key or an outside touch goes to cancelListener, while the
            // negative button goes to clickListener.
            this.progressDialog.setCancelable(true);
            this.progressDialog.setCanceledOnTouchOutside(true);
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setMessage(context.getString(ResourceHelper.getResourceId(context, "zclicker_ids_lbl_setting_tags", ResourceType.STRING)));
            this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(ResourceHelper.getResourceId(context, "zclicker_ids_lbl_cancel", ResourceType.STRING)), clickListener);
            this.progressDialog.setOnCancelListener(cancelListener);
            this.progressDialog.show();
        }
    }

    /**
     * Safe to call when no dialog was ever created or it is already hidden.
     */
    public final void dismissProgress() {
        if (this.progressDialog == null) {
            return;
        }

        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    /**
     * Counts the replies from one send run. totalCount is fixed at construction from the stored
     * unsent list, and pendingValues starts as that list. Each reply updates pendingValues and the
     * unsent flag of the matching entry. When completedCount reaches totalCount, the saved list is
     * reconciled and pendingValues replaces the stored unsent list. Example: with three unsent
     * tags where two are sent and one fails, the third reply leaves only the failed tag stored.
     */
    public final class PushTagCallback implements PushTagTask.Callback {
        private Context context;
        private int completedCount;
        public Map<String, String> pendingValues;
        private int totalCount;

        public PushTagCallback(Context context) {
            super();
            this.pendingValues = new HashMap<>();
            this.totalCount = 0;
            this.completedCount = 0;
            PushTagManager.getTag();
            PushTagManager.loadMapFromPrefs(context, this.pendingValues, "pref_pushtag_unsent_list");
            this.totalCount = this.pendingValues.size();
            this.context = context;
        }

        @Override
        public final void onTagFailed(String tagName, String tagValue, int index) {
            PushTagManager.getTag();
            ++this.completedCount;
            // A failed tag is put back, so it remains in the unsent list when the run completes.
            this.pendingValues.put(tagName, tagValue);
            Campaign2 entry = PushTagManager.findEntry(tagName, PushTagManager.getTagList(PushTagManager.this));
            if (entry != null) {
                entry.unsent = true;
            }

            // once every task has reported back, persist the remaining unsent tags
            if (this.completedCount == this.totalCount) {
                // Passing null for changes means reconciliation updates only preferences and
                // entries, with nothing reported back.
                PushTagManager.reconcileSavedList(this.context, PushTagManager.getTagList(PushTagManager.this), null);
                PushTagManager.writeUnsentList(this.context, this.pendingValues);
            }
        }

        @Override
        public final void onTagSent(String tagName, String tagValue, int index) {
            PushTagManager.getTag();
            ++this.completedCount;
            // Removing the sent tag keeps it out of the stored unsent list at the final write.
            this.pendingValues.remove(tagName);
            Campaign2 entry = PushTagManager.findEntry(tagName, PushTagManager.getTagList(PushTagManager.this));
            if (entry != null) {
                entry.unsent = false;
            }

            // Same completion check as onTagFailed. Whichever reply arrives last performs the
            // write.
            if (this.completedCount == this.totalCount) {
                PushTagManager.reconcileSavedList(this.context, PushTagManager.getTagList(PushTagManager.this), null);
                PushTagManager.writeUnsentList(this.context, this.pendingValues);
            }
        }
    }
}
