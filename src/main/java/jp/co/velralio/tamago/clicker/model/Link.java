package jp.co.velralio.tamago.clicker.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.co.velralio.tamago.clicker.controller.bitmap.CacheKey;
import jp.co.velralio.tamago.clicker.controller.intent.LinkTextResolver;
import jp.co.velralio.tamago.clicker.controller.rvs.Link2;
import jp.co.velralio.tamago.clicker.controller.rvs.LinkTypes;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.url.UrlUtils;
import jp.co.velralio.tamago.clicker.view.dialog.ActionDialog;
import jp.co.velralio.tamago.clicker.view.dialog.ShareHelper;

/**
 * A link of a hotspot. url holds the raw link data as the server sent it, often "icon|url|..."
 * (see Link2); type and iconKey are derived from it. A link is bookmarked while categoryName is
 * set, and savedUrl is the URL stored with the bookmark.
 */
public final class Link implements Parcelable, CacheKey {

    /**
     * What a link does when opened. LinkStore stores the ordinal, so constants are only ever
     * appended. Each type carries the Link2 kind whose parser reads its data.
     */
    public enum LinkType {
        PHONE(LinkTypes.Kind.PHONE),
        SMS(LinkTypes.Kind.PHONE),
        EMAIL(LinkTypes.Kind.EMAIL),
        INFO(LinkTypes.Kind.WEB),
        APPSTORE(LinkTypes.Kind.SAFARI),
        PLAYSTORE(LinkTypes.Kind.SAFARI),
        FACEBOOK(LinkTypes.Kind.WEB),
        INSTAGRAM(LinkTypes.Kind.WEB),
        YOUTUBE(LinkTypes.Kind.YOUTUBE),
        MULTIMEDIA(LinkTypes.Kind.MULTIMEDIA),
        PDF(LinkTypes.Kind.WEB),
        MAP(LinkTypes.Kind.MAPS),
        CONTACT(LinkTypes.Kind.SAFARI),
        CAMERA(LinkTypes.Kind.FRAME),
        SHOPPING(LinkTypes.Kind.WEB),
        TWITTER(LinkTypes.Kind.WEB),
        TWEET(LinkTypes.Kind.TWITTER),
        CALENDAR(LinkTypes.Kind.SAFARI),
        EXTERNAL(LinkTypes.Kind.SAFARI),
        OTHER(LinkTypes.Kind.SAFARI);

        private final int kind;

        LinkType(int kind) {
            this.kind = kind;
        }
    }

    // Parcelable.Creator
    public static final Parcelable.Creator CREATOR = new LinkCreator();

    /**
     * Types whose data is a URL that may be a short link to expand before the link is handled.
     * Phone, SMS, e-mail, tweet and camera data are not URLs of their own.
     */
    public static final Set<LinkType> RESOLVABLE_TYPES = Collections.unmodifiableSet(EnumSet.of(
            LinkType.INFO, LinkType.PDF, LinkType.CALENDAR, LinkType.CONTACT, LinkType.EXTERNAL,
            LinkType.SHOPPING, LinkType.FACEBOOK, LinkType.INSTAGRAM, LinkType.TWITTER,
            LinkType.YOUTUBE, LinkType.MULTIMEDIA, LinkType.MAP, LinkType.APPSTORE,
            LinkType.PLAYSTORE));

    /** Database row id, Integer.MIN_VALUE until the link is read back from the database. */
    public int id;
    public int pageId;
    /** The id of the hotspot in the page; LinkStore finds the hotspot row by it. */
    public int hotspotId;
    /** Display text, possibly in the tagged multi-language form of LocalizedWording. */
    public String title;
    public String url;
    public LinkType type;
    /** The Link2 icon of the data, e.g. "web" or "phone". */
    public String iconKey;
    /** The link id sent by the server (JSON "ID"). */
    public String serverLinkId;
    public List<DisableOption> disableOptions;
    /** Set only for links tied to a place. */
    public NearInfo nearInfo;
    /** Set by LinkTextResolver.computeLinkFlags from the page's capture location. */
    public boolean nearby;
    /** Multimedia links count as openable on their own when a page is shown. */
    public boolean autoOpen;
    public String categoryName;
    public String savedUrl;

    /**
     * Builds a link from RVS page data. kind is a LinkTypes.Kind number; kind 0 throws, and so does
     * data whose link type is unknown.
     */
    public Link(String title, int kind, String url, int hotspotId, String serverLinkId,
                ArrayList<DisableOption> disableOptions, NearInfo nearInfo) throws Exception {
        this(Integer.MIN_VALUE, title, typeOf(url, kind), url, hotspotId, Integer.MIN_VALUE);
        this.serverLinkId = serverLinkId;
        this.disableOptions = disableOptions;
        this.nearInfo = nearInfo;
    }

    public Link(int id, String title, LinkType type, String url, int hotspotId, int pageId) {
        this.id = id;
        this.title = title;
        this.type = type;
        this.url = url;
        this.hotspotId = hotspotId;
        this.pageId = pageId;
        this.iconKey = iconOf(type, url);
        this.autoOpen = type == LinkType.MULTIMEDIA;
    }

