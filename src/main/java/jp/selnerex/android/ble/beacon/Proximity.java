package jp.selnerex.android.ble.beacon;

/**
 * <p>
 * {@link Beacon}との近接を判断するための指標です。
 * <p>
 * 定数は近い順に並んでいます。{@link Proximity#Unknown}は不明です。
 */
public enum Proximity {
	/**
	 * Unknown comes first; the rest run from nearest to farthest, so ordinal order is closeness
	 * order.
	 */
	Unknown, Immediate, Near, Far;
}
