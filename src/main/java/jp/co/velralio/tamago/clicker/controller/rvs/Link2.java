/*
 * Turns '|'-separated link strings into field maps with keys such as icon, link_url, url, number,
 * text or email_address, plus a link_type string from Link.LinkType. Each public parseX first
 * reads the first segment as an icon name; if that name is not in the accepted icon lists, it
 * reparses the whole string with a fallback that treats the first segment as data, then settles
 * link_type. The constructor picks a parser by type when raw holds a separator, and otherwise
 * keeps raw and an icon chosen by index. getUrl and getIcon prefer params and fall back to raw and
 * icon.
 */
package jp.co.velralio.tamago.clicker.controller.rvs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.model.Link;

public final class Link2 {
    /**
     * The constructor indexes this array by type - 1, so entry order decides each type's icon. The
     * containment checks below match exactly and are case-sensitive, so ' web' or 'Web' counts as
     * unknown.
     */
    public static String[] ALL_ICONS = new String[]{"web", "youtube", "multimedia", "phone", "maps", "twitter", "email", "safari", "frame", "IC_DEFAULT_PLACE", "shopping", "pdf", "sms", "twitter", "facebook", "apple", "google", "safari", "instagram", "video", "music", "icalendar", "vcard"};
    public static String[] CUSTOM_ICONS = new String[]{"custom1", "custom2", "custom3"};
    /**
     * Only these icons go through linkTypeFor in parseWeb; any other icon makes a web link INFO.
     */
    private static String[] INFO_ICONS = new String[]{"web", "shopping", "pdf", "twitter", "facebook", "instagram"};
    /**
     * Only these icons go through linkTypeFor in parseSafari. 'IC_DEFAULT_PLACE', 'video', 'music'
     * and 'safari' still come out EXTERNAL, because linkTypeFor has no case for them.
     */
    private static String[] EXTERNAL_ICONS = new String[]{"safari", "apple", "google", "safari", "icalendar", "vcard", "IC_DEFAULT_PLACE", "video", "music"};
    public int type;
    private String raw;
    private String icon;
    public Map<String, String> params;

    public Link2() {
    }

    /**
     * With a separator, only params is filled: type, raw and icon keep their defaults, so getUrl
     * and getIcon rely on params. Without one, type must lie between 1 and ALL_ICONS.length or the
     * index throws; type 2, for example, gives icon 'youtube'. Type 0 is rejected in both
     * branches.
     */
    public Link2(String raw, int type) throws Exception {
        if (raw != null && raw.contains("|")) {
            if ((type == 0 ? 0 : 1) != 0) {
                // "|"-separated data is parsed according to the link kind
                switch (type) {
                    case LinkTypes.Kind.WEB:
                        this.params = parseWeb(raw);
                        return;
                    case LinkTypes.Kind.YOUTUBE:
                        this.params = parseYoutube(raw);
                        return;
                    case LinkTypes.Kind.MULTIMEDIA:
                        this.params = parseMultimedia(raw);
                        return;
                    case LinkTypes.Kind.PHONE:
                        this.params = parsePhone(raw);
                        return;
                    case LinkTypes.Kind.MAPS:
                        this.params = parseMaps(raw);
                        return;
                    case LinkTypes.Kind.TWITTER:
                        this.params = parseTwitter(raw);
                        return;
                    case LinkTypes.Kind.EMAIL:
                        this.params = parseEmail(raw);
                        return;
                    case LinkTypes.Kind.FRAME:
                        this.params = parseFrame(raw);
                        return;
                    // Any other nonzero type is read as an external link.
                    default:
                        this.params = parseSafari(raw);
                        return;
                }
            } else {
                throw new Exception("invalid link type");
            }
        } else if ((type == 0 ? 0 : 1) == 0) {
            throw new Exception("invalid link type");
        } else {
            this.type = type;
            this.raw = raw;
            this.icon = ALL_ICONS[type - 1];
        }
    }

    private static Map<String, String> buildDefault(String url, String icon) {
        HashMap map = new HashMap();
        String url_val;
        if (url != null) {
            url_val = url.trim();
            url = url_val.isEmpty() ? " " : url_val;
        } else {
            url = " ";
        }

        String link_url_val = url;
        String url_val2 = url;
        map.put("link_url", link_url_val);
        map.put("url", url_val2);
        map.put("icon", icon);
        return map;
    }

