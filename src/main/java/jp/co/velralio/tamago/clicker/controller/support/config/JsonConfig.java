/*
 * Reads one typed value by key from JSON object text, parsing the whole text again on every call
 * rather than keeping a parsed object. Each getter starts from a caller default, or an empty list,
 * and keeps it when the text is empty, when parsing throws a JSONException, or when the key is
 * absent. The numeric getters then apply caller bounds in two different ways: getFloat falls back
 * to the default while getInt clamps. The list getter passes each non-empty element through
 * UrlUtils.normalizeUrl.
 */
package jp.co.velralio.tamago.clicker.controller.support.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.url.UrlUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class JsonConfig {
  private static final String TAG = "a";

  private JsonConfig() {}

  private static Map<String, String> stringCache = new HashMap<>();
  private static Map<String, Float> floatCache = new HashMap<>();
  private static Map<String, Integer> intCache = new HashMap<>();
  private static Map<String, Boolean> booleanCache = new HashMap<>();
  private static Map<String, List<String>> listCache = new HashMap<>();

  /**
   * A value outside [pMin, pMax] is replaced by the default, not clamped. For example, with min 0,
   * max 1 and a stored 1.5, the caller gets pDefaultValue back.
   */
  public static float getFloat(String pJson, String pKey, float pDefaultValue, float pMin, float pMax) {
    float value = pDefaultValue;
    if (StringUtil.isNotEmpty(pJson)) {
      try {
        JSONObject jsonObject = (JSONObject) new JSONTokener(pJson).nextValue();
        if (jsonObject != null && jsonObject.has(pKey)) {
          // getDouble is narrowed to float, so the range check runs on the float value.
          value = (float) jsonObject.getDouble(pKey);
        }
      } catch (JSONException e) {
        e.getLocalizedMessage();
      }
    }

    // 範囲内チェック
    return (value < pMin || value > pMax) ? pDefaultValue : value;
  }

  /**
   * The result is clamped into [pMin, pMax], and this applies even to the default. For example,
   * with min 0, max 10 a stored 15 becomes 10, and a default of -1 with no key becomes 0.
   */
  public static int getInt(String pJson, String pKey, int pDefaultValue, int pMin, int pMax) {
    int value = pDefaultValue;
    if (StringUtil.isNotEmpty(pJson)) {
      try {
        JSONObject jsonObject = (JSONObject) new JSONTokener(pJson).nextValue();
        if (jsonObject != null && jsonObject.has(pKey)) {
          value = jsonObject.getInt(pKey);
        }
      } catch (JSONException e) {
        e.getLocalizedMessage();
      }
    }

    // 範囲内に丸める
    value = value < pMin ? pMin : (value > pMax ? pMax : value);

    return value;
  }

  /**
   * Blank results fall back to the default. For example, a stored value of "   " returns
   * pDefaultValue, which may itself be null or blank.
   */
  public static String getString(String pJson, String pKey, String pDefaultValue) {
    String value = pDefaultValue;
    if (StringUtil.isNotEmpty(pJson)) {
      try {
        JSONObject jsonObject = (JSONObject) new JSONTokener(pJson).nextValue();
        if (jsonObject != null && jsonObject.has(pKey)) {
          value = jsonObject.getString(pKey);
        }
      } catch (JSONException e) {
        e.getLocalizedMessage();
      }
    }

    return (value != null && !value.trim().isEmpty()) ? value : pDefaultValue;
  }

  /**
   * Never returns null. Empty elements are skipped, so ["a", "", "b"] yields two normalized
   * entries. If reading the array throws partway through, the entries added before the failure are
   * kept.
   */
  public static List<String> getStringList(String pJson, String pKey) {
    List<String> value = new ArrayList<>();

    if (StringUtil.isNotEmpty(pJson)) {
      try {
        JSONObject jsonObject = (JSONObject) new JSONTokener(pJson).nextValue();
        if (jsonObject != null && jsonObject.has(pKey)) {
          JSONArray array = jsonObject.getJSONArray(pKey);
          for (int i = 0; i < array.length(); i++) {
            String url = array.getString(i);
            if (StringUtil.isNotEmpty(url)) {
              value.add(UrlUtils.normalizeUrl(url));
            }
          }
        }
      } catch (JSONException e) {
        e.getLocalizedMessage();
      }
    }

    return value;
  }

  /**
   * No range or blank handling here; the parsed boolean or the default is returned as is.
   */
  public static boolean getBoolean(String pJson, String pKey, boolean pDefaultValue) {
    boolean value = pDefaultValue;

    if (StringUtil.isNotEmpty(pJson)) {
      try {
        JSONObject jsonObject = (JSONObject) new JSONTokener(pJson).nextValue();
        if (jsonObject != null && jsonObject.has(pKey)) {
          value = jsonObject.getBoolean(pKey);
        }
      } catch (JSONException e) {
        e.getLocalizedMessage();
      }
    }

    return value;
  }
}
