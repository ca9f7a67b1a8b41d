package sketch.core.util;

/** Audience Network placement ids of the ad slots, by slot number. */
public class AdIds {
	public static final String[] placementIds = {"000000000000000_0", "000000000000000_1", "000000000000000_2", "000000000000000_3",
			"000000000000000_4", "000000000000000_5", "000000000000000_6", "000000000000000_7", "000000000000000_8", "000000000000000_9"};
}
