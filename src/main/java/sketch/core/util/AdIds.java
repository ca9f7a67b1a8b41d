package sketch.core.util;

/** Placement ids of the native ads, one per ad slot. */
public class AdIds {
	public static final String[] placementIds = {"sketch_native_0", "sketch_native_1", "sketch_native_2", "sketch_native_3"};
}