    public static boolean hasSeparator(String url) {
        return url != null && url.contains("|");
    }

    public static Map<String, String> parseWeb(String url) {
        Map params = youtubeParams(url, "web");
        String icon = (String) params.get("icon");
        // Custom icons count as known here, so 'custom1|...' keeps the icon-first reading.
        if (icon != null && !Arrays.asList(ALL_ICONS).contains(icon) && !Arrays.asList(CUSTOM_ICONS).contains(icon)) {
            params = webParams(url, "web");
        }

        icon = (String) params.get("icon");
        String link_type = (String) params.get("link_type");
        // A link_type that is already set can only be the EXTERNAL from webParams. Otherwise icons
        // outside INFO_ICONS become INFO. 'twitter' becomes TWITTER rather than the TWEET that
        // linkTypeFor would give, and every other icon goes through linkTypeFor.
        if (link_type == null) {
            String it;
            if (icon == null || !Arrays.asList(INFO_ICONS).contains(icon)) {
                it = Link.LinkType.INFO.toString();
            } else if (!icon.equals("twitter")) {
                it = linkTypeFor(icon);
            } else {
                it = Link.LinkType.TWITTER.toString();
            }

            params.put("link_type", it);
        }

        return params;
    }

    /**
     * Fallback that treats the first segment as data and keeps the caller's default icon; a blank
     * head gives link_url ' '.
     */
    private static Map<String, String> webParams(String url, String icon) {
        HashMap params = new HashMap();
        if (hasSeparator(url)) {
            params.put("icon", icon);
            String first = StringUtil.truncateAt(url, "|");
            if (first.trim().isEmpty()) {
                params.put("link_url", " ");
            } else {
                String rawSub = StringUtil.substringAfter(url, "|");
                String second = StringUtil.truncateAt(rawSub, "|");
                if (StringUtil.isNotEmpty(second) && !Arrays.asList(ALL_ICONS).contains(first) && !Arrays.asList(CUSTOM_ICONS).contains(first)) {
                    params.put("icon", "safari");
                    params.put("link_url", second);
                    params.put("link_type", Link.LinkType.EXTERNAL.toString());
                } else {
                    params.put("link_url", first);
                }
            }

            params.put("url", url.trim());
            return params;
        } else {
            return buildDefault(url, icon);
        }
    }

    /**
     * Custom icons count as unknown here and trigger webParams. link_type is YOUTUBE unless
     * webParams set EXTERNAL, because linkTypeFor('youtube') is also YOUTUBE.
     */
    public static Map<String, String> parseYoutube(String url) {
        Map params = youtubeParams(url, "youtube");
        String icon = (String) params.get("icon");
        if (icon != null && !Arrays.asList(ALL_ICONS).contains(icon)) {
            params = webParams(url, "youtube");
        }

        icon = (String) params.get("icon");
        String link_type = (String) params.get("link_type");
        if (link_type == null) {
            String it = Link.LinkType.YOUTUBE.toString();
            if (icon != null && icon.equals("youtube")) {
                it = linkTypeFor(icon);
            }

            params.put("link_type", it);
        }

        return params;
    }

    private static Map<String, String> youtubeParams(String url, String icon) {
        HashMap params = new HashMap();
        if (hasSeparator(url)) {
            params.put("icon", StringUtil.truncateAt(url, "|"));
            String second = StringUtil.substringAfter(url, "|");
            String third = StringUtil.truncateAt(second, "|");
            params.put("link_url", second.trim().isEmpty() ? " " : third);
            params.put("url", url.trim());
            return params;
        } else {
            return buildDefault(url, icon);
        }
    }

    /**
     * Custom icons are accepted. link_type is MULTIMEDIA unless webParams set EXTERNAL.
     */
    public static Map<String, String> parseMultimedia(String url) {
        Map params = youtubeParams(url, "multimedia");
        String icon = (String) params.get("icon");
        if (icon != null && !Arrays.asList(ALL_ICONS).contains(icon) && !Arrays.asList(CUSTOM_ICONS).contains(icon)) {
            params = webParams(url, "multimedia");
        }

        icon = (String) params.get("icon");
        String link_type = (String) params.get("link_type");
        if (link_type == null) {
            String it = Link.LinkType.MULTIMEDIA.toString();
            if (icon != null && icon.equals("multimedia")) {
                it = linkTypeFor(icon);
            }

            params.put("link_type", it);
        }

        return params;
    }

