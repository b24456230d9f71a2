package jp.co.velralio.tamago.clicker.model;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A tappable area of a page image and its links. id is the hotspot's number within the page; it is
 * stored as numOrder, and each link finds its hotspot by it.
 */
public final class Hotspot implements Parcelable {
    public int id;
    public int pageId;
    /** The area in page image pixels. */
    public Rect rect;
    public List<Link> links = new ArrayList<>();
    /** Set by Page.updateHotspotStates: a hotspot shows while one of its links may show. */
    public boolean visible;
    public String mapBottomTitle;
    public String mapLat;
    public String mapLong;
    public String mapTopTitle;
    public String title;
    public String type;
    public String url;

    public Hotspot(int id, Rect rect, List<Link> links, int pageId,
                   String mapBottomTitle, String mapLat, String mapLong, String mapTopTitle,
                   String title, String type, String url) {
        this(id, rect, pageId);
        if (links != null) {
            this.links = links;
        }
        this.mapBottomTitle = mapBottomTitle;
        this.mapLat = mapLat;
        this.mapLong = mapLong;
        this.mapTopTitle = mapTopTitle;
        this.title = title;
        this.type = type;
        this.url = url;
    }

    public Hotspot(int id, Rect rect, int pageId) {
        this.id = id;
        this.rect = rect;
        this.pageId = pageId;
        this.visible = true;
    }

    private Hotspot(Parcel in) {
        // Order must match writeToParcel.
        id = in.readInt();
        pageId = in.readInt();
        rect = in.readParcelable(Rect.class.getClassLoader());
        in.readList(links, Link.class.getClassLoader());
        visible = in.readByte() == 1;
        mapBottomTitle = in.readString();
        mapLat = in.readString();
        mapLong = in.readString();
        mapTopTitle = in.readString();
        title = in.readString();
        type = in.readString();
        url = in.readString();
    }

    // Parcelable.Creator
    public static final Parcelable.Creator<Hotspot> CREATOR = new Parcelable.Creator() {
        public Hotspot createFromParcel(Parcel in) {
            return new Hotspot(in);
        }

        public Hotspot[] newArray(int size) {
            return new Hotspot[size];
        }
    };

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
        out.writeParcelable(rect, flags);
        out.writeList(links);
        out.writeByte((byte) (visible ? 1 : 0));
        out.writeString(mapBottomTitle);
        out.writeString(mapLat);
        out.writeString(mapLong);
        out.writeString(mapTopTitle);
        out.writeString(title);
        out.writeString(type);
        out.writeString(url);
    }
}
