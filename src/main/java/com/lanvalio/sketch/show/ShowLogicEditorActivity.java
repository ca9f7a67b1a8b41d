package com.lanvalio.sketch.show;

import android.os.Bundle;

import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;

public class ShowLogicEditorActivity extends BaseAppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