    Link(Parcel in) {
        // Order must match writeToParcel.
        id = in.readInt();
        pageId = in.readInt();
        hotspotId = in.readInt();
        title = in.readString();
        url = in.readString();
        int typeIndex = in.readInt();
        type = typeIndex < 0 ? null : LinkType.values()[typeIndex];
        iconKey = in.readString();
        serverLinkId = in.readString();
        categoryName = in.readString();
        savedUrl = in.readString();
        // readArrayList gives null back for a list written as null.
        disableOptions = in.readArrayList(DisableOption.class.getClassLoader());
        nearInfo = in.readParcelable(NearInfo.class.getClassLoader());
        nearby = in.readByte() == 1;
        autoOpen = in.readByte() == 1;
    }

    private static LinkType typeOf(String url, int kind) throws Exception {
        Link2 data = new Link2(url, kind);
        // Separated data names its type; plain data takes the type of the kind's icon.
        String typeName = data.params != null ? data.params.get("link_type") : Link2.linkTypeFor(data.getIcon());
        return LinkType.valueOf(typeName);
    }

    private static String iconOf(LinkType type, String url) {
        if (type == null) {
            return null;
        }
        try {
            return new Link2(url, type.kind).getIcon();
        } catch (Exception e) {
            return Link2.ALL_ICONS[type.kind - 1];
        }
    }

    /**
     * Valid links have a type, a title and a url.
     */
    public static boolean isValid(Link link) {
        return link != null && link.type != null && link.title != null && link.url != null;
    }

    /**
     * Same as the switch index of the type: values()[indexOf(type)] is type.
     */
    public static int indexOf(LinkType type) {
        return type.ordinal();
    }

    /**
     * The link bar image, drawable "zclicker_link_bar_" + icon, e.g. zclicker_link_bar_web.
     */
    public static int getIconResource(Context context, Link link) {
        return ResourceHelper.getResourceId(context,
                "zclicker_link_bar_" + link.iconKey.toLowerCase(Locale.US), ResourceType.DRAWABLE);
    }

    /**
     * The small type image of a bookmark, drawable "zclicker_link_type_" + type, e.g.
     * zclicker_link_type_info.
     */
    public static int getTypeIconResource(Context context, Link link) {
        return ResourceHelper.getResourceId(context,
                "zclicker_link_type_" + link.type.name().toLowerCase(Locale.US), ResourceType.DRAWABLE);
    }

    /**
     * True for an http or https URL: LinkOpener follows its redirect before it is opened.
     */
    public static boolean requiresResolution(FragmentActivity activity, String url) {
        return activity != null && UrlUtils.isHttpLink(url);
    }

    /**
     * Checks the url with its placeholders filled in.
     */
    public boolean requiresResolution(FragmentActivity activity) {
        return requiresResolution(activity, LinkTextResolver.resolveLinkPlaceholders(activity, this, url));
    }

    public boolean hasCategory() {
        return categoryName != null;
    }

    public boolean isBookmarked() {
        return hasCategory();
    }

    /**
     * A plain URL opened outside the app.
     */
    public boolean isUrlLink() {
        return type == LinkType.EXTERNAL;
    }

    /**
     * Video data opens in fullscreen.
     */
    public boolean isFullscreen() {
        return "video".equals(iconKey);
    }

    /**
     * Marked links are tied to a place by a valid nearInfo and show only near it; flagged links
     * show anywhere.
     */
    public boolean isMarked() {
        return nearInfo != null && nearInfo.isValid();
    }

    public boolean isFlagged() {
        return !isMarked();
    }

    public boolean isEnabled() {
        return isFlagged() || nearby;
    }

    private boolean hasDisableOption(String label) {
        if (disableOptions != null) {
            for (DisableOption option : disableOptions) {
                if (label.equals(option.label)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sharing is off for phone, SMS, e-mail, tweet and camera links, for a "facebook" disable
     * option without a type (one with a type only blocks the URL), and when ShareFunctionEnabled
     * is false in zclicker_settings.
     */
    public boolean isShareDisabled(Context context) {
        if (ActionDialog.SHARE_TYPES.contains(type)) {
            return true;
        }
        if (disableOptions != null) {
            for (DisableOption option : disableOptions) {
                if ("facebook".equals(option.label) && option.type == null) {
                    return true;
                }
            }
        }
        return !ShareHelper.isShareFunctionEnabled(context);
    }

    /**
     * True when the action dialog would offer nothing: collection, sharing and the external app
     * are all disabled.
     */
    public boolean isActionDisabled(Context context) {
        return hasDisableOption("collection") && hasDisableOption("external") && isShareDisabled(context);
    }

    /**
     * The link under the "link" key, as in the activity results.
     */
    public Bundle getLinkInfo() {
        Bundle info = new Bundle();
        info.putParcelable("link", this);
        return info;
    }

    @Override
    public String cacheKey() {
        // Bookmark rows show the page image, so links of one page share it.
        return String.format(Locale.getDefault(), "link_%d", pageId);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Link) {
            final Link link = (Link) other;
            return id == link.id && (url == null ? link.url == null : url.equals(link.url));
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 31 * id + (url == null ? 0 : url.hashCode());
    }

    // Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        if (out == null) {
            return;
        }
        out.writeInt(id);
        out.writeInt(pageId);
        out.writeInt(hotspotId);
        out.writeString(title);
        out.writeString(url);
        out.writeInt(type == null ? -1 : type.ordinal());
        out.writeString(iconKey);
        out.writeString(serverLinkId);
        out.writeString(categoryName);
        out.writeString(savedUrl);
        out.writeList(disableOptions);
        out.writeParcelable(nearInfo, flags);
        out.writeByte((byte) (nearby ? 1 : 0));
        out.writeByte((byte) (autoOpen ? 1 : 0));
    }
}
