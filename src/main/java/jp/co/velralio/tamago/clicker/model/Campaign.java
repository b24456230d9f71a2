/*
 * Holds a campaign's id, title, description and owning Client, and writes them to a Parcel and
 * reads them back in one fixed order.
 */
package jp.co.velralio.tamago.clicker.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A model class for Campaign object
 */
public class Campaign implements Parcelable {
    public int id;
    public String title;
    public String description;
    public Client client;

    public Campaign(String title, String description, Client client) {
        // Integer.MIN_VALUE stands in as the id when none is given.
        this(Integer.MIN_VALUE, title, description, client);
    }

    public Campaign(int id, String title, String description, Client client) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.client = client;
    }

    private Campaign(Parcel in) {
        id = in.readInt();
        title = in.readString();
        description = in.readString();

        // Loads the nested Client with its own class loader so readParcelable can resolve its
        // CREATOR.
        final ClassLoader loader = Client.class.getClassLoader();
        client = in.<Client>readParcelable(loader);
    }

    // toString()
    @Override
    public String toString() {
        // Returns only the numeric id, for example "42", not the title.
        return String.valueOf(id);
    }

    // Parcelable.Creator
    public static final Parcelable.Creator<Campaign> CREATOR = new Parcelable.Creator() {
        public Campaign createFromParcel(Parcel in) {
            return new Campaign(in);
        }

        public Campaign[] newArray(int size) {
            return new Campaign[size];
        }
    };

    // Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A null Parcel writes nothing.
        if (out == null) {
            return;
        }
        // This order must match the Parcel constructor: id, title, description, then client.
        out.writeInt(id);
        out.writeString(title);
        out.writeString(description);
        out.writeParcelable(client, flags);
    }
}
