package com.lanvalio.sketch.show;

import android.os.Bundle;

import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;

/**
 * Placeholder until the read-only viewer of a downloaded project (issue 6) lands.
 */
public class ShowDesignActivity extends BaseAppCompatActivity {
	String scId;
	boolean isDownload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scId = getIntent().getStringExtra("sc_id");
		isDownload = getIntent().getBooleanExtra("is_download", false);
	}
}
