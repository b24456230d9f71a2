/*
 * Holds one notification with an id, title, timestamp, read state and message, and writes them to
 * a Parcel in that order. Two items count as equal when their ids match, whatever their other
 * fields.
 */
package jp.co.velralio.tamago.clicker.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationItem implements Parcelable {
    public int id;
    public String title;
    public long timestamp;
    public boolean read;
    public String message;

    public NotificationItem(int id, String title, long timestamp, boolean read, String message) {
        this.id = id;
        this.title = title;
        this.timestamp = timestamp;
        this.read = read;
        this.message = message;
    }

    /**
     * Reads fields in the order writeToParcel wrote them; a nonzero byte means read.
     */
    public NotificationItem(Parcel parcel) {
        this.id = parcel.readInt();
        this.title = parcel.readString();
        this.timestamp = parcel.readLong();
        this.read = parcel.readByte() != 0;
        this.message = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(title);
        out.writeLong(timestamp);
        // A Parcel has no boolean writer here, so read is stored as byte 1 or 0.
        out.writeByte((byte) (read ? 1 : 0));
        out.writeString(message);
    }

    public static final Parcelable.Creator<NotificationItem> CREATOR = new Parcelable.Creator<NotificationItem>() {
        @Override
        public NotificationItem createFromParcel(Parcel source) {
            return new NotificationItem(source);
        }

        @Override
        public NotificationItem[] newArray(int size) {
            return new NotificationItem[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        // The same id with a different read state still counts as equal, so a list lookup finds
        // the old entry.
        return obj instanceof NotificationItem && this.id == ((NotificationItem) obj).id;
    }

    @Override
    public int hashCode() {
        // Uses the id to match equals, so equal items hash alike.
        return id;
    }
}
