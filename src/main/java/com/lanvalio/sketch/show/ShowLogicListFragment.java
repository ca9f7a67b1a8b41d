/*
 * Lists rows for one java file of the loaded project and starts ShowLogicEditorActivity for a row
 * when it is tapped. Rows come from ShowDesignActivity's static manager: a fixed onCreate row,
 * then one per moreblock and one per event. loadCompleted can rebuild the rows once the view
 * exists. The tap intent carries the row's id and event, plus the ProjectFileBean whose java name
 * equals this fragment's filename, which the editor needs to find the blocks.
 */
package com.lanvalio.sketch.show;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvalio.sketch.define.EventBean;
import com.lanvalio.sketch.define.ProjectFileBean;
import com.lanvalio.sketch.lib.base.BaseFragment;
import com.lanvalio.sketch.lib.utils.LayoutUtil;

/**
 * The logic of one java file of the downloaded project: onCreate, its moreblocks, then its events.
 * A tap shows that row's blocks.
 */
public class ShowLogicListFragment extends BaseFragment {
	private String filename;
	private LinearLayout list;

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFilename() {
		return filename;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView scroll = new ScrollView(getContext());
		list = new LinearLayout(getContext());
		list.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(list);
		loadCompleted();
		return scroll;
	}

	/** Lists the rows again from the loaded project. */
	public void loadCompleted() {
		// There is no list before onCreateView, which calls this again once it exists.
		if (list == null) return;
		// Cleared first so a repeated call doesn't duplicate rows.
		list.removeAllViews();
		// This row opens the blocks stored under onCreate_initializeLogic.
		addRow("onCreate", "initializeLogic");
		// A moreblock named calc opens the blocks stored under calc_moreBlock.
		for (String[] func : ShowDesignActivity.designManager.getFunctions(filename)) addRow(func[0], "moreBlock");
		for (EventBean event : ShowDesignActivity.designManager.getEvents(filename)) addRow(event.targetId, event.eventName);
	}

	private void addRow(final String id, final String event) {
		TextView row = new TextView(getContext());
		int pad = (int) LayoutUtil.getDip(getContext(), 12);
		row.setPadding(pad, pad, pad, pad);
		row.setText(id + " : " + event);
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ShowLogicEditorActivity.class);
				// Single-top reuses an editor that is already on top instead of stacking a second
				// one.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("sc_id", ShowDesignActivity.getScId());
				intent.putExtra("id", id);
				intent.putExtra("event", event);
				// When several files match, the last one is the one sent.
				for (ProjectFileBean file : ShowDesignActivity.designManager.files)
					if (file.getJavaName().equals(filename)) intent.putExtra("project_file", file);
				intent.putExtra("event_text", event);
				startActivity(intent);
			}
		});
		list.addView(row);
	}
}
