/*
 * Lists the tutorials of one group in a RecyclerView, reading rows from a TutorialBean that the
 * hosting activity sets; isAdvanced, false here, picks the basic list over the advanced one. A row
 * tap stores its position, passes a permission check under request code 132, then starts
 * TutorialDesignActivity for a result under that same code. A RESULT_OK adds the returned sc_id to
 * a comma-separated completed list in the "P99" prefs, marks the activity's resultChanged, and may
 * start server updates. CountUpdateTask and CompletionReportTask write prefs flags only after a
 * "success" reply, and those flags keep each report from being sent again.
 */
package com.lanvalio.sketch.tutorial;

import com.lanvalio.sketch.lib.base.BaseSession;
import com.lanvalio.sketch.lib.base.BaseTaskThread;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.lib.utils.SharedPreferenceUtil;
import com.lanvalio.sketch.lib.utils.StringUtil;
import com.lanvalio.sketch.lib.utils.SysUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.TutorialBean;
import com.lanvalio.sketch.lib.base.BasePermissionFragment;
import com.google.android.gms.analytics.HitBuilders;

import java.io.IOException;
import java.util.HashMap;

/**
 * Row data, completion marks and permission callbacks all go through the shared bean and the host
 * TutorialListActivity.
 */
public class TutorialListFragment extends BasePermissionFragment {
    protected boolean isAdvanced;
    protected RecyclerView recyclerView;

    /**
     * The layout position of the last tapped row, kept so openTutorial can still find it when it
     * runs later from onPermissionGranted.
     */
    protected int selectedPosition;
    protected SharedPreferenceUtil statsPrefs;
    protected SharedPreferenceUtil progressPrefs;

