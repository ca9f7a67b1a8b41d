package app.core.util;

/** Closes, on the UI thread, the progress dialog that the screen handed to a build which has ended. */
public class UiDismissRunnable implements Runnable {
	private final ContextAsyncTask task;

	public UiDismissRunnable(ContextAsyncTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		if (task.progressDialog != null && task.progressDialog.isShowing()) task.progressDialog.dismiss();
	}
}
