/*
 * Holds one captured page: its text fields, a thumbnail, a capture point and a list of hotspots
 * whose links decide their state. updateHotspotStates asks LinkTextResolver for flags per hotspot,
 * sets each hotspot's visible flag, and derives ready and hasLinks. findHotspotAt then searches
 * only hotspots marked visible, so it depends on visible flags set earlier, such as by that
 * update. setPageId pushes the page id down to every hotspot and link. Pages travel as
 * Parcelables, writing and reading their fields in one fixed order, and two pages are equal
 * whenever their pageId matches.
 */
package jp.co.velralio.tamago.clicker.model;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import jp.co.velralio.tamago.clicker.Constants;
import jp.co.velralio.tamago.clicker.controller.intent.LinkTextResolver;
import jp.co.velralio.tamago.clicker.controller.support.ui.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public final class Page implements Parcelable {
    /**
     * Assigned in the static block at the end of the class, which Android's Parcelable lookup
     * requires to be a public static field named CREATOR.
     */
    public static final Creator<Page> CREATOR;
    public static int counter;
    /**
     * Recomputed by updateHotspotStates and carried through the parcel.
     */
    public boolean ready;
    public PageCaptureLocation captureLocation;
    public byte[] thumbnail;
    public int pageId;
    public String name;
    public String label;
    public String code;
    public String description;
    /**
     * Kept as doubles but truncated toward zero to int whenever used as a point, so 10.9 becomes
     * 10.
     */
    private double captureX;
    private double captureY;
    public String extraInfo;
    public String previewName;
    public String groupId;
    public String sourceUrl;
    public String iconName;
    public String note;
    public String screenTitle;
    public String category;
    public String footer;
    public String screenName;
    public String caption;
    public String hint;
    public String templateId;
    /**
     * Starts as an empty list so a null hotSpotList passed to the constructor still leaves a
     * usable list.
     */
    public List<Hotspot> hotspots = new ArrayList<>();
    public boolean flagged;
    public String actionLabel;
    public boolean hasLinks;
    public boolean enabled;
    public List<DisableOption> disableOptions;
    public RVSInfo rvsInfo;
    public Campaign campaign;

    /**
     * Returns the first visible hotspot whose rect contains the capture point. Failing that, it
     * returns the visible hotspot closest to that point. Returns null when the list has no visible
     * hotspot.
     */
    public final Hotspot findHotspotAt() {
        // check if exactly contain capture point.
        Hotspot found = null;
        for (Hotspot hotspot : this.hotspots) {
            if (hotspot.rect.contains((int)captureX, (int)captureY)) {
                if (hotspot.visible) {
                    found = hotspot;
                    break;
                }
            }
        }

        // check closest.
        Point capturePoint = getCapturePoint();
        // The 0 is only a placeholder: the first visible hotspot replaces it before any comparison
        // is made.
        double dist, foundDist = 0;
        if (found == null) {
            for (Hotspot hotspot1 : this.hotspots) {
                if (hotspot1.visible) {
                    if (found == null) {
                        found = hotspot1;
                        foundDist = ScreenUtil.distanceToRect(hotspot1.rect, capturePoint);
                    } else {
                        dist = ScreenUtil.distanceToRect(hotspot1.rect, capturePoint);
                        // Strict less-than means that on equal distances the hotspot earlier in
                        // the list wins; with distances 5, 3, 3 the second one is returned.
                        if (dist < foundDist) {
                            found = hotspot1;
                            foundDist = dist;
                        }
                    }
                }
            }
        }

        return found;
    }

    /**
     * Linear scan that returns the first hotspot with this id, so with duplicate ids the earliest
     * wins, and null when none match.
     */
    public final Hotspot findHotspotById(int id) {
        Hotspot found = null;
        for (Hotspot hotspot : this.hotspots) {
            if (hotspot.id == id) {
                found = hotspot;
                break;
            }
        }
        return found;
    }

    public Page(int pageId, String name, String label, String code, String description, byte[] thumbnail,
                 double captureX, double captureY, ArrayList<Hotspot> hotSpotList,
                 String screenName, String screenTitle,
                 String hint, String sourceUrl, String actionLabel,
                 String iconName, String previewName, String category,
                 String templateId, String groupId, String note,
                 String extraInfo, String footer, String caption, List<DisableOption> disableOptions, boolean enabled) {
        // These defaults are overwritten by the assignments below, including disableOptions and
        // enabled.
        this.enabled = true;
        this.disableOptions = new ArrayList<>();
        this.rvsInfo = null;
        this.campaign = null;

        this.pageId = pageId;
        this.name = name;
        this.label = label;
        this.code = code;
        this.description = description;
        this.thumbnail = thumbnail;
        this.captureX = captureX;
        this.captureY = captureY;
        // A non-null list is stored by reference, so later changes by the caller show up in this
        // page.
        if (hotSpotList != null) {
            this.hotspots = hotSpotList;
        }
        this.screenName = screenName;
        this.screenTitle = screenTitle;
        this.hint = hint;
        this.sourceUrl = sourceUrl;
        this.actionLabel = actionLabel;
        this.iconName = iconName;
        this.previewName = previewName;
        this.category = category;
        this.templateId = templateId;
        this.groupId = groupId;
        this.note = note;
        this.extraInfo = extraInfo;
        this.footer = footer;
        this.caption = caption;
        // Replaces the empty list set above with the argument itself, which is null when the page
        // is built through the shorter constructors.
        this.disableOptions = disableOptions;
        captureLocation = null;
        flagged = false;
        this.enabled = enabled;

        this.campaign = null;
        this.rvsInfo = null;
    }

    public Page(int pageId, String name, String label, String description, byte[] thumbnail, double captureX, double captureY, String note) {
        // Uses "0" as the code when none is given.
        this(pageId, name, label, "0", description, thumbnail, captureX, captureY, note);
    }

    private Page(int pageId, String name, String label, String code, String description, byte[] thumbnail,
                 double captureX, double captureY, String note) {
        // Every argument after the hotspot list is a String until the last two, so the slots must
        // match the long constructor's parameter order exactly or values land in the wrong fields;
        // the null hotspot list keeps the empty default.
        this(pageId, name, label, code, description, thumbnail,
                captureX, captureY, null,
                Constants.NO_TEXT, Constants.NO_TEXT, Constants.NO_TEXT,
                Constants.NO_TEXT, Constants.NO_TEXT, Constants.NO_TEXT,
                Constants.NO_TEXT, Constants.NO_TEXT, Constants.NO_TEXT,
                Constants.NO_TEXT, Constants.NO_TEXT, Constants.NO_TEXT,
                note, Constants.NO_TEXT, null, true);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field in one
     * method without the other corrupts every field read after it.
     */
    private Page(Parcel in) {
        this.enabled = true;
        this.disableOptions = new ArrayList<>();
        this.rvsInfo = null;
        this.campaign = null;

        pageId = in.readInt();
        name = in.readString();
        label = in.readString();
        code = in.readString();
        description = in.readString();

        captureX = in.readDouble();
        captureY = in.readDouble();

        // A null thumbnail is written as length 0, and both null and empty arrays come back as
        // null because only a positive length allocates; readByteArray needs an array of the
        // written length.
        int len = in.readInt();
        if (len > 0) {
            thumbnail = new byte[len];
            in.readByteArray(thumbnail);
        }

        hotspots = new ArrayList<>();
        // readList appends into the fresh list, so the default list is not reused here.
        in.readList(hotspots, Hotspot.class.getClassLoader());

        screenName = in.readString();
        screenTitle = in.readString();
        hint = in.readString();
        sourceUrl = in.readString();
        actionLabel = in.readString();
        iconName = in.readString();
        previewName = in.readString();
        category = in.readString();
        templateId = in.readString();
        groupId = in.readString();
        note = in.readString();
        extraInfo = in.readString();
        footer = in.readString();
        caption = in.readString();
        disableOptions = new ArrayList<DisableOption>();
        in.readList(disableOptions, DisableOption.class.getClassLoader());

        // writeParcelable records a null marker, so a page written without a capture location
        // reads back with null here.
        captureLocation = in.readParcelable(PageCaptureLocation.class.getClassLoader());

        // Booleans travel as single bytes where 1 means true and any other value means false.
        flagged = in.readByte() == 1;
        hasLinks = in.readByte() == 1;
        ready = in.readByte() == 1;
        enabled = in.readByte() == 1;
    }

    /**
     * The flag byte is ignored; it only gives a public entry to the private parcel constructor.
     */
    public Page(Parcel in, byte flag) {
        this(in);
    }

    /**
     * Copies the new id into every hotspot and each of its links so children never keep the old
     * page id.
     */
    public final void setPageId(int pageId) {
        this.pageId = pageId;
        for (Hotspot hotspot : this.hotspots) {
            hotspot.pageId = pageId;

            for (final Link link : hotspot.links) {
                link.pageId = pageId;
            }
        }
    }

    /**
     * Sets each hotspot's visible state from the flags of its links. It returns {hasQrcode,
     * hasBarcode, hasActionLink, ready}, with each summary true if any hotspot produced that flag.
     * A null hotspot list leaves everything false. findHotspotAt only considers hotspots visible
     * here.
     */
    public final boolean[] updateHotspotStates() {
        boolean hasQrcode = false;
        boolean hasBarcode = false;
        boolean hasActionLink = false;
        if (hotspots != null) {
            for (int index = 0; index < hotspots.size(); index++) {
                final Hotspot hotspot = hotspots.get(index);
                // The result is read at indexes 0 to 3, so the resolver must return at least four
                // flags per hotspot.
                boolean[] flags = LinkTextResolver.computeLinkFlags(hotspot.links, captureLocation);
                boolean isEnable1 = flags[0],
                        isEnable2 = flags[1],
                        isEnable3 = flags[2],
                        isEnable4 = flags[3];

                // Each summary only turns from false to true, so a single hotspot with the flag is
                // enough.
                if (!hasQrcode && isEnable1) {
                    hasQrcode = true;
                }
                if (!hasActionLink && isEnable3) {
                    hasActionLink = true;
                }
                if (!hasBarcode && isEnable2) {
                    hasBarcode = true;
                }
                // A hotspot is visible when flag 1 or flag 3 is set. Flags 0 and 2 only feed the
                // summaries.
                hotspot.visible = isEnable2 || isEnable4;
            }
        }

        // Both QR and barcode flags must be found and no capture location set: with both found and
        // captureLocation null, ready is true; once a location is set it is false.
        this.ready = hasQrcode && hasBarcode && !this.hasCaptureLocation();
        this.hasLinks = hasActionLink;
        return new boolean[]{hasQrcode, hasBarcode, hasActionLink, this.ready};
    }

    public final Point getCapturePoint() {
        return new Point((int) this.captureX, (int) this.captureY);
    }

    public final boolean hasCaptureLocation() {
        return this.captureLocation != null;
    }

    /**
     * No file descriptors are written, so the content flags are 0.
     */
    public final int describeContents() {
        return 0;
    }

    @Override
    public final boolean equals(Object o) {
        // Only pageId counts, so pages with the same id but different content are equal, and
        // hashCode returns that same id to stay consistent.
        if (o instanceof Page) {
            Page p = (Page) o;
            return this.pageId == p.pageId;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return pageId;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // A null destination writes nothing rather than failing.
        if (dest == null) return;

        dest.writeInt(pageId);
        dest.writeString(name);
        dest.writeString(label);
        dest.writeString(code);
        dest.writeString(description);
        dest.writeDouble(captureX);
        dest.writeDouble(captureY);
        // The length is written before the bytes so the reader knows whether to read an array at
        // all.
        if (thumbnail == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(thumbnail.length);
            dest.writeByteArray(thumbnail);
        }
        dest.writeList(hotspots);
        dest.writeString(screenName);
        dest.writeString(screenTitle);
        dest.writeString(hint);
        dest.writeString(sourceUrl);
        dest.writeString(actionLabel);
        dest.writeString(iconName);
        dest.writeString(previewName);
        dest.writeString(category);
        dest.writeString(templateId);
        dest.writeString(groupId);
        dest.writeString(note);
        dest.writeString(extraInfo);
        dest.writeString(footer);
        dest.writeString(caption);
        dest.writeList(disableOptions);

        dest.writeParcelable(captureLocation, flags);

        // Flag order here must match the four byte reads at the end of the parcel constructor.
        dest.writeByte((byte) (flagged ? 1 : 0));
        dest.writeByte((byte) (hasLinks ? 1 : 0));
        dest.writeByte((byte) (ready ? 1 : 0));
        dest.writeByte((byte) (enabled ? 1 : 0));

    }

    static {
        // Rebuilds pages through the private parcel constructor.
        CREATOR = new Creator<Page>() {
            public final Page createFromParcel(Parcel in) {
                return new Page(in);
            }

            public final Page[] newArray(int size) {
                return new Page[size];
            }
        };
    }
}
