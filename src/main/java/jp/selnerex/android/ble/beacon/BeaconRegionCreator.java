/*
 * Serves as the Parcelable creator for BeaconRegion: createFromParcel hands the parcel to the
 * protected BeaconRegion constructor, and newArray returns a BeaconRegion array of the requested
 * size.
 */
package jp.selnerex.android.ble.beacon;

import android.os.Parcel;
import android.os.Parcelable;

final class BeaconRegionCreator implements Parcelable.Creator {
    public BeaconRegion createBeaconRegion(Parcel in) {
        return new BeaconRegion(in);
    }

    public BeaconRegion[] createBeaconRegionArray(int size) {
        return new BeaconRegion[size];
    }

    @Override
    public Object createFromParcel(Parcel source) {
        return createBeaconRegion(source);
    }

    @Override
    public Object[] newArray(int size) {
        return createBeaconRegionArray(size);
    }
}