    /**
     * Fallback for parsePhone. The head is the number, everything after the first '|' goes through
     * replaceCaretWithNewline into text, and the icon is forced to 'sms'. For '0312|hi' this gives
     * number '0312' and link_url '0312|hi'.
     */
    private static Map<String, String> multimediaParams(String url, String icon) {
        HashMap params = new HashMap();
        if (hasSeparator(url)) {
            params.put("icon", "sms");
            params.put("number", StringUtil.truncateAt(url, "|"));
            params.put("text", StringUtil.replaceCaretWithNewline(StringUtil.substringAfter(url, "|")));
            params.put("link_url", url.trim());
            params.put("url", url.trim());
            return params;
        } else {
            Map result = buildDefault(url, icon);
            result.put("number", StringUtil.truncateAt(url, "|"));
            return result;
        }
    }

    /**
     * link_type is always overwritten: SMS when a text key exists, otherwise PHONE. 'phone|0312'
     * gives PHONE and 'phone|0312|hi' gives SMS. '0312|hi' reparses through multimediaParams and
     * also gives SMS.
     */
    public static Map<String, String> parsePhone(String phone) {
        Map params = phoneParams(phone, "phone");
        String icon = (String) params.get("icon");
        if (icon != null && !Arrays.asList(ALL_ICONS).contains(icon)) {
            params = multimediaParams(phone, "phone");
        }

        String it = Link.LinkType.PHONE.toString();
        if (params.containsKey("text")) {
            it = Link.LinkType.SMS.toString();
        }

        params.put("link_type", it);
        return params;
    }

    /**
     * text is stored only when a third segment exists. link_url is the trimmed rest after the
     * icon, text included, not just the number.
     */
    private static Map<String, String> phoneParams(String url, String icon) {
        HashMap params = new HashMap();
        if (hasSeparator(url)) {
            params.put("icon", StringUtil.truncateAt(url, "|"));
            String second = StringUtil.substringAfter(url, "|");
            params.put("number", StringUtil.truncateAt(second, "|"));
            if (hasSeparator(second)) {
                params.put("text", StringUtil.replaceCaretWithNewline(StringUtil.substringAfter(second, "|")));
            }
            params.put("link_url", second.trim().isEmpty() ? " " : second.trim());
            params.put("url", url.trim());
            return params;
        } else {
            Map result = buildDefault(url, icon);
            result.put("number", StringUtil.truncateAt(url, "|"));
            return result;
        }
    }

    /**
     * Custom icons trigger webParams. link_type is MAP unless webParams set EXTERNAL, because
     * linkTypeFor('maps') is MAP.
     */
    public static Map<String, String> parseMaps(String url) {
        Map params = youtubeParams(url, "maps");
        String icon = (String) params.get("icon");
        if (icon != null && !Arrays.asList(ALL_ICONS).contains(icon)) {
            params = webParams(url, "maps");
        }

        icon = (String) params.get("icon");
        String link_type = (String) params.get("link_type");
        if (link_type == null) {
            String it = Link.LinkType.MAP.toString();
            if (icon != null && icon.equals("maps")) {
                it = linkTypeFor(icon);
            }

            params.put("link_type", it);
        }

        return params;
    }

    /**
     * Fallback for parseTwitter. The head becomes tweet_link, the rest goes through
     * replaceCaretWithNewline into text, and the icon is forced to 'twitter'. Without a separator,
     * tweet_link and text are empty strings rather than absent.
     */
    private static Map<String, String> mapsParams(String url, String icon) {
        HashMap params = new HashMap();
        if (hasSeparator(url)) {
            params.put("icon", "twitter");
            params.put("tweet_link", StringUtil.truncateAt(url, "|"));
            params.put("text", StringUtil.replaceCaretWithNewline(StringUtil.substringAfter(url, "|")));
            params.put("link_url", url.trim());
            params.put("url", url.trim());
            return params;
        } else {
            Map result = buildDefault(url, icon);
            result.put("tweet_link", "");
            result.put("text", "");
            return result;
        }
    }

