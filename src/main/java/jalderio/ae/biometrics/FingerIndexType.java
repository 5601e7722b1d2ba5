/*
 * Wraps an integer finger index in a small value object and offers ten shared instances, one for
 * each thumb or finger of each hand. getIndex returns the number, which SensorDevice copies into a
 * capture template.
 */
package jalderio.ae.biometrics;

public class FingerIndexType {
	/**
	 * Right-hand codes run 5, 9, 13, 17, 21 and left-hand codes run 6 to 22, both in steps of
	 * four.
	 */
	private static int RIGHT_THUMB = 5;
	private static int RIGHT_INDEX = 9;
	private static int RIGHT_MIDDLE = 13;
	private static int RIGHT_RING = 17;
	private static int RIGHT_LITTLE = 21;

	private static int LEFT_THUMB = 6;
	private static int LEFT_INDEX = 10;
	private static int LEFT_MIDDLE = 14;
	private static int LEFT_RING = 18;
	private static int LEFT_LITTLE = 22;

	int index = 0;

	public FingerIndexType(int index) {
		this.index = index;
	}

	/**
	 * Static fields are initialized in textual order, so these instances must stay below the
	 * private codes or they would receive 0.
	 */
	public static FingerIndexType RIGHT_THUMB_TYPE = new FingerIndexType(
			RIGHT_THUMB);
	public static FingerIndexType RIGHT_INDEX_TYPE = new FingerIndexType(
			RIGHT_INDEX);
	public static FingerIndexType RIGHT_MIDDLE_TYPE = new FingerIndexType(
			RIGHT_MIDDLE);
	public static FingerIndexType RIGHT_RING_TYPE = new FingerIndexType(
			RIGHT_RING);
	public static FingerIndexType RIGHT_LITTLE_TYPE = new FingerIndexType(
			RIGHT_LITTLE);

	public static FingerIndexType LEFT_THUMB_TYPE = new FingerIndexType(
			LEFT_THUMB);
	public static FingerIndexType LEFT_INDEX_TYPE = new FingerIndexType(
			LEFT_INDEX);
	public static FingerIndexType LEFT_MIDDLE_TYPE = new FingerIndexType(
			LEFT_MIDDLE);
	public static FingerIndexType LEFT_RING_TYPE = new FingerIndexType(
			LEFT_RING);
	public static FingerIndexType LEFT_LITTLE_TYPE = new FingerIndexType(
			LEFT_LITTLE);

	public int getIndex() {
		return index;
	}

}
