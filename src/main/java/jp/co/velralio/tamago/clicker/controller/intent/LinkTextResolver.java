/*
 * Fills text templates before a link is opened. Bracketed tags saved in preferences are swapped
 * for their stored values. The fixed placeholders [uiid], [gpscapture], [longitude], [latitude],
 * [accuracy], [lang] and [dvtk] are swapped for the device UUID, the coordinates, the language and
 * the push client id. resolveLinkPlaceholders takes coordinates from the location captured for the
 * link's page, while resolveLocationPlaceholders takes them from the last device location; both
 * route every substitution through replaceIgnoreCase. computeLinkFlags separately summarizes a
 * list of links and writes each link's nearby flag from its distance to a captured location.
 */
package jp.co.velralio.tamago.clicker.controller.intent;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.store.PageCaptureLocationStore;
import jp.co.velralio.tamago.clicker.controller.support.LocalizedWording;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.support.config.PreferenceHelper;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.NearInfo;
import jp.co.velralio.tamago.clicker.model.PageCaptureLocation;
import jp.co.velralio.tamago.clicker.sdk.PushSdk;
import jp.co.velralio.tamago.clicker.view.activity.ClickerBaseActivity;

public final class LinkTextResolver {
	
	private static final String TAG = "b";

	/**
	 * Holds only static methods, so the private constructor keeps the class from being
	 * instantiated.
	 */
	private LinkTextResolver() {
	}

	public static String replaceUserTags(Context context,
			String rawText) {
		// A null rawText is treated as empty, so every return from this method gives a non-null
		// string.
		String result = (rawText != null) ? rawText : "";

		if (context == null && rawText == null) {
			return result;
		}
		
		SharedPreferences prefs = PreferenceHelper.getPreferences(context);
		
		if (prefs == null) {
			return result;
		}
		
		// The saved list is a JSON object mapping tag names to values. With the empty default the
		// JSONObject constructor throws, the catch below swallows it, and the text comes back
		// unchanged.
		String jsonStr = prefs.getString("pref_pushtag_saved_list", "");
		
		try {
			JSONObject jo = new JSONObject(jsonStr);
			
			Iterator<String> iterator = jo.keys();
			while(iterator.hasNext()) {
				String tag  = iterator.next();
				String name = (String) jo.get(tag);
				
				// Keys are stored bare and wrapped in brackets here, and String.replace matches
				// case-sensitively. With {"city":"Osaka"}, "Hi [city]" becomes "Hi Osaka", while
				// "[City]" is left alone.
				tag = String.format("[%s]", tag);
				
				// The stored value NONE removes the tag instead of inserting that word.
				if("NONE".equals(name)) {
					result = result.replace(tag, "");
				} else {
					result = result.replace(tag, name);
				}
			}
			
		} catch (JSONException e) {
		}
		
		return result;
	}

	public static String resolveLinkText(Context context, Link link) {
		// Only an Activity context is accepted; any other context, or a null link, gives null.
		if (context == null || !(context instanceof Activity) || link == null) {
			return null;
		}

		return resolveLinkPlaceholders(context, link, link.url);
	}

	public static String resolveLinkPlaceholders(Context context, Link link, String rawText) {
		if (context == null || !(context instanceof Activity) || link == null || rawText == null) {
			return null;
		}

		// Coordinates come from the location captured for this link's page, not from the device's
		// current fix.
		PageCaptureLocation location = PageCaptureLocationStore.findByPageId(context, link.pageId);

		UUID tmpUuid = BookmarkClicker.getUuid();
		String uuid = "";
		if(null != tmpUuid) {
			uuid = tmpUuid.toString();
		}


		String gpscapture = "";
		String longitude = "";
		String latitude = "";
		String accuracy = "";
		// The four location values stay empty, and their placeholders are erased, unless a
		// captured location exists with a non-negative altitude; [accuracy] is filled from
		// formatAltitude.
		if(location != null && location.altitude >= 0){
			longitude = location.formatLongitude();
			latitude = location.formatLatitude();
			accuracy = location.formatAltitude();
			gpscapture = location.toString();
		}

		// If the link title has no wording in the current language, [lang] uses the first language
		// the title does have; when none is valid, the current language stays.
		String lang = LocalizedWording.getCurrentLanguage();
		if (!LocalizedWording.hasLanguage(lang, link.title)) {
			String validLang = LocalizedWording.getFirstValidLanguage(link.title);
			if (validLang != null) {
				lang = validLang;
			}
		}

		PushSdk.getInstance();
		// A missing or empty push client id becomes an empty string, so [dvtk] is erased instead
		// of left in place.
		String dvtk = PushSdk.getClientId();
		if (StringUtil.isNotEmpty(dvtk)) {
		} else {
			dvtk = "";
		}

		// Substitutions run in this fixed order on the result so far, so a value inserted early
		// that itself contains a later placeholder is replaced too.
		rawText = replaceIgnoreCase(rawText, uuid,
				"[uiid]");

		rawText = replaceIgnoreCase(rawText, gpscapture,
				"[gpscapture]");

		rawText = replaceIgnoreCase(rawText, longitude,
				"[longitude]");

		rawText = replaceIgnoreCase(rawText, latitude, "[latitude]");

		rawText = replaceIgnoreCase(rawText, accuracy, "[accuracy]");

		rawText = replaceIgnoreCase(rawText, lang, "[lang]");

		rawText = replaceIgnoreCase(rawText, dvtk, "[dvtk]");

		return rawText;
	}

