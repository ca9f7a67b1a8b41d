/*
 * Runs the screen that publishes a local project to the shared-project service, republishes a
 * local project over an existing shared entry, or changes only the listing of an existing shared
 * entry. The "share_type" intent extra picks the mode. With 0 the user's shared count is checked,
 * then terms and consent screens follow. With 2 the screen starts from a shared entry and offers
 * local projects with the same package. With any other value it starts from a local project and
 * offers shared entries to overwrite. The form, the screenshot lists and the fields scId,
 * myProjectData, sharedData, screenSeq and removeScreenIdx all feed whichever of three tasks the
 * Share button starts.
 */
package com.lanvalio.sketch.shared;

import app.core.util.DialogBuilder;
import app.core.util.ToastHelper;
import app.core.util.ClickGuard;
import app.core.util.StringResolver;
import app.core.util.NetworkChecker;
import app.core.util.UriUtil;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.bill.InAppActivity;
import com.lanvalio.sketch.ctrls.CommonSpinnerItem;
import com.lanvalio.sketch.define.Defines;
import com.lanvalio.sketch.exp.SketchException;
import com.lanvalio.sketch.fragment.SharedListFragment;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.lanvalio.sketch.lib.base.BaseSession;
import com.lanvalio.sketch.lib.base.BaseTaskThread;
import com.lanvalio.sketch.lib.utils.BitmapUtil;
import com.lanvalio.sketch.lib.utils.FileUtil;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.lib.valid.LengthValidator;
import com.lanvalio.sketch.manager.ScManager;
import com.lanvalio.sketch.lib.ui.MiddleLineHeader;
import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 * Reads the intent extras "share_type", "sc_id", "shared_data" and "shared_list". After a
 * successful share it returns RESULT_OK together with the intent that launched it.
 */
public class ShareProjectActivity extends BaseAppCompatActivity {
    private Toolbar toolbar;

    /**
     * Title and description inputs. Every mode sends their text as "title" and "content", and
     * applySharedData pre-fills them from a shared entry.
     */
    private EditText titleEdit, descEdit;
    private LengthValidator titleValidator, descValidator;

    private Button shareButton;
    private RecyclerView screenList;

    /**
     * Map of the local project whose information is shown. applyProjectInfo replaces it, and the
     * full-upload tasks read the app, package, version and icon keys from it. In mode 2 it stays
     * null until a local project is picked in the spinner.
     */
    private HashMap<String, Object> myProjectData = null;
    /**
     * Map of the shared entry being edited. applySharedData sets it, and the screenshot adapter
     * reads its "shared_id" to build image URLs. The update and edit tasks take "user_id" and
     * "shared_id" from it.
     */
    private HashMap<String, Object> sharedData = null;
    private ScreenListAdapter screenAdapter;
    /**
     * File names such as "screen3.png" for screenshots already on the server, built by
     * setScreenSelection. In the adapter they come before screenBitmaps, and deleting one is
     * recorded in removeScreenIdx.
     */
    private ArrayList<String> screenFiles = new ArrayList<>();
    /**
     * Images picked from the gallery during this session. They are PNG-encoded when a task runs,
     * and the adapter shows them after the server screenshots.
     */
    private ArrayList<Bitmap> screenBitmaps = new ArrayList<>();
    /**
     * Id of the local project in use. applyProjectInfo overwrites it, and the icon path, the
     * project content and the three per-project folders zipped by the upload tasks are all derived
     * from it.
     */
    private String scId;

    /**
     * Local projects whose package matches the shared entry. Spinner position p maps to index p -
     * 1 here, because position 0 is the "currently shared project" entry.
     */
    private ArrayList<HashMap<String, Object>> myProjectList = new ArrayList<>();
    /**
     * Shared entries taken from the "shared_list" extra. Spinner position p maps directly to index
     * p.
     */
    private ArrayList<HashMap<String, Object>> sharedList = new ArrayList<>();
    private LinearLayout mySpinnerLayout;
    private LinearLayout sharedSpinnerLayout;
    private Spinner mySpinner;
    private Spinner sharedSpinner;
    /**
     * Labels handed to the two SpinnerAdapter instances. They run parallel to myProjectList
     * (shifted by one) and to sharedList.
     */
    private ArrayList<String> mySpinnerItems = new ArrayList<>();
    private ArrayList<String> sharedSpinnerItems = new ArrayList<>();

    /**
     * Mode from the "share_type" extra. 0 is a new share, 2 starts from a shared entry, and any
     * other value overwrites a shared entry from a local project.
     */
    private int shareType = 0;
    /**
     * Copy of the shared entry's "images_seq". A '1' at index i means screen(i+1).png exists. It
     * is sent unchanged as "screen_seq" by the update and edit tasks.
     */
    private String screenSeq = "";
    /**
     * Flag string sent as "remove_screen_idx". setScreenSelection resets it to ten '0' characters,
     * and deleting screen(n).png sets character n-1 to '1'.
     */
    private String removeScreenIdx = "";

    /**
     * App version stored with the local project, or -1. buildProjectContent switches on it: at 69
     * or above the library file is read as bytes and converted to text, below that it is read as
     * text.
     */
    private int savedAppVersion = -1;

    private MiddleLineHeader infoHeader, screenshotHeader;
    private ImageView iconView;
    private TextView appNameText;
    private TextView pkgNameText;
    private TextView apkNameText;
    private TextView versionCodeText;
    private TextView versionNameText;

    private RadioButton publicRadio;
    private RadioButton privateRadio;
    private CheckBox commentCheck;

    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;

    /**
     * Helper that reads icon and library files and turns the project text into upload bytes.
     */
    FileUtil fileEncoder = new FileUtil();

