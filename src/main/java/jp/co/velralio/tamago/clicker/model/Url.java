/*
 * Pairs an address string with a UrlType and parcels the type by its enum constant name. Reading
 * calls UrlType.valueOf on that name, so a written type must be non-null and its name must still
 * match a constant when read back.
 */
package jp.co.velralio.tamago.clicker.model;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.velralio.tamago.clicker.sdk.UrlType;

public class Url implements Parcelable {
    public String address;
    public UrlType type;

    public Url(String address, UrlType type) {
        this.address = address;
        this.type = type;
    }

    public Url(Parcel in)
    {
        this.address = in.readString();
        // valueOf throws when the string matches no constant of UrlType.
        this.type = UrlType.valueOf(in.readString());
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        if (dest == null) return;

        dest.writeString(address);
        // Calls name() on type, so a null type fails here.
        dest.writeString(type.name());
    }

    public static final Creator<Url> CREATOR = new Creator<Url>() {
        @Override
        public Url createFromParcel(Parcel in) {
            return new Url(in);
        }

        @Override
        public Url[] newArray(int size) {
            return new Url[size];
        }
    };
}
