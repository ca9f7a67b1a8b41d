/*
 * Rebuilds a block stack for one event from the stored BlockBean list in two passes. First every
 * block is created, added to the pane and keyed by its numeric id; then the links between blocks
 * are made. A hat block with id 0 is the root, and each bean's next, sub-stack and parameter
 * references are resolved through the map. A link naming an id that isn't in the list is skipped,
 * and a final layout pass on the root places the whole tree.
 */
package com.lanvalio.sketch.show;

import android.content.Intent;
import android.os.Bundle;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.lanvalio.sketch.define.BlockBean;
import com.lanvalio.sketch.define.ProjectFileBean;
import com.lanvalio.sketch.editor.logic.block.Block;
import com.lanvalio.sketch.editor.logic.block.BlockArg;
import com.lanvalio.sketch.editor.logic.block.BlockBase;
import com.lanvalio.sketch.editor.logic.block.BlockPane;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the blocks of one event of the downloaded project under their event's hat block, as the
 * editor stores them (the blocks below the hat, the first one hanging on it). Nothing can be moved.
 */
public class ShowLogicEditorActivity extends BaseAppCompatActivity {
	BlockPane pane;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String id = intent.getStringExtra("id");
		String event = intent.getStringExtra("event");
		// ShowLogicListFragment picks this bean by java name; getJavaName is called on it below,
		// so the extra is required.
		ProjectFileBean file = intent.getParcelableExtra("project_file");
		setTitle(id + " : " + intent.getStringExtra("event_text"));

		pane = new BlockPane(this);
		HorizontalScrollView wide = new HorizontalScrollView(this);
		wide.addView(pane);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(wide);
		setContentView(scroll);

		// The hat's label joins target id and event name, for example "button1 onClick", and the
		// event name is also its opcode.
		Block root = new Block(this, 0, id + " " + event, "h", event);
		pane.addBlock(root);
		pane.root = root;
		ArrayList<BlockBean> beans = ShowDesignActivity.designManager.getBlocks(file.getJavaName(), id + "_" + event);
		// Every block must exist before any link is made, since a bean can point to one stored
		// after it.
		HashMap<Integer, Block> blocks = new HashMap<>();
		for (BlockBean bean : beans) {
			Block block = new Block(this, Integer.valueOf(bean.id), bean.spec, bean.type, bean.opCode);
			pane.addBlock(block);
			blocks.put(Integer.valueOf(bean.id), block);
		}
		// Only the first stored bean is hung on the hat; the rest join the tree through next,
		// sub-stack or parameter links.
		if (!beans.isEmpty()) root.insertBlock(blocks.get(Integer.valueOf(beans.get(0).id)));
		for (BlockBean bean : beans) {
			Block block = blocks.get(Integer.valueOf(bean.id));
			// containsKey turns absent links, such as an empty sub-stack, into no-ops.
			if (blocks.containsKey(bean.subStack1)) block.insertBlockSub1(blocks.get(bean.subStack1));
			if (blocks.containsKey(bean.subStack2)) block.insertBlockSub2(blocks.get(bean.subStack2));
			if (blocks.containsKey(bean.nextBlock)) block.insertBlock(blocks.get(bean.nextBlock));
			for (int i = 0; i < bean.parameters.size(); i++) {
				String s = bean.parameters.get(i);
				// A null or empty parameter leaves the block's default argument.
				if (s == null || s.length() == 0) continue;
				// A leading @ marks a block reference: "@15" puts block 15 into argument i. Any
				// other text is set as the literal value, and the width is recalculated.
				if (s.charAt(0) == '@') {
					Block param = blocks.get(Integer.valueOf(s.substring(1)));
					if (param != null) block.replaceArgWithBlock((BlockBase) block.args.get(i), param);
				} else {
					((BlockArg) block.args.get(i)).setArgValue(s);
					block.recalcWidthToParent();
				}
			}
		}
		// Run once, after all links are made, so positions follow the finished tree.
		root.fixLayout();
	}
}
