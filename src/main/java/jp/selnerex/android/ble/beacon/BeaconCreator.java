/*
 * Rebuilds Beacon objects from a Parcel for the platform's Parcelable machinery, passing the
 * parcel to Beacon's protected constructor and typing arrays as Beacon[].
 */
package jp.selnerex.android.ble.beacon;

import android.os.Parcel;
import android.os.Parcelable;

final class BeaconCreator implements Parcelable.Creator {
    public Beacon createBeacon(Parcel in) {
        return new Beacon(in);
    }

    public Beacon[] createBeaconArray(int size) {
        return new Beacon[size];
    }

    @Override
    public Object createFromParcel(Parcel source) {
        return createBeacon(source);
    }

    @Override
    public Object[] newArray(int size) {
        return createBeaconArray(size);
    }
}
