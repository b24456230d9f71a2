/*
 * Records one history entry with an id, a stack position and a timestamp. The position alone forms
 * its cache key, and the fields are parceled in a fixed order.
 */
package jp.co.velralio.tamago.clicker.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Locale;

import jp.co.velralio.tamago.clicker.controller.bitmap.CacheKey;

/**
 * A model for the History object
 */
public final class History implements Parcelable, CacheKey {
    /** A unique history id */
    public int id;
    /** A date and time of the trigger event */
    private Date timestamp;
    /** A stack position */
    public int position;

    public History(int id, int position, Date timestamp) {
        this.id = id;
        this.position = position;
        this.timestamp = timestamp;
    }

    private History(Parcel in) {
        id = in.readInt();
        position = in.readInt();
        // readValue rebuilds the Date written by writeValue, which stores Date as a Serializable;
        // a null timestamp comes back as null.
        timestamp = (Date) in.readValue(Date.class.getClassLoader());
    }

    @Override
    public String cacheKey() {
        // Example: position 3 gives "history_3"; entries at the same position share a key whatever
        // their id.
        return String.format(Locale.getDefault(), "history_%d", position);
    }

    // Parcelable.Creator
    public static final Parcelable.Creator<History> CREATOR = new Parcelable.Creator() {
        public History createFromParcel(Parcel in) {
            return new History(in);
        }

        public History[] newArray(int size) {
            return new History[size];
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
        // This order must match the Parcel constructor: id, position, timestamp.
        out.writeInt(id);
        out.writeInt(position);
        out.writeValue(timestamp);
    }
}
