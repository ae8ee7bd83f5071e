/*
 * Checks that a Beacon survives a Parcel round trip byte for byte, and that DistanceComparator
 * orders beacons by distance.
 */
package jp.selnerex.android.ble.beacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

	private static final UUID UUID_A = UUID.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0");

	/** A beacon as a scanner hands it over: written field by field, read through CREATOR. */
	private static Parcel written(int minor, double distance) {
		Parcel in = Parcel.obtain();
		// Every value except minor and distance is fixed, so the beacons built here differ only in
		// those two.
		in.writeParcelable(null, 0);
		in.writeSerializable(UUID_A);
		in.writeInt(1);
		in.writeInt(minor);
		in.writeDouble(distance);
		in.writeValue(Proximity.Near);
		in.writeInt(-62);
		in.writeLong(1234L);
		in.writeInt(-59);
		// Rewound so that CREATOR reads from the start.
		in.setDataPosition(0);
		return in;
	}

	private static Beacon read(Parcel in) {
		return (Beacon) Beacon.CREATOR.createFromParcel(in);
	}

	@Test
	public void beaconKeepsItsValuesThroughAParcel() {
		Parcel in = written(2, 1.5);
		Beacon beacon = read(in);
		Parcel out = Parcel.obtain();
		beacon.writeToParcel(out, 0);
		// Equal bytes mean writeToParcel writes every field in the same order and form as CREATOR
		// read them.
		assertArrayEquals(in.marshall(), out.marshall());
		out.setDataPosition(0);
		Beacon copy = read(out);
		assertEquals(beacon, copy);
		assertEquals(1.5, copy.distance, 0);
	}

	@Test
	public void distanceComparatorPutsTheNearestFirstAndUnknownLast() {
		// A distance of -1 marks the unknown beacon, which must sort after every real distance.
		Beacon far = read(written(1, 3.0)), unknown = read(written(2, -1)), near = read(written(3, 0.5));
		List<Beacon> beacons = Arrays.asList(unknown, far, near);
		beacons.sort(new DistanceComparator());
		assertEquals(Arrays.asList(near, far, unknown), beacons);
	}
}
