package com.lanvalio.sketch.shared.moreblocks;

import com.lanvalio.sketch.DesignActivity;
import com.lanvalio.sketch.define.BlockBean;
import com.lanvalio.sketch.manager.DesignDataManager;
import com.lanvalio.sketch.manager.ProjectFileManager;
import com.lanvalio.sketch.shared.views.SharedViewsDetailActivity;

/** The shared more block of shared_id. */
public class SharedMoreBlocksDetailActivity extends SharedViewsDetailActivity {
	@Override
	protected String kind() {
		return "MoreBlocks";
	}

	/** The data's first line is the more block as [name, spec], the other lines its blocks: both go into the open screen's logic. */
	@Override
	protected void addToProject(String data) {
		String java = ProjectFileManager.javaFileList.get(DesignActivity.getScreenIndex());
		int lineEnd = (data + "\n").indexOf('\n');
		for (String[] function : DesignDataManager.readLines(data.substring(0, lineEnd), String[].class)) {
			DesignDataManager.addFunction(java, function[0], function[1]);
			DesignDataManager.setBlocks(java, function[0] + "_moreBlock", DesignDataManager.readLines(data.substring(lineEnd), BlockBean.class));
		}
	}
}
