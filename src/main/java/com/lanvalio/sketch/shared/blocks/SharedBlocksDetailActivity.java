package com.lanvalio.sketch.shared.blocks;

import com.lanvalio.sketch.shared.views.SharedViewsDetailActivity;

/** The shared block of shared_id. */
public class SharedBlocksDetailActivity extends SharedViewsDetailActivity {
	@Override
	protected String kind() {
		return "Blocks";
	}
}
