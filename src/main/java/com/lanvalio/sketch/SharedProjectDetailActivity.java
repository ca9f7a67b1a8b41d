/*
 * Shows one shared project loaded from the server by its id and lets the viewer like it, comment
 * on it, download its APK, open it in a viewer or copy it into a new local project; the owner also
 * gets update and delete actions. Each network or file step is an inner BaseTaskThread: actionTask
 * does the blocking request or file work, actionAfterTask applies the result to the views and
 * dismisses progress, and actionFailTask handles the failure path. Loading starts in onPostCreate;
 * setData then fills the views and chains the icon, screenshot, button, comment and like-state
 * loads. The threads share state through activity fields such as mData, bThumbUp, arrScreens,
 * arrComments, targetCommentId, newScId and mapNewProject. Copying works in two stages:
 * SaveAsNewProjectThread downloads files and reads the project header, then, once the mode-set
 * screen returns OK, ParseDownloadProjectThread writes the sections into the editor stores.
 */
package com.lanvalio.sketch;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvalio.sketch.acc.LoginActivity;
import com.lanvalio.sketch.acc.ProfileActivity;
import com.lanvalio.sketch.define.Defines;
import com.lanvalio.sketch.fragment.SharedListFragment;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.lanvalio.sketch.lib.base.BaseSession;
import com.lanvalio.sketch.lib.base.BaseTaskThread;
import com.lanvalio.sketch.lib.utils.ControlUtil;
import com.lanvalio.sketch.lib.utils.DateUtil;
import com.lanvalio.sketch.lib.utils.FileUtil;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import com.lanvalio.sketch.lib.utils.JsonUtil;
import com.lanvalio.sketch.lib.utils.LayoutUtil;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.lib.utils.SharedPreferenceUtil;
import com.lanvalio.sketch.lib.utils.StringUtil;
import com.lanvalio.sketch.lib.utils.ZipUtil;
import com.lanvalio.sketch.manager.BadgeManager;
import com.lanvalio.sketch.manager.ScManager;
import com.lanvalio.sketch.show.ShowDesignActivity;
import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is itself the click listener, so onClick dispatches by view id; the save, update,
 * delete and open buttons only get this listener from refreshBtnState.
 */
public class SharedProjectDetailActivity extends BaseAppCompatActivity implements View.OnClickListener {

    private Toolbar toolbar;

    /**
     * Read from the "shared_id" extra and -1 when that extra is absent; it goes into every request
     * parameter and every file path on the share host.
     */
    private int sharedId;
    /**
     * The single row returned by the detail request; set in setData and read afterwards by the
     * buttons, the like and comment requests, and the APK path.
     */
    private HashMap<String, Object> mData;

    private ScrollView scrollView;
    private TextView tvTitle;
    private TextView tvDesc;
    private ImageView imgIcon;
    private TextView tvAppName;
    private TextView tvPkgName;
    private TextView tvWsName;
    private RecyclerView screenList;
    private Button btnDownload;
    private ScreenListAdapter screenAdapter;
    private LinearLayout linearOperation;
    private Button btnSave;
    private Button btnUpdate;
    private Button btnDelete;
    private Button btnOpen;
    private ImageView imgThumbUp;
    private TextView tvCntThumbUp;
    /**
     * Whether the current user has liked this project; written by the like-state, insert and
     * delete threads and drawn by updateThumbUp.
     */
    private boolean bThumbUp = false;

    /**
     * Screenshot file names such as "screen2.png", rebuilt from images_seq by makeScreenList and
     * read by the adapter and the fullscreen viewer.
     */
    private ArrayList<String> arrScreens = new ArrayList<>();

    /**
     * Rows from the comments request, each a HashMap; LoadCommentsListThread replaces the whole
     * list and can set it to null.
     */
    private List<Object> arrComments = new ArrayList<>();
    private EditText edComment;
    private ImageView imgWriteComment;
    private ImageView imgRefreshComments;
    /**
     * Comment chosen in the context menu; DeleteCommentThread reads this field rather than taking
     * a parameter, so it must be set before deleteComment runs.
     */
    private int targetCommentId = -1;
    private TextView tvCntComments;
    private LinearLayout linearComments;
    private TextView tvUserAlias;
    private TextView tvRegDt;
    private TextView tvUpdateDt;
    /**
     * Set after a like, comment, delete or edit so that onBackPressed reports RESULT_OK to the
     * caller.
     */
    private boolean updatedData = false;

    FileUtil fileUtil = new FileUtil();
    DateUtil dateUtil = new DateUtil();

    /**
     * Id for the save-as-new copy; assigned in saveAsNewProject before the copy thread starts and
     * used to name the workspace, icon folder, image folder and preference stores.
     */
    private String newScId = "";
    /**
     * Header of the copied project, parsed from the project section; its package, workspace and
     * app name keys are passed to the mode-set screen.
     */
    private Map<String, Object> mapNewProject;

