/*
 * Hosts one LogicListFragment child per Java file name, stacking them in one frame and showing one
 * at a time by hiding the rest. The list `fragments` mirrors the child fragment manager: initView
 * builds it from ProjectFileManager.javaFileList, setJavaFiles reconciles it against a new list
 * through removeLogicList and addLogicList, and selectFragmentByIndex shows the chosen child and
 * refreshes it. currentIndex records the last selection and is not adjusted when entries are added
 * or removed.
 */
package com.lanvalio.sketch.editor.logic;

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
import com.lanvalio.sketch.lib.base.BaseFragment;
import com.lanvalio.sketch.manager.ProjectFileManager;

import java.util.ArrayList;

public class LogicFragment extends BaseFragment {
    private ArrayList<LogicListFragment> fragments;
    private int currentIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fr_design_logic, container, false);
        initView(rootView);
        setHasOptionsMenu(true);

        return rootView;
    }

    private void initView(ViewGroup rootView){
        fragments = new ArrayList<>();
        // One child per file, in list order, so an index into the file list picks the matching
        // child.
        for (String filename : ProjectFileManager.javaFileList) {
            LogicListFragment f = new LogicListFragment();
            f.setFilename(filename);
            fragments.add(f);
        }

        // 기존에 남아 있는 자식 프래그먼트를 제거한다.
        if (getChildFragmentManager().getFragments() != null) {
            // Clearing old children first keeps only the freshly built children in the frame,
            // under their filename tags.
            FragmentTransaction ft =
                    getChildFragmentManager().beginTransaction();

            for (Fragment f : getChildFragmentManager().getFragments()) {
                if (f != null) {
                    ft.remove(f);
                }
            }

            getChildFragmentManager().executePendingTransactions();
            ft.commit();
        }

        // Each child is added hidden and tagged with its filename; only the first is shown, so the
        // file list must not be empty or get(0) throws.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        for (LogicListFragment f : fragments){
            ft.add(R.id.frame, f, f.getFilename());
            ft.hide(f);
        }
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
        inflater.inflate(R.menu.design_logic_menu, menu);
    }

    public void refreshAll(){
        for (LogicListFragment f : fragments) {
            f.refreshAll();
        }
    }

    public void selectFragmentByIndex(int index){
        // The index must lie in 0..size-1, matching positions in the file list.
        currentIndex = index;

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        for (LogicListFragment f : fragments){
            ft.hide(f);
        }

        ft.show(fragments.get(currentIndex));
        // Allowing state loss lets selection run after the state is saved, at the cost that this
        // change may be missing on restore.
        ft.commitAllowingStateLoss();
        // The refresh is called at once rather than waiting for the commit to run.
        fragments.get(currentIndex).refreshAll();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * 변경된 자바파일리스트와 현재 자바파일리스트의 동기화를 맞춮준다.
     *
     * 맞추는 방법은 기존의 자바리스트에서 새로 들어온 파일리스트와 비교해서
     * 1. 추가된 파일이 있다면 추가
     * 2. 삭제된 파일에 대한 처리
     */
    public void setJavaFiles(ArrayList<String> javaFiles){

        // 새로들어온 javaFiles에서 삭제된 놈들 뺀다.....
        for(int iSize = fragments.size() ; --iSize >= 0 ; ){
            // Scanning from the end means a removal never shifts entries still to be checked.
            LogicListFragment f = fragments.get(iSize);
            if(javaFiles.indexOf(f.getFilename()) < 0){
                removeLogicList(f.getFilename());
            }
        }

        // 추가된 애들은 추가로 add 한다.
        for (int i = 0; i < javaFiles.size(); i++) {
            // For example, with fragments [A, B] and javaFiles [A, C, B], nothing is removed, C is
            // missing at i=1, and addLogicList(C, 1) yields [A, C, B].
            String file = javaFiles.get(i);

            boolean isExist = false;
            for (LogicListFragment f : fragments) {
                if (file.equals(f.getFilename())) {
                    isExist = true;
                    break;
                }
            }

            if (isExist == false) {
                addLogicList(file, i);
            }
        }
    }

    public void addLogicList(String filename, int index) {
        LogicListFragment f = new LogicListFragment();
        f.setFilename(filename);

        // An index past the end appends instead of inserting.
        if (index >= fragments.size()) {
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

    public void removeLogicList(String filename) {
        for (int fi = fragments.size(); --fi >= 0; ) {
            LogicListFragment f = fragments.get(fi);

            if(!f.getFilename().equals(filename)){
                continue;
            }

            // The list entry is dropped along with the child, so list positions stay aligned with
            // the shown children; break stops after the first match from the end.
            fragments.remove(fi);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.remove(f);
            ft.commitAllowingStateLoss();
            break;
        }
    }
}
