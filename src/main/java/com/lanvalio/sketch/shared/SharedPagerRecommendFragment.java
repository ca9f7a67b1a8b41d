package com.lanvalio.sketch.shared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseFragment;

/** The home pager's recommend page: it recommends sharing one's own projects. */
public class SharedPagerRecommendFragment extends BaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.shared_pager_recommend, container, false);
	}
}
