package app.common.util;

import android.content.Context;
import android.support.design.widget.TextInputLayout;

import com.lanvalio.sketch.lib.valid.LengthValidator;

/**
 * The app name shown under the launcher icon: 1 to 30 characters.
 */
public class AppNameValidator extends LengthValidator {
	public AppNameValidator(Context context, TextInputLayout textInputLayout) {
		super(context, textInputLayout, 1, 30);
	}
}