    /**
     * link_type always ends up TWEET, because linkTypeFor('twitter') is TWEET as well. parseWeb,
     * by contrast, labels a twitter icon TWITTER.
     */
    public static Map<String, String> parseTwitter(String url) {
        Map params = twitterParams(url, "twitter");
        String icon = (String) params.get("icon");
        if (icon != null && !Arrays.asList(ALL_ICONS).contains(icon)) {
            params = mapsParams(url, "twitter");
        }

        icon = (String) params.get("icon");
        String it = Link.LinkType.TWEET.toString();
        if (icon != null && icon.equals("twitter")) {
            it = linkTypeFor(icon);
        }

        params.put("link_type", it);
        return params;
    }

    private static Map<String, String> twitterParams(String url, String icon) {
        HashMap params = new HashMap();
        if (hasSeparator(url)) {
            params.put("icon", StringUtil.truncateAt(url, "|"));
            String second = StringUtil.substringAfter(url, "|");
            params.put("tweet_link", StringUtil.truncateAt(second, "|"));
            params.put("text", StringUtil.replaceCaretWithNewline(StringUtil.substringAfter(second, "|")));
            params.put("link_url", second.trim().isEmpty() ? " " : second.trim());
            params.put("url", url.trim());
            return params;
        } else {
            Map result = buildDefault(url, icon);
            result.put("tweet_link", "");
            result.put("text", "");
            return result;
        }
    }

    /**
     * link_type is always EMAIL, because linkTypeFor('email') is EMAIL. A head that is not a known
     * icon, custom icons included, switches to emailParams, which reads the head as the address.
     */
    public static Map<String, String> parseEmail(String email_address) {
        Map params = parseEmailFields(email_address);
        String icon = (String) params.get("icon");
        if (icon != null && !Arrays.asList(ALL_ICONS).contains(icon)) {
            params = emailParams(email_address, "email");
        }

        icon = (String) params.get("icon");
        String it = Link.LinkType.EMAIL.toString();
        if (icon != null && icon.equals("email")) {
            it = linkTypeFor(icon);
        }

        params.put("link_type", it);
        return params;
    }

    private static Map<String, String> emailParams(String url, String icon) {
        HashMap params = new HashMap();
        if (hasSeparator(url)) {
            params.put("icon", "email");
            params.put("email_address", StringUtil.truncateAt(url, "|"));
            String second = StringUtil.substringAfter(url, "|");
            params.put("email_subject", StringUtil.truncateAt(second, "|"));
            params.put("text", StringUtil.replaceCaretWithNewline(StringUtil.substringAfter(second, "|")));
            params.put("link_url", url.trim());
            params.put("url", url.trim());
            return params;
        } else {
            Map result = buildDefault(url, icon);
            result.put("email_address", StringUtil.truncateAt(url, "|"));
            result.put("email_subject", "");
            result.put("text", "");
            return result;
        }
    }

    /**
     * Custom icons are accepted. Unless webParams set link_type, EXTERNAL_ICONS go through
     * linkTypeFor, so 'apple' gives APPSTORE and 'google' gives PLAYSTORE; any other icon, 'web'
     * included, becomes EXTERNAL.
     */
    public static Map<String, String> parseSafari(String url) {
        Map params = youtubeParams(url, "safari");
        String icon = (String) params.get("icon");
        if (icon != null && !Arrays.asList(ALL_ICONS).contains(icon) && !Arrays.asList(CUSTOM_ICONS).contains(icon)) {
            params = webParams(url, "safari");
        }

        icon = (String) params.get("icon");
        String it = (String) params.get("link_type");
        if (it == null) {
            String it_val = Link.LinkType.EXTERNAL.toString();
            if (icon != null && Arrays.asList(EXTERNAL_ICONS).contains(icon)) {
                it = linkTypeFor(icon);
            } else {
                it = it_val;
            }

            params.put("link_type", it);
        }

        return params;
    }

    /**
     * Reads the string exactly as youtubeParams does; parseFrame uses it as its icon-first parser.
     */
    private static Map<String, String> safariParams(String url, String icon) {
        HashMap params = new HashMap();
        if (hasSeparator(url)) {
            params.put("icon", StringUtil.truncateAt(url, "|"));
            String second = StringUtil.substringAfter(url, "|");
            String third = StringUtil.truncateAt(second, "|");
            params.put("link_url", second.trim().isEmpty() ? " " : third);
            params.put("url", url.trim());
            return params;
        } else {
            return buildDefault(url, icon);
        }
    }

