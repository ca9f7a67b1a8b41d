package com.lanvalio.sketch.shared.moreblocks;

import android.util.Pair;

import com.google.gson.Gson;
import com.lanvalio.sketch.manager.DesignDataManager;
import com.lanvalio.sketch.shared.blocks.ShareBlockActivity;

import java.util.ArrayList;

/** Shares one more block of the signed-in user from the open screen. */
public class ShareMoreBlockActivity extends ShareBlockActivity {
	@Override
	protected String kind() {
		return "MoreBlocks";
	}

	/** The open screen's more blocks, by name. */
	@Override
	protected ArrayList<String> blockLists(String java) {
		ArrayList<String> names = new ArrayList<>();
		for (Pair<String, String> function : DesignDataManager.getFunctions(java)) names.add(function.first);
		return names;
	}

	/** The more block as [name, spec] on the first line, then its blocks. */
	@Override
	protected String data(String java, String chosen) {
		String spec = DesignDataManager.getFunctions(java).get(blockLists(java).indexOf(chosen)).second;
		return new Gson().toJson(new String[]{chosen, spec}) + "\n" + super.data(java, chosen + "_moreBlock");
	}
}
