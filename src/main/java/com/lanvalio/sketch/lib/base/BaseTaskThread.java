/*
 * Runs a subclass's actionTask off the UI thread and reduces the outcome to a message, where an
 * empty string means success. Back on the UI thread, success calls actionAfterTask, while any
 * message calls actionFailTask and shows it as a short toast.
 */
package com.lanvalio.sketch.lib.base;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.exp.SketchException;

import java.net.ConnectException;

import org.springframework.web.client.ResourceAccessException;

public abstract class BaseTaskThread extends AsyncTask<Void,String,String> {
	protected Context context;

	public BaseTaskThread(Context context){
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... nothing) {
		String message = "";

		try {
			// AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so
			// neither callback runs.
			if(isCancelled()) {
				return "";
			}

			actionTask();

		}
		catch (ConnectException | ResourceAccessException e) {
			message = context.getString(R.string.err_connect_to_server);
		}
		catch (SketchException e) {
			Log.e(getClass().getSimpleName(), e.getMessage(), e);
			message = e.getMessage();
		}
		catch (Exception e) {
			Log.e(getClass().getSimpleName(), e.getMessage(), e);
			message = context.getString(R.string.err_occured);
		}
		return message;
	}

	@Override
	protected void onPostExecute(String message) {
		super.onPostExecute(message);

		if(message.isEmpty()) {
			actionAfterTask();
		}
		else {
			actionFailTask();
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}

	protected abstract void actionTask() throws Exception;
	protected abstract void actionAfterTask();
	protected abstract void actionFailTask();
}
