/*
 * Turns a link and its text into an Android Intent suited to the link's type. buildIntent is the
 * entry point: it falls back to the link URL, fills placeholders and user tags through
 * LinkTextResolver, then hands the text to a per-type builder. Payloads that Link2.hasSeparator
 * recognizes are parsed into fields such as link_url, number or text, while plain text is used
 * directly. Builders record in the public urlEmpty and urlValid fields whether the resolved URL
 * was blank or openable, so callers read these right after buildIntent. Separate builders open
 * local PDF, calendar, vCard and other files.
 */
package jp.co.velralio.tamago.clicker.controller.intent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.velralio.tamago.clicker.controller.rvs.Link2;
import jp.co.velralio.tamago.clicker.controller.support.LocalizedWording;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.url.UrlUtils;
import jp.co.velralio.tamago.clicker.debug.DebugLogger;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDKFileProvider;

public class ShareIntentFactory {

    public static final String TAG = "a";

    /**
     * DEFAULT_LINK_TYPES and EXTRA_LINK_TYPES hold the same six types in different orders, so
     * isDefaultLinkType and isExtraLinkType, which only test membership, give the same answer for
     * every type.
     */
    public static final Link.LinkType[] DEFAULT_LINK_TYPES = {
            Link.LinkType.SHOPPING, Link.LinkType.INFO, Link.LinkType.FACEBOOK,
            Link.LinkType.TWITTER, Link.LinkType.MULTIMEDIA, Link.LinkType.INSTAGRAM
    };

    public static final Link.LinkType[] EXTRA_LINK_TYPES = {
            Link.LinkType.INFO, Link.LinkType.MULTIMEDIA, Link.LinkType.SHOPPING,
            Link.LinkType.TWITTER, Link.LinkType.FACEBOOK, Link.LinkType.INSTAGRAM
    };

    /**
     * These are activity classes for explicit intents. With a null viewerClass or fullscreenClass,
     * the URL and fullscreen builders fall back to an implicit ACTION_VIEW; the one-argument
     * constructor sets all four to null.
     */
    private Context context;
    private Class<?> viewerClass;
    private Class<?> fullscreenClass;

    private Class<?> pdfViewerClass;
    private Class<?> fileViewerClass;
    /**
     * Outcome of the most recent build, written as a side effect and reset only by the
     * constructor. buildFullscreenIntent, buildDialIntent, buildTweetIntent and the SMS and email
     * builders never set urlValid, so after them it keeps its earlier value.
     */
    public boolean urlValid;
    public boolean urlEmpty;

    public ShareIntentFactory(Context context) {
        this(context, null, null, null, null);
    }

    public ShareIntentFactory(Context context, Class<?> viewerClass, Class<?> fullscreenClass, Class<?> pdfViewerClass, Class<?> fileViewerClass) {
        this.context = context;
        this.fullscreenClass = fullscreenClass;
        this.viewerClass = viewerClass;
        this.pdfViewerClass = pdfViewerClass;
        this.fileViewerClass = fileViewerClass;

        // urlValid starts true and urlEmpty false, which are the values seen if they are read
        // before any build.
        urlValid = true;
        urlEmpty = false;
    }

    private Intent buildViewIntent(String uri) {
        if (uri == null) {
            return null;
        }

        // A separator payload is parsed and only its link_url is kept; if parsing throws, the raw
        // text is opened as is.
        if (Link2.hasSeparator(uri)) {
            try {
                uri = Link2.parseSafari(uri).get("link_url");
            } catch (Exception ex) {
                ex.getLocalizedMessage();
            }
        }
        // urlEmpty marks a blank URL, and urlValid asks UrlUtils.canOpenWithApp whether the URL
        // can be opened.
        urlEmpty = (uri.trim().isEmpty());
        urlValid = UrlUtils.canOpenWithApp(context, uri);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        return intent;
    }

    private Intent buildViewIntentAlt(String uri) {
        if (uri == null) {
            return null;
        }

        // Same steps as buildViewIntent, but the payload is parsed with Link2.parseYoutube.
        if (Link2.hasSeparator(uri)) {
            try {
                uri = Link2.parseYoutube(uri).get("link_url");
            } catch (Exception ex) {
                ex.getLocalizedMessage();
            }
        }
        urlEmpty = (uri.trim().isEmpty());
        urlValid = UrlUtils.canOpenWithApp(context, uri);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        return intent;
    }

