/*
 * Keeps one ShowLogicListFragment for each name in ShowDesignActivity.javaFileList, stacked in
 * R.id.frame, tagged by filename and shown one at a time. fragments holds them in order for index
 * selection and positional inserts. loadCompleted passes its notice on to each of them.
 */
package com.lanvalio.sketch.show;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseFragment;

import java.util.ArrayList;

public class ShowLogicFragment extends BaseFragment {
	private ArrayList<ShowLogicListFragment> fragments;
	private int currentIndex = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fr_design_logic, container, false);
		initView(rootView);
		return rootView;
	}

	private void initView(ViewGroup rootView) {
		fragments = new ArrayList<ShowLogicListFragment>();
		for (String filename : ShowDesignActivity.javaFileList) {
			ShowLogicListFragment f = new ShowLogicListFragment();
			f.setFilename(filename);
			fragments.add(f);
		}
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		for (ShowLogicListFragment f : fragments) {
			ft.add(R.id.frame, f, f.getFilename());
			ft.hide(f);
		}
		// Needs a non-empty javaFileList, because get(0) throws otherwise.
		ft.show(fragments.get(0));
		ft.commit();
	}

	public void selectFragmentByIndex(int index) {
		currentIndex = index;
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		for (ShowLogicListFragment f : fragments) {
			ft.hide(f);
		}
		ft.show(fragments.get(currentIndex));
		// commitAllowingStateLoss does not throw after the host has saved its state, but the
		// change may then be lost on restore.
		ft.commitAllowingStateLoss();
	}

	public int getCurrentIndex() {
		return this.currentIndex;
	}

	public void addLogicList(String filename, int index) {
		ShowLogicListFragment f = new ShowLogicListFragment();
		f.setFilename(filename);
		// An index at or past the end appends, and a negative one throws. The new child is added
		// without being hidden.
		if (index >= fragments.size())
			fragments.add(f);
		else
			fragments.add(index, f);
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.add(R.id.frame, f, filename);
		ft.commitAllowingStateLoss();
	}

	public void removeLogicList(String filename) {
		int size = fragments.size();
		// Scans from the end, so only the last match is removed. currentIndex stays as it was.
		while (--size >= 0) {
			ShowLogicListFragment f = fragments.get(size);
			if (f.getFilename().equals(filename)) {
				fragments.remove(size);
				FragmentTransaction ft = getChildFragmentManager().beginTransaction();
				ft.remove(f);
				ft.commitAllowingStateLoss();
				return;
			}
		}
	}

	/**
	 * Calls loadCompleted on each list fragment in list order.
	 */
	public void loadCompleted() {
		for (Fragment f : fragments) {
			if (f instanceof ShowLogicListFragment) {
				ShowLogicListFragment editor = (ShowLogicListFragment) f;
				editor.loadCompleted();
			}
		}
	}

}
