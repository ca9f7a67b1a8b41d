package com.lanvalio.sketch.lib.valid;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Checks the text of a TextInputLayout as it is typed and shows the first broken rule as its error.
 */
public abstract class BaseValidator implements TextWatcher {
	protected Context context;
	protected TextInputLayout textInputLayout;
	protected EditText editText;
	private boolean valid;

	public BaseValidator(Context context, TextInputLayout textInputLayout) {
		this.context = context;
		this.textInputLayout = textInputLayout;
		this.editText = textInputLayout.getEditText();
		editText.addTextChangedListener(this);
	}

	/**
	 * The message of the rule the text breaks, or null when it keeps them all.
	 */
	protected abstract String check(String text);

	public boolean isValid() {
		validate(editText.getText().toString());
		return valid;
	}

	public void setText(String text) {
		editText.setText(text);
	}

	private void validate(String text) {
		String error = check(text);
		valid = error == null;
		textInputLayout.setErrorEnabled(!valid);
		textInputLayout.setError(error);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		validate(s.toString());
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