    private Intent buildViewIntentF(String uri) {
        if (uri == null) {
            return null;
        }

        // Same steps as buildViewIntent, but the payload is parsed with Link2.parseMaps.
        if (Link2.hasSeparator(uri)) {
            try {
                uri = Link2.parseMaps(uri).get("link_url");
            } catch (Exception ex) {
                ex.getLocalizedMessage();
            }
        }
        urlEmpty = (uri.trim().isEmpty());
        urlValid = UrlUtils.canOpenWithApp(context, uri);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        return intent;
    }

    private Intent buildViewIntentI(String uri) {
        if (uri == null) {
            return null;
        }

        // Same steps as buildViewIntent, with the payload parsed by Link2.parseSafari.
        if (Link2.hasSeparator(uri)) {
            try {
                uri = Link2.parseSafari(uri).get("link_url");
            } catch (Exception ex) {
                ex.getLocalizedMessage();
            }
        }
        urlEmpty = (uri.trim().isEmpty());
        urlValid = UrlUtils.canOpenWithApp(context, uri);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        return intent;
    }

    private Intent buildBookmarkIntent(String uri, boolean urlHttpOnly, Object... args) {
        Intent newIntent = buildUrlIntent(uri, urlHttpOnly);
        // args must be exactly (Boolean singleMode, List links, Integer index, Boolean
        // fromBookmark); any other count leaves the URL intent without extras.
        if (args != null && args.length == 4) {
            try {
                boolean singleMode = (Boolean) args[0];
                List links = (List) args[1];
                int currentLinkIdx = (Integer) args[2];
                boolean fromBookmark = (Boolean) args[3];

                // isFromBookmarks is set before the list cast below, so if that cast fails the
                // intent keeps this one extra. An index outside the list throws past this catch,
                // and buildIntent then returns null.
                newIntent.putExtra("isFromBookmarks", fromBookmark);

                // Paging mode sends the whole list plus the current index, while single mode sends
                // only the selected link.
                if (!singleMode) {
                    newIntent.putParcelableArrayListExtra("links", (ArrayList<? extends Parcelable>) links);
                    newIntent.putExtra("linkIdx", currentLinkIdx);
                } else {
                    newIntent.putExtra("link", (Parcelable) links.get(currentLinkIdx));
                }
            } catch (ClassCastException e) {
                // extras of an unexpected type are ignored
            }
        }
        return newIntent;
    }

    private Intent buildFullscreenIntent(String uri, Link link) {
        if (uri == null) {
            return null;
        }

        if (Link2.hasSeparator(uri)) {
            try {
                uri = Link2.parseMultimedia(uri).get("link_url");
            } catch (Exception ex) {
                ex.getLocalizedMessage();
            }
        }
        urlEmpty = (uri.trim().isEmpty());

        Intent intent;
        // Without a fullscreen activity, an implicit view intent is used and the link's fullscreen
        // setting is dropped; urlValid is not updated here.
        if (fullscreenClass == null) {
            intent = new Intent(Intent.ACTION_VIEW);
        } else {
            intent = new Intent(context, fullscreenClass);
            intent.putExtra("fullscreen", link.isFullscreen());
        }

        intent.setData(Uri.parse(uri));
        return intent;
    }

    private Intent buildUrlIntent(String uri, boolean urlHttpOnly) {
        if (uri == null) {
            return null;
        }

        // Web payloads are parsed with Link2.parseWeb for their link_url.
        if (Link2.hasSeparator(uri)) {
            try {
                uri = Link2.parseWeb(uri).get("link_url");
            } catch (Exception ex) {
                ex.getLocalizedMessage();
            }
        }
        urlEmpty = (uri.trim().isEmpty());
        // In the HTTP-only case, validity means an http or https URL according to URLUtil, so a
        // custom scheme counts as invalid even if an app could open it.
        if (urlHttpOnly) {
            urlValid = ((URLUtil.isHttpsUrl(uri) || URLUtil.isHttpUrl(uri)));
        } else {
            urlValid = UrlUtils.canOpenWithApp(context, uri);
        }

        Intent intent;
        if (viewerClass == null) {
            intent = new Intent(Intent.ACTION_VIEW);
        } else {
            intent = new Intent(context, viewerClass);
        }

        intent.setData(Uri.parse(uri));
        return intent;
    }

