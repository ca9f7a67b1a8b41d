/*
 * Shows the user's saved projects as a list, preceded by a fixed first row that starts a new
 * custom project. Rows come from ScManager, sorted newest registration date first. Tapping a
 * project row opens the design screen, and its menu icon opens a context menu to share, delete,
 * configure or email the built APK. Row clicks store the adapter position in selectedIndex, and
 * the menu handlers later subtract one from it to index myScList. Slow steps are wrapped in
 * BaseTaskThread subclasses: actionTask does the work, and actionAfterTask or actionFailTask
 * updates the screen afterwards.
 */
package com.lanvalio.sketch.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvalio.sketch.CustomModeSetActivity;
import com.lanvalio.sketch.DesignActivity;
import com.lanvalio.sketch.MyScSetActivity;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.ShareProjectActivity;
import com.lanvalio.sketch.acc.LoginActivity;
import com.lanvalio.sketch.acc.ProfileActivity;
import com.lanvalio.sketch.define.Defines;
import com.lanvalio.sketch.define.ScDefine;
import com.lanvalio.sketch.define.Workspace;
import com.lanvalio.sketch.lib.base.BaseFragment;
import com.lanvalio.sketch.lib.base.BaseSession;
import com.lanvalio.sketch.lib.base.BaseTaskThread;
import com.lanvalio.sketch.lib.ui.CircleImageView;
import com.lanvalio.sketch.lib.ui.DialogViewFragment;
import com.lanvalio.sketch.lib.utils.DateUtil;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import com.lanvalio.sketch.lib.utils.LayoutUtil;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.lib.utils.SharedPreferenceUtil;
import com.lanvalio.sketch.lib.utils.SysUtil;
import com.lanvalio.sketch.manager.ScManager;
import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class MyScListFragment extends BaseFragment {	
	/**
	 * Adapter position of the last clicked row, -1 until a row is clicked. Position 0 is the
	 * custom-mode entry, so the matching project is myScList.get(selectedIndex - 1).
	 */
	private int selectedIndex = -1;	
	
	private RecyclerView list;
	/**
	 * Project maps from ScManager, replaced on each recyclerViewUpdate and read by the adapter,
	 * the menu handlers and the task threads.
	 */
	private ArrayList<HashMap<String, Object>> myScList;	
	/**
	 * Item ids for the row context menu, matched again in onContextItemSelected.
	 */
	private final int CONTEXT_ID_SHARED_PROJECT   = 0;
	private final int CONTEXT_ID_DELETE_PROJECT   = 1;
	private final int CONTEXT_ID_SETTING_PROJECT  = 2;
	private final int CONTEXT_ID_SEND_APK		  = 3;
	/**
	 * sc_id of the project being shared. checkExistPackage sets it, and the overwrite dialog
	 * buttons and LoadExistPackageThread read it once the server lookup has finished.
	 */
	private String selectedScId; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fr_mysc_list, container, false);		
		
		this.initView(rootView);
				
		return rootView;
	};
	
	private void initView(ViewGroup rootView) {
		myScList = ScManager.getMyScList();

		// The adapter must be attached before recyclerViewUpdate runs, because that method calls
		// notifyDataSetChanged on list.getAdapter().
		this.list = (RecyclerView) rootView.findViewById(R.id.mysc_list);		
		this.list.setHasFixedSize(true);				
		
		LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity().getApplicationContext());
		this.list.setLayoutManager(layoutManager);
		this.list.setAdapter(new MyScListAdapter());
		this.list.setItemAnimator( new DefaultItemAnimator());

		this.recyclerViewUpdate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);				
		int order = 0;
		// Only the row menu icon builds this menu. The tag that onBindViewHolder puts on it
		// ("custom" or "example") decides whether sharing is offered. order grows by one per item,
		// so an example project gets delete at 0, settings at 1 and send APK at 2.
		if(v.getId() == R.id.img_mysc_menu){
			menu.setHeaderTitle(getString(R.string.title_mysc_menu));
			
			// sharing is offered only for custom projects
			if (v.getTag().equals("custom")){
				menu.add(Menu.NONE	, CONTEXT_ID_SHARED_PROJECT, order++, this.getString(R.string.title_share_project));
			}
			menu.add(Menu.NONE, CONTEXT_ID_DELETE_PROJECT, order++, this.getString(R.string.title_mysc_delete));
			menu.add(Menu.NONE, CONTEXT_ID_SETTING_PROJECT, order++, this.getString(R.string.title_setting_project));
			menu.add(Menu.NONE, CONTEXT_ID_SEND_APK, order++, this.getString(R.string.title_apk_send_email));
		}		
	}	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {				
		// Each case turns the adapter position into a list index by subtracting one. For example,
		// the menu on the third row (position 2) acts on myScList.get(1).
		switch(item.getItemId()){
			case CONTEXT_ID_SHARED_PROJECT:
				// Sharing needs a network, a logged-in session and a non-empty user alias.
				// Otherwise the user gets a toast and is sent to the login screen (request code
				// 100, started on the host activity) or to the profile screen.
				if(SysUtil.isNetworkAvailable(context)){
					if(BaseSession.existSession()){
						if(BaseSession.getUserAlias().isEmpty()){
							Toast.makeText(context, this.getString(R.string.desc_need_user_alias), Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(context, ProfileActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							activity.startActivity(intent);
						}else{
							this.checkExistPackage(selectedIndex-1);
						}						
					}else{
						Toast.makeText(context, this.getString(R.string.desc_need_login), Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(context, LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						activity.startActivityForResult(intent, 100);
					}	
				}else{
					Toast.makeText(context, this.getString(R.string.err_not_available_network), Toast.LENGTH_SHORT).show();					
				}				
				break;
			case CONTEXT_ID_DELETE_PROJECT:			
				this.confirmDeleteMySc(selectedIndex-1);
				break;
			case CONTEXT_ID_SETTING_PROJECT:
				this.startMyScSetActivity(selectedIndex-1);
				break;
			case CONTEXT_ID_SEND_APK:
				this.sendApkByEmail(selectedIndex-1);
				break;
		}
		
		return true;
	}
	
	private void sendApkByEmail(int position){		
		HashMap<String, Object> myScMap = this.myScList.get(position); 
		
		String wsHome 			= Defines.getMyScWorkSpaceHome(MapUtil.getString(myScMap, "sc_id"));
		String pkgName   		= MapUtil.getString(myScMap,"my_sc_pkg_name");
		String apkName		    = MapUtil.getString(myScMap,"my_ws_name");
		String appName   		= MapUtil.getString(myScMap,"my_app_name");
		
		Workspace workspace = new Workspace(context, wsHome, pkgName, apkName, appName);
		
		if (!workspace.existApkFile()){
			Toast.makeText(context, this.getString(R.string.err_no_exist_apk) , Toast.LENGTH_SHORT).show();
		}else{
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);  
			intent.setType("plain/text");  
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, this.getString(R.string.title_apk_send_email_subject, workspace.apkName));  
			intent.putExtra(android.content.Intent.EXTRA_TEXT, this.getString(R.string.title_apk_send_email_text, workspace.apkName)); 
			intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + workspace.outApk));
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);  
			this.getActivity().startActivity(  
					Intent.createChooser(intent,this.getString(R.string.title_choose_email)));
			
			HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
			eventBuilder.setCategory("export");
			eventBuilder.setAction("send");
			eventBuilder.setLabel("apk");
			mTracker.send(eventBuilder.build());
			
		}
	}
	
	/**
	 * Asks whether to overwrite an existing shared entry or share as a new project. The buttons
	 * are created with null listeners and get their real handlers in onShow, so each handler
	 * starts the share screen and then dismisses the dialog itself. Overwrite passes the found
	 * list along, save-as-new does not, and cancelling does nothing.
	 */
	private void confirmOverwriteSharedProject(final ArrayList<HashMap<String, Object>> list){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());				
		builder.setTitle(this.getString(R.string.title_share_project));						
		builder.setMessage(this.getString(R.string.confirm_share_overwirte_project));
		builder.setNegativeButton(this.getString(R.string.btn_save_as_new_project), null);
		builder.setPositiveButton(this.getString(R.string.common_overwrite), null);									
		
		final AlertDialog mDlg = builder.create();
		mDlg.setOnShowListener(new DialogInterface.OnShowListener() {			
			@Override
			public void onShow(DialogInterface dialog) {
				// The dialog's buttons are looked up here, after show has built them.
				Button btnPos = mDlg.getButton(AlertDialog.BUTTON_POSITIVE);
				btnPos.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {	
						MyScListFragment.this.startShareProjectActivity(selectedScId, list);
						
						mDlg.dismiss();
					}
				});			
				
								
				Button btnNag = mDlg.getButton(AlertDialog.BUTTON_NEGATIVE);
				btnNag.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						MyScListFragment.this.startShareProjectActivity(selectedScId);
						mDlg.dismiss();
					}
				});											
				
				
			}
		});
		mDlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {					
			}
		});
		mDlg.show();
	}	
	
	/**
	 * Share type 0 starts a new shared project with no earlier entries. Request code 211 is used
	 * with the host activity, so the result goes to that activity.
	 */
	private void startShareProjectActivity(String scId){
		Intent intent = new Intent(context, ShareProjectActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("sc_id", scId);
		intent.putExtra("share_type", 0);				
		this.getActivity().startActivityForResult(intent, 211);
	}
	
	/**
	 * Share type 1 overwrites an existing share. It carries the entries found by
	 * LoadExistPackageThread as the "shared_list" extra; an ArrayList of HashMap can be put as a
	 * Serializable extra.
	 */
	private void startShareProjectActivity(String scId, ArrayList<HashMap<String, Object>> list){		
		Intent intent = new Intent(context, ShareProjectActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("sc_id", scId);
		intent.putExtra("share_type", 1);
		intent.putExtra("shared_list", list);
		this.getActivity().startActivityForResult(intent, 211);		
	}	

	/**
	 * Stores the project's sc_id in selectedScId and requires a built APK before asking the server
	 * for earlier shares. LoadExistPackageThread reads selectedIndex - 1 itself rather than this
	 * position, and the two match when called from onContextItemSelected.
	 */
	private void checkExistPackage(int position){		
		HashMap<String, Object> myScMap = this.myScList.get(position);
		
		selectedScId = MapUtil.getString(myScMap, "sc_id");
		
		String wsHome 			= Defines.getMyScWorkSpaceHome(selectedScId);
		String pkgName   		= MapUtil.getString(myScMap,"my_sc_pkg_name");
		String apkName		    = MapUtil.getString(myScMap,"my_ws_name");
		String appName   		= MapUtil.getString(myScMap,"my_app_name");
		
		Workspace workspace = new Workspace(context, wsHome, pkgName, apkName, appName);
		
		if (!workspace.existApkFile()){
			Toast.makeText(context, this.getString(R.string.err_no_exist_apk) , Toast.LENGTH_SHORT).show();
		}else{
			new LoadExistPackageThread(context).execute();
		}
	}
	
	/**
	 * Custom-mode projects open CustomModeSetActivity with request code 204, so the host activity
	 * receives a result. Other projects open MyScSetActivity without one. Both screens get
	 * is_update set to true.
	 */
	private void startMyScSetActivity(int position){ 
		String scId = MapUtil.getString(this.myScList.get(position), "sc_id");
		if(ScDefine.isCustomEditMode(scId)){
			Intent intent = new Intent(context, CustomModeSetActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("sc_id", scId);
			intent.putExtra("is_update", true);
			this.getActivity().startActivityForResult(intent, 204);
		}else{
			Intent intent = new Intent(context, MyScSetActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("sc_id", scId);
			intent.putExtra("is_update", true);
			this.getActivity().startActivity(intent);		
		}
	}
	
	/**
	 * Only the positive button starts a deletion; any other button value falls through the switch
	 * and does nothing. The list position is passed on to DeleteMyScThread unchanged.
	 */
	private void confirmDeleteMySc(final int position){		
		final DialogViewFragment dialog = new DialogViewFragment();
		dialog.setTitleAndMessage(getString(R.string.title_mysc_delete), 
								  getString(R.string.confirm_delete));  
		dialog.setPositiveBtn(getString(R.string.btn_delete));
		dialog.setNegativeBtn(getString(R.string.common_cancel));
		dialog.show(getFragmentManager(), "");
		dialog.setOnClickListener(new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dlg, int which) {
				switch(which){
					case DialogInterface.BUTTON_POSITIVE:						 
						new DeleteMyScThread(context, position).execute();
						break;						
				}				
			}
		});
	}
	
	/**
	 * Reloads the list from ScManager, sorts it and redraws. An empty list skips sorting but still
	 * shows the custom-mode row, since getItemCount adds one.
	 */
	public void recyclerViewUpdate(){			
		this.myScList = ScManager.getMyScList();

		if (this.myScList.size() > 0){
			Collections.sort(this.myScList, new DateComparator());
		}
		this.list.getAdapter().notifyDataSetChanged();
	}
	
	// position 0 is the "custom mode" entry; project rows follow at position - 1
	public class MyScListAdapter extends RecyclerView.Adapter<MyScListAdapter.ViewHolder>{		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext())
					   .inflate(R.layout.mysc_item, parent, false);
		    
		    return new ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(ViewHolder viewHolder,
				int position) {

			// Row 0 reuses the project layout: the name fills the row height and is centred
			// vertically, and the date and menu icon are hidden.
			if (position == 0){
				viewHolder.imgIcon.setImageResource(R.drawable.default_icon);
				viewHolder.tvScName.setText(getResources().getString(R.string.title_custom_mode));		
				viewHolder.tvScName.setGravity(Gravity.CENTER_VERTICAL);
				viewHolder.tvScName.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
				((RelativeLayout.LayoutParams) viewHolder.tvScName.getLayoutParams()).topMargin = 0;
				viewHolder.tvScRegDt.setVisibility(View.GONE);
				viewHolder.imgMyScMenu.setVisibility(View.GONE);
			}else{
				// Holders are recycled, so the project branch has to restore the height, top
				// margin and visibility that the row-0 branch may have changed.
				viewHolder.tvScName.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				((RelativeLayout.LayoutParams) viewHolder.tvScName.getLayoutParams()).topMargin = (int) LayoutUtil.getDip(context, 16);
				viewHolder.tvScRegDt.setVisibility(View.VISIBLE);
				viewHolder.imgMyScMenu.setVisibility(View.VISIBLE);
				HashMap<String, Object> myScMap = myScList.get(position-1);
				String scId = MapUtil.getString(myScMap, "sc_id");
				// Custom projects first show the default icon, then replace it with icon.png from
				// the icon home folder for that sc_id when custom_icon is set. Their name comes
				// from my_ws_name.
				if(ScDefine.isCustomEditMode(scId)){
					viewHolder.imgIcon.setImageResource(R.drawable.default_icon);
					boolean isCustomIcon = MapUtil.getBoolean(myScMap, "custom_icon");
					if(isCustomIcon){
						Uri uriIcon = Uri.fromFile(new File(Defines.getIconHome() + File.separator + scId, "icon.png"));
						viewHolder.imgIcon.setImageURI(uriIcon);
					}
					viewHolder.tvScName.setText(MapUtil.getString(myScMap, "my_ws_name"));
					String regDt = MapUtil.getString(myScMap, "my_sc_reg_dt");			
					// Turns the stored 14-digit yyyyMMddHHmmss stamp into a yyyy/MM/dd label.
					regDt = new DateUtil().getDate(regDt, "yyyyMMddHHmmss", "yyyy/MM/dd");		
					viewHolder.tvScRegDt.setText(regDt);
					viewHolder.imgMyScMenu.setTag("custom");
				}else{
					// Example projects take their icon resource name and name from ScManager's
					// catalog map. sc_name holds a string resource id, which is passed to
					// getString.
					HashMap<String, Object> scMap = ScManager.getScMap(scId);
					int resId = SysUtil.getResId(context, MapUtil.getString(scMap, "sc_app_icon"));
					viewHolder.imgIcon.setImageResource(resId);					
					viewHolder.tvScName.setText(getString(MapUtil.getInt(scMap, "sc_name")));
					String regDt = MapUtil.getString(myScMap, "my_sc_reg_dt");
					regDt = new DateUtil().getDate(regDt, "yyyyMMddHHmmss", "yyyy/MM/dd");		
					viewHolder.tvScRegDt.setText(regDt);
					viewHolder.imgMyScMenu.setTag("example");
				}				
			}
			
		}

		@Override
		public int getItemCount() {		
			// Adds one for the fixed custom-mode row at position 0.
			return myScList.size()+1;
		}
		
		class ViewHolder extends RecyclerView.ViewHolder{
			public TextView     tvScName;
			public CircleImageView imgIcon;
			public TextView     tvScRegDt;
			public ImageView  	imgMyScMenu;		
			

			/**
			 * registerForContextMenu on the menu icon lets showContextMenu reach this fragment's
			 * onCreateContextMenu. Both click handlers store getLayoutPosition in selectedIndex
			 * first, because onContextItemSelected and LoadExistPackageThread read it later.
			 */
			public ViewHolder(View itemView) {
				super(itemView);
				tvScName   = (TextView)	 		  itemView.findViewById(R.id.tv_sc_name);								
				imgIcon    = (CircleImageView)	  itemView.findViewById(R.id.img_icon);
				tvScRegDt  = (TextView)	 		  itemView.findViewById(R.id.tv_sc_reg_dt);
				imgMyScMenu= (ImageView)      itemView.findViewById(R.id.img_mysc_menu);
				
				registerForContextMenu(imgMyScMenu);
				imgMyScMenu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectedIndex = getLayoutPosition();
						v.showContextMenu();
					}
				});
				
				itemView.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						selectedIndex = getLayoutPosition();
						// Row 0 asks ScManager for a new custom sc_id and opens
						// CustomModeSetActivity with request code 206. Other rows open the design
						// screen for their project.
						if (selectedIndex == 0){
							Intent intent = new Intent(getActivity(), CustomModeSetActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("sc_id", ScManager.getNewCustomScId());
							getActivity().startActivityForResult(intent, 206);
						}else{
							String scId = MapUtil.getString(myScList.get(selectedIndex-1), "sc_id");
							startDesignActivity(scId);
						}
					}
				});
			}			
								
		}
		
		
	}	
	
	// newest registration date first
	class DateComparator implements Comparator<HashMap<String, Object>>{
		@Override
		public int compare(HashMap<String, Object> lhs,
				HashMap<String, Object> rhs) {
			
			// Both stamps are fixed-width yyyyMMddHHmmss digit strings, so comparing them as
			// strings follows time order.
			String c1 = MapUtil.getString(lhs, "my_sc_reg_dt");
			String c2 = MapUtil.getString(rhs, "my_sc_reg_dt");
			
			// Negating the result gives descending order, so later stamps sort ahead of earlier
			// ones.
			return c1.compareTo(c2)*-1; 			
		}
	}	

	/**
	 * Copies the four stores tied to this project into four shared, unsuffixed stores, in pairs:
	 * P13_→P19, P14_→P20, P17_→P21, P18_→P22. Each target is cleared before it receives its copy.
	 */
	private void copySharedPreferenceToCurrent(String scId){
		SharedPreferenceUtil sharedPreferenceUtil13 = new SharedPreferenceUtil(context, "P13_" + scId);
		SharedPreferenceUtil sharedPreferenceUtil14 = new SharedPreferenceUtil(context, "P14_" + scId);
		SharedPreferenceUtil sharedPreferenceUtil17 = new SharedPreferenceUtil(context, "P17_" + scId);
		SharedPreferenceUtil sharedPreferenceUtil18 = new SharedPreferenceUtil(context, "P18_" + scId);
		
		SharedPreferenceUtil sharedPreferenceUtil19 = new SharedPreferenceUtil(context, "P19");
		SharedPreferenceUtil sharedPreferenceUtil20 = new SharedPreferenceUtil(context, "P20");
		SharedPreferenceUtil sharedPreferenceUtil21 = new SharedPreferenceUtil(context, "P21");
		SharedPreferenceUtil sharedPreferenceUtil22 = new SharedPreferenceUtil(context, "P22");
		
		sharedPreferenceUtil19.clearAll();
		sharedPreferenceUtil20.clearAll();
		sharedPreferenceUtil21.clearAll();
		sharedPreferenceUtil22.clearAll();
		
		sharedPreferenceUtil19.writeState(sharedPreferenceUtil13.readState());
		sharedPreferenceUtil20.writeState(sharedPreferenceUtil14.readState());
		sharedPreferenceUtil21.writeState(sharedPreferenceUtil17.readState());
		sharedPreferenceUtil22.writeState(sharedPreferenceUtil18.readState());
	}
	
	/**
	 * The preferences are copied first, and DesignActivity is opened only from the thread's
	 * actionAfterTask, once the copy has finished.
	 */
	private void startDesignActivity(String scId){
		new CopySharedPreferenceThread(context, scId).execute();
	}
	
	class CopySharedPreferenceThread extends BaseTaskThread{		
		private String scId;
		
		/**
		 * The constructor shows the progress dialog and registers the task, and the caller then
		 * starts it with execute().
		 */
		public CopySharedPreferenceThread(Context context, String scId){
			super(context);
			this.scId = scId;
			showProgress();
			addTask(this);
		}

		@Override
		protected void actionTask() throws Exception {
			copySharedPreferenceToCurrent(scId);
		}

		@Override
		protected void actionAfterTask() {
			dismissProgress();
			Intent intent = new Intent(context, DesignActivity.class);
			intent.putExtra("sc_id", scId);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 204 is also used for the custom-mode settings screen, and here too it
			// is started on the host activity.
			getActivity().startActivityForResult(intent, 204);
		}

		@Override
		protected void actionFailTask() {
			// On failure the design screen is not opened; the user sees a toast and the progress
			// dialog is closed.
			Toast.makeText(context, getString(R.string.err_failure_loading_data), Toast.LENGTH_SHORT).show();
			dismissProgress();
		}
	}
	
	/**
	 * position is already a list index, one less than the adapter position. actionTask reads the
	 * project's sc_id and deletes it through ScManager. After success the entry is removed locally
	 * and recyclerViewUpdate reloads and re-sorts from ScManager. On failure only the progress
	 * dialog is closed.
	 */
	class DeleteMyScThread extends BaseTaskThread{		
		int position = 0;
		String result = "";
		public DeleteMyScThread(Context context, int position){
			super(context);
			this.position = position;
			
			showProgress();
			addTask(this);
		}
		
		String deleteScId;
		@Override
		protected void actionTask() throws Exception {
			deleteScId = MapUtil.getString(myScList.get(position), "sc_id");
			ScManager.deleteMySc(deleteScId);
		}

		@Override
		protected void actionAfterTask() {
			myScList.remove(position);
			list.getAdapter().notifyDataSetChanged();
			recyclerViewUpdate();
			dismissProgress();			
		}

		@Override
		protected void actionFailTask() {
			dismissProgress();
		}
	}
	
	/**
	 * Asks the server, through HttpReqReceiver.reqRecentSharedProject, for earlier shares of this
	 * user's package. It shows no progress dialog.
	 */
	class LoadExistPackageThread extends BaseTaskThread{						
		List<Object> result;
		
		public LoadExistPackageThread(Context context){
			super(context);
			addTask(this);
		}

		@Override
		protected void actionTask() throws Exception {			
			HashMap<String, Object> myScMap = myScList.get(selectedIndex-1);
			
			HttpReqReceiver req = new HttpReqReceiver();
			HashMap<String, Object> param = new HashMap<String, Object>();
			param.put("user_id", BaseSession.getUserId());
			param.put("pkg_name", MapUtil.getString(myScMap, "my_sc_pkg_name"));			
			result  = req.reqRecentSharedProject(param);
		}

		@Override
		protected void actionAfterTask() {
			// A non-empty result leads to the overwrite prompt. A null or empty result, like a
			// failed request, shares as a new project.
			if (result != null && result.size() > 0){							
				ArrayList<HashMap<String, Object>> arr = new ArrayList<HashMap<String, Object>>();
				for(Object obj : result){
					// Each result element is cast to a HashMap; any other element type throws
					// ClassCastException here.
					arr.add((HashMap<String, Object>) obj);
				}										
				confirmOverwriteSharedProject(arr);
			}else{
				startShareProjectActivity(selectedScId);
			}			
		}

		@Override
		protected void actionFailTask() {			
			startShareProjectActivity(selectedScId);	
		}
	}

	
}
