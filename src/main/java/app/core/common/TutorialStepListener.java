package app.core.common;

import com.lanvalio.sketch.beans.TutorialStepBean;

/** The screen that shows the tutorial's steps. */
public interface TutorialStepListener {
	void onStepChanged(TutorialStepBean step);

	void onTutorialCompleted();

	void onTutorialStopped();
}