    protected TutorialBean tutorialBean;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isAdvanced = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both stores are created here, so methods that use them assume the view has already been
        // created.
        statsPrefs = new SharedPreferenceUtil(this.context, "P99");
        progressPrefs = new SharedPreferenceUtil(this.context, "P25");
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.tutorial_list_basic, container, false);
        setupList(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void setupList(ViewGroup viewGroup) {
        this.recyclerView = (RecyclerView) viewGroup.findViewById(R.id.list);
        // Marks completed rows from the stored list, but only when the activity set the bean
        // before the view was built.
        if (this.tutorialBean != null) {
            this.tutorialBean.updateCompleteStatus(this.statsPrefs.getString("P99I"+tutorialBean.groupId));
        }
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        this.recyclerView.setAdapter(new StepListAdapter());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void setTutorialBean(TutorialBean tutorialBean) {
        this.tutorialBean = tutorialBean;
    }

    public void refreshList() {
        // Does nothing before the view and adapter exist.
        if ((this.recyclerView != null) && (this.recyclerView.getAdapter() != null)) {
            this.recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Both denial callbacks show the activity's snackbar, and only when the host is
     * TutorialListActivity.
     */
    @Override
    protected void onPermissionDenied() {
        if (getActivity() instanceof TutorialListActivity) {
            ((TutorialListActivity) getActivity()).showPermissionSnackbar();
        }
    }

    @Override
    protected void openAppSettings(int requestCode) {
        // Opens this app's system details page and reports back under the given request code.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.parse("package:" + this.context.getPackageName()));
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onPermissionDeniedPermanently() {
        if (getActivity() instanceof TutorialListActivity) {
            ((TutorialListActivity) getActivity()).showPermissionSnackbar();
        }
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        // 132 is the code used by the row click's permission check, so a grant that arrives later
        // still opens the tapped tutorial.
        if (requestCode == 132) {
            openTutorial();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 132 && resultCode == Activity.RESULT_OK) {
            if (tutorialBean == null) {
                return;
            }
            ((TutorialListActivity) getActivity()).resultChanged = true;
            String completedId = data.getStringExtra("sc_id");
            String completedIds = statsPrefs.getString("P99I"+tutorialBean.groupId);
            // Both sides are wrapped in commas so that ids only match whole entries: with stored
            // "3,12," the search for 2 looks for ",2," in ",3,12,", finds none, and the list
            // becomes "3,12,2,".
            if (("," + completedIds).indexOf("," + completedId + ",") < 0) {
                completedIds = completedIds + completedId + ",";
            }
            statsPrefs.putObject("P99I"+tutorialBean.groupId, completedIds);
            this.tutorialBean.updateCompleteStatus(completedIds);
            // The finished count is sent at most once per sc_id, because the "P99I2" flag is
            // written only after the server reports success.
            if (!statsPrefs.containKey("P99I2"+completedId) && SysUtil.isNetworkAvailable(this.context)) {
                new CountUpdateTask(this.context, "finished_cnt", completedId).execute(new Void[0]);
            }
            // String.split drops the trailing empty entry, so "3,12,2," yields 3 ids. That meets
            // the threshold of 3, and it is reported with type 3 for a verified session unless
            // "P25I2" is already true.
            String[] split = completedIds.split(",");
            if (BaseSession.existSession() && BaseSession.isVerified()) {
                if (split != null && split.length >= 3 && !this.progressPrefs.getBoolean("P25I2", false)) {
                    new CompletionReportTask(this.context, 3).execute(new Void[0]);
                }
            }
            refreshList();
        }
    }

    public void openTutorial() {
        // Takes the row from the same list the adapter shows, so selectedPosition must still point
        // into it.
        HashMap<String, Object> tutorial = (isAdvanced ? tutorialBean.listAdvancedHash : tutorialBean.listHash).get(selectedPosition);
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setCategory("tutorial");
        eventBuilder.setAction("tut_started");
        eventBuilder.setLabel(MapUtil.getString(tutorial, "sc_id"));
        this.mTracker.send(eventBuilder.build());
        Intent intent = new Intent(this.context, TutorialDesignActivity.class);
        intent.putExtra("sc_id", MapUtil.getString(tutorial, "sc_id"));
        // The whole row map travels as an extra, together with its sc_id and the isAdvanced flag.
        intent.putExtra("tutorial_data", tutorial);
        intent.putExtra("is_advanced", this.isAdvanced);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 132);
        // The started count goes out after the activity starts, and only when online and not yet
        // flagged for this sc_id.
        if (!this.statsPrefs.containKey("P99I1"+ MapUtil.getString(tutorial, "sc_id")) && SysUtil.isNetworkAvailable(this.context)) {
            new CountUpdateTask(this.context, "started_cnt", MapUtil.getString(tutorial, "sc_id")).execute(new Void[0]);
        }
    }

    /**
     * Sends the signed-in user's id with the given type; a "success" reply sets "P25I2", which
     * stops the report from being sent again.
     */
    class CompletionReportTask extends BaseTaskThread {
        String result = null;
        int type;

        public CompletionReportTask(Context context, int type) {
            super(context);
            TutorialListFragment.this.addTask(this);
            this.type = type;
        }

        @Override
        protected void actionTask() throws Exception {
            HttpReqReceiver api = new HttpReqReceiver();
            HashMap<String, Object> params = new HashMap<>();
            params.put("user_id", BaseSession.getUserId());
            this.result = api.reportUserProgress(params, this.type);
        }

        @Override
        protected void actionAfterTask() {
            if (this.result != null & "success".equals(this.result)) {
                TutorialListFragment.this.progressPrefs.putObject("P25I2", true);
            }
        }

        @Override
        protected void actionFailTask() {
        }
    }

    /**
     * Asks the server to add 1 to the named count, either "started_cnt" or "finished_cnt", for one
     * tutorial of this group; scId must parse as an int.
     */
    class CountUpdateTask extends BaseTaskThread {
        String countKey;
        String result;
        String scId;

        public CountUpdateTask(Context context, String countKey, String scId) {
            super(context);
            TutorialListFragment.this.addTask(this);
            this.countKey = countKey;
            this.scId = scId;
        }

        @Override
        protected void actionTask() throws Exception {
            HttpReqReceiver api = new HttpReqReceiver();
            HashMap<String, Object> params = new HashMap<>();
            params.put("tuto_group_id", TutorialListFragment.this.tutorialBean.groupId);
            params.put("tuto_id", Integer.parseInt(this.scId));
            params.put(this.countKey, 1);
            // A failed call leaves result null, so actionAfterTask writes no flag and a later
            // attempt can send the count again.
            try {
                this.result = api.updateTutorialCount(params);
            } catch (Exception e) {
            }
        }

        @Override
        protected void actionAfterTask() {
            if (this.result != null && "success".equals(this.result)) {
                if ("started_cnt".equals(this.countKey)) {
                    // Only the presence of these keys is checked, through containKey; the "I1" and
                    // "I2" prefixes keep the started and finished flags apart, while the stored
                    // value is the same for both.
                    TutorialListFragment.this.statsPrefs.putObject("P99I1"+this.scId, "started");
                } else if ("finished_cnt".equals(this.countKey)) {
                    TutorialListFragment.this.statsPrefs.putObject("P99I2"+this.scId, "started");
                }
            }
        }

        @Override
        protected void actionFailTask() {
        }
    }

    public class StepListAdapter extends RecyclerView.Adapter {
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindStep((StepViewHolder) viewHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateStepHolder(parent, viewType);
        }

        public StepViewHolder inflateStepHolder(ViewGroup parent, int viewType) {
            return new StepViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.tutorial_list_item, parent, false));
        }

        public void bindStep(StepViewHolder stepViewHolder, int position) {
            HashMap<String, Object> tutorial = (isAdvanced ? tutorialBean.listAdvancedHash : tutorialBean.listHash).get(position);
            stepViewHolder.titleText.setText(MapUtil.getString(tutorial, "sc_name"));
            // The text size is set on every bind because holders are recycled; a row with a zero
            // or negative count gets the fallback sentence at 12 instead of "N People started" at
            // 16.
            stepViewHolder.statText.setTextSize(16.0f);
            int startedCount = MapUtil.getIntOrDefault(tutorial, "tv_started_cnt", 0);
            String statLabel = StringUtil.shortenNumber(startedCount) + " People started";
            if (startedCount <= 0) {
                statLabel = "Other users found this tutorial helpful";
                stepViewHolder.statText.setTextSize(12.0f);
            }
            stepViewHolder.statText.setText(statLabel);
            // Only the exact value "Y" shows the check icon; INVISIBLE keeps the space it takes in
            // the row.
            if ("Y".equals(MapUtil.getString(tutorial, "completed"))) {
                stepViewHolder.completedIcon.setVisibility(View.VISIBLE);
            } else {
                stepViewHolder.completedIcon.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            // Counts from the same list that bindStep and openTutorial index into, so positions
            // agree across all three.
            if (isAdvanced) {
                return tutorialBean.listAdvancedHash.size();
            }
            return tutorialBean.listHash.size();
        }

        class StepViewHolder extends RecyclerView.ViewHolder {
            public ImageView completedIcon;
            public TextView statText;
            public TextView titleText;

            public StepViewHolder(View view) {
                super(view);
                this.titleText = (TextView) view.findViewById(R.id.step_title);
                this.statText = (TextView) view.findViewById(R.id.step_stat);
                this.completedIcon = (ImageView) view.findViewById(R.id.img_step_completed);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read at click time; if checkPermission(132) returns
                        // false, the tutorial opens only when onPermissionGranted later receives
                        // 132.
                        selectedPosition = StepViewHolder.this.getLayoutPosition();
                        if (checkPermission(132)) {
                            openTutorial();
                        }
                    }
                });
            }
        }
    }
}
