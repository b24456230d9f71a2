/*
 * Holds a client's id and name and writes them to a Parcel in id-then-name order.
 */
package jp.co.velralio.tamago.clicker.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A model class for Client object
 */
public class Client implements Parcelable {
    public int id;
    public String name;

    public Client(String name) {
        // Integer.MIN_VALUE stands in as the id when none is given.
        this(Integer.MIN_VALUE, name);
    }

    public Client(int id, String name) {
        this.id = id;
        this.name = name;
    }

    private Client(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    @Override
    public String toString() {
        // Returns the name, which may be null.
        return name;
    }

    // Parcelable.Creator
    public static final Parcelable.Creator<Client> CREATOR = new Parcelable.Creator() {
        public Client createFromParcel(Parcel in) {
            return new Client(in);
        }

        public Client[] newArray(int size) {
            return new Client[size];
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
        out.writeString(name);
    }
}
