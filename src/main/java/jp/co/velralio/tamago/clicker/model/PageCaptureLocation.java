/*
 * Stores a latitude, longitude and altitude together with a source id, formats them as text, and
 * moves them through a Parcel. The three-argument constructor stores Integer.MIN_VALUE as the
 * source id. toString joins the formatted values as latitude, longitude and altitude separated by
 * commas, passing 6, 6 and 4 to StringUtil.formatDecimal. writeToParcel and the parcel constructor
 * both use the order source id, latitude, longitude, altitude, and must keep matching.
 */
package jp.co.velralio.tamago.clicker.model;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.velralio.tamago.clicker.controller.support.StringUtil;

public final class PageCaptureLocation implements Parcelable {
    public static final Creator<PageCaptureLocation> CREATOR;
    private int sourceId;
    public double altitude;
    public double latitude;
    public double longitude;

    public PageCaptureLocation(double latitude, double longitude, double altitude) {
        // The argument order is latitude, longitude, altitude, which differs from the order the
        // fields are declared in.
        this(Integer.MIN_VALUE, latitude, longitude, altitude);
    }

    public PageCaptureLocation(int sourceId, double latitude, double longitude, double altitude) {
        this.sourceId = sourceId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    private PageCaptureLocation(final Parcel parcel) {
        sourceId = parcel.readInt();

        latitude = parcel.readDouble();
        longitude = parcel.readDouble();
        altitude = parcel.readDouble();
    }

    /**
     * The flag byte is ignored and only exposes the private parcel constructor.
     */
    public PageCaptureLocation(Parcel parcel, byte flag) {
        this(parcel);
    }

    public final String formatLatitude() {
        return StringUtil.formatDecimal(latitude, 6);
    }

    public final String formatLongitude() {
        return StringUtil.formatDecimal(longitude, 6);
    }

    public final String formatAltitude() {
        return StringUtil.formatDecimal(altitude, 4);
    }

    @Override
    public final String toString() {
        return String.format("%s,%s,%s",
                formatLatitude(), formatLongitude(), formatAltitude());
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // A null destination writes nothing rather than failing.
        if (dest == null) return;

        dest.writeInt(sourceId);

        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(altitude);
    }

    static {
        CREATOR = new Creator<PageCaptureLocation>() {
            public final PageCaptureLocation createFromParcel(Parcel parcel) {
                return new PageCaptureLocation(parcel);
            }

            public final PageCaptureLocation[] newArray(int size) {
                return new PageCaptureLocation[size];
            }
        };
    }
}
