/*
 * Turns one page object of a JSON response into a Page. parse reads the hotspots array, the base64
 * thumbnail, the page fields and an optional disable list, and each hotspot is built from its four
 * edges and its links. Required reads throw when their key is missing, while optional reads fall
 * back to NO_TEXT, 0 or true. Bad items inside a list are skipped, but a page fails when no
 * hotspot survives and a hotspot fails when no link survives. The parser keeps no state, and every
 * helper but parseHotspot is static.
 */
package jp.co.velralio.tamago.clicker.controller.rvs;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.Constants;
import jp.co.velralio.tamago.clicker.controller.bitmap.BitmapDecoder;
import jp.co.velralio.tamago.clicker.model.Campaign;
import jp.co.velralio.tamago.clicker.model.DisableOption;
import jp.co.velralio.tamago.clicker.model.Hotspot;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.NearInfo;
import jp.co.velralio.tamago.clicker.model.Page;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public
class PageJsonParser implements PageParser {
    private static final String TAG = "o";

    /**
     * Optional string read. The value is trimmed, and a missing key, a JSON null, the text "null"
     * or a blank value all give NO_TEXT. Android's getString turns a number into text, so 12 reads
     * as "12".
     */
    public static String getStringOrDefault(JSONObject hotspotDataJsonObj, String key){
            String result = Constants.NO_TEXT;
            try {
                String tmp;
                if (isValue(tmp = hotspotDataJsonObj.getString(key).trim()))
                    result = tmp;
            } catch (JSONException e) {
                e.getLocalizedMessage();
            }
            return result;
    }

    /**
     * Builds a Link for the given hotspot id. DESC and TYPE are required, so a missing one throws
     * and parseHotspot drops this link. Input that is not a JSONObject yields null.
     */
    private static Link parseLink(int hotspotId, final Object inLinkData) throws Exception {
        Link link = null;
        if (inLinkData instanceof JSONObject) {
            JSONObject linkData = (JSONObject) inLinkData;
            String desc = getStringOrThrow(linkData, "DESC");
            if ((desc == null))
                throw new Exception("Error parsing RVS response: DESC");

            String url = getStringOrDefault(linkData, "URL");
            if (url == null)
                url = " ";

            String id = getStringOrDefault(linkData, "ID");

            int type = getIntOrThrow(linkData, "TYPE");
            int code = LinkTypes.Types.defaultCode;

            // TYPE is used as an index into the codes table; a TYPE outside the checked range
            // keeps defaultCode.
            if (0 <= type && type < LinkTypes.Types.codes().length - 1)
                code = LinkTypes.Types.codes()[type];

            // The disable list has three outcomes: a missing key leaves null, an empty array gives
            // a single "(none)" option, and an array whose items all fail to parse also ends as
            // null.
            ArrayList<DisableOption> list = null;
            try {
                JSONArray listData = linkData.getJSONArray("disable");
                list = new ArrayList<DisableOption>();
                for (int i = 0; i < listData.length(); i++) {
                    try {
                        DisableOption option = parseDisableOption(listData.get(i));
                        if (option != null)
                            list.add(option);
                    } catch (Exception e) {
                        e.getLocalizedMessage();
                    }
                }
                if (listData.length() == 0)
                    list.add(new DisableOption("(none)", null));
                else if (list.isEmpty())
                    list = null;
            } catch (JSONException e) {
                e.getLocalizedMessage();
            }

            // A missing or non-object nearInfo leaves the link without near info.
            NearInfo nearInfo = null;
            try {
                nearInfo = parseNearInfo(linkData.getJSONObject("nearInfo"));
            } catch (JSONException e) {
                e.getLocalizedMessage();
            }

            link = new Link(desc, code, url, hotspotId, id, list, nearInfo);

        }

        return link;
    }

    // JSONObject.getString returns the string "null" for a JSON null value.
    private static boolean isValue(String value){
        if (value == null || value.isEmpty() || value.equals("null")){
            return false;
        } else {
            return true;
        }
    }

    /**
     * Lenient number read: a missing key or text that Double.valueOf rejects gives 0 instead of
     * throwing.
     */
    private static double getDouble(JSONObject hotspotDataJsonObj, String key){
        double result = 0;
        try {
            String tmpValue = getStringOrThrow(hotspotDataJsonObj, key);
            result = Double.valueOf(tmpValue);
        } catch (Exception e){
            e.getLocalizedMessage();
        }
        return result;
    }

