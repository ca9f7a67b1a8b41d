package app.core.util;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * A build task: doBuild runs in the background and reports its stages through publishProgress;
 * a normal end calls onBuildSuccess, any thrown exception onBuildFailed with its message.
 */
public abstract class ContextAsyncTask extends AsyncTask<Void, String, String> {
	protected Context context;
	/** The dialog that shows this build's progress, handed over by the screen that runs it (setProgressTask). */
	public Dialog progressDialog;

	public ContextAsyncTask(Context context) {
		this.context = context;
	}

	public abstract void doBuild() throws Exception;

	public abstract void onBuildSuccess();

	public abstract void onBuildFailed(String message);

	/** Null when doBuild ended normally, else the message of what it threw. */
	@Override
	protected String doInBackground(Void... nothing) {
		try {
			doBuild();
			return null;
		} catch (Throwable e) {
			e.printStackTrace();
			return e.getMessage() != null ? e.getMessage() : e.toString();
		}
	}

	@Override
	protected void onPostExecute(String message) {
		super.onPostExecute(message);
		if (message == null) onBuildSuccess();
		else onBuildFailed(message);
	}
}
