package com.lanvalio.sketch.shared.blocks;

import com.lanvalio.sketch.DesignActivity;
import com.lanvalio.sketch.define.BlockBean;
import com.lanvalio.sketch.manager.DesignDataManager;
import com.lanvalio.sketch.manager.ProjectFileManager;
import com.lanvalio.sketch.shared.views.SharedViewsDetailActivity;

import java.util.ArrayList;

/** The shared block of shared_id. */
public class SharedBlocksDetailActivity extends SharedViewsDetailActivity {
	@Override
	protected String kind() {
		return "Blocks";
	}

	/**
	 * The data's blocks (one JSON object per line, the first at the top) follow the open screen's onCreate logic: they
	 * take ids after its own and its last top-level block leads to them.
	 */
	@Override
	protected void addToProject(String data) {
		String java = ProjectFileManager.javaFileList.get(DesignActivity.getScreenIndex());
		ArrayList<BlockBean> logic = DesignDataManager.getBlocks(java, "onCreate_initializeLogic");
		ArrayList<BlockBean> added = DesignDataManager.readLines(data, BlockBean.class);
		int offset = 1;
		for (BlockBean b : logic) offset = Math.max(offset, Integer.parseInt(b.id) + 1);
		for (BlockBean b : added) {
			b.id = String.valueOf(Integer.parseInt(b.id) + offset);
			if (b.nextBlock >= 0) b.nextBlock += offset;
			if (b.subStack1 >= 0) b.subStack1 += offset;
			if (b.subStack2 >= 0) b.subStack2 += offset;
			for (int i = 0; i < b.parameters.size(); i++) {
				String p = b.parameters.get(i);
				if (p.startsWith("@")) b.parameters.set(i, "@" + (Integer.parseInt(p.substring(1)) + offset));
			}
		}
		if (!logic.isEmpty() && !added.isEmpty()) {
			BlockBean last = logic.get(0);
			for (BlockBean b = last; b != null; b = find(logic, b.nextBlock)) last = b;
			last.nextBlock = Integer.parseInt(added.get(0).id);
		}
		logic.addAll(added);
	}

	private static BlockBean find(ArrayList<BlockBean> blocks, int id) {
		for (BlockBean b : blocks) if (Integer.parseInt(b.id) == id) return b;
		return null;
	}
}
