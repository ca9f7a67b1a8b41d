package app.core.util;

import com.lanvalio.sketch.publish.PublishActivity;

/** Google refused the service account's key: as with an invalid file, another key file is chosen. */
public class AuthorizationErrorListener extends InvalidJsonListener {
	public AuthorizationErrorListener(PublishActivity activity, DialogBuilder dialog) {
		super(activity, dialog);
	}
}