    /**
     * Decodes the base64 image field, then checks it is a usable image by running it through
     * BitmapDecoder.decodeScaled with 8, 8 and recycling that bitmap at once, so only the raw
     * bytes are kept. A missing field, bad base64 or a null decode result all throw "invalid
     * thumbnail".
     */
    private static byte[] decodeThumbnail(final Object inThumbData)
            throws Exception {

        byte[] bytes = null;

        if (inThumbData instanceof JSONObject) {
            JSONObject thumbData = (JSONObject) inThumbData;

            try {
                bytes = Base64.decode(thumbData.getString("image"), Base64.DEFAULT);
            } catch (final JSONException e) {
                e.getLocalizedMessage();
                throw new Exception("invalid thumbnail");
            } catch (final IllegalArgumentException e) {
                e.getLocalizedMessage();
                throw new Exception("invalid thumbnail");
            }
        }

        final Bitmap thumb = BitmapDecoder.decodeScaled(bytes, 8, 8, false);
        if (thumb == null)
            throw new Exception("invalid thumbnail");
        thumb.recycle();

        return bytes;
    }

    /**
     * Required number read: a missing key or text such as "abc" throws an error naming the key,
     * while "12.5" gives 12.5.
     */
    private static double getDoubleOrThrow(JSONObject hotspotDataJsonObj, String key)
            throws Exception {
        try {
            String tmpValue = getStringOrThrow(hotspotDataJsonObj, key);
            return Double.valueOf(tmpValue);
        } catch (Exception e) {
            e.getLocalizedMessage();
            throw new Exception("Error parsing RVS response: " + key);
        }
    }

    /**
     * Builds a Hotspot from its id, its four edges and its links. A missing id or edge throws, and
     * parse then skips this hotspot.
     */
    private Hotspot parseHotspot(final Object hotspotData) throws Exception {
        Hotspot hotspot = null;

        if (hotspotData instanceof JSONObject) {
            JSONObject hotspotDataJsonObj = (JSONObject) hotspotData;

            int hotspotId = getIntOrThrow(hotspotDataJsonObj, "id");

            // Edges may be fractional. The int cast cuts toward zero, so 10.9 becomes 10 and -0.5
            // becomes 0. Rect takes them in the order left, top, right, bottom.
            int left = (int) getDoubleOrThrow(hotspotDataJsonObj, "LEFT");
            int right = (int) getDoubleOrThrow(hotspotDataJsonObj, "RIGHT");
            int top = (int) getDoubleOrThrow(hotspotDataJsonObj, "TOP");
            int bottom = (int) getDoubleOrThrow(hotspotDataJsonObj, "BOTTOM");
            Rect region = new Rect(left, top, right, bottom);

            List<Link> links = null;
            // The list is created before the lookup, so a missing links key leaves it empty rather
            // than null, and the check below turns that into an error. Each link that throws is
            // skipped on its own.
            try {
                links = new ArrayList<Link>();
                JSONArray hotspotsDataJsonObj = hotspotDataJsonObj.getJSONArray("links");
                for (int i = 0; i < hotspotsDataJsonObj.length(); i++) {
                    // An element that is not an object ends the loop
                    JSONObject rawLink = hotspotsDataJsonObj.getJSONObject(i);
                    try {
                        Link link = parseLink(hotspotId, rawLink);
                        links.add(link);
                    } catch (Exception e2) {
                        e2.getLocalizedMessage();
                    }
                }
            } catch (JSONException e2) {
                e2.getLocalizedMessage();
            }
            // A hotspot with no usable link is rejected.
            if (links.isEmpty())
                throw new Exception("Error parsing RVS response: links");

            String mapBottomTitle = getStringOrDefault(hotspotDataJsonObj, "map_bottomTitle");
            String mapLat = getStringOrDefault(hotspotDataJsonObj, "map_lat");
            String mapLong = getStringOrDefault(hotspotDataJsonObj, "map_long");
            String mapTopTitle = getStringOrDefault(hotspotDataJsonObj, "map_topTitle");
            String title = getStringOrDefault(hotspotDataJsonObj, "title");
            String type = getStringOrDefault(hotspotDataJsonObj, "type");
            String url = getStringOrDefault(hotspotDataJsonObj, "url");

            hotspot = new Hotspot(hotspotId,
                    region,
                    links,
                    Integer.MIN_VALUE,
                    mapBottomTitle,
                    mapLat,
                    mapLong,
                    mapTopTitle,
                    title,
                    type,
                    url
            );
        }
        return hotspot;
    }

