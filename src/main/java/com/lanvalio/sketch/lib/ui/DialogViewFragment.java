package com.lanvalio.sketch.lib.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A confirmation dialog; both buttons report to the one listener with their DialogInterface code.
 */
public class DialogViewFragment extends DialogFragment {
	private String title;
	private String message;
	private String positive;
	private String negative;
	private DialogInterface.OnClickListener listener;

	public void setTitleAndMessage(String title, String message) {
		this.title = title;
		this.message = message;
	}

	public void setPositiveBtn(String text) {
		positive = text;
	}

	public void setNegativeBtn(String text) {
		negative = text;
	}

	public void setOnClickListener(DialogInterface.OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message);
		if (positive != null) builder.setPositiveButton(positive, listener);
		if (negative != null) builder.setNegativeButton(negative, listener);
		return builder.create();
	}
}
