/*
 * Holds a latitude, longitude and accuracy radius, plus an int flag. isValid checks each value
 * against fixed bounds, and parceling writes all four in order.
 */
package jp.co.velralio.tamago.clicker.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class for near info data
 */
public final class NearInfo implements Parcelable {
    private int flag;

    /** Latitude **/
    public double latitude;
    /** Longitude **/
    public double longitude;
    /** accuracy radius **/
    public double accuracy;

    public NearInfo(double latitude, double longitude, double accuracy) {
        // Calls the no-argument constructor first so the flag is set to Integer.MIN_VALUE.
        this();
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }

    private NearInfo() {
        this.flag = Integer.MIN_VALUE;
    }

    // Parcel
    private NearInfo(Parcel in) {
        flag = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        accuracy = in.readDouble();
    }

    /**
     * Latitude must be within -90 to 90, longitude within -180 to 180, and accuracy within 100 to
     * 1,000,000, all bounds inclusive. Example: coordinates 35.6, 139.7 with accuracy 50 return
     * false, because the accuracy is below 100.
     */
    public final boolean isValid() {
        return ((latitude <= 90.0)
                && (latitude >= -90.0))
                & ((longitude <= 180.0)
                && (longitude >= -180.0))
                & ((accuracy <= 1E06)
                && (accuracy >= 100.0));
    }

    // Parcelable.Creator
    public static final Parcelable.Creator<NearInfo> CREATOR = new Parcelable.Creator() {
        public NearInfo createFromParcel(Parcel in) {
            return new NearInfo(in);
        }

        public NearInfo[] newArray(int size) {
            return new NearInfo[size];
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
        // The flag is written first, ahead of the three doubles, as the Parcel constructor
        // expects.
        out.writeInt(flag);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeDouble(accuracy);
    }
}
