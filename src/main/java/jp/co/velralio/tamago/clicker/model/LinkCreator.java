/*
 * Rebuilds Link objects from a Parcel and sizes Link arrays; its raw Creator type returns plain
 * Object.
 */
package jp.co.velralio.tamago.clicker.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable.Creator for Link objects
 */
public final class LinkCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel in) {
        return new Link(in);
    }

    @Override
    public Object[] newArray(int size) {
        return new Link[size];
    }
}