    /**
     * Custom icons trigger webParams. link_type is CAMERA unless webParams set EXTERNAL, because
     * linkTypeFor('frame') is CAMERA.
     */
    public static Map<String, String> parseFrame(String url) {
        Map params = safariParams(url, "frame");
        String icon = (String) params.get("icon");
        if (icon != null && !Arrays.asList(ALL_ICONS).contains(icon)) {
            params = webParams(url, "frame");
        }

        icon = (String) params.get("icon");
        String it = (String) params.get("link_type");
        if (it == null) {
            it = Link.LinkType.CAMERA.toString();
            if (icon != null && icon.equals("frame")) {
                it = linkTypeFor(icon);
            }

            params.put("link_type", it);
        }

        return params;
    }

    public static boolean hasQuery(String url) {
        return url != null && url.contains("?");
    }

    /**
     * 'a?b=1' gives main_url 'a' and params '?b=1'; the '?' is put back at the front of params.
     */
    public static Map<String, String> splitQuery(String path) {
        HashMap params = new HashMap();
        params.put("main_url", StringUtil.truncateAt(path, "?"));
        params.put("params", "?" + StringUtil.substringAfter(path, "?"));
        return params;
    }

    private static Map<String, String> parseEmailFields(String url) {
        HashMap map = new HashMap();
        if (hasSeparator(url)) {
            map.put("icon", StringUtil.truncateAt(url, "|"));
            String second = StringUtil.substringAfter(url, "|");
            map.put("email_address", StringUtil.truncateAt(second, "|"));
            String third = StringUtil.substringAfter(second, "|");
            map.put("email_subject", StringUtil.truncateAt(third, "|"));
            map.put("text", StringUtil.replaceCaretWithNewline(StringUtil.substringAfter(third, "|")));
            String url_val = second.trim().isEmpty() ? " " : second.trim();
            map.put("link_url", url_val);
            map.put("url", url.trim());
            return map;
        } else {
            Map res = buildDefault(url, "email");
            res.put("email_address", StringUtil.truncateAt(url, "|"));
            res.put("email_subject", "");
            res.put("text", "");
            return res;
        }
    }

    /**
     * icon must be non-null, since equals is called on it; every caller checks for null first.
     * Names without a case map to EXTERNAL, and 'twitter' maps to TWEET, never to TWITTER.
     */
    public static String linkTypeFor(String icon) {
        return (icon.equals("web") ? Link.LinkType.INFO
                : icon.equals("youtube") ? Link.LinkType.YOUTUBE
                : icon.equals("multimedia") ? Link.LinkType.MULTIMEDIA
                : icon.equals("phone") ? Link.LinkType.PHONE
                : icon.equals("maps") ? Link.LinkType.MAP
                : icon.equals("twitter") ? Link.LinkType.TWEET
                : icon.equals("email") ? Link.LinkType.EMAIL
                : icon.equals("shopping") ? Link.LinkType.SHOPPING
                : icon.equals("pdf") ? Link.LinkType.PDF
                : icon.equals("facebook") ? Link.LinkType.FACEBOOK
                : icon.equals("sms") ? Link.LinkType.SMS
                : icon.equals("apple") ? Link.LinkType.APPSTORE
                : icon.equals("google") ? Link.LinkType.PLAYSTORE
                : icon.equals("instagram") ? Link.LinkType.INSTAGRAM
                : icon.equals("frame") ? Link.LinkType.CAMERA
                : icon.equals("icalendar") ? Link.LinkType.CALENDAR
                : icon.equals("vcard") ? Link.LinkType.CONTACT : Link.LinkType.EXTERNAL)
                .toString();
    }

    /**
     * With params, link_url wins whenever the key is present, even with a null value, and url is
     * used only otherwise.
     */
    public final String getUrl() {
        String url = this.raw;
        if (this.params != null) {
            url = this.params.containsKey("link_url") ? this.params.get("link_url") : this.params.get("url");
        }

        return url;
    }

    /**
     * Reads the icon from params when they exist, because the constructor's separator branch never
     * sets the icon field.
     */
    public final String getIcon() {
        return params == null ? this.icon : this.params.get("icon");
    }
}
