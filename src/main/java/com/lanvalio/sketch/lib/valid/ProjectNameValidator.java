package com.lanvalio.sketch.lib.valid;

import android.content.Context;
import android.support.design.widget.TextInputLayout;

import com.lanvalio.sketch.R;

/**
 * The workspace name, which also names the apk: a letter followed by up to 29 letters, digits or underscores.
 */
public class ProjectNameValidator extends BaseValidator {
	public ProjectNameValidator(Context context, TextInputLayout textInputLayout) {
		super(context, textInputLayout);
	}

	@Override
	protected String check(String text) {
		return text.matches("[a-zA-Z][a-zA-Z0-9_]{0,29}") ? null : context.getString(R.string.invalid_project_name);
	}
}
