/*
 * Orders beacons nearest first by distance. Example: comparing distances 2.5 and -1 returns -1, so
 * 2.5 comes first. Two negative distances both become Double.MAX_VALUE and compare equal.
 */
package jp.selnerex.android.ble.beacon;

import java.util.Comparator;

/**
 * ビーコン同士の距離の大小を比較するクラスです。
 * <p>
 * 距離が負の値(未確定)のビーコンは最も遠いものとして扱います。
 * 
 * 
 */

class DistanceComparator implements Comparator<Beacon> {

	@Override
	public int compare(final Beacon obj1, final Beacon obj2) {
		return compareDistance(obj1, obj2);
	}

	private int compareDistance(final Beacon b1, final Beacon b2) {
		double v1 = (b1.distance < 0) ? Double.MAX_VALUE : b1.distance;
		double v2 = (b2.distance < 0) ? Double.MAX_VALUE : b2.distance;

		double compared = v1 - v2;

		return (compared < 0) ? -1 : (compared == 0) ? 0 : 1;
	}

}
