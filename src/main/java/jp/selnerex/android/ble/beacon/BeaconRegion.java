/*
 * Describes which beacons a region watches, by UUID, major, minor and an identifier, together with
 * flags for entry, exit and inside notifications. It travels in a Parcel with the flags stored as
 * single bytes, and BeaconRegionCreator rebuilds it through the Parcel constructor. clone gives a
 * shallow copy.
 */
package jp.selnerex.android.ble.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * 領域として監視するBeaconの条件を表現します。
 */
public class BeaconRegion implements Parcelable, Cloneable {

    private static final String logPrefix = BeaconRegion.class.getSimpleName() + '.';
    private final UUID uuid;
    private final int major;
    private final int minor;
    private final String identifier;
    /**
     * By default the region notifies on entry and exit but does not monitor inside; the Parcel
     * constructor overwrites all three flags with the parceled values.
     */
    private boolean notifyOnEntry = true;
    private boolean notifyOnExit = true;
    private boolean monitorInside = false;

    /**
	 * Use this constructor for unmarshalling.
	 * @param in the parcel.
	 */
    protected BeaconRegion(Parcel in) {
        uuid = (UUID) in.readSerializable();
        major = in.readInt();
        minor = in.readInt();
        identifier = in.readString();
        // Each flag is read as a byte where any nonzero value is true, matching the 1 or 0 that
        // writeToParcel stores, in the same order.
        notifyOnEntry = in.readByte() != 0;
        notifyOnExit = in.readByte() != 0;
        monitorInside = in.readByte() != 0;
    }

    /**
     * 識別子を取得します。
     * @return 識別子
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * {@link Beacon} {@link UUID}を取得します。
     * @return {@link Beacon} {@link UUID}
     */
    public UUID getUuid() {
        return uuid;
    }

    /**
     * {@link Beacon} メジャー値を取得します。
     * @return {@link Beacon} メジャー値
     */
    public int getMajor() {
        return major;
    }

    @Override
    public Object clone() {
        try {
            // Object.clone copies fields shallowly, so the copy shares the same UUID and
            // identifier objects. Because the class is Cloneable, the exception cannot occur.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e); // shouldn't happen
        }
    }

    /**
     * {@link Beacon} マイナー値を取得します。
     * @return {@link Beacon} マイナー値
     */
    public int getMinor() {
        return minor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Beaconが領域内に入ったことを通知する場合はtrue、そうでない場合はfalseを取得します。
     * @return Beaconが領域内に入ったことを通知する場合はtrue、そうでない場合はfalse
     */
    public boolean isNotifyOnEntry() {
        return notifyOnEntry;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (o instanceof BeaconRegion) {
            BeaconRegion region = (BeaconRegion) o;
            if (major != region.major || minor != region.minor
                    || (identifier != null ? !identifier.equals(region.identifier) : region.identifier != null)
                    || (uuid != null ? !uuid.equals(region.uuid) : region.uuid != null)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Beaconが領域から出たことを通知する場合はtrue、そうでない場合はfalseを取得します。
     * @return Beaconが領域から出たことを通知する場合はtrue、そうでない場合はfalse
     */
    public boolean isNotifyOnExit() {
        return notifyOnExit;
    }

    /**
     * 領域内であることを監視する場合はtrue、そうでない場合はfalseを取得します。
     * @return 領域内であることを監視する場合はtrue、そうでない場合はfalse
     */
    public boolean isMonitorInside() {
        return monitorInside;
    }

    @Override
    public String toString() {
        // Flags print as 1 or 0 in entry, exit, inside order, so default flags give 1,1,0 before
        // the identifier.
        return String.format("Region[%s:%05d:%05d]%d,%d,%d:%s", getUuid(), getMajor(), getMinor(),
                (isNotifyOnEntry() ? 1 : 0), (isNotifyOnExit() ? 1 : 0), (isMonitorInside() ? 1 : 0), getIdentifier());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(uuid);
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeString(identifier);
        dest.writeByte((byte) (notifyOnEntry ? 1 : 0));
        dest.writeByte((byte) (notifyOnExit ? 1 : 0));
        dest.writeByte((byte) (monitorInside ? 1 : 0));
    }

    /**
	 * Static CREATOR used during unmarshalling.
	 */
    public static final Creator CREATOR = new BeaconRegionCreator();
}
