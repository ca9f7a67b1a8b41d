package com.lanvalio.sketch.shared.moreblocks;

import com.lanvalio.sketch.shared.views.SharedViewsDetailActivity;

/** The shared more block of shared_id. */
public class SharedMoreBlocksDetailActivity extends SharedViewsDetailActivity {
	@Override
	protected String kind() {
		return "MoreBlocks";
	}
}
