package com.lanvalio.sketch.lib.valid;

import android.content.Context;
import android.support.design.widget.TextInputLayout;

import com.lanvalio.sketch.R;

/**
 * A package name: two or more dot-separated parts, each a letter followed by letters, digits or underscores.
 */
public class PackageNameValidator extends BaseValidator {
	public PackageNameValidator(Context context, TextInputLayout textInputLayout) {
		super(context, textInputLayout);
	}

	@Override
	protected String check(String text) {
		return text.matches("[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+") ? null : context.getString(R.string.invalid_package_name);
	}
}
