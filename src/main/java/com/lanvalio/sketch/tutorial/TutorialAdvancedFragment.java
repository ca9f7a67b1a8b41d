package com.lanvalio.sketch.tutorial;

import android.os.Bundle;

/** The advanced tab: the group's advanced tutorials. */
public class TutorialAdvancedFragment extends TutorialListFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isAdvanced = true;
	}
}
