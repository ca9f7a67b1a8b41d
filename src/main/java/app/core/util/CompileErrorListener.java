package app.core.util;

import com.lanvalio.sketch.publish.PublishActivity;

/** The project did not build: the wizard stays on its step. */
public class CompileErrorListener extends ErrorDialogListener {
	public CompileErrorListener(PublishActivity activity, DialogBuilder dialog) {
		super(activity, dialog);
	}
}
