package com.lanvalio.sketch.shared.moreblocks;

import com.lanvalio.sketch.shared.blocks.ShareBlockActivity;

/** Shares one more block of the signed-in user. */
public class ShareMoreBlockActivity extends ShareBlockActivity {
	@Override
	protected String kind() {
		return "MoreBlocks";
	}
}
