package jp.co.velralio.tamago.clicker.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Pairs a row id with a data string and is parceled in that order.
 */
public class RVSInfo implements Parcelable
{
    public static final Parcelable.Creator<RVSInfo> CREATOR;
    /** Row id in the RVSInfo table. */
    public int id;
    public String data;

    public RVSInfo(String data) {
        // When no id is given, Integer.MIN_VALUE is stored.
        this(Integer.MIN_VALUE, data);
    }

    public RVSInfo(int id, String data) {
        this.id = id;
        this.data = data;
    }

    private RVSInfo(Parcel parcel)
    {
        this.id = parcel.readInt();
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
     * Only the id appears in the result, and data is left out.
     */
    public String toString() {
        return String.valueOf(id);
    }

    public void writeToParcel(Parcel dest, int flags) {
        if (dest == null) return;

        dest.writeInt(id);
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
