/*
 * Accepts text whose length lies between min and max, both bounds included.
 */
package com.lanvalio.sketch.lib.valid;

import android.content.Context;
import android.support.design.widget.TextInputLayout;

import com.lanvalio.sketch.R;

public class LengthValidator extends BaseValidator {
	private final int min;
	private final int max;

	public LengthValidator(Context context, TextInputLayout textInputLayout, int min, int max) {
		super(context, textInputLayout);
		this.min = min;
		this.max = max;
	}

	@Override
	protected String check(String text) {
		// With min 1 and max 30, an empty text or one of 31 characters fails, and the message is
		// formatted with both bounds.
		if (text.length() < min || text.length() > max)
			return context.getString(R.string.invalid_value_length, min, max);
		return null;
	}
}