	public static String resolveLocationPlaceholders(String rawText) {
		// Returns null when StringUtil.isNotEmpty rejects the text, whereas
		// resolveLinkPlaceholders only requires a non-null text.
		if (! StringUtil.isNotEmpty(rawText)){
			return null;
		}
		
		Location loc = ClickerBaseActivity.getLastLocation();
		String gpscapture = "";
		String longitude = "";
		String latitude = "";
		String accuracy = "";
		// Here coordinates come from the last device location. [gpscapture] is built as
		// latitude,longitude,accuracy from the same three strings, and a null fix or negative
		// accuracy leaves all four empty.
		if(loc != null && loc.getAccuracy() >= 0) {
			longitude = ClickerBaseActivity.getLongitudeString();
			latitude = ClickerBaseActivity.getLatitudeString();
			accuracy = ClickerBaseActivity.getAccuracyString();
			gpscapture = String.format("%s,%s,%s", latitude, longitude, accuracy);
		}

		UUID tmpUuid = BookmarkClicker.getUuid();
		String uuid = "";
		if(null != tmpUuid) {
			uuid = tmpUuid.toString();
		}
		
		// [lang] is the current language with no fallback, since there is no link title to check.
		String lang = LocalizedWording.getCurrentLanguage();

		PushSdk.getInstance();
		String dvtk = PushSdk.getClientId();
		if (StringUtil.isNotEmpty(dvtk)) {
		} else {
			dvtk = "";
		}
		
		rawText = replaceIgnoreCase(rawText, uuid, "[uiid]");
		
		rawText = replaceIgnoreCase(rawText, gpscapture, "[gpscapture]");

		rawText = replaceIgnoreCase(rawText, longitude, "[longitude]");

		rawText = replaceIgnoreCase(rawText, latitude, "[latitude]");

		rawText = replaceIgnoreCase(rawText, accuracy, "[accuracy]");

		rawText = replaceIgnoreCase(rawText, lang, "[lang]");
		
		rawText = replaceIgnoreCase(rawText, dvtk, "[dvtk]");

		return rawText;
	}

	public static boolean containsPlaceholder(String text, String tagName) {
		// Matching is exact and case-sensitive, unlike replaceIgnoreCase, and text must be
		// non-null.
		String pat = String.format("[%s]", tagName);
		return text.contains(pat);
	}

	// Replaces every occurrence of ptn in src with dst, ignoring case when searching.
	public static String replaceIgnoreCase(String src, String dst,
			String ptn) {
		String srcStr = src;

		// A null in any argument returns src as is.
		if (src == null || dst == null || ptn == null) {
			return srcStr;
		}

		// The quick exit compares the lowercased source against ptn as passed; the patterns used
		// in this class are already lowercase.
		String temp = src.toLowerCase(Locale.getDefault());
		String ptnmemo = ptn;
		if (!temp.contains(ptnmemo)) {
			return srcStr;
		}

		String strmm = srcStr;


		int index = 0;
		while (index >= 0) {
			ptnmemo = ptn.toLowerCase(Locale.getDefault());
			temp = strmm.toLowerCase(Locale.getDefault());
			index = temp.indexOf(ptnmemo, index);
			int patidx = index + ptnmemo.length();
			// The next search resumes just past the inserted dst, so a dst containing ptn is not
			// rescanned. For src "A[LANG]b", dst "ja" and ptn "[lang]": index 1, patidx 7, result
			// "Ajab"; the next search starts at 3 and finds nothing.
			int repidx = index + dst.length();			
			if(index != -1){
				String bfval = strmm.substring(0,index);
				String pmval = strmm.substring(patidx, strmm.length());
				strmm = bfval + dst + pmval;
				// continue searching after the inserted replacement
				index = repidx;
			} else {
				break;
			}
		}

		return strmm;
	}

	// Returns {any marked, any flagged, any flagged or marked, any nearby}; also updates each link's nearby flag.
	public static boolean[] computeLinkFlags(List<Link> links, PageCaptureLocation loc) {
		// A null list yields all four flags false and touches no link.
		boolean[] flags = {false, false, false, false};
		if (links == null) {
			return flags;
		}

		boolean hasMarked = false, hasFlagged = false, hasFlaggedOrMarked = false, hasNearby = false;
		for (Link link : links) {

			if (!hasFlagged && link.isFlagged()) {
				hasFlagged = true;
			}

			if (!hasMarked && link.isMarked()) {
				hasMarked = true;
			}

			boolean flaggedOrMarked = link.isFlagged() || link.isMarked();
			if (!hasFlaggedOrMarked && flaggedOrMarked) {
				hasFlaggedOrMarked = true;
			}

			boolean nearby = false;
			NearInfo nearInfo = link.nearInfo;
			// Location.distanceBetween gives meters, and a link counts as nearby within
			// nearInfo.accuracy. Every link's nearby flag is overwritten, becoming false when loc is
			// null.
			if (loc != null && nearInfo != null && nearInfo.isValid()) {
				double tX = loc.latitude;
				double tY = loc.longitude;
				double nX = nearInfo.latitude;
				double nY = nearInfo.longitude;
				float[] distanceResult = new float[1];
				Location.distanceBetween(tX, tY, nX, nY, distanceResult);
				if (distanceResult[0] <= nearInfo.accuracy) {
					nearby = true;
				}
			}
			// This is written even when no distance check ran, so links without a valid nearInfo
			// also end up not nearby.
			link.nearby = nearby;

			if (!hasNearby && nearby) {
				hasNearby = true;
			}
		}

		flags[0] = hasMarked;
		flags[1] = hasFlagged;
		flags[2] = hasFlaggedOrMarked;
		flags[3] = hasNearby;
		return flags;
	}
}