    /**
     * Required integer read. A missing key throws an error naming the key. Text such as "3.0"
     * makes Integer.valueOf throw a NumberFormatException, which passes up unchanged.
     */
    private static int getIntOrThrow(JSONObject hotspotDataJsonObj, String key) throws Exception{
        try {
            String tmpValue = getStringOrThrow(hotspotDataJsonObj, key);
            return Integer.valueOf(tmpValue);
        } catch (JSONException e) {
            e.getLocalizedMessage();
            throw new Exception("Error parsing RVS response: " + key);
        }
    }

    /**
     * Builds one DisableOption. type is required and option is optional. A non-object item gives
     * null, which both callers skip.
     */
    private static DisableOption parseDisableOption(final Object disData) throws Exception {
        DisableOption disableOption = null;

        if (disData instanceof JSONObject) {
            JSONObject dataJsonObj = (JSONObject) disData;

            String option = getStringOrDefault(dataJsonObj,
                    "option");

            String type = getStringOrDefault(dataJsonObj,
                    "type");

            // getStringOrDefault returns the shared NO_TEXT instance when there is no value
            if (type == null || type == Constants.NO_TEXT)
                throw new Exception("Error parsing RVS response: type");
            disableOption = new DisableOption(type, option);
        }

        return disableOption;
    }

    /**
     * Unlike getStringOrDefault, a missing key throws here. A value that is present but blank,
     * JSON null or "null" still returns NO_TEXT.
     */
    private
    static String getStringOrThrow(JSONObject linkData, String key) throws Exception {
        String result;
        try {
            result = linkData.getString(key).trim();
            if (isValue(result)){
                return result;
            } else {
                return Constants.NO_TEXT;
            }
        } catch (JSONException e) {
            e.getLocalizedMessage();
            throw new Exception("Error parsing RVS response: " + key);
        }
    }

    /**
     * Reads the optional gps_lat, gps_long and rad keys. JSONObject.get throws on a missing key,
     * so each flag is set only when its key exists. A key that exists but holds a non-number keeps
     * -1000.0 while its flag is still true. Returns null when none of the three keys exist or when
     * the input is not an object.
     */
    private static NearInfo parseNearInfo(final Object nearInfoObj) {

        if (nearInfoObj instanceof JSONObject) {
            JSONObject nearInfoObject = (JSONObject) nearInfoObj;

            // -1000.0 marks a missing or unparseable value
            boolean isLatHere = false, isLonHere = false, isRadHere = false;
            double latitude = -1000.0, longitude = -1000.0,  radius = -1000.0;

            try {
                isLatHere = nearInfoObject.get("gps_lat") != null;
                latitude = getDoubleOrThrow(nearInfoObject, "gps_lat");
            } catch (Exception e) {
            }

            try {
                isLonHere = nearInfoObject.get("gps_long") != null;
                longitude = getDoubleOrThrow(nearInfoObject, "gps_long");
            } catch (Exception e) {
            }

            try {
                isRadHere = nearInfoObject.get("rad") != null;
                radius = getDoubleOrThrow(nearInfoObject, "rad");
                // The radius is clamped to the range 100 through 1000000, so 50 becomes 100 and
                // 2000000 becomes 1000000.
                if (radius < 100) {
                    radius = 100;
                } else if (radius > 1000000) {
                    radius = 1000000;
                }
            } catch (Exception e) {
                radius = -1000.0;
            }

            if (isLatHere || isLonHere || isRadHere) {
                return new NearInfo(latitude, longitude, radius);
            }

        }
        return null;
    }

    /**
     * A missing or non-boolean value gives true.
     */
    private static boolean getBooleanOrDefault(JSONObject pageDataJsonObj, String history){
        boolean result = true;
        try {
            result = pageDataJsonObj.getBoolean(history);
        } catch (JSONException e) {
            e.getLocalizedMessage();
        }
        return result;
    }

