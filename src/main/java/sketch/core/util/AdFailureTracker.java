package sketch.core.util;

/** Ad slots whose last load failed are not asked again for a while. */
public class AdFailureTracker {
	private static final long WAIT = 10 * 60 * 1000;
	private static final long[] failedAt = new long[AdIds.placementIds.length];

	public static boolean canShow(int slot) {
		return failedAt[slot] == 0 || System.currentTimeMillis() - failedAt[slot] > WAIT;
	}

	public static void recordFailure(int slot) {
		failedAt[slot] = System.currentTimeMillis();
	}
}
