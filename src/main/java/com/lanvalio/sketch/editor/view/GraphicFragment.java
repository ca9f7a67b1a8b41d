/*
 * Keeps one GraphicEditorFragment per XML layout file as child fragments stacked in the same
 * frame, with only one shown at a time. initView builds the editors from
 * ProjectFileManager.xmlFileList and shows the first one. setXmlFiles keeps the list in step with
 * a new file list by calling removeGraphicEditor and addGraphicEditor. The add, remove and update
 * item calls reach an editor by filename, while selectFragmentByIndex reaches it by its position
 * in the fragments list.
 */
package com.lanvalio.sketch.editor.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.define.ViewBean;
import com.lanvalio.sketch.lib.base.BaseFragment;
import com.lanvalio.sketch.manager.ProjectFileManager;

import java.util.ArrayList;

public class GraphicFragment extends BaseFragment {
	
	/**
	 * List order sets the index that selectFragmentByIndex uses, and each editor's filename is
	 * also its fragment tag.
	 */
	private ArrayList<GraphicEditorFragment> fragments;
	/**
	 * Set only by selectFragmentByIndex; the list edits in setXmlFiles do not shift it.
	 */
	private int currentIndex = 0;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fr_design_graphic, container, false);
		initView(view);
		setHasOptionsMenu(true);
		return view;
	}
	
	private void initView(ViewGroup v) {
		fragments = new ArrayList<>();
		
		for(String filename : ProjectFileManager.xmlFileList) {
			GraphicEditorFragment f = new GraphicEditorFragment();
			f.setFilename(filename);
			
			fragments.add(f);
		}

		// Child fragments the manager still holds, such as ones restored after the fragment is
		// recreated, are removed so that the editors are not added to the frame twice.
		if (getChildFragmentManager().getFragments() != null) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			for (Fragment f : getChildFragmentManager().getFragments()) {
				if (f != null) {
					ft.remove(f);
				}
			}

			getChildFragmentManager().executePendingTransactions();
			ft.commit();
		}

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		
		for(GraphicEditorFragment f : fragments) {
			ft.add(R.id.frame, f, f.getFilename());
			ft.hide(f);
		}

		// The first editor is visible at start, so xmlFileList must hold at least one file or
		// get(0) throws IndexOutOfBoundsException.
		ft.show(fragments.get(0));
		ft.commit();
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.design_view_menu, menu);
	}
	
	/**
	 * Hiding every editor and then showing one makes that one the only visible editor; the index
	 * must be within the fragments list.
	 */
	public void selectFragmentByIndex(int index) {
		currentIndex = index;
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		
		for(GraphicEditorFragment f : fragments) {
			ft.hide(f);
		}
		
		ft.show(fragments.get(currentIndex));
		// Allowing state loss lets the switch commit even after the host has saved its state.
		ft.commitAllowingStateLoss();
	}
	
	/**
	 * Searches from the end, so if two editors share a filename the later one is returned; gives
	 * null when none matches.
	 */
	private GraphicEditorFragment getGraphicEditorFragment(String filename) {
		GraphicEditorFragment result = null;
		
		for(int i = fragments.size(); --i >= 0;) {
			GraphicEditorFragment f = fragments.get(i);
			if(f.getFilename().equals(filename)) {
				result = f;
				break;
			}
		}
		
		return result;
	}
	
	public void addAllItems(String filename, ArrayList<ViewBean> items) {
		GraphicEditorFragment f = getGraphicEditorFragment(filename);
		// A filename with no editor is ignored silently, as in removeAllItems and updateItem.
		if(f != null) {
			f.addAllItems(items);
		}
	}
	
	public void removeAllItems(String filename) {
		GraphicEditorFragment f = getGraphicEditorFragment(filename);
		if(f != null) {
			f.removeAllItems();
		}
	}
	
	public void updateItem(String filename, ViewBean vb) {
		GraphicEditorFragment f = getGraphicEditorFragment(filename);
		if(f != null) {
			f.updateItem(vb);
		}
	}
	
	public int getCurrentIndex() {
		return this.currentIndex;
	}
	
	public void setXmlFiles(ArrayList<String> xmlFiles) {
		//Remove
		for(int i = fragments.size(); --i >= 0;) {
			GraphicEditorFragment f = fragments.get(i);
			int fileIndex = xmlFiles.indexOf(f.getFilename());
			if(fileIndex < 0) {
				removeGraphicEditor(f.getFilename());
			}
		}

		//Add
		for(int i = 0, length = xmlFiles.size(); i < length; i++) {
			String file = xmlFiles.get(i);
			boolean isExist = false;
			
			for(GraphicEditorFragment f : fragments) {
				if(file.equals(f.getFilename())) {
					isExist = true;
					break;
				}
			}
			
			if(!isExist) {
				// Positions past the end append. For example, with xmlFiles [a, b, c] and editors
				// [a, b], c gets index 2, which is at least the size 2, so it is added last.
				addGraphicEditor(file, i);
			}
		}
	}
	
	public void addGraphicEditor(String filename, int index) {
		GraphicEditorFragment f = new GraphicEditorFragment();
		f.setFilename(filename);
		
		// An index of size or more appends; a smaller one inserts and shifts later editors up by
		// one.
		if(index >= fragments.size()) {
			fragments.add(f);
		} else {
			fragments.add(index, f);
		}

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		// Added hidden, as initView adds them; selectFragmentByIndex shows it.
		ft.add(R.id.frame, f, filename);
		ft.hide(f);
		ft.commitAllowingStateLoss();
	}
	
	public void removeGraphicEditor(String filename) {
		// Only the first match found from the end is removed and detached from the child manager.
		for(int i = fragments.size(); --i >= 0; ) {
			GraphicEditorFragment f = fragments.get(i);
			if(f.getFilename().equals(filename)) {
				fragments.remove(i);
				
				FragmentTransaction ft = getChildFragmentManager().beginTransaction();
				ft.remove(f);
				ft.commitAllowingStateLoss();
				
				break;
			}
		}
	}
}
