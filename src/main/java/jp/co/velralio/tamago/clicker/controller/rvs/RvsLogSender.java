/*
 * Builds a JSON click log for the link the user last tapped and posts it over HTTP. Callers fill
 * the shared static fields through the setters first: context, link, page, version name, reply
 * code, override flag, requester, module id and spot number. UploadTask then calls postLog off the
 * main thread with the target URL. postLog reads that state and falls back to saved preferences
 * for the version name, module id and requester, caching whatever it reads. It nests os, app, gps
 * and campaign, page, spot and link objects under one root, clears the per-click reply state, and
 * sends the root as one quoted, escaped string.
 */
package jp.co.velralio.tamago.clicker.controller.rvs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.support.LocalizedWording;
import jp.co.velralio.tamago.clicker.controller.support.NetworkUtil;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.support.config.PreferenceHelper;
import jp.co.velralio.tamago.clicker.model.Campaign;
import jp.co.velralio.tamago.clicker.model.Client;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.model.PageCaptureLocation;
import jp.co.velralio.tamago.clicker.model.RVSInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts log data about the link the user clicked.
 */
public final class RvsLogSender {
    /**
     * Static state shared by every caller and read by postLog on a background thread; the context
     * must be set before a task runs, because the network check and every preference lookup use
     * it.
     */
    private static Context context;
    private static Link currentLink;
    private static Page currentPage;
    private static String appVersionName;
    private static Integer replyCode;
    private static boolean statusOverride;
    private static String requester;
    private static String moduleId;
    /**
     * Starts at 1 and is sent as the spot "num"; it keeps the last value set, since postLog never
     * resets it.
     */
    private static int spotNumber = 1;

    public static Context getContext() {
        return context;
    }

    public static void setSpotNumber(int spotNumber) {
        RvsLogSender.spotNumber = spotNumber;
    }

    public static void setContext(Context context) {
        RvsLogSender.context = context;
    }

    public static void setReplyCode(Integer replyCode) {
        RvsLogSender.replyCode = replyCode;
    }

    public static void setVersionName(String name) {
        RvsLogSender.appVersionName = name;
    }

    public static void setLink(Link link) {
        RvsLogSender.currentLink = link;
    }

    public static void setPage(Page page) {
        RvsLogSender.currentPage = page;
    }

    public static void setStatusOverride(boolean statusOverride) {
        RvsLogSender.statusOverride = statusOverride;
    }

    /**
     * Phone, SMS and e-mail links are logged without the "value" object and without the "reply"
     * code.
     */
    private static boolean isDirectContact(Link.LinkType linkType) {
        return linkType == Link.LinkType.PHONE
                || linkType == Link.LinkType.SMS
                || linkType == Link.LinkType.EMAIL;
    }

    public static void setRequester(String requester) {
        RvsLogSender.requester = requester;
    }

    public static void setModuleId(String moduleId) {
        RvsLogSender.moduleId = moduleId;
    }

