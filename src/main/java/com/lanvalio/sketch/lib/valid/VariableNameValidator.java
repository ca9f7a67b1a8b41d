package com.lanvalio.sketch.lib.valid;

import android.content.Context;
import android.support.design.widget.TextInputLayout;

import com.lanvalio.sketch.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A name for the generated source: a Java identifier that is no reserved word, no word the source
 * uses, and no name already taken in the file.
 */
public class VariableNameValidator extends BaseValidator {
	private final String[] reservedWords;
	private final String[] usedWords;
	private final ArrayList<String> namesInFile;

	public VariableNameValidator(Context context, TextInputLayout textInputLayout, String[] reservedWords, String[] usedWords, ArrayList<String> namesInFile) {
		super(context, textInputLayout);
		this.reservedWords = reservedWords;
		this.usedWords = usedWords;
		this.namesInFile = namesInFile;
	}

	@Override
	protected String check(String text) {
		if (!text.matches("[a-zA-Z_][a-zA-Z0-9_]*"))
			return context.getString(R.string.invalid_variable_name);
		if (Arrays.asList(reservedWords).contains(text) || Arrays.asList(usedWords).contains(text))
			return context.getString(R.string.invalid_reserved_word);
		if (namesInFile.contains(text))
			return context.getString(R.string.invalid_duplicate_name);
		return null;
	}
}
