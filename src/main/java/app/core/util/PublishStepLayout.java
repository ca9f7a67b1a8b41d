package app.core.util;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.androidpublisher.AndroidPublisher;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.publish.PublishActivity;

/**
 * Base of the publish wizard's step views: each one works on the Play edit that it is handed and makes its
 * own Play calls off the UI thread.
 */
public abstract class PublishStepLayout extends LinearLayout {
	protected final PublishActivity activity;
	protected final String packageName;
	protected final String editId;
	protected final AndroidPublisher.Edits edits;

	protected interface PlayCall<T> {
		T call() throws Exception;
	}

	protected interface PlayResult<T> {
		void done(T result);
	}

	protected PublishStepLayout(PublishActivity activity, int layoutId, String packageName, String editId, AndroidPublisher.Edits edits) {
		super(activity);
		setOrientation(VERTICAL);
		this.activity = activity;
		this.packageName = packageName;
		this.editId = editId;
		this.edits = edits;
		LayoutInflater.from(activity).inflate(layoutId, this, true);
	}

	/** Runs the call with the progress shown; its result goes to done, a Play error to the error screen (706). */
	protected <T> void runPlayCall(final PlayCall<T> call, final PlayResult<T> done) {
		activity.showProgress();
		new AsyncTask<Void, Void, T>() {
			private Exception error;

			@Override
			protected T doInBackground(Void... params) {
				try {
					return call.call();
				} catch (Exception e) {
					error = e;
					return null;
				}
			}

			@Override
			protected void onPostExecute(T result) {
				activity.dismissProgress();
				if (error instanceof GoogleJsonResponseException) {
					activity.openGoogleErrorDialog((GoogleJsonResponseException) error, StringResolver.getInstance().getString(activity, R.string.publish_title_dialog_access));
				} else if (error != null) {
					error.printStackTrace();
					ToastHelper.makeWarning(activity, StringResolver.getInstance().getString(activity, R.string.common_error_failed_load_data), Toast.LENGTH_SHORT).show();
				} else {
					done.done(result);
				}
			}
		}.execute();
	}
}
