/*
 * Holds one iBeacon sighting: a fixed identity of UUID, major, minor and Bluetooth device, plus
 * measured distance, proximity, RSSI, last-seen time and transmit power. It can be sent in a
 * Parcel. writeToParcel and the Parcel constructor keep the same field order, and BeaconCreator
 * rebuilds instances through that constructor.
 */
package jp.selnerex.android.ble.beacon;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * iBeaconを表します。
 * 
 */
public class Beacon implements Parcelable {
    private static final String logPrefix = Beacon.class.getSimpleName() + '.';
	private final UUID uuid;
	private final int major;
	private final int minor;
	private final BluetoothDevice device;
	/**
	 * DistanceComparator in this package reads this directly. -1 marks a distance not yet known,
	 * and any negative value sorts as farthest.
	 */
	double distance = -1;
	private Proximity proximity;

	private int rssi;
    private long lastSeenMillis;
    private int txPower;

	private String cachedString = null;

    private static DistanceComparator distanceComparator = new DistanceComparator();

    /**
     * Use this constructor for unmarshalling.
     * @param in the parcel.
     */
    protected Beacon(Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them: device, uuid, major,
        // minor, distance, proximity, rssi, lastSeenMillis, txPower.
        device = in.readParcelable(ClassLoader.getSystemClassLoader());
        uuid = (UUID) in.readSerializable();
        major = in.readInt();
        minor = in.readInt();
        distance = in.readDouble();
        proximity = (Proximity) in.readValue(Proximity.class.getClassLoader());
        rssi = in.readInt();
        lastSeenMillis = in.readLong();
        txPower = in.readInt();
    }

	/**
	 * UUIDを取得します。
	 * 
	 * @return UUID
	 */
	public UUID getUuid() {
		return uuid;
	}

	/**
	 * メジャーを取得します。
	 * 
	 * @return メジャー
	 */
	public int getMajor() {
		return major;
	}

	/**
	 * マイナーを取得します。
	 * 
	 * @return マイナー
	 */
	public int getMinor() {
		return minor;
	}

	/**
	 * デバイスを取得します。
	 * 
	 * @return デバイス
	 */
	BluetoothDevice getDevice() {
		return device;
	}

    @Override
    public int describeContents() {
        return 0;
    }

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || !(o instanceof Beacon)) {
			return false;
		}
		final Beacon oBeacon = (Beacon) o;
		final BluetoothDevice oDevice = oBeacon.getDevice();
		if (oDevice == null && this.device != null || oDevice != null && !oDevice.equals(this.device)) {
			return false;
		}
		if (!uuid.equals(oBeacon.getUuid()) || major != oBeacon.getMajor() || minor != oBeacon.getMinor()) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// The string is built once and cached. Every field it formats is final, so the cached text
		// stays current. Major 12 prints as 00012.
		if (cachedString == null) {
			cachedString = String.format("Beacon[%s:%05d:%05d]%s", this.getUuid(), this.getMajor(), this.getMinor(),
					device);
		}
		return cachedString;
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, 0);
        dest.writeSerializable(uuid);
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeDouble(distance);
        dest.writeValue(proximity);
        dest.writeInt(rssi);
        dest.writeLong(lastSeenMillis);
        dest.writeInt(txPower);
    }

    /**
     * Static CREATOR used during unmarshalling.
     */
    public static final Creator CREATOR = new BeaconCreator();
}