    NotificationManager notificationManager;
    BadgeManager badgeManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_project_detail);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        findViewById(R.id.layout_main_logo).setVisibility(View.GONE);
        getSupportActionBar().setTitle(getString(R.string.title_share_project_detail));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        sharedId = getIntent().getIntExtra("shared_id", -1);

        scrollView = (ScrollView) findViewById(R.id.scrollview);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvDesc = (TextView) findViewById(R.id.tv_desc);
        imgIcon = (ImageView) findViewById(R.id.img_icon);
        imgIcon.setImageResource(R.drawable.android_icon);
        tvAppName = (TextView) findViewById(R.id.tv_app_name);
        tvPkgName = (TextView) findViewById(R.id.tv_pkg_name);
        tvWsName = (TextView) findViewById(R.id.tv_ws_name);

        screenList = (RecyclerView) findViewById(R.id.screen_list);
        // Fixed size lets the RecyclerView skip relayout when its contents change; the manager
        // below lays the screenshots out side by side.
        screenList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        screenList.setLayoutManager(layoutManager);
        screenAdapter = new ScreenListAdapter();
        screenList.setAdapter(screenAdapter);

        // Only download is wired here; open, save, update and delete get their listeners in
        // refreshBtnState once ownership and the share flag are known.
        btnDownload = (Button) findViewById(R.id.btn_download);
        btnDownload.setOnClickListener(this);
        btnOpen = (Button) findViewById(R.id.btn_open);
        linearOperation = (LinearLayout) findViewById(R.id.linear_operation);
        btnSave = (Button) findViewById(R.id.btn_save);
        btnUpdate = (Button) findViewById(R.id.btn_update);
        btnDelete = (Button) findViewById(R.id.btn_delete);

        imgThumbUp = (ImageView) findViewById(R.id.img_thumb_up);
        imgThumbUp.setOnClickListener(this);
        tvCntThumbUp = (TextView) findViewById(R.id.tv_cnt_thumb_up);
        tvCntComments = (TextView) findViewById(R.id.tv_cnt_comments);
        edComment = (EditText) findViewById(R.id.ed_comment);
        imgWriteComment = (ImageView) findViewById(R.id.img_write_comment);
        imgWriteComment.setOnClickListener(this);
        imgRefreshComments = (ImageView) findViewById(R.id.img_refresh_comments);
        imgRefreshComments.setOnClickListener(this);

        linearComments = (LinearLayout) findViewById(R.id.linear_comments);
        tvUserAlias = (TextView) findViewById(R.id.tv_user_alias);
        tvRegDt = (TextView) findViewById(R.id.tv_reg_dt);
        tvUpdateDt = (TextView) findViewById(R.id.tv_update_dt);

        // Focusing the comment box runs the login check, so a user without a session or alias is
        // sent away before typing.
        edComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    needLogin();
            }
        });

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Both managers are used in onResume to clear notifications and lower the badge for this
        // project.
        badgeManager = new BadgeManager(context);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has bound every view, which setData then writes into.
        new LoadDataThread(this).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //analytics
        mTracker.setScreenName(getClass().getSimpleName().toString());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        //init noti
        notificationManager.cancelAll();
        // Opening the detail clears all of the app's notifications, lowers the badge count kept
        // under this project's id, and redraws the badge.
        badgeManager.countDown(String.valueOf(sharedId));
        badgeManager.badgeUpdate();
    }

    @Override
    public void onBackPressed() {
        // With changes made here the screen finishes directly so RESULT_OK reaches the caller;
        // otherwise it reports RESULT_CANCELED and plays the slide-out animation.
        if (updatedData) {
            setResult(RESULT_OK, this.getIntent());
            finish();
        } else {
            setResult(RESULT_CANCELED, this.getIntent());
            super.onBackPressed();
            overridePendingTransition(R.anim.ani_slide_right_in, R.anim.ani_slide_right_out);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save:
                saveAsNewProject();
                break;
            case R.id.btn_download:
                downloadApk();
                break;
            case R.id.btn_open:
                openProject();
                break;
            case R.id.btn_update:
                startUpdateSharedProjectActivity();
                break;
            case R.id.btn_delete:
                confirmDeleteSharedProject();
                break;
            case R.id.img_thumb_up:
                // Liking needs a session and a non-empty alias; the current bThumbUp decides
                // whether this click removes or adds the like.
                if (BaseSession.existSession() && !BaseSession.getUserAlias().isEmpty()) {
                    if (bThumbUp)
                        new DeleteThumbUpThread(context).execute();
                    else
                        new InsertThumbUpThread(context).execute();
                } else
                    needLogin();
                break;
            case R.id.img_refresh_comments:
                // Progress is shown here because LoadCommentsListThread dismisses progress without
                // showing it.
                showProgress();
                loadCommentsList();
                break;
            case R.id.img_write_comment:
                writeComment();
                break;
            default:
                break;
        }
    }

    /**
     * Sends the user to whatever is missing: login under request 100 without a session, the
     * profile under request 108 without an alias, or focuses the comment box when both exist.
     * onActivityResult continues each route.
     */
    private void needLogin() {
        if (!BaseSession.existSession()) {
            Toast.makeText(context, getString(R.string.desc_need_login), Toast.LENGTH_SHORT).show();

            Intent intent = new Intent(context, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 100);
        } else {
            if (BaseSession.getUserAlias().isEmpty()) {
                Toast.makeText(context, getString(R.string.desc_need_user_alias), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, 108);
            } else
                edComment.requestFocus();
        }
    }

    /**
     * Used for every load failure, including a null or unexpected detail result, and closes the
     * screen since there is nothing to show.
     */
    private void failLoad() {
        dismissProgress();

        Toast.makeText(context, getString(R.string.err_failure_loading_data), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * A null row ends the activity through failLoad. mData is assigned before the helper calls
     * because makeScreenList, refreshBtnState and the later threads read it.
     */
    private void setData(HashMap<String, Object> data) {
        if (data == null)
            failLoad();
        else {
            mData = data;

            tvTitle.setText(MapUtil.getString(mData, "title"));
            tvDesc.setText(MapUtil.getString(mData, "content"));
            tvAppName.setText(MapUtil.getString(mData, "app_name"));
            tvPkgName.setText(MapUtil.getString(mData, "pkg_name"));
            tvWsName.setText(MapUtil.getString(mData, "apk_name"));
            tvCntThumbUp.setText(String.valueOf(MapUtil.getInt(mData, "like_counts")));
            tvUserAlias.setText(MapUtil.getString(mData, "user_alias"));
            DateUtil dateUtil = new DateUtil();
            String time = MapUtil.getString(mData, "reg_dt");
            // Server times are converted from GMT to the device's local zone, and both dates use
            // the same pattern.
            tvRegDt.setText(dateUtil.convertGmtToLocal(time, "yyyy-MM-dd HH:mm:ss"));
            time = MapUtil.getString(mData, "update_dt");
            tvUpdateDt.setText(dateUtil.convertGmtToLocal(time, "yyyy-MM-dd HH:mm:ss"));

            loadIcon();
            makeScreenList();
            refreshBtnState();
            // Comments load with or without login; the like state needs a user id, so it is
            // fetched only when a session exists.
            loadCommentsList();

            if (BaseSession.existSession())
                refreshThumbUpState();
        }
    }

    private void loadIcon() {
        // Projects are bucketed on the host by the last decimal digit of the id: for sharedId 1234
        // the icon sits under shared/4/1234/icon.png.
        final String iconUrl = "http://www.sharehost.example/shared/" + sharedId % 10 + "/" + sharedId + "/" + "icon.png";

        // The signature from SharedListFragment is part of Glide's cache key, so after
        // updateSignature a changed icon is fetched again instead of served from cache; a failed
        // load falls back to the default Android icon.
        Glide.with(context)
                .load(iconUrl)
                .signature(SharedListFragment.getSignature())
                .error(R.drawable.android_icon)
                .into(imgIcon);
    }

    private void makeScreenList() {
        arrScreens = new ArrayList<>();

        // images_seq holds one character per screen slot, and each '1' marks an uploaded
        // screenshot numbered from one by slot position; for "1011" the list becomes screen1.png,
        // screen3.png and screen4.png.
        String imageSeq = MapUtil.getString(mData, "images_seq");
        for (int i = 0; i < imageSeq.length(); i++) {
            if (imageSeq.charAt(i) == '1')
                arrScreens.add("screen" + (i + 1) + ".png");
        }

        // The adapter reads arrScreens on each call, so replacing the field and notifying is
        // enough to show the new list.
        screenList.getAdapter().notifyDataSetChanged();
    }

    private void refreshBtnState() {
        // With a negative user id nothing here runs, so the buttons keep whatever visibility they
        // already have.
        if (BaseSession.getUserId() >= 0) {
            // The owner gets the save, update and delete row plus open; other users get open only
            // when proj_share_yn is "Y", and otherwise both are hidden.
            if (MapUtil.getInt(mData, "user_id") == BaseSession.getUserId()) {
                linearOperation.setVisibility(View.VISIBLE);
                btnSave.setOnClickListener(this);
                btnUpdate.setOnClickListener(this);
                btnDelete.setOnClickListener(this);
                btnOpen.setVisibility(View.VISIBLE);
                btnOpen.setOnClickListener(this);
            } else if ("Y".equals(MapUtil.getString(mData, "proj_share_yn"))) {
                btnOpen.setVisibility(View.VISIBLE);
                btnOpen.setOnClickListener(this);
            } else {
                linearOperation.setVisibility(View.GONE);
                btnOpen.setVisibility(View.GONE);
            }
        }
    }

    private void updateThumbUp() {
        if (bThumbUp)
            imgThumbUp.setImageResource(R.drawable.ic_thumb_up_active_24dp);
        else
            imgThumbUp.setImageResource(R.drawable.ic_thumb_up_grey600_24dp);
    }

    private void refreshThumbUpState() {
        new LoadThumbUpStateThread(context).execute();
    }

    private void refreshCommentsList() {
        // Clears earlier items first so that each reload replaces the list instead of appending to
        // it.
        linearComments.removeAllViews();

        // A null or empty list shows a placeholder and a count of "0"; otherwise the count is the
        // number of rows and each row is cast to a map and appended in server order.
        if (arrComments != null && arrComments.size() > 0) {
            tvCntComments.setText(String.valueOf(arrComments.size()));

            for (Object comment : arrComments) {
                HashMap<String, Object> map = (HashMap<String, Object>) comment;
                addCommentToList(map);
            }
        } else {
            addEmptyComment();
            tvCntComments.setText("0");
        }
    }

    private void addCommentToList(final HashMap<String, Object> map) {
        // The author id is captured for the long-click menu, which offers delete only when it
        // matches the signed-in user.
        final int userId = MapUtil.getInt(map, "user_id");
        CommentItem commentItem = new CommentItem(this);
        commentItem.tvUser.setText(MapUtil.getString(map, "user_alias"));

        // Authors whose level field equals 9 get a highlight color, and all others get grey.
        if (MapUtil.getInt(map, "level") == 9)
            commentItem.tvUser.setTextColor(0xFF008DCD);
        else
            commentItem.tvUser.setTextColor(0xFF999999);

        commentItem.tvRegDt.setText(dateUtil.convertGmtToLocal(MapUtil.getString(map, "reg_dt"), "yyyy-MM-dd HH:mm:ss"));
        commentItem.tvComment.setText(MapUtil.getString(map, "comment"));
        commentItem.tvComment.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showCommentContextMenu(v, userId, MapUtil.getInt(map, "comment_id"));
                // Returning false leaves the long click unconsumed, so the TextView's own
                // long-click handling still runs.
                return false;
            }
        });

        linearComments.addView(commentItem);
    }

    private void addEmptyComment() {
        TextView tvEmpty = new TextView(context);
        tvEmpty.setText(getString(R.string.desc_share_no_comment));
        tvEmpty.setTextColor(0xFF999999);
        linearComments.addView(tvEmpty);
    }

    private void showCommentContextMenu(final View v, final int userId, final int commentId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] menu = new String[]{getString(R.string.common_copy)};
        String[] myMenu = new String[]{getString(R.string.common_copy), getString(R.string.common_delete)};

        // Everyone can copy; the author of the comment also sees delete as the second item, so
        // which == 1 can only occur for them.
        if (userId == BaseSession.getUserId())
            menu = myMenu;

        builder.setItems(menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        StringUtil.copyToClipboard(context, "comment", ((TextView) v).getText().toString());
                        Toast.makeText(getApplicationContext(), getString(R.string.complete_copy_to_clipboard), Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        // Stored in the field that DeleteCommentThread reads, before the
                        // confirmation dialog opens.
                        targetCommentId = commentId;
                        confirmDeleteComment();
                        break;
                }
            }
        });

        AlertDialog ctxMenu = builder.create();
        ctxMenu.setCanceledOnTouchOutside(true);
        ctxMenu.show();
    }

    private void loadCommentsList() {
        new LoadCommentsListThread(context).execute();
    }

    //write new comment
    private void writeComment() {
        // Length is measured after trimming, so text made only of whitespace counts as empty; 1 to
        // 99 characters pass, and 100 or more show the limit toast. InsertCommentThread sends the
        // untrimmed text.
        int len = edComment.getText().toString().trim().length();

        if (len <= 0)
            edComment.requestFocus();
        else if (len >= 100) {
            edComment.requestFocus();
            Toast.makeText(context, getString(R.string.err_valid_max_len, 100), Toast.LENGTH_SHORT).show();
        } else
            new InsertCommentThread(context).execute();
    }

    private void deleteComment() {
        new DeleteCommentThread(context).execute();
    }

    private void startFullscreenImageActivity(int pos) {
        Intent intent = new Intent(context, ShowFullscreenImageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Builds the full URL of every screenshot so the viewer can page through all of them,
        // starting at pos.
        ArrayList<String> arrUrls = new ArrayList<>();
        for (String img : arrScreens) {
            String url = "http://www.sharehost.example/shared/" + sharedId % 10 + "/" + sharedId + "/" + img;
            arrUrls.add(url);
        }
        intent.putStringArrayListExtra("images", arrUrls);
        intent.putExtra("pos", pos);

        startActivity(intent);
    }

    private void startUpdateSharedProjectActivity() {
        Intent intent = new Intent(context, ShareProjectActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // share_type 2 together with the current mData opens the share form for editing; its
        // result comes back under request 212, which reloads this screen.
        intent.putExtra("share_type", 2);
        intent.putExtra("shared_data", mData);
        startActivityForResult(intent, 212);
    }

    private void confirmDeleteSharedProject() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title_share_delete_shared_project));
        builder.setMessage(getString(R.string.confirm_share_delete_shared_project));
        builder.setNegativeButton(R.string.btn_cancel, null);
        // Both buttons get null listeners in the builder and are replaced in onShow, so the
        // positive click starts the deletion and then dismisses the dialog itself.
        builder.setPositiveButton(R.string.common_yes, null);

        final AlertDialog mDlg = builder.create();
        mDlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mDlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new DeleteSharedProjectThread(getApplicationContext()).execute();
                        mDlg.dismiss();
                    }
                });
                mDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDlg.dismiss();
                    }
                });
            }
        });

        mDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });

        mDlg.show();
    }

    private void confirmDeleteComment() {
        // Same dialog pattern as the project delete, but confirming runs DeleteCommentThread on
        // targetCommentId.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title_share_delete_comment));
        builder.setMessage(getString(R.string.confirm_share_delete_comment));
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.setPositiveButton(R.string.common_yes, null);

        final AlertDialog mDlg = builder.create();
        mDlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mDlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteComment();
                        mDlg.dismiss();
                    }
                });
                mDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDlg.dismiss();
                    }
                });
            }
        });

        mDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });

        mDlg.show();
    }

    private void downloadApk() {
        new DownloadApkThread(context).execute();
    }

    private String getOutputApkDir() {
        // Keeps the trailing separator so the string can be used directly as a directory.
        return Defines.getDownloadApkHome() + File.separator;
    }

    private String getOutputApkPath() {
        // The APK is saved as the project's apk_name plus ".apk" inside the download-APK home.
        return Defines.getDownloadApkHome() + File.separator + MapUtil.getString(mData, "apk_name") + ".apk";
    }

    private void saveAsNewProject() {

        // The new id is fixed before the thread starts because getNewProjectDir and the later
        // parse thread build every path from it.
        newScId = ScManager.getNewCustomScId();

        new SaveAsNewProjectThread(context).execute();
    }

    private String getNewProjectDir() {
        // Workspace of the new copy; it holds the downloaded files until
        // ParseDownloadProjectThread deletes it.
        return Defines.getMyScWorkSpaceHome(newScId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        forwardIntent(data);

        // 206 returns from the mode-set screen opened by SaveAsNewProjectThread; only OK continues
        // the copy by parsing the downloaded data.
        if (requestCode == 206) {
            if (resultCode == RESULT_OK) {
                try {
                    new ParseDownloadProjectThread(context).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 212) {

            // 212 returns from the edit form; on success cached images are invalidated through a
            // new signature and the detail is loaded again.
            if (resultCode == RESULT_OK) {
                updatedData = true;
                SharedListFragment.updateSignature();
                new LoadDataThread(this).execute();
            }

        } else if (requestCode == 100) {
            // 100 returns from login. If the account still lacks an alias, the profile screen
            // follows under 108; otherwise the comment box gets focus, the keyboard opens after
            // 300 ms, and the like state and buttons are recomputed for the now-known user.
            if (resultCode == RESULT_OK) {
                if (BaseSession.getUserAlias().isEmpty()) {
                    Intent intent = new Intent(context, ProfileActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(intent, 108);
                } else {
                    edComment.requestFocus();
                    edComment.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ControlUtil.showKeyboard(context, edComment);
                        }
                    }, 300);
                    refreshThumbUpState();
                    refreshBtnState();
                }
            } else {
                // On cancel the box loses focus, so a later tap fires the focus listener and the
                // login check again.
                edComment.clearFocus();
            }
        } else if (requestCode == 108) {
            // 108 returns from the profile screen and, on OK, ends the same way as a successful
            // login.
            if (resultCode == RESULT_OK) {
                edComment.requestFocus();
                edComment.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ControlUtil.showKeyboard(context, edComment);
                    }
                }, 300);
                refreshThumbUpState();
                refreshBtnState();
            } else {
                edComment.clearFocus();
            }
        }
    }

    /**
     * Second stage of save-as-new: reads the downloaded project data into the editor stores for
     * newScId, unpacks resources into the image home, then removes the workspace.
     */
    class ParseDownloadProjectThread extends BaseTaskThread {

        public ParseDownloadProjectThread(Context context) {
            super(context);

            showProgress();
        }

        @Override
        protected void actionTask() throws Exception {
            File f = new File(getNewProjectDir() + File.separator + "sketchware.data");
            FileInputStream fis = new FileInputStream(f);

            parseDataAndSave(context, newScId, fis);

            File fRes = new File(getNewProjectDir() + File.separator + "res.zip");
            // An empty res.zip, and a missing one, since File.length gives zero then, is skipped;
            // otherwise its entries go into the image home under newScId.
            if (fRes.length() > 0) {
                ZipUtil.unzipFromFile(getNewProjectDir() + File.separator + "res.zip", Defines.getImageHome() + File.separator + newScId);
            }

            //작업 완료 후 다운로드한 공유하기 파일 삭제
            fileUtil.deleteDir(new File(getNewProjectDir()));
        }

        @Override
        protected void actionAfterTask() {
            Toast.makeText(context, getString(R.string.complete_share), Toast.LENGTH_SHORT).show();

            // The copy is complete, so the screen closes with RESULT_CANCELED and reports no
            // change to the shared list.
            setResult(RESULT_CANCELED, getIntent());
            finish();
            dismissProgress();
        }

        @Override
        protected void actionFailTask() {
            Toast.makeText(context, getString(R.string.err_share_download_project), Toast.LENGTH_SHORT).show();
            dismissProgress();
        }
    }

    /**
     * Screenshot strip that reads the activity's arrScreens directly, so the item count and
     * bindings follow that field.
     */
    class ScreenListAdapter extends RecyclerView.Adapter<ScreenListAdapter.ViewHolder> {
        int selectedIndex = -1;

        public ScreenListAdapter() {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.shared_detail_screen_list_item, viewGroup, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // An empty file name shows a placeholder; any other name is fetched from the project's
            // bucketed folder with the shared cache signature.
            if (arrScreens.get(position).length() <= 0) {
                viewHolder.imgScreen.setImageResource(R.drawable.default_image);
            } else {
                String iconUrl = "http://www.sharehost.example/shared/" + sharedId % 10 + "/" + sharedId + "/" + arrScreens.get(position);

                Glide.with(context)
                        .load(iconUrl)
                        .signature(SharedListFragment.getSignature())
                        .error(R.drawable.default_icon)
                        .into(viewHolder.imgScreen);
            }
        }

        @Override
        public int getItemCount() {
            return arrScreens.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imgScreen;

            public ViewHolder(View itemView) {
                super(itemView);

                imgScreen = (ImageView) itemView.findViewById(R.id.img_screen);
                imgScreen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getLayoutPosition gives the item's current position, which becomes the
                        // starting page in the fullscreen viewer.
                        startFullscreenImageActivity(getLayoutPosition());
                    }
                });
            }
        }
    }

    class LoadDataThread extends BaseTaskThread {
        List<Object> result;

        public LoadDataThread(Context context) {
            super(context);

            showProgress();
        }

        @Override
        protected void actionTask() throws Exception {
            HttpReqReceiver req = new HttpReqReceiver();

            HashMap<String, Object> param = new HashMap<>();
            param.put("shared_id", sharedId);

            result = req.reqSharedProjectDetail(param);
        }

        @Override
        protected void actionAfterTask() {
            // Exactly one row is accepted; null, an empty list or several rows count as a failure
            // and close the screen.
            if (result != null && result.size() == 1)
                setData((HashMap<String, Object>) result.get(0));
            else {
                failLoad();
            }
        }

        @Override
        protected void actionFailTask() {
            failLoad();
        }
    }

    class LoadThumbUpStateThread extends BaseTaskThread {
        public LoadThumbUpStateThread(Context context) {
            super(context);
        }

        @Override
        protected void actionTask() throws Exception {
            HttpReqReceiver req = new HttpReqReceiver();

            HashMap<String, Object> param = new HashMap<>();
            param.put("shared_id", sharedId);
            param.put("user_id", BaseSession.getUserId());

            // bThumbUp is written in the task and drawn in actionAfterTask; on failure the icon is
            // redrawn from its earlier value.
            bThumbUp = req.reqSharedLikeExist(param);
        }

        @Override
        protected void actionAfterTask() {
            updateThumbUp();
        }

        @Override
        protected void actionFailTask() {
            updateThumbUp();
        }
    }

    class InsertThumbUpThread extends BaseTaskThread {
        String result;

        public InsertThumbUpThread(Context context) {
            super(context);

            showProgress();
        }

        @Override
        protected void actionTask() throws Exception {
            HttpReqReceiver req = new HttpReqReceiver();

            HashMap<String, Object> param = new HashMap<>();
            param.put("shared_id", sharedId);
            param.put("user_id", BaseSession.getUserId());
            param.put("user_alias", BaseSession.getUserAlias());
            // Besides the liker's id and alias, the request carries the owner's id and the project
            // title taken from mData.
            param.put("owner_user_id", MapUtil.getInt(mData, "user_id"));
            param.put("title", MapUtil.getString(mData, "title"));

            result = req.reqInsertSharedLike(param);
        }

        @Override
        protected void actionAfterTask() {
            // Three outcomes: "success" adds one to the shown count, which is parsed from the
            // TextView so "5" becomes "6"; "already_exist" marks the project liked without
            // counting; anything else marks it not liked. updatedData is set in each case.
            if (result.equals("success")) {
                bThumbUp = true;
                int iCnt = Integer.valueOf(tvCntThumbUp.getText().toString());
                tvCntThumbUp.setText(String.valueOf(iCnt + 1));

                Toast.makeText(context, getString(R.string.complete_share_thumbup), Toast.LENGTH_SHORT).show();
            } else if (result.equals("already_exist")) {
                bThumbUp = true;
                Toast.makeText(context, getString(R.string.err_share_alreay_thumbup), Toast.LENGTH_SHORT).show();
            } else {
                bThumbUp = false;
                Toast.makeText(context, getString(R.string.err_share_fail_thumbup), Toast.LENGTH_SHORT).show();
            }

            updatedData = true;
            updateThumbUp();
            dismissProgress();
        }

        @Override
        protected void actionFailTask() {
            dismissProgress();
        }
    }

    class DeleteThumbUpThread extends BaseTaskThread {
        String result;

        public DeleteThumbUpThread(Context context) {
            super(context);

            showProgress();
        }

        @Override
        protected void actionTask() throws Exception {
            HttpReqReceiver req = new HttpReqReceiver();

            HashMap<String, Object> param = new HashMap<>();
            param.put("shared_id", sharedId);

            result = req.reqDeleteSharedLike(param);
        }

        @Override
        protected void actionAfterTask() {
            // On "success" the shown count drops by one but stops at zero, so "0" stays "0"; "not
            // exists" marks the project not liked; any other answer keeps it liked.
            if (result.equals("success")) {
                bThumbUp = false;
                int iCnt = Integer.valueOf(tvCntThumbUp.getText().toString());
                if (iCnt > 0)
                    iCnt--;
                tvCntThumbUp.setText(String.valueOf(iCnt));

                Toast.makeText(context, getString(R.string.complete_share_cancel_thumbup), Toast.LENGTH_SHORT).show();
            } else if (result.equals("not exists")) {
                bThumbUp = false;
                Toast.makeText(context, getString(R.string.err_share_no_thumbup), Toast.LENGTH_SHORT).show();
            } else {
                bThumbUp = true;
                Toast.makeText(context, getString(R.string.err_share_fail_cancel_thumbup), Toast.LENGTH_SHORT).show();
            }

            updatedData = true;
            updateThumbUp();
            dismissProgress();
        }

        @Override
        protected void actionFailTask() {
            dismissProgress();
        }
    }

    /**
     * Shows no progress itself, yet actionAfterTask dismisses it; the refresh icon and the insert
     * and delete comment threads show progress before calling this.
     */
    class LoadCommentsListThread extends BaseTaskThread {
        List<Object> result;

        public LoadCommentsListThread(Context context) {
            super(context);
        }

        @Override
        protected void actionTask() throws Exception {
            HttpReqReceiver req = new HttpReqReceiver();

            HashMap<String, Object> param = new HashMap<>();
            param.put("shared_id", sharedId);

            result = req.reqSharedCommentsList(param);
        }

        @Override
        protected void actionAfterTask() {
            // The result replaces the list outright and may be null, which refreshCommentsList
            // renders as no comments.
            arrComments = result;

            refreshCommentsList();

            dismissProgress();
        }

        @Override
        protected void actionFailTask() {
            Toast.makeText(context, getString(R.string.err_share_fail_load_comment), Toast.LENGTH_SHORT).show();
            dismissProgress();
        }
    }

    class InsertCommentThread extends BaseTaskThread {
        String result;

        public InsertCommentThread(Context context) {
            super(context);

            showProgress();
        }

        @Override
        protected void actionTask() throws Exception {
            HttpReqReceiver req = new HttpReqReceiver();

            HashMap<String, Object> param = new HashMap<>();
            param.put("shared_id", sharedId);
            param.put("user_id", BaseSession.getUserId());
            param.put("user_alias", BaseSession.getUserAlias());
            param.put("title", MapUtil.getString(mData, "title"));
            // Sends the raw box text, not the trimmed length that writeComment checked.
            param.put("comment", edComment.getText().toString());

            param.put("owner_user_id", MapUtil.getInt(mData, "user_id"));

            result = req.reqInsertSharedComment(param);
        }

        @Override
        protected void actionAfterTask() {
            if (result.equals("success")) {
                Toast.makeText(context, getString(R.string.complete_share_comment), Toast.LENGTH_SHORT).show();
                edComment.setText("");

                //scroll down
                scrollView.smoothScrollTo(0, linearComments.getTop());
            } else {
                Toast.makeText(context, getString(R.string.err_share_fail_comment), Toast.LENGTH_SHORT).show();
            }

            // The reload runs whether or not the insert succeeded and shows the server's current
            // list; its thread also dismisses the progress this thread showed.
            updatedData = true;
            loadCommentsList();
        }

        @Override
        protected void actionFailTask() {
            dismissProgress();
        }
    }

    class DeleteCommentThread extends BaseTaskThread {
        String result;

        public DeleteCommentThread(Context context) {
            super(context);

            showProgress();
        }

        @Override
        protected void actionTask() throws Exception {
            HttpReqReceiver req = new HttpReqReceiver();

            HashMap<String, Object> param = new HashMap<>();
            param.put("shared_id", sharedId);
            // The comment id comes from targetCommentId, set by the context menu before the
            // confirmation.
            param.put("comment_id", targetCommentId);

            result = req.reqDeleteSharedComment(param);
        }

        @Override
        protected void actionAfterTask() {
            // "not exists" means the comment was already gone; every answer ends with a reload
            // that also dismisses this thread's progress.
            if (result.equals("success")) {
                Toast.makeText(context, getString(R.string.complete_share_delete_comment), Toast.LENGTH_SHORT).show();
            } else if (result.equals("not exists")) {
                Toast.makeText(context, getString(R.string.err_share_already_delete_comment), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, getString(R.string.err_share_delete_comment), Toast.LENGTH_SHORT).show();
            }

            updatedData = true;
            loadCommentsList();
        }

        @Override
        protected void actionFailTask() {
            dismissProgress();
        }
    }

    class DeleteSharedProjectThread extends BaseTaskThread {
        String result;

        public DeleteSharedProjectThread(Context context) {
            super(context);

            showProgress();
        }

        @Override
        protected void actionTask() throws Exception {
            HttpReqReceiver req = new HttpReqReceiver();

            HashMap<String, Object> param = new HashMap<>();
            param.put("shared_id", sharedId);

            result = req.reqDeleteSharedProject(param);
        }

        @Override
        protected void actionAfterTask() {
            // Only "success" closes the screen, with RESULT_OK so the caller can drop the project
            // from its list; any other answer keeps the screen open with an error toast.
            if (result.equals("success")) {
                Toast.makeText(context, getString(R.string.complete_share_delete_project), Toast.LENGTH_SHORT).show();

                setResult(RESULT_OK, getIntent());
                finish();
            } else
                Toast.makeText(context, getString(R.string.err_share_delete_project), Toast.LENGTH_SHORT).show();
            dismissProgress();
        }

        @Override
        protected void actionFailTask() {
            dismissProgress();
        }
    }

    class DownloadApkThread extends BaseTaskThread {
        String result;

        public DownloadApkThread(Context context) {
            super(context);

            showProgress();
        }

        @Override
        protected void actionTask() throws Exception {
            //다운로드 폴더 삭제
            try {
                // The whole download-APK directory is wiped and recreated before each download;
                // errors here are printed and ignored so the download still runs.
                File outputDir = new File(getOutputApkDir());
                fileUtil.deleteDir(outputDir);
                fileUtil.makeDir(getOutputApkDir());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Fetched over HTTPS from the same bucketed folder, for example shared/4/1234/
            // followed by apk_name and ".apk" for id 1234.
            String strUrl = "https://www.sharehost.example/shared/" + sharedId % 10 + "/" + sharedId + "/" + MapUtil.getString(mData, "apk_name") + ".apk";
            downloadFile(strUrl, getOutputApkPath());
        }

        @Override
        protected void actionAfterTask() {
            // An ACTION_VIEW with the package-archive MIME type hands the saved file to the system
            // installer.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(getOutputApkPath())), "application/vnd.android.package-archive");
            startActivity(intent);

            dismissProgress();
        }

        @Override
        protected void actionFailTask() {
            Toast.makeText(context, getString(R.string.err_share_download_project), Toast.LENGTH_SHORT).show();
            dismissProgress();
        }
    }

    class CommentItem extends LinearLayout {
        TextView tvUser;
        TextView tvRegDt;
        TextView tvComment;

        public CommentItem(Context context) {
            super(context);
            init(context);
        }

        public CommentItem(Context context, AttributeSet attr) {
            super(context, attr);
            init(context);
        }

        private void init(Context context) {
            // Inflates comment_item into this LinearLayout itself; web URLs in the comment become
            // links, and LinkMovementMethod makes them tappable.
            LayoutUtil.inflate(context, this, R.layout.comment_item);

            tvUser = (TextView) findViewById(R.id.tv_comment_user);
            tvRegDt = (TextView) findViewById(R.id.tv_reg_dt);
            tvComment = (TextView) findViewById(R.id.tv_comment);
            tvComment.setAutoLinkMask(Linkify.WEB_URLS);
            tvComment.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * First stage of save-as-new: downloads the data file, resource archive and icon into the new
     * workspace, reads the project header, and copies the icon into the icon home under newScId.
     */
    class SaveAsNewProjectThread extends BaseTaskThread {
        String result;

        public SaveAsNewProjectThread(Context context) {
            super(context);

            showProgress();
        }

        @Override
        protected void actionTask() throws Exception {
            FileInputStream fis = null;

            try {
                // The workspace is removed and recreated so that files from an earlier attempt
                // with the same id cannot mix in.
                File outputDir = new File(getNewProjectDir());
                fileUtil.deleteDir(outputDir);
                fileUtil.makeDir(getNewProjectDir());

                String strUrl = "http://www.sharehost.example/shared/" + sharedId % 10 + "/" + sharedId + "/" + "sketchware.data";
                downloadFile(strUrl
                        , getNewProjectDir() + File.separator + "sketchware.data"
                );

                //download resource
                strUrl = "http://www.sharehost.example/shared/" + sharedId % 10 + "/" + sharedId + "/" + "res.zip";
                downloadFile(strUrl
                        , getNewProjectDir() + File.separator + "res.zip"
                );

                //download icon
                strUrl = "http://www.sharehost.example/shared/" + sharedId % 10 + "/" + sharedId + "/" + "icon.png";
                downloadFile(strUrl
                        , getNewProjectDir() + File.separator + "icon.png"
                );

                File f = new File(getNewProjectDir() + File.separator + "sketchware.data");
                fis = new FileInputStream(f);
                // Fills mapNewProject from the project section; actionAfterTask reads three keys
                // from it.
                parseProjectData(fis);

                File icon = new File(getNewProjectDir() + File.separator + "icon.png");
                // createNewFile leaves an existing file untouched and creates an empty one only
                // when none exists, so the copy below has a source.
                icon.createNewFile();
                fileUtil.copyFile(getNewProjectDir() + File.separator + "icon.png"
                        , Defines.getIconHome() + File.separator + newScId + File.separator + "icon.png");
            } catch (Exception e) {
                e.printStackTrace();
                // The exception is printed and then rethrown so it still leaves actionTask; the
                // finally block closes the data stream on both paths.
                throw e;
            } finally {
                if (fis != null)
                    fis.close();
            }
        }

        @Override
        protected void actionAfterTask() {
            // Opens the mode-set screen for the new id with the copied names; its answer arrives
            // under request 206.
            Intent intent = new Intent(context, CustomModeSetActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("sc_id", newScId);
            intent.putExtra("custom_icon", true);
            intent.putExtra("my_sc_pkg_name", (String) mapNewProject.get("my_sc_pkg_name"));
            intent.putExtra("my_ws_name", (String) mapNewProject.get("my_ws_name"));
            intent.putExtra("my_app_name", (String) mapNewProject.get("my_app_name"));
            startActivityForResult(intent, 206);

            dismissProgress();
        }

        @Override
        protected void actionFailTask() {
            Toast.makeText(context, getString(R.string.err_share_download_project), Toast.LENGTH_SHORT).show();
            dismissProgress();
        }
    }

    /**
     * Scans the data file for the project section: '#' lines switch the section, '@' lines are
     * skipped, and each other line in that section is parsed as JSON and replaces mapNewProject,
     * so the last one wins. custom_icon is set on the result. Read errors are printed, not thrown.
     */
    private void parseProjectData(InputStream input) {
        BufferedReader reader = null;

        try {

            reader = new BufferedReader(new InputStreamReader(input, "utf-8"));
            String line = "";
            String section = "";

            while ((line = reader.readLine()) != null) {

                if (line.length() <= 0) {
                    continue;
                }

                if (line.charAt(0) == '#') {
                    section = line.substring(1);
                } else if (line.charAt(0) != '@' && section.equals("project")) {

                    mapNewProject = JsonUtil.readJSON(line);

                    mapNewProject.put("custom_icon", true);
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Writes the sections of a share's sketchware.data into the editor's stores of scId. */
    public static void parseDataAndSave(Context context, String scId, InputStream input) {
        BufferedReader reader = null;

        // Four preference stores keyed by scId take the view, logic, file and resource sections;
        // each is cleared first so nothing from an earlier project under the same id survives.
        SharedPreferenceUtil prefView = new SharedPreferenceUtil(context, "P13_" + scId);
        SharedPreferenceUtil prefLogic = new SharedPreferenceUtil(context, "P14_" + scId);
        SharedPreferenceUtil prefFile = new SharedPreferenceUtil(context, "P17_" + scId);
        SharedPreferenceUtil prefRes = new SharedPreferenceUtil(context, "P18_" + scId);

        //clear all
        prefView.clearAll();
        prefLogic.clearAll();
        prefFile.clearAll();
        prefRes.clearAll();

        try {

            reader = new BufferedReader(new InputStreamReader(input, "utf-8"));
            String line = "";
            String section = "";
            String key = "";
            String value = "";

            while ((line = reader.readLine()) != null) {

                if (line.length() <= 0) {
                    continue;
                }

                // '#' lines switch the section and '@' lines switch the key; every other line is
                // appended with a newline to the current key in that section's store. For "#view",
                // "@main", "a", "b" the view store ends with main = "a\nb\n". Lines before any '#'
                // or in other sections are dropped.
                if (line.charAt(0) == '#') {
                    section = line.substring(1);
                } else if (line.charAt(0) == '@') {
                    key = line.substring(1);
                } else if (section.equals("view")) {

                    // Appending reads the stored string back, so a key that appears again later in
                    // the file continues its earlier text.
                    if (prefView.containKey(key)) {
                        value = prefView.getString(key);
                        value += line + "\n";
                        prefView.putObject(key, value);
                    } else {
                        prefView.putObject(key, line + "\n");
                    }

                } else if (section.equals("logic")) {

                    if (prefLogic.containKey(key)) {
                        value = prefLogic.getString(key);
                        value += line + "\n";
                        prefLogic.putObject(key, value);
                    } else {
                        prefLogic.putObject(key, line + "\n");
                    }

                } else if (section.equals("file")) {
                    if (prefFile.containKey(key)) {
                        value = prefFile.getString(key);
                        value += line + "\n";
                        prefFile.putObject(key, value);
                    } else {
                        prefFile.putObject(key, line + "\n");
                    }

                } else if (section.equals("resource")) {
                    if (prefRes.containKey(key)) {
                        value = prefRes.getString(key);
                        value += line + "\n";
                        prefRes.putObject(key, value);
                    } else {
                        prefRes.putObject(key, line + "\n");
                    }

                }
            }
        } catch (IOException e) {
            // Read errors are printed and swallowed, leaving whatever was stored up to that point.
            e.printStackTrace();
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the target file first, then streams the connection body into it in 1 KB chunks until
     * read returns -1. IOExceptions, including ones from connect, go to the caller;
     * try-with-resources closes both streams either way.
     */
    private void downloadFile(String fileUrl, String outputPath) throws IOException {
        File outputData = new File(outputPath);
        outputData.createNewFile();

        URL url = new URL(fileUrl);
        URLConnection connection = url.openConnection();
        connection.connect();
        try (InputStream input = new BufferedInputStream(connection.getInputStream());
             OutputStream output = new FileOutputStream(outputData)) {
            byte data[] = new byte[1024];
            int length;

            // The loop ends only on -1; a read of zero bytes writes nothing and continues.
            while ((length = input.read(data)) >= 0) {
                output.write(data, 0, length);
            }

            output.flush();
        }
    }

    private void openProject() {
        new DownloadProjectThread(context).execute();
    }

    /**
     * Downloads the project into the shared download-data directory, unpacks its resources there,
     * and opens it in the design viewer with is_download set.
     */
    class DownloadProjectThread extends BaseTaskThread {
        String result;

        public DownloadProjectThread(Context context) {
            super(context);

            showProgress();
        }

        @Override
        protected void actionTask() throws Exception {
            try {

                // The download-data directory is wiped and recreated so that files from an earlier
                // download do not remain.
                File outputDir = new File(getOutputProjectDir());
                fileUtil.deleteDir(outputDir);
                fileUtil.makeDir(getOutputProjectDir());

                //download data file
                String strUrl = "http://www.sharehost.example/shared/" + sharedId % 10 + "/" + sharedId + "/" + "sketchware.data";
                downloadFile(strUrl, getOutputDataPath());

                //download resource
                strUrl = "http://www.sharehost.example/shared/" + sharedId % 10 + "/" + sharedId + "/" + "res.zip";
                downloadFile(strUrl, getOutputResPath());

                File f = new File(getOutputResPath());
                // Resources are unzipped into the project directory only when res.zip has content;
                // zero length also covers a missing file.
                if (f.length() > 0)
                    ZipUtil.unzipFromFile(getOutputResPath(), getOutputProjectDir());

                //download icon
                strUrl = "http://www.sharehost.example/shared/" + sharedId % 10 + "/" + sharedId + "/" + "icon.png";
                downloadFile(strUrl, getOutputIconPath());
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }

        @Override
        protected void actionAfterTask() {
            Intent intent = new Intent(getApplicationContext(), ShowDesignActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The viewer starts with a fixed sc_id and the is_download flag, and this screen stays
            // open below it.
            intent.putExtra("sc_id", "600");
            intent.putExtra("is_download", true);
            startActivity(intent);
            dismissProgress();
        }

        @Override
        protected void actionFailTask() {
            Toast.makeText(context, getString(R.string.err_share_download_project), Toast.LENGTH_SHORT).show();
            dismissProgress();
        }
    }

    private String getOutputProjectDir() {
        // These four helpers all resolve inside the download-data home; the directory form ends
        // with a separator so it can be used as a directory.
        return Defines.getDownloadDataHome() + File.separator;
    }

    private String getOutputDataPath() {
        return Defines.getDownloadDataHome() + File.separator + "sketchware.data";
    }

    private String getOutputIconPath() {
        return Defines.getDownloadDataHome() + File.separator + "icon.png";
    }

    private String getOutputResPath() {
        return Defines.getDownloadDataHome() + File.separator + "res.zip";
    }
}