    /**
     * Run with the log URL as the first parameter; any further parameters are ignored.
     */
    public static final class UploadTask extends AsyncTask<String, Void, String> {
        /**
         * Returns the response message, "" when no network is available or when no log was built,
         * or a fixed error string. Any other exception, such as a malformed category number or a
         * null icon key inside postLog, ends up as "Error".
         */
        private static String requestLog(String...urls){
            try{
                if (NetworkUtil.isNetworkAvailable(getContext())) {
                    return postLog(urls[0]);
                } else {
                    return "";
                }
            } catch(JSONException e) {
                e.printStackTrace();
                return "Error!";
            } catch(IOException e) {
                return "Unable to retrieve web page. URL may be invalid.";
            } catch (Exception e) {
                return "Error";
            }
        }
        @Override
        protected String  doInBackground(String... urls) {
            return requestLog(urls);
        }
        /**
         * The result string is discarded, so a failed post is never retried or reported.
         */
        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Returns the HTTP response message, or "" when the current link or page is null; in that case
     * nothing is written or sent.
     */
    public static String postLog(String url) throws IOException, JSONException {
        HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
        con.setRequestMethod("POST");
        // The body is written through getOutputStream, which needs output enabled.
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        JSONObject root = null;
        String rtn = "";
        // Both link and page are needed, since nearly every field below is read from one of them.
        if (currentLink != null && currentPage != null) {
            JSONObject osInfo = new JSONObject();
            osInfo.put("name", "android");
            osInfo.put("ver", Build.VERSION.RELEASE);
            JSONObject appInfo = new JSONObject();
            appInfo.put("sdk", StringUtil.removeControlChars("3.8.0"));
            appInfo.put("id", "jp.co.velralio.tamago.clicker");
            // The version name comes from the static field first, then from the saved preference,
            // then from AppEnvironment, where an empty result becomes "Unknown". The chosen value
            // is cached so later logs skip the lookups.
            String appVerNm = appVersionName;
            if (appVerNm == null) {
                appVerNm = PreferenceHelper.getPreferences(context).getString("pref_rvs_log_app_version_name", null);
                String tmp = AppEnvironment.getVersionName(context);
                tmp = tmp.isEmpty() ? "Unknown" : tmp;
                appVerNm = appVerNm == null ? tmp : appVerNm;
                appVersionName = appVerNm;
            }
            // Prefixed as sent, so a version name of 1.2 is logged as "ver1.2".
            appInfo.put("ver", "ver" + appVerNm);
            // The module id comes from the preference key ModuleID, falling back to "(N/A)", and
            // is cached in the same way.
            String deviceStr = moduleId;
            if (deviceStr == null) {
                deviceStr = PreferenceHelper.getPreferences(context).getString("ModuleID", "(N/A)");
                moduleId = deviceStr;
            }
            appInfo.put("module", deviceStr);
            // The "rvs" key is added only when the page has RVS info with non-null data.
            RVSInfo rvsInfo = currentPage.rvsInfo;
            if (rvsInfo != null) {
                String data = rvsInfo.data;
                if (data != null) {
                    appInfo.put("rvs", StringUtil.removeControlChars(data));
                }
            }
            JSONObject gpsInfo = new JSONObject();
            PageCaptureLocation captureLocation = currentPage.captureLocation;
            // Without a capture location the whole gps object is left out of the root, not sent
            // empty.
            if (captureLocation != null) {
                gpsInfo.put("long", captureLocation.longitude);
                gpsInfo.put("lat", currentPage.captureLocation.latitude);
                gpsInfo.put("accuracy", currentPage.captureLocation.altitude);
            } else {
                // not add GPS info
                gpsInfo = null;
            }
            JSONObject valueInfo = new JSONObject();
            String url2;
            // For PDF links, a URL that has a separator is replaced by its "link_url" part, and a
            // blank result becomes null. Other link types keep the raw URL.
            if (currentLink.type == Link.LinkType.PDF) {
                // Uses only link_url
                url2 = currentLink.url;
                if (Link2.hasSeparator(url2)) {
                    url2 = Link2.parseWeb(url2).get("link_url");
                }
                if (url2 == null || url2.trim().isEmpty()) {
                    url2 = null;
                }
            } else {
                url2 = currentLink.url;
            }
            url2 = StringUtil.removeControlChars(url2);
            // Tweet links log the tweet_link and the localized text as url and message. A URL
            // without a separator is logged as is, and only when it is not blank. Tweets get no
            // "lang" key.
            if (currentLink.type == Link.LinkType.TWEET) {
                // Extract Twitter data
                if (Link2.hasSeparator(url2)) {
                    Map<String, String> params = Link2.parseTwitter(url2);
                    String tweetTxt = StringUtil.removeControlChars(LocalizedWording.localize(params.get("text")));
                    if (StringUtil.isNotBlank(params.get("tweet_link"))) {
                        valueInfo.put("url", params.get("tweet_link"));
                    } else {
                        valueInfo.put("url", "(N/A)");
                    }
                    if (StringUtil.isNotBlank(tweetTxt)) {
                        valueInfo.put("message", tweetTxt);
                    }
                } else {
                    if (StringUtil.isNotBlank(url2)) {
                        valueInfo.put("url", url2);
                    }
                }
            } else {
                // A URL with a query is split into main_url and params, except for TWITTER links.
                // A blank main URL becomes "(N/A)", and a blank params part leaves "param" out.
                if (Link2.hasQuery((url2)) && currentLink.type != Link.LinkType.TWITTER) {
                    // If the destination is a web page with params
                    Map<String, String> params = Link2.splitQuery(url2);
                    String tmp = StringUtil.removeControlChars(params.get("params"));
                    if (StringUtil.isNotBlank(params.get("main_url"))) {
                        valueInfo.put("url", params.get("main_url"));
                    } else {
                        valueInfo.put("url", "(N/A)");
                    }
                    if (StringUtil.isNotBlank(tmp)) {
                        valueInfo.put("param", tmp);
                    }
                } else {
                    if (StringUtil.isNotBlank(url2)) {
                        valueInfo.put("url", url2);
                    } else {
                        valueInfo.put("url", "(N/A)");
                    }
                }
                // The current language is lowercased and added for every link type except tweets.
                valueInfo.put("lang", LocalizedWording.getCurrentLanguage().toLowerCase());
            }

            JSONObject linkInfo = new JSONObject();

            // The id is sent only when the server link id is non-null; an empty or blank id is
            // sent as "(N/A)".
            if (currentLink.serverLinkId != null) {
                if (StringUtil.isNotBlank(currentLink.serverLinkId)) {
                    linkInfo.put("id", currentLink.serverLinkId);
                } else {
                    linkInfo.put("id", "(N/A)");
                }
            }
            // The localized title loses carets and newlines, then has quotes escaped and control
            // characters removed. A blank result is sent as "(N/A)".
            String tempTitle = LocalizedWording.localize(currentLink.title);
            if (tempTitle != null) {
                tempTitle = tempTitle.replaceAll("\\^", "");
                tempTitle = tempTitle.replaceAll("\n", "");
            }
            tempTitle = StringUtil.removeControlChars(StringUtil.escapeQuotes(tempTitle));
            if (StringUtil.isNotBlank(tempTitle)) {
                linkInfo.put("title", tempTitle);
            } else {
                linkInfo.put("title", "(N/A)");
            }
            String str = "";
            // Maps the icon key to its display label; music, video and multimedia share
            // "Multimedia", and any unknown key becomes "External". A switch on a String needs a
            // non-null iconKey.
            switch (currentLink.iconKey) {
                case "phone":
                    str = "Phone";
                    break;
                case "sms":
                    str = "SMS";
                    break;
                case "email":
                    str = "E-mail";
                    break;
                case "web":
                    str = "WebView";
                    break;
                case "apple":
                    str = "AppStore";
                    break;
                case "google":
                    str = "Playstore";
                    break;
                case "facebook":
                    str = "Facebook";
                    break;
                case "instagram":
                    str = "Instagram";
                    break;
                case "youtube":
                    str = "YouTube";
                    break;
                case "music":
                case "video":
                case "multimedia":
                    str = "Multimedia";
                    break;
                case "pdf":
                    str = "PDF";
                    break;
                case "maps":
                    str = "Maps";
                    break;
                case "vcard":
                    str = "vCard";
                    break;
                case "frame":
                    str = "Frame";
                    break;
                case "shopping":
                    str = "Shopping";
                    break;
                case "twitter":
                    str = "Twitter";
                    break;
                case "icalendar":
                    str = "iCalendar";
                    break;
                case "custom1":
                    str = "custom1";
                    break;
                case "custom2":
                    str = "custom2";
                    break;
                case "custom3":
                    str = "custom3";
                    break;
                default:
                    str = "External";
                    break;
            }
            linkInfo.put("icon", str);

            // Maps the link type to the "kind" label; every type not named here, including SMS,
            // PDF and TWITTER, is logged as "Place".
            switch (Link.LinkType.values()[Link.indexOf(currentLink.type)]) {
                case INFO:
                    str = "Info";
                    break;
                case EMAIL:
                    str = "E-mail";
                    break;
                case PHONE:
                    str = "Phone";
                    break;
                case MULTIMEDIA:
                    str = "Multimedia";
                    break;
                case CAMERA:
                    str = "Camera";
                    break;
                case TWEET:
                    str = "Twitter";
                    break;
                default:
                    str = "Place";
                    break;
            }
            linkInfo.put("kind", str);
            // The value object is built for every link but attached only for links that are not
            // direct contacts.
            if (! isDirectContact(currentLink.type)) {
                linkInfo.put("value", valueInfo);
            }

            JSONObject spotInfo = new JSONObject();
            spotInfo.put("id", String.valueOf(currentLink.hotspotId));
            spotInfo.put("num", String.valueOf(spotNumber));
            spotInfo.put("link", linkInfo);

            JSONObject pageInfo = new JSONObject();
            // The page description serves as the page id.
            pageInfo.put("id", StringUtil.isNotBlank(currentPage.description) ?
                    currentPage.description : "(N/A)");
            // The category must parse as an int; for example "3" becomes 3, while a non-numeric
            // category throws and no log is sent.
            pageInfo.put("num", Integer.parseInt(currentPage.category));
            pageInfo.put("spot", spotInfo);

            JSONObject campaignInfo = new JSONObject();
            Campaign campaignData = currentPage.campaign;
            // The campaign title is sent as its id and the escaped description as its name, each
            // only when not blank. The "page" object is attached even when the page has no
            // campaign.
            if (campaignData != null) {
                String desctemp = campaignData.description;
                desctemp = StringUtil.removeControlChars(StringUtil.escapeQuotes(desctemp));
                String itemtemp = currentPage.campaign.title;
                if ((itemtemp != null) && (StringUtil.isNotBlank(itemtemp))) {
                    campaignInfo.put("id", currentPage.campaign.title);
                }
                if ((desctemp != null) && (StringUtil.isNotBlank(desctemp))) {
                    campaignInfo.put("name", desctemp);
                }
            }
            campaignInfo.put("page", pageInfo);

            root = new JSONObject();

            Client targetClient = null;
            if (currentPage.campaign != null)
                targetClient = currentPage.campaign.client;
            // The client id is added only when the campaign has a client with a non-blank name.
            if (targetClient != null && StringUtil.isNotBlank(targetClient.name)) {
                root.put("clientid", currentPage.campaign.client.name);
            }
            // Formats the current time in UTC with milliseconds; the Z is a literal, which is
            // correct only because the time zone is set to UTC on the next line. Locale.US keeps
            // the digits ASCII.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            root.put("time", dateFormat.format(new Date(System.currentTimeMillis())));
            String requesterTmp = requester;
            if (requesterTmp == null) {
                // An unset requester is read from preferences, defaulting to "history", and
                // cached.
                requesterTmp = PreferenceHelper.getPreferences(context).getString("pref_rvs_log_recent_requester", "history");
                requester = requesterTmp;
            }
            root.put("requester", requesterTmp);
            int replyInfo ;
            if (replyCode != null) {
                replyInfo = replyCode;
            } else {
                replyInfo = 200;
            }
            if (!isDirectContact(currentLink.type)) {
                // A reply of 200, whether set or defaulted because none was set, is logged as 299
                // unless statusOverride is set. For example, null and false gives 299, 404 gives
                // 404, and 200 with the override gives 200.
                root.put("reply", replyInfo == 200 && !statusOverride ? 299 : replyInfo);
            }
            // These two reset after every built log, so a reply code or override applies to one
            // click only.
            replyCode = null;
            statusOverride = false;
            root.put("deviceid", BookmarkClicker.getUuid().toString());

            root.put("os", osInfo);
            root.put("app", appInfo);
            if (gpsInfo != null) {
                root.put("gps", gpsInfo);
            }
            root.put("campaign", campaignInfo);
        }
        // The connection is opened before the state check, but the body is written and the request
        // sent only when a root was built.
        if (root != null) {
            OutputStream out = null;
            try {
                out = con.getOutputStream();
                BufferedWriter buffWriter = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                String body = root.toString();
                // Sends the JSON as one string literal. Every quote is escaped, the doubled
                // backslashes this produces are collapsed, and escaped slashes are restored, so
                // {"a":"b"} is sent as "{\"a\":\"b\"}".
                body = body.replace("\"", "\\\"");
                body = body.replace("\\\\", "\\");
                body = body.replace("\\/", "/");
                buffWriter.write("\"" + body + "\"");
                buffWriter.flush();
                buffWriter.close();
                out.close();
                // After the body is written, connect has nothing left to do; getResponseMessage
                // returns the status line's reason text, not the response body.
                con.connect();
                rtn = con.getResponseMessage();
            } finally {
                // Runs on every path, so the stream is closed and the connection released even
                // when writing or reading the response throws.
                if (out != null) {
                    out.close();
                }
                con.disconnect();
            }
        }
        return rtn;
    }
}
