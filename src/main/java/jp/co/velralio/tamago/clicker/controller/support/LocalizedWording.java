package jp.co.velralio.tamago.clicker.controller.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wording is used in the app which supports multi languages.
 *
 */
public final class LocalizedWording {

    /**
     * Log tag
     *
     */
    private static final String TAG = "a";

    /**
     * LocalizedWording instance
     *
     */
    private static LocalizedWording instance;

    /**
     * Chinese Simplified regions
     *
     */
    private static final List<String> chineseRegions = Arrays.asList("CN", "SG", "HANS");

    /**
     * Supported languages
     *
     */
    private static final List<String> supportedLanguages;

    /**
     * Enabled or not
     *
     */
    public boolean enabled = false;

    static {
        // Supported codes are every two-letter ISO 639 language code in upper case, plus the
        // Chinese script and region tags below. Three-letter codes are left out.
        List<String> langList = new ArrayList<String>();
        for (String lang : Locale.getISOLanguages()) {
            if (2 == lang.length()) {
                langList.add(lang.toUpperCase(Locale.ROOT));
            }
        }
        langList.add("ZH-HANS");
        langList.add("ZH-HANT");
        langList.add("ZH-CN");
        langList.add("ZH-HK");
        langList.add("ZH-MO");
        langList.add("ZH-SG");
        langList.add("ZH-TW");
        supportedLanguages = langList;
    }

    /**
     * Constructor
     *
     */
    private LocalizedWording() {
        // Nothing to do
    }

    /**
     * Get current language
     *
     * @return Language code
     */
    public static String getCurrentLanguage() {
        // Set current locale
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage().toUpperCase(locale);

        // SIMPLIFIED_CHINESE is zh_CN and TRADITIONAL_CHINESE is zh_TW. Other zh locales are
        // mapped by country, e.g. zh_SG gives ZH-HANS and zh_HK gives ZH-HANT.
        if (locale.equals(Locale.SIMPLIFIED_CHINESE)) {
            lang = "ZH-HANS";
        } else if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
            lang = "ZH-HANT";
        } else if (locale.toString().startsWith("zh")) {
            // Chinese Simplified regions
            String region = locale.getCountry().toUpperCase();
            // Other regions set Chinese Traditional
            lang = chineseRegions.contains(region) ? "ZH-HANS" : "ZH-HANT";
        } else if (lang.equals("IW")) {
            lang = "HE";
        } else if (lang.equals("IN")) {
            lang = "ID";
        } else if (lang.equals("JI")) {
            lang = "YI";
        }
        return lang;
    }

    /**
     * Get first valid language from localized wording
     *
     * @param wording Localized wording
     *
     * @return first language
     */
    public static String getFirstValidLanguage(String wording) {
        // Returns null when wording is null or is not in the tagged format accepted by
        // parseWording.
        String ret = null;
        if (wording == null) {
            return ret;
        }

        Map<String, String> wordingMap = new HashMap<String, String>();
        if (parseWording(wording, wordingMap) == false) {
            return ret;
        }
        ret = wordingMap.get("FIRST_VALID_LANG");

        return ret;
    }

    /**
     * Return if localized wording has specified language
     *
     * @param lang Language code
     * @param wording Localized wording
     *
     * @return If true, contains language
     */
    public static boolean hasLanguage(String lang, String wording) {
        boolean result = false;
        if (wording == null || lang == null || wording.isEmpty() || lang.isEmpty()) {
            return result;
        }

        Map<String, String> wordingMap = new HashMap<String, String>();
        if (parseWording(wording, wordingMap) == false) {
            return result;
        }

        // Map keys are upper case, so lang must be passed upper case, e.g. "EN", to match.
        return wordingMap.keySet().contains(lang);
    }

    /**
     * Parse wording
     *
     * @param wording Wording
     * @param wordingMap out parameter extracted language-wording map
     *
     * @return If valid languages exist, true.
     */
    private static boolean parseWording(String wording, Map<String, String> wordingMap) {
        // Expects "[[EN]]Hello|[[JA]]...": each piece must start with a supported language tag, or
        // the map is cleared and false is returned. When a language repeats, its first text is
        // kept.
        if (wording == null) {
            return false;
        }

        boolean hasLangs = false;
        String lang = null;
        boolean isFirstValidLang = true;
        // Split wording
        for (String str : wording.split("\\|\\[\\[")) {
            if (!hasLangs) {
                hasLangs = true;
            } else {
                // Splitting removed "|[[" from every piece after the first, so "[[" is restored
                // before matching the tag.
                str = "[[".concat(str);
            }
            // Find language
            Matcher m = Pattern.compile("^\\[\\[([A-Za-z\\-]+)\\]\\]").matcher(str);
            if (m.find()) {
                lang = m.group(1).toUpperCase(Locale.ROOT);
                str = str.substring(m.group(0).length());
            } else {
                // Ignore invalid format
                wordingMap.clear();
                return false;
            }
            // Check valid language
            if (!supportedLanguages.contains(lang)) {
                // Ignore invalid language
                wordingMap.clear();
                return false;
            }
            // Set language-wording map
            if (!wordingMap.containsKey(lang)) {
                wordingMap.put(lang, str);
                if (isFirstValidLang) {
                    // Remember the first language and its wording
                    wordingMap.put("FIRST_VALID_LANG", lang);
                    wordingMap.put("FIRST_LOCALIZED_WORDING", str);
                    isFirstValidLang = false;
                }
            }
        }
        // Reached only when every piece had a supported tag. split always yields at least one
        // piece, so this is true here.
        return hasLangs;
    }

    /**
     * Get specific language localized wording
     *
     * @param wording Localized wording
     *
     * @return Wording support multi languages
     */
    public static String localize(String wording) {
        // Null or untagged wording is returned unchanged. For example, "[[EN]]Hi|[[JA]]..." under
        // a French locale falls back to the first text, "Hi".
        HashMap<String, String> wordingMap = new HashMap<String, String>();
        if (parseWording(wording, wordingMap) == false) {
            return wording;
        }

        String currentLoweredLang = getCurrentLanguage();

        if (!wordingMap.containsKey(currentLoweredLang)) {
            currentLoweredLang = "FIRST_LOCALIZED_WORDING";
        }

        return wordingMap.get(currentLoweredLang);
    }

    /**
     * Get instance
     *
     * @return LocalizedWording instance
     */
    public static LocalizedWording getInstance() {
        if (instance == null) {
            instance = new LocalizedWording();
        }
        return instance;
    }
}
