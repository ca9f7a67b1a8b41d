package sketch.core.util;

import java.util.HashSet;
import java.util.Set;

/** The ad slots whose load failed in this run. */
public class AdFailureTracker {
	static final Set<Integer> failedSlots = new HashSet<>();

	public static void recordFailure(int slot) {
		failedSlots.add(slot);
	}
}