    private Intent buildDialIntent(String uri) {

        if (uri == null) {
            return null;
        }

        if (Link2.hasSeparator(uri)) {
            // falls back to the raw text when the number cannot be parsed
            String number = uri;
            try {
                Map<String, String> params = Link2.parsePhone(uri);
                number = params.get("number");
                String linkUrl = params.get("link_url");
                // In the payload case, urlEmpty reflects link_url, not the number being dialled.
                urlEmpty = (linkUrl == null || linkUrl.trim().isEmpty());
            } catch (Exception ex) {
                ex.getLocalizedMessage();
            }
            uri = number;
        } else {
            urlEmpty = uri.trim().isEmpty();
        }

        // The data given to the constructor is replaced by setData, so the intent ends with a tel:
        // URI; for example, text 0312345678 gives tel:0312345678.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
        intent.setData(Uri.parse("tel:" + uri));
        return intent;
    }

    private static Intent buildSmsIntent(String uri, String message) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        // sms_body is the extra that carries the prefilled message text.
        intent.putExtra("sms_body", message);
        return intent;
    }

    private Intent buildSmsLinkIntent(String uri) {

        if (uri == null) {
            return null;
        }

        if (Link2.hasSeparator(uri)) {
            try {
                Map<String, String> params = Link2.parsePhone(uri);
                uri = params.get("number");
                // A missing or empty number gives a bare sms: URI with no recipient; the body is
                // the localized text field, or empty.
                uri = (uri == null || uri.isEmpty()) ? "sms:" : "sms:" + uri;
                String message = LocalizedWording.localize(params.get("text"));
                message = message == null || message.isEmpty() ? "" : message;
                String linkUrl = params.get("link_url");
                urlEmpty = (linkUrl == null || linkUrl.trim().isEmpty());
                return buildSmsIntent(uri, message);
            } catch (Exception ex) {
                ex.getLocalizedMessage();
            }
            // Unlike buildDialIntent, a payload that fails to parse gives null instead of falling
            // back to the raw text.
            return null;
        }

        // Plain text is taken as the number, with an empty body.
        urlEmpty = (uri.trim().isEmpty());
        return buildSmsIntent("sms:" + uri, "");
    }

    private Intent buildEmailIntent(String uri) {
        if (uri == null) {
            return null;
        }
        if (Link2.hasSeparator(uri)) {
            try {
                Map<String, String> params = Link2.parseEmail(uri);
                // A missing address becomes empty, giving a mailto: with no recipient; subject and
                // body come from the payload, with the body localized.
                uri = params.get("email_address");
                uri = (uri == null ? "" : uri);
                String[] addrs = {uri};
                String subject = params.get("email_subject");
                String message = LocalizedWording.localize(params.get("text"));
                urlEmpty = (params.get("link_url") == null || params.get("link_url").trim().isEmpty());
                return buildMailIntent(addrs, subject, message);
            } catch (Exception ex) {
                ex.getLocalizedMessage();
            }
        } else {
            // Plain text is used as the single address, with empty subject and body.
            urlEmpty = (uri.trim().isEmpty());

            String[] addrs = {uri};
            return buildMailIntent(addrs, null, null);
        }
        // Reached only when payload parsing threw.
        return null;
    }

    public static Intent buildMailIntent(String[] toAdresses, String subject, String message) {
        if (subject == null) {
            subject = "";
        }
        if (message == null) {
            message = "";
        }
        // only the first address is used
        StringBuilder builder = new StringBuilder("mailto:");
        for (int i = 0; i <= 0; i++) {
            builder.append(toAdresses[i]);
        }
        builder.append("?subject=").append(Uri.encode(subject));
        builder.append("&body=").append(Uri.encode(message));

        return new Intent(Intent.ACTION_SENDTO, Uri.parse(builder.toString()));
    }

    public static Intent buildShareIntent(String link, String text) {
        String postText = "";

        if (link != null && text != null) {
            link = link.trim();
            text = text.trim();
            if (link.isEmpty() || text.isEmpty()) {
                postText = link.isEmpty() ? text : link;
                return buildShareChooser(postText);
            }
            postText = String.format("%s %s", text, link);
        }

        return buildShareChooser(postText);
    }

    private Intent buildTweetIntent(String uri) {
        if (uri == null) {
            return null;
        }

        if (Link2.hasSeparator(uri)) {
            try {
                Map<String, String> params = Link2.parseTwitter(uri);
                // The tweet's own link and its localized text go to the share sheet, while
                // urlEmpty tracks link_url; a payload that fails to parse gives null.
                String link = params.get("tweet_link");
                String message = LocalizedWording.localize(params.get("text"));
                uri = params.get("link_url");
                urlEmpty = (uri == null || uri.trim().isEmpty());
                return buildShareIntent(link, message);
            } catch (Exception ex) {
                ex.getLocalizedMessage();
            }
        } else {
            // Plain text is shared unchanged.
            urlEmpty = uri.trim().isEmpty();
            return buildShareChooser(uri);
        }
        return null;
    }

    private static Intent buildShareChooser(String message) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);

        // The send intent is wrapped in a chooser with no title, so a chooser is shown for the
        // receiving app.
        return Intent.createChooser(sendIntent, null);
    }

    public static boolean isDefaultLinkType(Link.LinkType type) {
        return Arrays.asList(DEFAULT_LINK_TYPES).contains(type);
    }

    public static boolean isExtraLinkType(Link.LinkType type) {
        return Arrays.asList(EXTRA_LINK_TYPES).contains(type);
    }

    public final Intent buildFileIntent(File file) {
        Intent intent = new Intent(context, fileViewerClass);
        intent.setData(Uri.fromFile(file));
        return intent;
    }

    public final Intent buildPdfIntent(File file, Object... args) {
        Intent intent;
        // With the app enabled, the PDF opens in pdfViewerClass and args[0] must be the Link,
        // passed as pdfLink; otherwise ClickerSDKFileProvider builds a view intent with the PDF
        // MIME type.
        if (AppEnvironment.isAppEnabled()) {
            intent = new Intent(context, pdfViewerClass);
            intent.setData(Uri.fromFile(file));
            intent.putExtra("pdfLink", (Link) args[0]);
        } else {
            intent = ClickerSDKFileProvider.createViewIntentForFile(context, file, "application/pdf");
        }
        return intent;
    }

    public final Intent buildIntent(Link link, String content, Object... args) {
        Link.LinkType linkType = link.type;

        // A given content overrides link.url; if the result is null or empty, null is returned
        // before any substitution.
        if (content == null) {
            content = link.url;
        }
        if (content == null || content.equals("")) {
            return null;
        }
        DebugLogger.trace();

        // Fixed placeholders are filled before user tags, so a stored tag value containing [lang]
        // stays literal. With a context that is not an Activity, resolveLinkPlaceholders returns
        // null, which replaceUserTags returns as an empty string.
        content = LinkTextResolver.resolveLinkPlaceholders(context, link, content);

        content = LinkTextResolver.replaceUserTags(context, content);

        DebugLogger.trace();
        try {
            Intent intent;
            // PDF and the web-page types go through buildBookmarkIntent with app-based URL checks,
            // INSTAGRAM with HTTP-only checks, and unlisted types get a plain view intent. Any
            // exception from a builder, including a null link type reaching the switch, ends in a
            // null result.
            switch (linkType) {
                case PDF:
                case INFO:
                case TWITTER:
                case SHOPPING:
                case FACEBOOK:
                    intent = buildBookmarkIntent(content, false, args);
                    break;
                case INSTAGRAM:
                    return buildBookmarkIntent(content, true, args);
                case PHONE:
                    return buildDialIntent(content);
                case YOUTUBE:
                    return buildViewIntentAlt(content);
                case MAP:
                    return buildViewIntentF(content);
                case TWEET:
                    return buildTweetIntent(content);
                case MULTIMEDIA:
                    return buildFullscreenIntent(content, link);
                case PLAYSTORE:
                    return buildViewIntentI(content);
                case SMS:
                    return buildSmsLinkIntent(content);
                case EMAIL:
                    return buildEmailIntent(content);
                default:
                    intent = buildViewIntent(content);
                    break;
            }
            return intent;
        } catch (Exception ex) {
            ex.getLocalizedMessage();
        }
        return null;
    }


    public final Intent buildCalendarIntent(File file) {

        // The calendar file is handed to ClickerSDKFileProvider with the text/calendar MIME type.
        return ClickerSDKFileProvider.createViewIntentForFile(context, file, "text/calendar");
    }

    public final Intent buildVcardIntent(File file) {

        // The vCard file is handed to ClickerSDKFileProvider with the text/vcard MIME type.
        return ClickerSDKFileProvider.createViewIntentForFile(context, file, "text/vcard");
    }
}
