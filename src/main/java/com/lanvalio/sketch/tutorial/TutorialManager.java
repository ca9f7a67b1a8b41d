package com.lanvalio.sketch.tutorial;

import android.content.Context;
import android.widget.Toast;

import app.core.common.TutorialStepListener;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.TutorialStepBean;

/** Walks through a tutorial's steps and tells the screen in front (the step listener) of each. */
public class TutorialManager {
	private final Context context;
	private final TutorialStepBean[] steps;
	private int index = -1;
	private int dragStep = -1;
	private TutorialStepListener listener;

	public TutorialManager(Context context, TutorialStepBean[] steps) {
		this.context = context.getApplicationContext();
		this.steps = steps;
	}

	public void setStepListener(TutorialStepListener listener) {
		this.listener = listener;
	}

	public TutorialStepBean getCurrentStep() {
		return steps[Math.max(0, Math.min(index, steps.length - 1))];
	}

	public void nextStep() {
		// Leaving a step that picks a palette block (permittedAction 2) or selects a block (5) begins a drag.
		boolean drag = index >= 0 && index < steps.length && (steps[index].permittedAction == 2 || steps[index].permittedAction == 5);
		dragStep = drag ? index : -1;
		if (++index < steps.length) listener.onStepChanged(steps[index]);
		else listener.onTutorialCompleted();
	}

	/** An action the step does not allow: it is refused and the user is told so. */
	public void notifyWrongAction() {
		Toast.makeText(context, R.string.tutorial_wrong_action, Toast.LENGTH_SHORT).show();
	}

	/** Undoes a started action: the tutorial goes back to the step where the drag began, or shows the current step again. */
	public void cancelAction() {
		if (dragStep >= 0) index = dragStep;
		dragStep = -1;
		listener.onStepChanged(getCurrentStep());
	}
}
