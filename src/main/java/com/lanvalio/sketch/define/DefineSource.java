/*
 * Fixed word lists and per-view-type lookups used when naming things in the generated source. The
 * methods build a new array from literals on each call, so callers may change what they get
 * without affecting later calls.
 */
package com.lanvalio.sketch.define;

/**
 * Words and events of the generated source: names a variable may not take, and what each view type offers.
 */
public class DefineSource {
	/**
	 * Java keywords plus the literals true, false and null. This static array is shared by every
	 * caller, so writing into it changes it for all of them.
	 */
	public static final String[] RESERVED_WORD = {"abstract", "assert", "boolean", "break", "byte", "case", "catch", "char",
			"class", "const", "continue", "default", "do", "double", "else", "enum", "extends", "final", "finally", "float",
			"for", "goto", "if", "implements", "import", "instanceof", "int", "interface", "long", "native", "new", "package",
			"private", "protected", "public", "return", "short", "static", "strictfp", "super", "switch", "synchronized", "this",
			"throw", "throws", "transient", "try", "void", "volatile", "while", "true", "false", "null"};

	/**
	 * Names the generated activity declares itself, so a component may not take them.
	 */
	public static String[] getUsedWord(String scId) {
		// scId is not read; every project gets the same eleven names.
		return new String[]{"savedInstanceState", "initialize", "initializeLogic", "onCreate", "_toolbar", "getApplicationContext",
				"getDip", "getDisplayWidthPixels", "getDisplayHeightPixels", "showMessage", "getRandom"};
	}

	/**
	 * View types 3, 4 and 6 share onClick, and 11 offers two events. Any other type, such as 0 for
	 * LinearLayout, gets null rather than an empty array, so callers must check the result.
	 */
	public static String[] getViewEventList(int viewType) {
		switch (viewType) {
			case 3:
			case 4:
			case 6:
				return new String[]{"onClick"};
			case 5:
				return new String[]{"onTextChanged"};
			case 9:
				return new String[]{"onItemClicked"};
			case 10:
				return new String[]{"onItemSelected"};
			case 11:
				return new String[]{"onClick", "onCheckedChange"};
			default:
				return null;
		}
	}

	/**
	 * Uses the same type numbers as getViewEventList; any unknown type falls back to "View".
	 */
	public static String getWidgetName(int type) {
		switch (type) {
			case 0: return "LinearLayout";
			case 3: return "Button";
			case 4: return "TextView";
			case 5: return "EditText";
			case 6: return "ImageView";
			case 9: return "ListView";
			case 10: return "Spinner";
			case 11: return "CheckBox";
			default: return "View";
		}
	}
}
