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
}