    /**
     * Parses one page, and input that is not an object returns null. Hotspots are required, and so
     * is a thumbnail that decodes; the other fields fall back to defaults.
     */
    @Override
    public final
    Page parse(final Object data) throws Exception {
        Page page = null;

        if (data instanceof JSONObject) {
            JSONObject pageDataJsonObj = (JSONObject) data;

            ArrayList<Hotspot> arrayOfHotspotsDataJsonArray = null;
            // Each hotspot that throws is dropped. A missing hotspots array throws at once, and so
            // does an empty result.
            try {
                final JSONArray rawHotspots = pageDataJsonObj.getJSONArray("hotspots");
                arrayOfHotspotsDataJsonArray = new ArrayList<Hotspot>();
                for (int i = 0; i < rawHotspots.length(); i++) {
                    // An element that is not an object fails the whole page
                    JSONObject tmpJsonObj = rawHotspots.getJSONObject(i);
                    try {
                        arrayOfHotspotsDataJsonArray.add(parseHotspot(tmpJsonObj));
                    } catch (Exception e) {
                        e.getLocalizedMessage();
                    }
                }
            } catch (JSONException e) {
                e.getLocalizedMessage();
                throw new Exception("Error parsing RVS response: hotspots");
            }
            if (arrayOfHotspotsDataJsonArray.isEmpty())
                throw new Exception("Error parsing RVS response: hotspots");

            final byte[] thumbData;
            final String tmbMimeType;
            // Only a JSONException is wrapped here. The "invalid thumbnail" exception from
            // decodeThumbnail passes out of parse as it is.
            try {
                JSONObject thumbnailJsonObj = pageDataJsonObj.getJSONObject("thumbnail");

                thumbData = decodeThumbnail(thumbnailJsonObj);
                tmbMimeType = getStringOrDefault(thumbnailJsonObj, "mimetype");
            }
            catch (final JSONException e) {
                e.getLocalizedMessage();
                throw new Exception("Error parsing RVS response: thumbnail");
            }

            // RECOGX and RECOGY are optional and read as 0 when they are absent or not numbers.
            double recogX = getDouble(pageDataJsonObj, "RECOGX");
            double recogY = getDouble(pageDataJsonObj, "RECOGY");

            String docName = getStringOrDefault(pageDataJsonObj, "docname");
            String title = getStringOrDefault(pageDataJsonObj, "title");
            String id = getStringOrDefault(pageDataJsonObj, "id");

            String revision = getStringOrDefault(pageDataJsonObj, "revision");
            if (revision == null)
                revision = "0";

            String Date = getStringOrDefault(pageDataJsonObj, "date");
            String docType = getStringOrDefault(pageDataJsonObj, "doctype");
            String documentName = getStringOrDefault(pageDataJsonObj, "documentname");
            String editor = getStringOrDefault(pageDataJsonObj, "editor");
            String hash = getStringOrDefault(pageDataJsonObj, "hash");
            String height = getStringOrDefault(pageDataJsonObj, "height");
            String imageScale = getStringOrDefault(pageDataJsonObj, "imagescale");
            String page_no = getStringOrDefault(pageDataJsonObj, "page_no");
            String pages = getStringOrDefault(pageDataJsonObj, "pages");
            String printDoc = getStringOrDefault(pageDataJsonObj, "printdoc");
            String printDocTitle = getStringOrDefault(pageDataJsonObj, "printdoc_title");
            String version = getStringOrDefault(pageDataJsonObj, "version");
            String width = getStringOrDefault(pageDataJsonObj, "width");
            boolean history = getBooleanOrDefault(pageDataJsonObj, "history");

            String campaign = getStringOrDefault(pageDataJsonObj, "campaign");

            // Unlike the per-link list, an empty disable array here gives null rather than a
            // "(none)" option. A missing key gives null too.
            ArrayList<DisableOption> list = null;
            try {
                JSONArray listData = pageDataJsonObj.getJSONArray("disable");
                list = new ArrayList<DisableOption>();
                for (int i = 0; i < listData.length(); i++) {
                    try {
                        DisableOption option = parseDisableOption(listData.get(i));
                        if (option != null)
                            list.add(option);
                    } catch (Exception e2) {
                        e2.getLocalizedMessage();
                    }
                }
                if (list.isEmpty())
                    list = null;
            } catch (JSONException e2) {
                e2.getLocalizedMessage();
            }

            page = new Page(
                    Integer.MIN_VALUE,
                    docName,
                    title,
                    revision,
                    id,
                    thumbData,
                    recogX,
                    recogY,
                    arrayOfHotspotsDataJsonArray,
                    Date,
                    docType,
                    documentName,
                    editor,
                    hash,
                    height,
                    imageScale,
                    page_no,
                    pages,
                    printDoc,
                    printDocTitle,
                    version,
                    width,
                    tmbMimeType,
                    list,
                    history
            );

            page.campaign = new Campaign("", campaign, null);
        }

        return page;
    }
}
