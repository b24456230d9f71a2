/*
 * Holds one option of an id, label, type and value, and writes it to a Parcel in that order. id
 * and value have no accessors here and are read only for parceling.
 */
package jp.co.velralio.tamago.clicker.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A model class for DisableOption object
 */
public final class DisableOption implements Parcelable {
    private int id;
    private String value;

    public String label;
    public String type;

    public DisableOption(String label, String type) {
        // The id becomes Integer.MIN_VALUE and the value becomes null.
        this(Integer.MIN_VALUE, label, type, null);
    }

    public DisableOption(int id, String label, String type, String value) {
        this.id = id;
        this.label = label;
        this.type = type;
        this.value = value;
    }

    private DisableOption(Parcel in) {
        id = in.readInt();
        label = in.readString();
        type = in.readString();
        value = in.readString();
    }

    public boolean isUrlType() {
        // A missing type counts as a URL; "URL" or "url" gives true and "text" gives false.
        return type == null || type.equalsIgnoreCase("url");
    }

    // Parcelable.Creator
    public static final Parcelable.Creator<DisableOption> CREATOR = new Parcelable.Creator() {
        public DisableOption createFromParcel(Parcel in) {
            return new DisableOption(in);
        }

        public DisableOption[] newArray(int size) {
            return new DisableOption[size];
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
        // This order must match the Parcel constructor: id, label, type, value.
        out.writeInt(id);
        out.writeString(label);
        out.writeString(type);
        out.writeString(value);
    }
}
