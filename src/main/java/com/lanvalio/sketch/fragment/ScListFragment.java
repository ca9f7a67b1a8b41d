/*
 * Shows the shortcut list as a RecyclerView whose first row is a fixed custom-mode entry and whose
 * other rows come from the list ScManager returns. Each time the fragment starts, ScManager sorts
 * its list and the adapter rebinds. Tapping a row marks it selected and launches an activity for
 * result through the host activity, so request codes 206, 201 and 204 reach that activity's result
 * handler rather than this fragment.
 */
package com.lanvalio.sketch.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvalio.sketch.CustomModeSetActivity;
import com.lanvalio.sketch.DesignActivity;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.ScDetailActivity;
import com.lanvalio.sketch.lib.base.BaseFragment;
import com.lanvalio.sketch.lib.ui.CircleImageView;
import com.lanvalio.sketch.lib.utils.LayoutUtil;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.lib.utils.SharedPreferenceUtil;
import com.lanvalio.sketch.lib.utils.SysUtil;
import com.lanvalio.sketch.manager.ScManager;

import java.util.ArrayList;
import java.util.HashMap;

public class ScListFragment extends BaseFragment {

	RecyclerView list;
	/**
	 * Shortcut entries read by key; list row n shows entry n-1 because row 0 is the custom-mode
	 * row.
	 */
	ArrayList<HashMap<String,Object>> scList;

	SharedPreferenceUtil prefInstall;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fr_sc_list, container, false);

		prefInstall = new SharedPreferenceUtil(context, "P1");
		
		initView(rootView);
		return rootView;
	}
	
	private void initView(ViewGroup rootView) {
		list = (RecyclerView)rootView.findViewById(R.id.sc_list);
		list.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
		list.setLayoutManager(layoutManager);
		list.setAdapter(new ScListAdapter());
		
		// The adapter reads scList only in getItemCount and onBindViewHolder, so it must be
		// assigned before the list is first laid out.
		scList = ScManager.getScList();
	}

	@Override
	public void onStart() {
		super.onStart();

		// 목록 갱신
		recyclerViewUpdate();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/* 목록 갱신 */
	public void recyclerViewUpdate() {
		// Sorting comes before the notify so the rebind shows the new order; the null checks skip
		// the notify if initView has not built the list yet.
		ScManager.sortScList();
		if(list != null && list.getAdapter() != null)
			list.getAdapter().notifyDataSetChanged();
	}

	private void startDesignActivity(String scId){
		Intent intent = new Intent(context, DesignActivity.class);
		intent.putExtra("sc_id", scId);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// SINGLE_TOP reuses a DesignActivity already on top instead of stacking another one.
		getActivity().startActivityForResult(intent, 204);
	}

	public class ScListAdapter extends RecyclerView.Adapter<ScListAdapter.ViewHolder> {
		/**
		 * Layout position of the last tapped row; -1 means no row has been tapped yet, and only
		 * rows past 0 apply it in onBindViewHolder.
		 */
		int selectedIndex = -1;

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

			View v = LayoutInflater.from(viewGroup.getContext())
					.inflate(R.layout.sc_item, viewGroup, false);
			return new ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(ViewHolder viewHolder, int position) {
			// Row 0 is always the custom-mode entry: its title fills the row height, centred, with
			// no top margin, and the description and learning icon are hidden.
			if(position == 0) {
				viewHolder.imgIcon.setImageResource(R.drawable.default_icon);
				viewHolder.tvScName.setText(getResources().getString(R.string.title_custom_mode));
				viewHolder.tvScName.setGravity(Gravity.CENTER_VERTICAL);
				viewHolder.tvScName.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
				((RelativeLayout.LayoutParams)viewHolder.tvScName.getLayoutParams()).topMargin = 0;
				viewHolder.imgLearning.setVisibility(View.GONE);
				viewHolder.tvScDesc.setVisibility(View.GONE);
			} else { // 단축기능
				HashMap<String, Object> scMap = scList.get(position-1);

				// The icon resource is looked up by the name stored under sc_app_icon, while
				// sc_name and sc_tag hold string resource ids rather than text.
				int resId = SysUtil.getResId(context, MapUtil.getString(scMap, "sc_app_icon"));
				viewHolder.imgIcon.setImageResource(resId);
				viewHolder.tvScName.setText(getString(MapUtil.getInt(scMap, "sc_name")));
				viewHolder.tvScDesc.setText(getString(MapUtil.getInt(scMap, "sc_tag")));
				// A holder last bound as the custom-mode row gets sc_item's title layout and
				// description back.
				viewHolder.tvScName.setGravity(Gravity.TOP | Gravity.START);
				viewHolder.tvScName.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				((RelativeLayout.LayoutParams)viewHolder.tvScName.getLayoutParams()).topMargin = (int) LayoutUtil.getDip(context, 14);
				viewHolder.tvScDesc.setVisibility(View.VISIBLE);

				// Reset to GONE first because holders are recycled; a holder from a studying row
				// would otherwise keep showing the icon.
				viewHolder.imgLearning.setVisibility(View.GONE);
				if(MapUtil.getBoolean(scMap, "sc_studying"))
					viewHolder.imgLearning.setVisibility(View.VISIBLE);

				viewHolder.itemView.setSelected(selectedIndex == position);
			}
		}

		@Override
		public int getItemCount() {
			// One extra row for the custom-mode entry: three shortcuts give four rows, and row 2
			// binds scList.get(1).
			return scList.size()+1;
		}
		
		class ViewHolder extends RecyclerView.ViewHolder {
			public View layoutScItem;
			public TextView tvScName;
			public CircleImageView imgIcon;
			public TextView tvScDesc;
			public ImageView imgLearning;

			public ViewHolder(View itemView) {
				super(itemView);

				layoutScItem = itemView.findViewById(R.id.layout_sc_item);
				tvScName = (TextView) itemView.findViewById(R.id.tv_sc_name);
				imgIcon = (CircleImageView) itemView.findViewById(R.id.img_icon);
				tvScDesc = (TextView)itemView.findViewById(R.id.tv_sc_desc);
				imgLearning = (ImageView)itemView.findViewById(R.id.img_learning);

				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectedIndex = getLayoutPosition();
						notifyItemChanged(selectedIndex);

						// Row 0 asks ScManager for a fresh custom id and opens the custom-mode
						// editor; any other row opens that shortcut's detail screen with a
						// left-slide transition.
						if(selectedIndex == 0){ //사용자 설정
							Intent intent = new Intent(getActivity(), CustomModeSetActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("sc_id", ScManager.getNewCustomScId());
							getActivity().startActivityForResult(intent, 206);
						} else {
							HashMap<String, Object> scMap = scList.get(selectedIndex-1);

							Intent intent = new Intent(context, ScDetailActivity.class);
							intent.putExtra("sc_id", MapUtil.getString(scMap, "sc_id"));
							intent.putExtra("start_option", true);
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							getActivity().startActivityForResult(intent, 201);
							// 화면 전환 효과...
							getActivity().overridePendingTransition(R.anim.ani_slide_left_in, R.anim.ani_slide_left_out);
						}
					}
				});

				// imgLearning is visible only on rows past 0, so selectedIndex-1 indexes scList
				// whenever this fires; the tap opens the design screen for that shortcut.
				imgLearning.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectedIndex = getLayoutPosition();
						notifyItemChanged(selectedIndex);
						
						HashMap<String, Object> scMap = scList.get(selectedIndex-1);

						startDesignActivity(MapUtil.getString(scMap, "sc_id"));
					}
				});
			}
		}
	}
}
