package jp.co.velralio.tamago.clicker.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Pairs a version number with a data string and is parceled in that order.
 */
public class RVSInfo implements Parcelable
{
    public static final Parcelable.Creator<RVSInfo> CREATOR;
    public int version;
    public String data;

    public RVSInfo(String data) {
        // When no version is given, Integer.MIN_VALUE is stored.
        this(Integer.MIN_VALUE, data);
    }

    public RVSInfo(int version, String data) {
        this.version = version;
        this.data = data;
    }

    private RVSInfo(Parcel parcel)
    {
        this.version = parcel.readInt();
        this.data = parcel.readString();
    }

    public RVSInfo(Parcel parcel, byte flag)
    {
        this(parcel);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Only the version appears in the result, and data is left out.
     */
    public String toString() {
        return String.valueOf(version);
    }

    public void writeToParcel(Parcel dest, int flags) {
        if (dest == null) return;

        dest.writeInt(version);
        dest.writeString(data);
    }

    static
    {
        CREATOR = new Parcelable.Creator<RVSInfo>()
        {
            public RVSInfo createFromParcel(Parcel in)
            {
                return new RVSInfo(in);
            }

            public RVSInfo[] newArray(int size)
            {
                return new RVSInfo[size];
            }
        };
    }
}
