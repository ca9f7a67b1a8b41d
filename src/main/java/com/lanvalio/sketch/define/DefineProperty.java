package com.lanvalio.sketch.define;

public class DefineProperty {
	public static final int PROPERTY_TYPE_INPUT_TYPE = 5;

	private static final String[] INPUT_TYPES = {"none", "text", "numberDecimal", "numberSigned", "numberSigned|numberDecimal", "phone", "textPassword"};

	/**
	 * The XML value of a property's int value; for PROPERTY_TYPE_INPUT_TYPE the android:inputType.
	 */
	public static String getPropertyValueName(int propType, int value) {
		if (propType == PROPERTY_TYPE_INPUT_TYPE && value >= 0 && value < INPUT_TYPES.length)
			return INPUT_TYPES[value];
		return String.valueOf(value);
	}

	/**
	 * The label of a picker row; key 0 picks the LinearLayout holding the view.
	 */
	public static String getPropertyPickerKeyName(int key) {
		return key == 0 ? "parent" : "";
	}

	/**
	 * The name of the string resource labelling an image row; key 0 is an ImageView's image.
	 */
	public static String getPropertyResourceKeyName(int key) {
		return key == 0 ? "property_image" : "";
	}
}