    /**
     * Sets localized labels, wires the buttons and builds the screenshot list and spinners. The
     * project data itself is loaded later, and in mode 0 only after ProjectCountTask has checked
     * the share limit.
     */
    @Override
    protected void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);
        if (!super.hasPermissions()) {
            finish();
        }
        setContentView(R.layout.share_project);

        TextView tv = (TextView) findViewById(R.id.tv_select_my_project);
        tv.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.myprojects_share_project_title_select_my_projects));
        tv = (TextView) findViewById(R.id.tv_select_shared_projects);
        tv.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.myprojects_share_project_title_select_shared_projects));

        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        findViewById(R.id.layout_main_logo).setVisibility(View.GONE);
        getSupportActionBar().setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.myprojects_share_project_actionbar_title));

        // ClickGuard drops a second tap that arrives too soon after the first. The same guard
        // protects the other buttons and dialog actions.
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickGuard.isDoubleClick()) {
                    return;
                }
                onBackPressed();
            }
        });

        tv = (TextView) findViewById(R.id.tv_package_title);
        tv.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_project_information_package));
        tv = (TextView) findViewById(R.id.tv_project_title);
        tv.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_project_information_project));
        tv = (TextView) findViewById(R.id.tv_appname_title);
        tv.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_project_information_app_name));
        tv = (TextView) findViewById(R.id.tv_version_code_title);
        tv.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_project_information_version_code));
        tv = (TextView) findViewById(R.id.tv_version_name_title);
        tv.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_project_information_version_name));
        tv = (TextView) findViewById(R.id.tv_visibility_title);
        tv.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.myprojects_share_project_title_visibiity));
        tv = (TextView) findViewById(R.id.tv_allow_comment_title);
        tv.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.myprojects_share_project_title_allow_comments));
        tv = (TextView) findViewById(R.id.tv_share_title);
        tv.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.myprojects_share_project_title_shrare_title));
        tv = (TextView) findViewById(R.id.tv_share_desc);
        tv.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.myprojects_share_project_title_shrare_description));

        shareButton = (Button) findViewById(R.id.btn_save);
        shareButton.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_share));

        // Share first requires a title of 1 to 50 characters and a description of 1 to 1024
        // characters. It then requires at least one screenshot, counting server files and picked
        // bitmaps together. Only after both checks does it start a task.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickGuard.isDoubleClick()) {
                    return;
                }
                if (validateInputs()) {
                    if (screenFiles.size() > 0 || screenBitmaps.size() > 0) {
                        // The spinner position is read only in mode 2, the only mode that fills
                        // mySpinner. Position 0 there means the shared entry itself, so
                        // ShareEditTask sends only listing data. For example, picking the second
                        // local project (position 2) instead uses ShareUpdateTask with
                        // myProjectList.get(1) as the project data.
                        if (shareType == 2 && mySpinner.getSelectedItemPosition() == 0) {
                            new ShareEditTask(getApplicationContext()).execute();
                        } else if (shareType == 0) {
                            // Only a brand-new share sends the "project/share/new" analytics event
                            // before ShareNewTask starts.
                            HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
                            event.setCategory("project");
                            event.setAction("share");
                            event.setLabel("new");
                            mTracker.send(event.build());
                            new ShareNewTask(getApplicationContext()).execute();
                        } else {
                            new ShareUpdateTask(getApplicationContext()).execute();
                        }
                    } else {
                        ToastHelper.makeWarning(getApplicationContext(), StringResolver.getInstance().getString(getApplicationContext(), R.string.myprojects_share_project_message_at_least_one_screenshot), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        Button cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_cancel));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickGuard.isDoubleClick()) {
                    return;
                }
                finish();
            }
        });

        this.infoHeader = (MiddleLineHeader) findViewById(R.id.header_project_info);
        this.infoHeader.headerTitle.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_project_information));
        this.screenshotHeader = (MiddleLineHeader) findViewById(R.id.header_project_screenshot);
        this.screenshotHeader.headerTitle.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.myprojects_share_project_title_screenshots));

        this.titleEdit = (EditText) findViewById(R.id.et_title);
        this.descEdit = (EditText) findViewById(R.id.et_desc);

        TextInputLayout ti_title = (TextInputLayout) findViewById(R.id.ti_title);
        TextInputLayout ti_desc = (TextInputLayout) findViewById(R.id.ti_desc);
        ti_title.setHint(StringResolver.getInstance().getString(getApplicationContext(), R.string.myprojects_share_project_hint_share_title));
        ti_desc.setHint(StringResolver.getInstance().getString(getApplicationContext(), R.string.myprojects_share_project_hint_share_desc));

        // Both validators are checked together by validateInputs.
        this.titleValidator = new LengthValidator(getApplicationContext(), ti_title, 1, 50);
        this.descValidator = new LengthValidator(getApplicationContext(), ti_desc, 1, 1024);

        this.iconView = (ImageView) findViewById(R.id.img_icon);
        this.appNameText = (TextView) findViewById(R.id.tv_app_name);
        this.pkgNameText = (TextView) findViewById(R.id.tv_pkg_name);
        this.apkNameText = (TextView) findViewById(R.id.tv_ws_name);
        this.versionCodeText = (TextView) findViewById(R.id.tv_sc_ver_code);
        this.versionNameText = (TextView) findViewById(R.id.tv_sc_ver_name);

        this.publicRadio = (RadioButton) findViewById(R.id.rd_privacy_public);
        this.privateRadio = (RadioButton) findViewById(R.id.rd_privacy_onlyme);
        this.publicRadio.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.myprojects_share_project_title_visibiity_public));
        this.privateRadio.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.myprojects_share_project_title_visibiity_private));
        // Reacts to user clicks only. setChecked calls made by applySharedData do not trigger the
        // warning.
        this.privateRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (privateRadio.isChecked()) {
                    showPrivateWarning();
                }
            }
        });

        this.commentCheck = (CheckBox) findViewById(R.id.chk_allow_comment);
        this.screenList = (RecyclerView) findViewById(R.id.screen_list);
        this.screenList.setHasFixedSize(true);
        // Screenshots scroll horizontally, and getItemCount caps the row at three tiles.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getBaseContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        this.screenList.setLayoutManager(linearLayoutManager);
        this.screenAdapter = new ScreenListAdapter();
        this.screenList.setAdapter(this.screenAdapter);

        // These two layouts are made visible only by setupMyProjectSpinner and setupSharedSpinner,
        // one per mode.
        this.mySpinnerLayout = (LinearLayout) findViewById(R.id.linear_my_project);
        this.mySpinner = (Spinner) findViewById(R.id.spn_my_project);
        this.sharedSpinnerLayout = (LinearLayout) findViewById(R.id.linear_shared_project);
        this.sharedSpinner = (Spinner) findViewById(R.id.spn_shared_project);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext());

        // Mode 0 defers loadProjectData until the shared-project count has been fetched. Other
        // modes fill the form immediately.
        shareType = getIntent().getIntExtra("share_type", 0);
        if (shareType == 0) {
            new ProjectCountTask(getApplicationContext()).execute();
        } else {
            loadProjectData();
        }
    }

    // Helper: Show private project warning
    private void showPrivateWarning() {
        // Purely informational: OK only closes the dialog and leaves the private radio checked.
        final DialogBuilder dialog = new DialogBuilder(this);
        dialog.setDialogTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_settings));
        dialog.setDialogImage(R.drawable.error_96_yellow);
        dialog.setDialogMessage(StringResolver.getInstance().getString(getApplicationContext(), R.string.myprojects_share_project_message_set_project_private));
        dialog.setPositiveButton(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_ok), new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Also called after ProjectCountTask passes the limit and after a one-time reward from the
     * purchase screen. Mode 0 loads the local project from "sc_id" and then shows the terms
     * dialog. Mode 2 fills the form from "shared_data" and lists matching local projects. Other
     * modes load the local project and list shared entries to overwrite.
     */
    private void loadProjectData() {
        if (shareType == 0) {
            scId = getIntent().getStringExtra("sc_id");
            myProjectData = ScManager.getMySc(scId);
            applyProjectInfo(myProjectData);
            showTermsDialog();
        } else if (shareType == 2) {
            // In this mode scId and myProjectData are not set here; they are filled only when a
            // local project is chosen in the spinner.
            sharedData = (HashMap<String, Object>) getIntent().getSerializableExtra("shared_data");
            applySharedData(sharedData);
            setupMyProjectSpinner(MapUtil.getString(sharedData, "pkg_name"));
        } else {
            scId = getIntent().getStringExtra("sc_id");
            myProjectData = ScManager.getMySc(scId);
            applyProjectInfo(myProjectData);
            setupSharedSpinner();
        }
    }

    /**
     * Builds a spinner whose first item stands for the shared entry itself, followed by every
     * local project whose "my_sc_pkg_name" equals pkgName. For example, with five local projects
     * of which two match, the spinner has three items.
     */
    private void setupMyProjectSpinner(String pkgName) {
        this.mySpinnerLayout.setVisibility(View.VISIBLE);

        ArrayList<HashMap<String, Object>> projects = ScManager.getMyScList();
        myProjectList = new ArrayList<>();
        mySpinnerItems.add(StringResolver.getInstance().getString(getApplicationContext(), R.string.myprojects_share_project_title_currently_shared_project));

        for (HashMap<String, Object> item : projects) {
            if (pkgName.equals(MapUtil.getString(item, "my_sc_pkg_name"))) {
                myProjectList.add(item);
                mySpinnerItems.add(MapUtil.getString(item, "my_app_name"));
            }
        }

        mySpinner.setAdapter(new SpinnerAdapter(getApplicationContext(), mySpinnerItems));
        // Position 0 only refreshes the information header and icon from the shared entry and
        // leaves the form untouched. Any other position switches scId, myProjectData and
        // savedAppVersion to the chosen local project through applyProjectInfo.
        mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SpinnerAdapter adapter = (SpinnerAdapter) parent.getAdapter();
                // Records the choice so that getDropDownView highlights the current row.
                adapter.setSelectedPosition(position);
                if (position == 0) {
                    applySharedInfo(sharedData);
                } else {
                    applyProjectInfo(myProjectList.get(position - 1));
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Lists the shared entries passed by the caller. Choosing one refills the title, description,
     * flags and screenshot list from that entry, and that entry's shared_id becomes the target of
     * ShareUpdateTask.
     */
    private void setupSharedSpinner() {
        this.sharedSpinnerLayout.setVisibility(View.VISIBLE);

        sharedList = (ArrayList<HashMap<String, Object>>) getIntent().getSerializableExtra("shared_list");
        for (HashMap<String, Object> item : sharedList) {
            sharedSpinnerItems.add(MapUtil.getString(item, "title"));
        }

        sharedSpinner.setAdapter(new SpinnerAdapter(getApplicationContext(), sharedSpinnerItems));
        sharedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SpinnerAdapter adapter = (SpinnerAdapter) parent.getAdapter();
                adapter.setSelectedPosition(position);
                applySharedData(sharedList.get(position));
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The consent screen reports back under request code 225, and onActivityResult closes this
     * screen unless it returns RESULT_OK.
     */
    private void openShareConsent() {
        Intent intent = new Intent(getApplicationContext(), ShareConsentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 225);
    }

    /**
     * Used only in mode 0, right after the project is loaded. Agreeing leads to the consent
     * screen, while cancelling closes the whole activity.
     */
    private void showTermsDialog() {
        final DialogBuilder dialog = new DialogBuilder(this);
        dialog.setDialogTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.myprojects_share_project_dialog_terms_of_use_title));
        dialog.setDialogMessage(StringResolver.getInstance().getString(getApplicationContext(), R.string.myprojects_share_project_dialog_terms_of_use_description));
        dialog.setPositiveButton(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_agree), new View.OnClickListener() {
            public void onClick(View v) {
                if (!ClickGuard.isDoubleClick()) {
                    dialog.dismiss();
                    openShareConsent();
                }
            }
        });
        dialog.setNegativeButton(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_cancel), new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        // Not cancelable, so the user must choose Agree or Cancel and cannot dismiss the dialog to
        // reach the form without a decision.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Makes the given local project current and shows its icon, names and versions. Its
     * "sketchware_ver" value decides how buildProjectContent reads the library file.
     */
    private void applyProjectInfo(HashMap<String, Object> data) {
        // scId must be updated before getIconFile is called, because the icon path is built from
        // scId.
        scId = MapUtil.getString(data, "sc_id");
        this.myProjectData = data;

        if (true == MapUtil.getBoolean(data, "custom_icon")) {
            // From API 24 the icon is loaded through a FileProvider content URI with the authority
            // "<package>.provider". Older versions use a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(
                    getApplicationContext(),
                    getApplicationContext().getPackageName() + ".provider",
                    getIconFile());
                this.iconView.setImageURI(uri);
            } else {
                this.iconView.setImageURI(Uri.fromFile(getIconFile()));
            }
        } else {
            this.iconView.setImageResource(R.drawable.android_icon);
        }
        Defines.init(scId);

        String pkgName = MapUtil.getString(data, "my_sc_pkg_name");
        String wsName = MapUtil.getString(data, "my_ws_name");
        String appName = MapUtil.getString(data, "my_app_name");

        this.appNameText.setText(appName);
        this.pkgNameText.setText(pkgName);
        // The workspace name is shown with ".apk" appended, so a name of "demo" appears as
        // "demo.apk".
        this.apkNameText.setText(wsName + ".apk");
        this.versionCodeText.setText(MapUtil.getString(data, "sc_ver_code"));
        this.versionNameText.setText(MapUtil.getString(data, "sc_ver_name"));

        // -1 is the fallback when the key is absent. With -1 the library section is read as plain
        // text.
        this.savedAppVersion = MapUtil.getIntOrDefault(data, "sketchware_ver", -1);
    }

    /**
     * Fills only the editable parts of the form from a shared entry and rebuilds the screenshot
     * list. The information header and icon are handled by applySharedInfo.
     */
    private void applySharedData(HashMap<String, Object> data) {
        this.sharedData = data;

        this.titleEdit.setText(MapUtil.getString(data, "title"));
        this.descEdit.setText(MapUtil.getString(data, "content"));
        // Only the exact value "Y" checks the box. Any other value, or an absent key, leaves
        // comments off.
        this.commentCheck.setChecked("Y".equals(MapUtil.getString(data, "allow_comment")));
        // Visibility follows the same rule: "Y" selects public, and anything else selects private.
        boolean isPublic = "Y".equals(MapUtil.getString(data, "proj_share_yn"));
        this.publicRadio.setChecked(isPublic);
        this.privateRadio.setChecked(!isPublic);
        setScreenSelection(MapUtil.getString(data, "images_seq"));
    }

    /**
     * Shows the shared entry's own app data and remote icon. It does not change scId or
     * myProjectData.
     */
    private void applySharedInfo(HashMap<String, Object> data) {
        loadShareIcon(MapUtil.getInt(data, "shared_id"));
        this.appNameText.setText(MapUtil.getString(data, "app_name"));
        this.pkgNameText.setText(MapUtil.getString(data, "pkg_name"));
        this.apkNameText.setText(MapUtil.getString(data, "apk_name") + ".apk");
        this.versionCodeText.setText(MapUtil.getString(data, "sc_ver_code"));
        this.versionNameText.setText(MapUtil.getString(data, "sc_ver_name"));
    }

    /**
     * Builds the icon URL from the entry id, with a folder of id % 10 followed by the id. For
     * example, shared id 1234 gives ".../shared/4/1234/icon.png". Glide keys its cache with the
     * shared signature and falls back to the default icon on error.
     */
    private void loadShareIcon(int sharedId) {
        String url = "http://projects.example/shared/" + sharedId % 10 + "/" + sharedId + "/" + "icon.png";
        Glide.with(getApplicationContext())
             .load(url)
             .signature(SharedListFragment.getSignature())
             .error(R.drawable.android_icon)
             .into(this.iconView);
    }

    // Helper: Set screen selection from sequence string
    private void setScreenSelection(String seq) {
        // Example: "1011" yields screen1.png, screen3.png and screen4.png. Only the first three
        // are shown, because getItemCount stops at three tiles.
        this.screenSeq = seq;
        // Ten '0' characters, one per possible screenshot number, so the delete handler can
        // replace one position in place.
        this.removeScreenIdx = "0000000000";
        // Picked bitmaps are discarded whenever another shared entry is applied.
        this.screenBitmaps = new ArrayList<>();
        this.screenFiles = new ArrayList<>();

        for (int i = 0; i < seq.length(); i++) {
            if (seq.charAt(i) == '1') {
                this.screenFiles.add("screen" + (i + 1) + ".png");
            }
        }

        this.screenList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Path is <icon home>/<scId>/icon.png, so it is only meaningful after applyProjectInfo has set
     * scId.
     */
    private String getIconPath() {
        return Defines.getIconHome() + File.separator + scId + File.separator + "icon.png";
    }

    private File getIconFile() {
        return new File(getIconPath());
    }

    // Helper: Launch gallery picker for screenshot
    private void pickScreenshot() {
        // Opens the gallery through a chooser, and the picked image returns under request code
        // 207.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(
            Intent.createChooser(intent, StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_choose)),
            207);
    }

    /**
     * Reports the screen to the analytics tracker under the class's simple name each time the
     * activity resumes.
     */
    protected void onResume() {
        super.onResume();
        if (!super.hasPermissions()) {
            finish();
        }
        mTracker.setScreenName(getClass().getSimpleName().toString());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Back presses are consumed with no action, and the toolbar arrow routes here as well. The
     * screen is left through Cancel, the dialog outcomes or a successful share.
     */
    public void onBackPressed() {
    }

    /**
     * Handles three request codes: 207 for a gallery pick, 225 for the consent screen and 505 for
     * the purchase screen.
     */
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        if (reqCode == 207) {
            if (resultCode == RESULT_OK) {
                // A URI that UriUtil cannot turn into a file path is ignored without any message.
                Uri imageUri = data.getData();
                String path = UriUtil.getPath(getApplicationContext(), imageUri);
                if (path == null) {
                    return;
                }
                try {
                    // Decoding is requested at 512 by 512, and the EXIF orientation of the same
                    // file is then read.
                    Bitmap bitmap = BitmapUtil.decodeSampleBitmapFromPath(path, 512, 512);
                    ExifInterface exif = new ExifInterface(path);
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                    int rotation = 0;

                    // Only the three plain rotations are applied. Other orientation values,
                    // including the -1 fallback for a missing tag, leave the image at 0 degrees.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_180: rotation = 180; break;
                        case ExifInterface.ORIENTATION_ROTATE_90: rotation = 90; break;
                        case ExifInterface.ORIENTATION_ROTATE_270: rotation = 270; break;
                    }

                    // The rotated bitmap joins the end of the picked list, so it appears just
                    // before the add tile.
                    this.screenBitmaps.add(BitmapUtil.getRotate(bitmap, rotation));
                    this.screenAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), StringResolver.getInstance().getString(getApplicationContext(), R.string.common_error_unknown), Toast.LENGTH_LONG).show();
                }
            }
        } else if (reqCode == 225) {
            // Declining consent closes the share screen.
            if (resultCode != RESULT_OK) {
                finish();
            }
        } else if (reqCode == 505) {
            // Loading continues only when the purchase screen returns RESULT_OK with "reward" set
            // to "one_time". RESULT_OK without that extra leaves the form empty, and any other
            // result closes the screen.
            if (resultCode == RESULT_OK) {
                if (data != null && "one_time".equals(data.getStringExtra("reward"))) {
                    loadProjectData();
                }
            } else {
                finish();
            }
        }
    }

    /**
     * The && stops early, so the description is not checked when the title fails.
     */
    private boolean validateInputs() {
        return this.titleValidator.isValid() && this.descValidator.isValid();
    }

    // Helper: Build project content string
    private String buildProjectContent() {
        // The project line and the file, resource, view and logic sections come from the stores
        // that the editor keeps; the library section, which the editor has no store for, follows
        // from its section file.
        String result = com.lanvalio.sketch.ShareProjectActivity.getProjectData(this, this.scId, this.myProjectData);

        // The library section file sits in the project folder as "library".
        String libraryData = Defines.getProjectPath(this.scId) + File.separator + "library";
        String encodedLibrary = "";
        try {
            // A read failure in either branch is swallowed and leaves the section empty. For
            // example, a missing file produces "#library\n\n" at the end of the content.
            if (this.savedAppVersion >= 69) {
                encodedLibrary = this.fileEncoder.bytesToText(this.fileEncoder.readBytes(libraryData));
            } else {
                encodedLibrary = this.fileEncoder.readText(libraryData);
            }
        } catch (Exception e) { }

        result += "#library\n" + encodedLibrary + "\n";

        return result;
    }

    // Helper: Add single file to zip archive
    private void addFileToZip(ZipOutputStream zipStream, String entryName, String filePath) throws IOException {
        // Writes one file as a zip entry named entryName, with no folder part, copying 1024-byte
        // chunks until read returns -1. A FileNotFoundException from opening the file is thrown
        // before any entry is started.
        File sourceFile = new File(filePath);
        FileInputStream fileStream = new FileInputStream(sourceFile);
        BufferedInputStream bufferedStream = new BufferedInputStream(fileStream);
        ZipEntry zipEntry = new ZipEntry(entryName);

        try {
            // A ZipException, such as one for a duplicate entry name, is printed and swallowed, so
            // that file is left out. Because the callers use bare file names, the same name in two
            // folders hits this case.
            zipStream.putNextEntry(zipEntry);
            byte[] buffer = new byte[1024];
            while (true) {
                int read = bufferedStream.read(buffer);
                if (read < 0) {
                    break;
                }
                zipStream.write(buffer, 0, read);
            }
        } catch (ZipException e) {
            e.printStackTrace();
        } finally {
            // Closing the entry in finally keeps the zip stream ready for the next file even when
            // copying fails.
            if (zipStream != null) {
                try {
                    zipStream.closeEntry();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedStream != null) {
                try {
                    bufferedStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shown by ProjectCountTask when a non-premium user already has ten or more shared projects.
     */
    private void showPurchaseLimit() {
        final DialogBuilder dialog = new DialogBuilder(this);
        dialog.setDialogTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_purchase));
        dialog.setDialogImage(R.drawable.emoji_surprised_96);
        dialog.setDialogMessage("You've reached the limit of 10 shared projects.\r\n\r\n" +
            "You cannot share any more projects unless you delete previously shared projects or purchase a Pro account.");
        // The purchase screen returns under request code 505, and onActivityResult decides whether
        // sharing can continue.
        dialog.setPositiveButton(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_purchase), new View.OnClickListener() {
            public void onClick(View v) {
                if (!ClickGuard.isDoubleClick()) {
                    Intent intent = new Intent(getApplicationContext(), InAppActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(intent, 505);
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Tiles are laid out as server screenshots first, then picked bitmaps, then an add tile while
     * fewer than three images exist. For example, with one file and one bitmap, position 0 is the
     * file, position 1 is the bitmap and position 2 is the add tile.
     */
    class ScreenListAdapter extends RecyclerView.Adapter {
        /**
         * Layout position of the last tapped tile, or -1 before any tap.
         */
        int clickedPosition = -1;

        class ScreenHolder extends RecyclerView.ViewHolder {
            ImageView deleteButton;
            ImageView screenImage;
            TextView seqText;

            public ScreenHolder(View itemView) {
                super(itemView);
                this.seqText = (TextView) itemView.findViewById(R.id.tv_seq);
                this.screenImage = (ImageView) itemView.findViewById(R.id.img_screen);
                this.deleteButton = (ImageView) itemView.findViewById(R.id.img_delete);

                // Tapping delete on a server screenshot records its number in removeScreenIdx and
                // removes it from screenFiles. Tapping delete on a picked image removes it from
                // screenBitmaps.
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!ClickGuard.isDoubleClick()) {
                            clickedPosition = ScreenHolder.this.getLayoutPosition();
                            if (clickedPosition < screenFiles.size()) {
                                String screenFile = screenFiles.get(clickedPosition);
                                // Extracts the number between "screen" and ".png", so
                                // "screen7.png" gives "7" and a flag index of 6.
                                String idx = screenFile.substring(screenFile.indexOf("screen") + 6, screenFile.indexOf(".png"));
                                int flagIndex = Integer.valueOf(idx).intValue() - 1;
                                // Replaces one character. "0000000000" with index 6 becomes
                                // "0000001000".
                                removeScreenIdx = removeScreenIdx.substring(0, flagIndex) + "1" + removeScreenIdx.substring(flagIndex + 1);
                                screenFiles.remove(clickedPosition);
                            } else {
                                // Bitmap positions follow the server files. With two files,
                                // position 3 removes bitmap index 1.
                                screenBitmaps.remove(clickedPosition - screenFiles.size());
                            }
                            // A full refresh renumbers the labels and brings the add tile back
                            // once fewer than three images remain.
                            notifyDataSetChanged();
                        }
                    }
                });

                // Only the add tile opens the gallery. Taps on existing images do nothing.
                screenImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!ClickGuard.isDoubleClick()) {
                            clickedPosition = ScreenHolder.this.getLayoutPosition();
                            if (clickedPosition >= screenFiles.size() + screenBitmaps.size()) {
                                pickScreenshot();
                            }
                        }
                    }
                });
            }
        }

        public ScreenHolder createScreenHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.shared_screen_list_item, parent, false);
            return new ScreenHolder(itemView);
        }

        /**
         * Chooses one of three tile looks by position, following the same order used by
         * getItemCount and the click handlers.
         */
        public void bindScreenHolder(ScreenHolder holder, int position) {
            if (position >= screenFiles.size() + screenBitmaps.size()) {
                holder.seqText.setVisibility(View.INVISIBLE);
                holder.deleteButton.setVisibility(View.INVISIBLE);
                holder.screenImage.setScaleType(ImageView.ScaleType.CENTER);
                holder.screenImage.setImageResource(R.drawable.ic_add_circle_grey600_24dp);
                // Holders are recycled, so the add tile resets rotation and scale type that an
                // image tile may have used.
                holder.screenImage.setRotation(0.0f);
            } else if (position < screenFiles.size()) {
                holder.seqText.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.VISIBLE);
                // Labels count tiles rather than file numbers. Position 0 is "Main Image" and
                // position 2 is "Image 3", even if the file there is screen5.png.
                if (position == 0) {
                    holder.seqText.setText("Main Image");
                } else {
                    holder.seqText.setText("Image " + (position + 1));
                }
                holder.screenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // Server images are fetched with the same id-based folder scheme as the icon,
                // using the file name from screenFiles.
                int sharedId = MapUtil.getInt(sharedData, "shared_id");
                String url = "http://projects.example/shared/" + sharedId % 10 +
                    "/" + sharedId + "/" + screenFiles.get(position);

                Glide.with(getApplicationContext())
                     .load(url)
                     .signature(SharedListFragment.getSignature())
                     .error(R.drawable.default_icon)
                     .into(holder.screenImage);
            } else {
                holder.seqText.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.VISIBLE);

                if (position == 0) {
                    holder.seqText.setText("Main Image");
                } else {
                    holder.seqText.setText("Image " + (position + 1));
                }

                holder.screenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Picked images are shown straight from memory, indexed after the server files.
                holder.screenImage.setImageBitmap(
                    screenBitmaps.get(position - screenFiles.size()));
            }
        }

        /**
         * Delegates to createScreenHolder so the holder type is fixed to ScreenHolder.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createScreenHolder(parent, viewType);
        }

        /**
         * The cast relies on onCreateViewHolder creating only ScreenHolder instances.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindScreenHolder((ScreenHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // Example: 0 images gives 1 tile (add only), 2 images give 3 tiles, and 3 or more give
            // exactly 3 tiles with no add tile.
            return screenFiles.size() + screenBitmaps.size() < 3
                ? screenFiles.size() + screenBitmaps.size() + 1 : 3;
        }
    }

    /**
     * Fetches how many projects this user has already shared and gates mode 0 on the result.
     * Creating it registers it with the activity and shows the progress indicator.
     */
    class ProjectCountTask extends BaseTaskThread {
        int projectCount = 0;

        public ProjectCountTask(Context context) {
            super(context);
            ShareProjectActivity.this.addTask(this);
            ShareProjectActivity.this.showProgress();
        }

        @Override
        protected void actionTask() throws Exception {
            HashMap<String, Object> reqMap = new HashMap<>();
            reqMap.put("user_id", BaseSession.getUserId());

            HttpReqReceiver projectApi = new HttpReqReceiver();
            // The count comes from the service for the current session's user id.
            projectCount = projectApi.getSharedProjectCount(reqMap);
        }

        @Override
        protected void actionAfterTask() {
            ShareProjectActivity.this.dismissProgress();
            // Ten or more shares block a non-premium user behind the purchase dialog. Premium
            // users and anyone under ten go straight to loadProjectData.
            if (projectCount >= 10) {
                if (purchaseManager.isPremium()) {
                    loadProjectData();
                } else {
                    showPurchaseLimit();
                }
            } else {
                loadProjectData();
            }
        }

        /**
         * On failure only the progress indicator is removed. No project data is loaded and no
         * dialog appears.
         */
        @Override
        protected void actionFailTask() {
            ShareProjectActivity.this.dismissProgress();
        }
    }

    /**
     * Uploads a new share. It sends the form fields and the local project's data, the icon, the
     * picked screenshots, the project text and a zip of the project's asset, jar and library
     * files.
     */
    class ShareNewTask extends BaseTaskThread {
        /**
         * Stays "" if the upload throws a plain exception, which makes actionAfterTask show the
         * save-failure warning.
         */
        String result = "";

        public ShareNewTask(Context context) {
            super(context);
            ShareProjectActivity.this.addTask(this);
            ShareProjectActivity.this.showProgress();
        }

        @Override
        protected void actionTask() throws Exception {
            HashMap<String, Object> params = new HashMap<>();
            params.put("sc_id", ShareProjectActivity.this.scId);
            // The user id comes from the session here, whereas the update and edit tasks take it
            // from sharedData.
            params.put("user_id", String.valueOf(BaseSession.getUserId()));
            params.put("title", ShareProjectActivity.this.titleEdit.getText().toString());
            params.put("content", ShareProjectActivity.this.descEdit.getText().toString());
            params.put("app_name", MapUtil.getString(ShareProjectActivity.this.myProjectData, "my_app_name"));
            params.put("pkg_name", MapUtil.getString(ShareProjectActivity.this.myProjectData, "my_sc_pkg_name"));
            params.put("apk_name", MapUtil.getString(ShareProjectActivity.this.myProjectData, "my_ws_name"));
            params.put("sc_ver_code", MapUtil.getString(ShareProjectActivity.this.myProjectData, "sc_ver_code"));
            params.put("sc_ver_name", MapUtil.getString(ShareProjectActivity.this.myProjectData, "sc_ver_name"));
            params.put("proj_share_yn", ShareProjectActivity.this.publicRadio.isChecked() ? "Y" : "N");
            params.put("language", NetworkChecker.getLocale(context).getLanguage());
            params.put("sketchware_ver", "" + NetworkChecker.getAppVersion(context));
            params.put("allow_comment", ShareProjectActivity.this.commentCheck.isChecked() ? "Y" : "N");

            HttpReqReceiver projectApi = new HttpReqReceiver();

            try {
                byte[] iconBytes = null;

                // A project without a custom icon uploads the bundled default icon encoded as PNG.
                if (MapUtil.getBoolean(ShareProjectActivity.this.myProjectData, "custom_icon")) {
                    iconBytes = ShareProjectActivity.this.fileEncoder.readBytes(ShareProjectActivity.this.getIconPath());
                } else {
                    Bitmap defaultIcon = BitmapFactory.decodeResource(ShareProjectActivity.this.getResources(), R.drawable.android_icon);
                    ByteArrayOutputStream iconStream = null;
                    try {
                        iconStream = new ByteArrayOutputStream();
                        defaultIcon.compress(Bitmap.CompressFormat.PNG, 100, iconStream);
                        iconBytes = iconStream.toByteArray();
                    } catch (Exception e1) {
                    } finally {
                        try {
                            iconStream.close();
                        } catch (Exception e2) {
                        }
                    }
                }

                // Only picked bitmaps are uploaded. A bitmap that fails to compress is skipped
                // silently, so the list can be shorter than screenBitmaps.
                List<byte[]> screenshots = new ArrayList<>();
                for (int i = 0; i < ShareProjectActivity.this.screenBitmaps.size(); i++) {
                    Bitmap screenshot = ShareProjectActivity.this.screenBitmaps.get(i);
                    ByteArrayOutputStream screenshotStream = null;
                    try {
                        screenshotStream = new ByteArrayOutputStream();
                        screenshot.compress(Bitmap.CompressFormat.PNG, 100, screenshotStream);
                        screenshots.add(screenshotStream.toByteArray());
                    } catch (Exception e1) {
                    } finally {
                        try {
                            screenshotStream.close();
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                    }
                }

                // The project text comes from buildProjectContent and is converted to bytes by the
                // same FileUtil.
                String projContent = ShareProjectActivity.this.buildProjectContent();
                byte[] projectBytes = ShareProjectActivity.this.fileEncoder.textToBytes(projContent);

                ByteArrayOutputStream zipOutputStream = new ByteArrayOutputStream();
                ZipOutputStream zos = new ZipOutputStream(zipOutputStream);
                File assetDir = new File(Defines.getAssetsPath() + File.separator + ShareProjectActivity.this.scId);
                // Each of the three folders is named by scId. Subfolders are skipped, and a file
                // that fails to add is dropped without a message.
                File[] files = assetDir.listFiles();
                if (files != null && files.length > 0) {
                    for (File f : files) {
                        if (f.isDirectory()) {
                        } else if (f.isFile()) {
                            try { addFileToZip(zos, f.getName(), Defines.getAssetsPath() + File.separator + ShareProjectActivity.this.scId + File.separator + f.getName()); } catch (Exception e4) {}
                        }
                    }
                }
                File jarDir = new File(Defines.getJarsPath() + File.separator + ShareProjectActivity.this.scId);
                files = jarDir.listFiles();
                if (files != null && files.length > 0) {
                    for (File f : files) {
                        if (f.isDirectory()) {
                        } else if (f.isFile()) {
                            try { addFileToZip(zos, f.getName(), Defines.getJarsPath() + File.separator + ShareProjectActivity.this.scId + File.separator + f.getName()); } catch (Exception e5) {}
                        }
                    }
                }
                File avlibDir = new File(Defines.getLibsPath() + File.separator + ShareProjectActivity.this.scId);
                files = avlibDir.listFiles();
                if (files != null && files.length > 0) {
                    for (File f : files) {
                        if (f.isDirectory()) {
                        } else if (f.isFile()) {
                            try { addFileToZip(zos, f.getName(), Defines.getLibsPath() + File.separator + ShareProjectActivity.this.scId + File.separator + f.getName()); } catch (Exception e6) {}
                        }
                    }
                }
                // Closing the zip stream writes the archive's central directory. toByteArray must
                // come after this close, or the bytes would not form a complete zip.
                try { zos.close(); zipOutputStream.close(); } catch (Exception e7) { e7.printStackTrace(); }

                result = projectApi.shareProject(params, iconBytes, projectBytes, zipOutputStream.toByteArray(), screenshots);
            } catch (FileNotFoundException e) {
                // Converts a missing-file error into a SketchException carrying a localized
                // message and rethrows it from actionTask.
                throw new SketchException(StringResolver.getInstance().getString(ShareProjectActivity.this.getApplicationContext(), R.string.common_message_file_to_save_not_exist));
            } catch (OutOfMemoryError oe) {
                // Running out of memory while encoding images or building the zip is also turned
                // into a SketchException.
                throw new SketchException(StringResolver.getInstance().getString(ShareProjectActivity.this.getApplicationContext(), R.string.common_message_not_enough_memory));
            } catch (Exception e) {
                // Any other exception is only logged, leaving result at "".
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
            }
        }

        /**
         * Checks the response text by substring in this order: "access_denied", "request_fail",
         * then "request_success". A response containing both failure and success markers is
         * treated as a failure, and an empty or null result shows the save-failure warning.
         */
        @Override
        protected void actionAfterTask() {
            ShareProjectActivity.this.dismissProgress();
            if (result != null && result.indexOf("access_denied") >= 0) {
                ToastHelper.makeWarning(context, StringResolver.getInstance().getString(ShareProjectActivity.this.getApplicationContext(), R.string.common_error_access_denied), Toast.LENGTH_SHORT).show();
            } else if (result != null && result.indexOf("request_fail") >= 0) {
                ToastHelper.makeWarning(context, StringResolver.getInstance().getString(ShareProjectActivity.this.getApplicationContext(), R.string.common_error_failed_save_server), Toast.LENGTH_SHORT).show();
            } else if (result != null && result.indexOf("request_success") >= 0) {
                ToastHelper.success(context, StringResolver.getInstance().getString(ShareProjectActivity.this.getApplicationContext(), R.string.myprojects_share_project_message_complete_share), Toast.LENGTH_SHORT).show();

                // On success the launching intent is handed back with RESULT_OK and the screen
                // closes.
                ShareProjectActivity.this.setResult(RESULT_OK, ShareProjectActivity.this.getIntent());
                ShareProjectActivity.this.finish();
            } else {
                ToastHelper.makeWarning(context, StringResolver.getInstance().getString(ShareProjectActivity.this.getApplicationContext(), R.string.common_error_failed_save_server), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void actionFailTask() {
            ShareProjectActivity.this.dismissProgress();
            ToastHelper.makeWarning(context, StringResolver.getInstance().getString(ShareProjectActivity.this.getApplicationContext(), R.string.common_error_failed_save_server), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Overwrites an existing shared entry with the current local project, including the project
     * text, icon and file zip, and sends screen_seq and remove_screen_idx so the server can keep
     * or drop old screenshots.
     */
    class ShareUpdateTask extends BaseTaskThread {
        String result = "";

        public ShareUpdateTask(Context context) {
            super(context);
            ShareProjectActivity.this.addTask(this);
            ShareProjectActivity.this.showProgress();
        }

        @Override
        protected void actionTask() throws Exception {
            HashMap<String, Object> params = new HashMap<>();
            // The entry is identified by the "user_id" and "shared_id" of sharedData, while the
            // app fields come from myProjectData.
            params.put("user_id", MapUtil.getInt(ShareProjectActivity.this.sharedData, "user_id"));
            params.put("shared_id", MapUtil.getInt(ShareProjectActivity.this.sharedData, "shared_id"));
            params.put("title", ShareProjectActivity.this.titleEdit.getText().toString());
            params.put("content", ShareProjectActivity.this.descEdit.getText().toString());
            params.put("proj_share_yn", ShareProjectActivity.this.publicRadio.isChecked() ? "Y" : "N");
            params.put("screen_seq", ShareProjectActivity.this.screenSeq);
            params.put("remove_screen_idx", ShareProjectActivity.this.removeScreenIdx);
            params.put("app_name", MapUtil.getString(ShareProjectActivity.this.myProjectData, "my_app_name"));
            params.put("pkg_name", MapUtil.getString(ShareProjectActivity.this.myProjectData, "my_sc_pkg_name"));
            params.put("apk_name", MapUtil.getString(ShareProjectActivity.this.myProjectData, "my_ws_name"));
            params.put("sc_ver_code", MapUtil.getString(ShareProjectActivity.this.myProjectData, "sc_ver_code"));
            params.put("sc_ver_name", MapUtil.getString(ShareProjectActivity.this.myProjectData, "sc_ver_name"));
            params.put("allow_comment", ShareProjectActivity.this.commentCheck.isChecked() ? "Y" : "N");
            params.put("sketchware_ver", "" + NetworkChecker.getAppVersion(context));

            HttpReqReceiver projectApi = new HttpReqReceiver();

            // Screenshot, icon, project text and zip steps match ShareNewTask, but this task sends
            // no "language" parameter.
            try {
                List<byte[]> screenshots = new ArrayList<>();
                for (int i = 0; i < ShareProjectActivity.this.screenBitmaps.size(); i++) {
                    Bitmap screenshot = ShareProjectActivity.this.screenBitmaps.get(i);
                    ByteArrayOutputStream screenshotStream = null;
                    try {
                        screenshotStream = new ByteArrayOutputStream();
                        screenshot.compress(Bitmap.CompressFormat.PNG, 100, screenshotStream);
                        screenshots.add(screenshotStream.toByteArray());
                    } catch (Exception e1) {
                    } finally {
                        try {
                            screenshotStream.close();
                        } catch (Exception e2) {
                        }
                    }
                }

                byte[] iconBytes = null;

                if (MapUtil.getBoolean(ShareProjectActivity.this.myProjectData, "custom_icon")) {
                    iconBytes = ShareProjectActivity.this.fileEncoder.readBytes(ShareProjectActivity.this.getIconPath());
                } else {
                    Bitmap defaultIcon = BitmapFactory.decodeResource(ShareProjectActivity.this.getResources(), R.drawable.android_icon);
                    ByteArrayOutputStream iconStream = null;
                    try {
                        iconStream = new ByteArrayOutputStream();
                        defaultIcon.compress(Bitmap.CompressFormat.PNG, 100, iconStream);
                        iconBytes = iconStream.toByteArray();
                    } catch (Exception e1) {
                    } finally {
                        try {
                            iconStream.close();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }

                String projContent = ShareProjectActivity.this.buildProjectContent();
                byte[] projectBytes = ShareProjectActivity.this.fileEncoder.textToBytes(projContent);

                ByteArrayOutputStream zipOutputStream = new ByteArrayOutputStream();
                ZipOutputStream zos = new ZipOutputStream(zipOutputStream);
                File assetDir = new File(Defines.getAssetsPath() + File.separator + ShareProjectActivity.this.scId);
                File[] files = assetDir.listFiles();
                if (files != null && files.length > 0) {
                    for (File f : files) {
                        if (f.isDirectory()) {
                        } else if (f.isFile()) {
                            try { addFileToZip(zos, f.getName(), Defines.getAssetsPath() + File.separator + ShareProjectActivity.this.scId + File.separator + f.getName()); } catch (Exception e4) {}
                        }
                    }
                }
                File jarDir = new File(Defines.getJarsPath() + File.separator + ShareProjectActivity.this.scId);
                files = jarDir.listFiles();
                if (files != null && files.length > 0) {
                    for (File f : files) {
                        if (f.isDirectory()) {
                        } else if (f.isFile()) {
                            try { addFileToZip(zos, f.getName(), Defines.getJarsPath() + File.separator + ShareProjectActivity.this.scId + File.separator + f.getName()); } catch (Exception e5) {}
                        }
                    }
                }
                File avlibDir = new File(Defines.getLibsPath() + File.separator + ShareProjectActivity.this.scId);
                files = avlibDir.listFiles();
                if (files != null && files.length > 0) {
                    for (File f : files) {
                        if (f.isDirectory()) {
                        } else if (f.isFile()) {
                            try { addFileToZip(zos, f.getName(), Defines.getLibsPath() + File.separator + ShareProjectActivity.this.scId + File.separator + f.getName()); } catch (Exception e6) {}
                        }
                    }
                }
                // The zip stream must be closed before its bytes are read, as in ShareNewTask.
                try { zos.close(); zipOutputStream.close(); } catch (Exception e7) { }

                result = projectApi.updateSharedProject(params, iconBytes, projectBytes, zipOutputStream.toByteArray(), screenshots);
            } catch (FileNotFoundException e) {
                // Only FileNotFoundException becomes a SketchException here. Other exceptions are
                // logged and leave result at "".
                throw new SketchException(StringResolver.getInstance().getString(ShareProjectActivity.this.getApplicationContext(), R.string.common_message_file_to_save_not_exist));
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
            }
        }

        /**
         * Uses the same response checks and order as ShareNewTask.
         */
        @Override
        protected void actionAfterTask() {
            ShareProjectActivity.this.dismissProgress();
            if (result != null && result.indexOf("access_denied") >= 0) {
                ToastHelper.makeWarning(context, StringResolver.getInstance().getString(ShareProjectActivity.this.getApplicationContext(), R.string.common_error_access_denied), Toast.LENGTH_SHORT).show();
            } else if (result != null && result.indexOf("request_fail") >= 0) {
                ToastHelper.makeWarning(context, StringResolver.getInstance().getString(ShareProjectActivity.this.getApplicationContext(), R.string.common_error_failed_save_server), Toast.LENGTH_SHORT).show();
            } else if (result != null && result.indexOf("request_success") >= 0) {
                ToastHelper.success(context, StringResolver.getInstance().getString(ShareProjectActivity.this.getApplicationContext(), R.string.myprojects_share_project_message_complete_share), Toast.LENGTH_SHORT).show();

                ShareProjectActivity.this.setResult(RESULT_OK, ShareProjectActivity.this.getIntent());
                ShareProjectActivity.this.finish();
            } else {
                ToastHelper.makeWarning(context, StringResolver.getInstance().getString(ShareProjectActivity.this.getApplicationContext(), R.string.common_error_failed_save_server), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void actionFailTask() {
            ShareProjectActivity.this.dismissProgress();
            ToastHelper.makeWarning(context, StringResolver.getInstance().getString(ShareProjectActivity.this.getApplicationContext(), R.string.common_error_failed_save_server), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Changes only the listing of an existing entry: title, description, visibility, comment flag,
     * screenshot flags and newly picked images. It uploads no icon, project text or zip.
     */
    class ShareEditTask extends BaseTaskThread {
        String result = "";

        public ShareEditTask(Context context) {
            super(context);
            ShareProjectActivity.this.addTask(this);
            ShareProjectActivity.this.showProgress();
        }

        @Override
        protected void actionTask() throws Exception {
            HashMap<String, Object> params = new HashMap<>();
            params.put("user_id", MapUtil.getInt(ShareProjectActivity.this.sharedData, "user_id"));
            params.put("shared_id", MapUtil.getInt(ShareProjectActivity.this.sharedData, "shared_id"));
            params.put("title", ShareProjectActivity.this.titleEdit.getText().toString());
            params.put("content", ShareProjectActivity.this.descEdit.getText().toString());
            params.put("proj_share_yn", ShareProjectActivity.this.publicRadio.isChecked() ? "Y" : "N");
            params.put("screen_seq", ShareProjectActivity.this.screenSeq);
            params.put("remove_screen_idx", ShareProjectActivity.this.removeScreenIdx);
            // App details come from sharedData because no local project is selected in this case.
            params.put("app_name", MapUtil.getString(ShareProjectActivity.this.sharedData, "app_name"));
            params.put("pkg_name", MapUtil.getString(ShareProjectActivity.this.sharedData, "pkg_name"));
            params.put("apk_name", MapUtil.getString(ShareProjectActivity.this.sharedData, "apk_name"));
            params.put("sc_ver_code", MapUtil.getString(ShareProjectActivity.this.sharedData, "sc_ver_code"));
            params.put("sc_ver_name", MapUtil.getString(ShareProjectActivity.this.sharedData, "sc_ver_name"));
            params.put("sketchware_ver", "" + NetworkChecker.getAppVersion(context));
            params.put("allow_comment", ShareProjectActivity.this.commentCheck.isChecked() ? "Y" : "N");

            HttpReqReceiver projectApi = new HttpReqReceiver();

            try {
                List<byte[]> screenshots = new ArrayList<>();
                for (int i = 0; i < ShareProjectActivity.this.screenBitmaps.size(); i++) {
                    Bitmap screenshot = ShareProjectActivity.this.screenBitmaps.get(i);
                    ByteArrayOutputStream screenshotStream = null;
                    try {
                        screenshotStream = new ByteArrayOutputStream();
                        screenshot.compress(Bitmap.CompressFormat.PNG, 100, screenshotStream);
                        screenshots.add(screenshotStream.toByteArray());
                    } catch (Exception e1) {
                    } finally {
                        try {
                            screenshotStream.close();
                        } catch (Exception e2) {
                        }
                    }
                }

                // The screenshot-flag strings and any new images are sent together, so the server
                // can drop images flagged for removal and add the picked ones.
                result = projectApi.updateSharedInfo(params, screenshots);
            } catch (FileNotFoundException e) {
                throw new SketchException(StringResolver.getInstance().getString(ShareProjectActivity.this.getApplicationContext(), R.string.common_message_file_to_save_not_exist));
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
            }
        }

        /**
         * Uses the same response checks and order as the other two share tasks.
         */
        @Override
        protected void actionAfterTask() {
            ShareProjectActivity.this.dismissProgress();
            if (result != null && result.indexOf("access_denied") >= 0) {
                ToastHelper.makeWarning(context, StringResolver.getInstance().getString(ShareProjectActivity.this.getApplicationContext(), R.string.common_error_access_denied), Toast.LENGTH_SHORT).show();
            } else if (result != null && result.indexOf("request_fail") >= 0) {
                ToastHelper.makeWarning(context, StringResolver.getInstance().getString(ShareProjectActivity.this.getApplicationContext(), R.string.common_error_failed_save_server), Toast.LENGTH_SHORT).show();
            } else if (result != null && result.indexOf("request_success") >= 0) {
                ToastHelper.success(context, StringResolver.getInstance().getString(ShareProjectActivity.this.getApplicationContext(), R.string.myprojects_share_project_message_complete_share), Toast.LENGTH_SHORT).show();

                ShareProjectActivity.this.setResult(RESULT_OK, ShareProjectActivity.this.getIntent());
                ShareProjectActivity.this.finish();
            } else {
                ToastHelper.makeWarning(context, StringResolver.getInstance().getString(ShareProjectActivity.this.getApplicationContext(), R.string.common_error_failed_save_server), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void actionFailTask() {
            ShareProjectActivity.this.dismissProgress();
            ToastHelper.makeWarning(context, StringResolver.getInstance().getString(ShareProjectActivity.this.getApplicationContext(), R.string.common_error_failed_save_server), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Serves spinner labels and highlights the selected row only in the open drop-down list.
     */
    class SpinnerAdapter extends BaseAdapter {
        ArrayList<String> items;
        /**
         * Starts at 0 and is set by the spinner listeners on each selection.
         */
        int selectedPosition;
        Context context;

        public SpinnerAdapter(Context context, ArrayList<String> items) {
            this.context = context;
            this.items = items;
        }

        public void setSelectedPosition(int position) {
            this.selectedPosition = position;
        }

        @Override
        public int getCount() {
            // A null list is treated as empty.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // Helper: Shared view creation for getView and getDropDownView
        private CommonSpinnerItem createItemView(int position, View convertView, ViewGroup parent, boolean highlight) {
            // Builds or reuses a row and sets its label and highlight. The text size is applied
            // only when a new row is created, so reused rows keep the size they were given.
            CommonSpinnerItem view;
            // Recycled views are assumed to be the CommonSpinnerItem instances created below.
            if (convertView != null) {
                view = (CommonSpinnerItem) convertView;
            } else {
                view = new CommonSpinnerItem(context);
                view.setTextSize(R.dimen.text_size_body_small);
            }
            view.setSpnName(items.get(position), highlight);
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createItemView(position, convertView, parent, false);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The drop-down highlights the row matching selectedPosition, while the closed spinner
            // view is never highlighted.
            return createItemView(position, convertView, parent, this.selectedPosition == position);
        }
    }
}
