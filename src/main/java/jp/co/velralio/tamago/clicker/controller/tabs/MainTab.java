package jp.co.velralio.tamago.clicker.controller.tabs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One tab of the main tab bar. Travels to the more menu inside a parcelable list, so the icon
 * resource id is only valid within the same app.
 */
public class MainTab implements Parcelable {
    /** Tab tag, e.g. "home", "camera" or "more". */
    public String key;
    /** Text shown under the icon and read by accessibility. */
    public String label;
    /** Drawable resource id of the tab button. */
    public int icon;
    /** Activity hosted by the tab bar for this tab. */
    public String activityClassName;
    /** Fragment shown for this tab inside the more menu; null for the more tab itself. */
    public String className;
    /** Whether the tab shows a count badge. */
    public boolean hasBadge;

    public MainTab(String key, String label, int icon, String activityClassName,
            String className, boolean hasBadge) {
        this.key = key;
        this.label = label;
        this.icon = icon;
        this.activityClassName = activityClassName;
        this.className = className;
        this.hasBadge = hasBadge;
    }

    private MainTab(Parcel in) {
        // Order must match writeToParcel.
        key = in.readString();
        label = in.readString();
        icon = in.readInt();
        activityClassName = in.readString();
        className = in.readString();
        hasBadge = in.readInt() != 0;
    }

    public static final Parcelable.Creator<MainTab> CREATOR = new Parcelable.Creator<MainTab>() {
        @Override
        public MainTab createFromParcel(Parcel in) {
            return new MainTab(in);
        }

        @Override
        public MainTab[] newArray(int size) {
            return new MainTab[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(key);
        out.writeString(label);
        out.writeInt(icon);
        out.writeString(activityClassName);
        out.writeString(className);
        out.writeInt(hasBadge ? 1 : 0);
    }
}
