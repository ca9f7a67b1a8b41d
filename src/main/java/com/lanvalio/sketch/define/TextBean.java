/*
 * Plain text settings for one widget (content, size, style, colours, hint, single-line flag, input
 * type, keyboard action), with the style and IME option codes as int constants; each ViewBean
 * starts with its own instance.
 */
package com.lanvalio.sketch.define;

public class TextBean {
	public static final int TEXT_TYPE_NORMAL = 0;
	public static final int TEXT_TYPE_BOLD = 1;
	public static final int TEXT_TYPE_ITALIC = 2;
	public static final int INPUT_TYPE_TEXT = 1;
	/**
	 * IME option codes run from 0 to 6, and a new bean starts at IME_OPTION_NORMAL.
	 */
	public static final int IME_OPTION_NORMAL = 0;
	public static final int IME_OPTION_NONE = 1;
	public static final int IME_OPTION_GO = 2;
	public static final int IME_OPTION_SEARCH = 3;
	public static final int IME_OPTION_SEND = 4;
	public static final int IME_OPTION_NEXT = 5;
	public static final int IME_OPTION_DONE = 6;

	public String text = "";
	public int textSize = 12;
	public int textType = TEXT_TYPE_NORMAL;
	public int textColor = 0xFF000000;
	public String hint = "";
	public int hintColor = 0xFF607D8B;
	public int singleLine;
	public int inputType = INPUT_TYPE_TEXT;
	public int imeOption = IME_OPTION_NORMAL;
}
