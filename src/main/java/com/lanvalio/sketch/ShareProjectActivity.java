/*
 * Lets the user publish a local sketch project to the share server, or update an earlier share,
 * from one form. The `share_type` intent extra picks the mode in initData. That mode decides
 * whether the header shows a local project or a shared one, and whether a spinner offers local or
 * shared projects. The title, description and screenshot list are checked on save, and one of two
 * task classes then uploads them. When the project side is sent, the upload carries the icon, the
 * built APK, a text dump of the project's preference stores and a zip of its image folder. The
 * selected project's id, data map and Workspace are kept in fields, which the setters replace and
 * the upload tasks later read, so the last selection made is the one that gets sent.
 */
package com.lanvalio.sketch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvalio.sketch.ctrls.CommonSpinnerItem;
import com.lanvalio.sketch.define.Defines;
import com.lanvalio.sketch.define.Workspace;
import com.lanvalio.sketch.exp.SketchException;
import com.lanvalio.sketch.fragment.SharedListFragment;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.lanvalio.sketch.lib.base.BaseSession;
import com.lanvalio.sketch.lib.base.BaseTaskThread;
import com.lanvalio.sketch.lib.utils.BitmapUtil;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.lib.utils.SharedPreferenceUtil;
import com.lanvalio.sketch.lib.valid.LengthValidator;
import com.lanvalio.sketch.manager.ScManager;
import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public class ShareProjectActivity extends BaseAppCompatActivity implements View.OnClickListener {

    /**
     * Mode read from the `share_type` extra: share a local project for the first time, with no
     * spinner shown.
     */
    public static final int SHARE_TYPE_NEW_PROJECT = 0;
    /**
     * Mode for a local project given by `sc_id`, where the user picks which existing share to
     * update from the `shared_list` extra.
     */
    public static final int SHARE_TYPE_SELECT_SHARED_PROJECT = 1;
    /**
     * Mode for an existing share given by `shared_data`, where the user may pick a local project
     * with the same package to replace its files, or keep the shared files as they are.
     */
    public static final int SHARE_TYPE_SELECT_MY_PROJECT = 2;

    private Toolbar toolbar;
    private EditText etTitle;
    private EditText etDesc;
    private LengthValidator titleValidator;
    private LengthValidator descValidator;
    private ImageView imgIcon;
    private TextView tvAppName;
    private TextView tvPkgName;
    private TextView tvWsName;
    private CheckBox chkShareData;
    private RecyclerView screenList;
    private ScreenListAdapter adapter;
    private Workspace workspace;

    private LinearLayout linearMyProject;
    private Spinner spnMyProject;
    private LinearLayout linearSharedProject;
    private Spinner spnSharedProject;
    /**
     * The local project map whose name, package, APK name and icon flag are sent on upload; null
     * until setMyProjectData runs.
     */
    private HashMap<String, Object> myProjectData = null;
    /**
     * The share being edited; its `shared_id` builds the image URLs and the update request, and
     * its `images_seq` seeds the screen list.
     */
    private HashMap<String, Object> sharedProjectData = null;

    /**
     * Id of the local project now selected; it locates the icon file, the image folder and the
     * preference stores that are read at upload time.
     */
    private String scId;
    /**
     * File names such as `screen3.png` for screenshots already on the server that the user has not
     * removed, in slot order.
     */
    private ArrayList<String> arrExistScreens = new ArrayList<>();
    /**
     * Newly picked screenshots, shown after the server ones in the list and uploaded as PNG files.
     */
    private ArrayList<Bitmap> arrScreens = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> myProjectList = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> sharedProjectList = new ArrayList<>();
    private ArrayList<String> arrMyProjectName = new ArrayList<>();
    private ArrayList<String> arrSharedProjectName = new ArrayList<>();
    /**
     * Defaults to a first share when the extra is absent.
     */
    private int shareType = SHARE_TYPE_NEW_PROJECT;
    /**
     * The `images_seq` string as received, sent back unchanged on update so the server can compare
     * it with the removal flags.
     */
    private String originalScreenSeq = "";
    /**
     * Ten flag characters, one per screenshot slot, where a '1' marks a server screenshot the user
     * deleted; reset to all '0' by makeScreenList.
     */
    private String removeScreenSeq = "";

    /**
     * Wires the toolbar, the form fields, the horizontal screenshot strip and the two project
     * spinners, then fills them from the launching intent through initData.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_project);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The shared layout's logo view is hidden so that the toolbar title stands alone.
        findViewById(R.id.layout_main_logo).setVisibility(View.GONE);
        getSupportActionBar().setTitle(getString(R.string.title_share_project));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Button btnSave = (Button) findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        etTitle = (EditText) findViewById(R.id.et_title);
        etDesc = (EditText) findViewById(R.id.et_desc);

        // The title must be 1 to 50 characters and the description 1 to 1024; both validators are
        // checked together in inputValidation before any upload starts.
        titleValidator = new LengthValidator(context, (TextInputLayout) findViewById(R.id.ti_title), 1, 50);
        descValidator = new LengthValidator(context, (TextInputLayout) findViewById(R.id.ti_desc), 1, 1024);

        imgIcon = (ImageView) findViewById(R.id.img_icon);
        tvAppName = (TextView) findViewById(R.id.tv_app_name);
        tvPkgName = (TextView) findViewById(R.id.tv_pkg_name);
        tvWsName = (TextView) findViewById(R.id.tv_ws_name);

        chkShareData = (CheckBox) findViewById(R.id.chk_share_data);

        screenList = (RecyclerView) findViewById(R.id.screen_list);
        // Screenshots scroll sideways in one row, and the adapter caps the row at three cells.
        screenList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        screenList.setLayoutManager(layoutManager);
        adapter = new ScreenListAdapter();
        screenList.setAdapter(adapter);

        linearMyProject = (LinearLayout) findViewById(R.id.linear_my_project);
        spnMyProject = (Spinner) findViewById(R.id.spn_my_project);

        linearSharedProject = (LinearLayout) findViewById(R.id.linear_shared_project);
        spnSharedProject = (Spinner) findViewById(R.id.spn_shared_project);

        // This runs last because every initData branch writes into the views found above.
        initData();
    }

    /**
     * Picks the mode and fills the form from the intent; any `share_type` other than 0 or 2 falls
     * into the last branch.
     */
    private void initData() {
        shareType = getIntent().getIntExtra("share_type", SHARE_TYPE_NEW_PROJECT);
        if(shareType == SHARE_TYPE_NEW_PROJECT) {
            scId = getIntent().getStringExtra("sc_id");
            myProjectData = ScManager.getMySc(scId);
            setMyProjectData(myProjectData);
        } else if(shareType == SHARE_TYPE_SELECT_MY_PROJECT) {
            sharedProjectData = (HashMap<String, Object>)getIntent().getSerializableExtra("shared_data");
            setSharedContent(sharedProjectData);
            chkShareData.setChecked("Y".equals(MapUtil.getString(sharedProjectData, "proj_share_yn")));
            initSpnMyProject(MapUtil.getString(sharedProjectData, "pkg_name"));
        } else {
            scId = getIntent().getStringExtra("sc_id");
            myProjectData = ScManager.getMySc(scId);
            setMyProjectData(myProjectData);
            initSpnSharedProject();
        }
    }

    /**
     * Builds the local-project spinner, whose entry 0 is a fixed "no edit" label and whose later
     * entries are the local projects whose package equals `pkgName`. With two matching projects
     * the spinner holds three names, and position 2 maps to myProjectList index 1.
     */
    private void initSpnMyProject(String pkgName) {
        linearMyProject.setVisibility(View.VISIBLE);
        ArrayList<HashMap<String, Object>> list = ScManager.getMyScList();

        myProjectList = new ArrayList<>();
        // This placeholder shifts every project entry by one, which is why the listener subtracts
        // 1 from the position.
        arrMyProjectName.add(getString(R.string.desc_share_no_edit_project_file));
        for (HashMap<String, Object> proj : list) {
            if(pkgName.equals(MapUtil.getString(proj, "my_sc_pkg_name"))) {
                myProjectList.add(proj);
                arrMyProjectName.add(MapUtil.getString(proj, "my_app_name"));
            }
        }

        spnMyProject.setAdapter(new ProjectSpinnerAdapter(context, arrMyProjectName));
        // Position 0 shows the shared record's own app details, so the update keeps the shared
        // APK. Any other position loads a local project, which becomes the upload source.
        spnMyProject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                ProjectSpinnerAdapter adapter = (ProjectSpinnerAdapter) parent.getAdapter();
                adapter.setCurrentSpnIdx(position);

                if(position == 0) {
                    setSharedProjectData(sharedProjectData);
                } else {
                    // isExistApk also replaces scId and the workspace as a side effect, before the
                    // check returns.
                    if(!isExistApk(myProjectList.get(position-1))) {
                        Toast.makeText(context, getString(R.string.err_no_exist_apk), Toast.LENGTH_SHORT).show();
                        // A project with no built APK cannot be uploaded, so the choice is sent
                        // back to the placeholder, which fires this listener again with position
                        // 0.
                        spnMyProject.setSelection(0);
                    } else {
                        setMyProjectData(myProjectList.get(position-1));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Points scId and the workspace at the given local project, built from its workspace home,
     * package, APK name and app name, and reports whether that workspace's APK file exists.
     */
    private boolean isExistApk(HashMap<String, Object> map) {
        scId = MapUtil.getString(map, "sc_id");

        String wsHome = Defines.getMyScWorkSpaceHome(scId);
        String pkgName = MapUtil.getString(map, "my_sc_pkg_name");
        String apkName = MapUtil.getString(map, "my_ws_name");
        String appName = MapUtil.getString(map, "my_app_name");

        workspace = new Workspace(context, wsHome, pkgName, apkName, appName);
        return workspace.existApkFile();
    }

    /**
     * Fills the shared-project spinner from the `shared_list` extra, one title per record, with
     * spinner positions matching list indexes one to one.
     */
    private void initSpnSharedProject() {
        linearSharedProject.setVisibility(View.VISIBLE);

        // This list must be present and non-null in this mode, because the loop below walks it
        // directly.
        sharedProjectList = (ArrayList<HashMap<String, Object>>)getIntent().getSerializableExtra("shared_list");
        for (HashMap<String, Object> proj : sharedProjectList) {
            arrSharedProjectName.add(MapUtil.getString(proj, "title"));
        }

        spnSharedProject.setAdapter(new ProjectSpinnerAdapter(context, arrSharedProjectName));
        spnSharedProject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                ProjectSpinnerAdapter adapter = (ProjectSpinnerAdapter) parent.getAdapter();
                adapter.setCurrentSpnIdx(position);

                // Spinner also calls this for its first selection, which is how the form gets the
                // first share's title, description and screenshots when the screen opens in this
                // mode.
                setSharedContent(sharedProjectList.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Makes the given local project the current one by storing its id and map, showing its icon
     * and names, and building the Workspace whose `outApk` the upload tasks send.
     */
    private void setMyProjectData(HashMap<String, Object> data) {
        scId = MapUtil.getString(data, "sc_id");
        myProjectData = data;
        // With a custom icon the file at getIconPath is shown, which needs scId to be set first as
        // it is on the line above; otherwise the bundled Android icon is shown.
        if (true == MapUtil.getBoolean(data, "custom_icon")) {
            imgIcon.setImageURI(Uri.fromFile(getIconFile()));
        } else {
            imgIcon.setImageResource(R.drawable.android_icon);
        }

        String wsHome = Defines.getMyScWorkSpaceHome(scId);
        String pkgName = MapUtil.getString(data, "my_sc_pkg_name");
        String apkName = MapUtil.getString(data, "my_ws_name");
        String appName = MapUtil.getString(data, "my_app_name");

        // A fresh Workspace is built on each selection, so the APK sent is always the one for the
        // project chosen last.
        workspace = new Workspace(context, wsHome, pkgName, apkName, appName);
        tvAppName.setText(appName);
        tvPkgName.setText(pkgName);
        tvWsName.setText(apkName + ".apk");
    }

    /**
     * Loads a share's title, description and server screenshot list into the form, replacing any
     * edits and picked images.
     */
    private void setSharedContent(HashMap<String, Object> data) {
        sharedProjectData = data;
        etTitle.setText(MapUtil.getString(data, "title"));
        etDesc.setText(MapUtil.getString(data, "content"));
        // makeScreenList also clears newly picked bitmaps and resets the removal flags, so
        // switching shares starts the screen strip over.
        makeScreenList(MapUtil.getString(data, "images_seq"));
    }

    /**
     * Shows a share's app name, package and APK name in the header, with its icon fetched from the
     * server; the local scId and workspace are left as they were.
     */
    private void setSharedProjectData(HashMap<String, Object> data) {
        loadIcon(MapUtil.getInt(data, "shared_id"));
        tvAppName.setText(MapUtil.getString(data, "app_name"));
        tvPkgName.setText(MapUtil.getString(data, "pkg_name"));
        tvWsName.setText(MapUtil.getString(data, "apk_name") + ".apk");
    }

    /**
     * Loads the share's icon into the header through Glide and falls back to the bundled Android
     * icon when the load fails.
     */
    private void loadIcon(int sharedId) {
        // The server folder is the last decimal digit of the id followed by the id itself, so id
        // 1234 gives the path segments `4/1234/icon.png`.
        String iconUrl = "http://www.share-host.example/shared/" + sharedId % 10 + "/" + sharedId + "/" + "icon.png";

        // glide image library
        Glide.with(context)
                .load(iconUrl)
                .signature(SharedListFragment.getSignature())
                .error(R.drawable.android_icon)
                .into(imgIcon);
    }

    /**
     * Turns a slot string into the list of server screenshots: each '1' at index i stands for
     * `screen(i+1).png`. For "1010" the list becomes `screen1.png` and `screen3.png`, and the
     * strip shows both plus an add cell.
     */
    private void makeScreenList(String imageSeq) {
        originalScreenSeq = imageSeq;
        // Ten slots are kept, so the deletion handler can flip the flag for any slot from 1 to 10
        // by its index.
        removeScreenSeq = "0000000000";
        arrScreens = new ArrayList<>();
        arrExistScreens = new ArrayList<>();
        for (int i = 0; i < imageSeq.length(); i++) {
            if (imageSeq.charAt(i) == '1') {
                arrExistScreens.add("screen" + (i+1) + ".png");
            }
        }

        screenList.getAdapter().notifyDataSetChanged();
    }

    /**
     * The custom icon is stored per project under the icon home, as `<iconHome>/<scId>/icon.png`.
     */
    private String getIconPath() {
        return Defines.getIconHome() + File.separator + scId + File.separator + "icon.png";
    }

    private File getIconFile() {
        return new File(getIconPath());
    }

    /**
     * Save validates the text, requires at least one screenshot (kept or new), and then starts the
     * task for the current mode; Cancel closes the screen with no result set.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_save:
                if (!inputValidation()) {
                    return;
                }
                if (arrExistScreens.size() <= 0 && arrScreens.size() <= 0) {
                    Toast.makeText(context, getString(R.string.err_share_add_screenshot), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Only a first share runs ShareProjectThread and logs the analytics event, which
                // is sent as the upload starts rather than after it succeeds.
                if(shareType == SHARE_TYPE_NEW_PROJECT) {
                    new ShareProjectThread(context).execute();
                    // google analytics
                    HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
                    eventBuilder.setCategory("project");
                    eventBuilder.setAction("share");
                    eventBuilder.setLabel("new");
                    mTracker.send(eventBuilder.build());
                } else {
                    // Both update modes, 1 and 2, send their changes through
                    // UpdateShareProjectThread.
                    new UpdateShareProjectThread(context).execute();
                }

                break;
            case R.id.btn_cancel:
                finish();
                break;
        }
    }

    /**
     * Opens the system gallery for one image; the result comes back to onActivityResult under
     * request code 207.
     */
    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI) ;
        intent.setType("image/*") ;
        startActivityForResult(intent, 207) ;
    }

    /**
     * Reports a screen view named after this class on each resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        /** Google analytics **/
        mTracker.setScreenName(getClass().getSimpleName().toString());
        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * The toolbar's navigation click also routes here, so the screen is left only through Cancel
     * or a successful upload.
     */
    @Override
    public void onBackPressed() {
        // back button is ignored
    }

    /**
     * Handles the gallery pick by decoding the file with bounds of 512 by 512, turning it upright
     * from its EXIF orientation, and appending it to the new screenshots.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This stays UNDEFINED if the EXIF read throws, which leads to no rotation below.
        int orientation = ExifInterface.ORIENTATION_UNDEFINED;

        switch (requestCode) {
            case 207:
                if (resultCode == Activity.RESULT_OK) {
                    Uri imgUri = data.getData();
                    String imgPath = getUriRealPath(imgUri);
                    Bitmap originalBitmap = BitmapUtil.decodeSampleBitmapFromPath(imgPath, 512, 512);
                    // A picked image with no readable file behind it is left out.
                    if (originalBitmap == null) {
                        return;
                    }

                    try {
                        ExifInterface exif = new ExifInterface(imgPath);
                        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Only the three rotate tags turn the image. A missing tag reads as -1, and
                    // mirrored values and all others give 0 degrees; for example, ROTATE_90 gives
                    // 90.
                    int degree = 0;
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90: degree = 90; break;
                        case ExifInterface.ORIENTATION_ROTATE_180: degree = 180; break;
                        case ExifInterface.ORIENTATION_ROTATE_270: degree = 270; break;
                        default: degree = 0;
                    }
                    Bitmap rotateBitmap = BitmapUtil.getRotate(originalBitmap, degree);

                    // The new bitmap goes after the server screenshots, and refreshing the adapter
                    // moves the add cell along or drops it once three items are shown.
                    arrScreens.add(rotateBitmap);
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Resolves a picked image's URI to a file path and returns an empty string when no path can be
     * found.
     */
    private String getUriRealPath(Uri contentUri) {
        Cursor cursor = null;
        String imgPath = "";

        try {
            // A `file` URI already holds the path, so the content resolver is asked only for other
            // schemes.
            if("file".equals(contentUri.getScheme())){
                imgPath = new File(contentUri.getPath()).getAbsolutePath();

            } else {
                // get real path of selected image
                String[] proj = { MediaStore.Images.Media.DATA };
                cursor = this.getContentResolver().query(contentUri, proj, null, null, null);
                // A provider may answer no cursor, no row or no DATA column: the image has no path.
                int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column_index >= 0 && cursor.moveToFirst()) {
                    imgPath = cursor.getString(column_index);
                }
            }
        } finally {
            // The cursor is closed on every path, including when a read throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return imgPath;
    }

    /**
     * Shows kept server screenshots first, then new bitmaps, then one add cell when there is room.
     * Deletion and picking work on the lists themselves, using the cell's layout position to tell
     * which list a cell belongs to.
     */
    class ScreenListAdapter extends RecyclerView.Adapter<ScreenListAdapter.ViewHolder> {
        /**
         * Layout position of the last cell tapped, or -1 before any tap.
         */
        int selectedIndex = -1;

        public ScreenListAdapter() {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.shared_screen_list_item, viewGroup, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int index) {
            // An index past both lists is the add cell: an icon centred on its own, with no label
            // or delete button, and its rotation reset because cells are recycled.
            if (index >= arrExistScreens.size() + arrScreens.size()) {
                viewHolder.tvSeq.setVisibility(View.INVISIBLE);
                viewHolder.imgDelete.setVisibility(View.INVISIBLE);
                viewHolder.imgScreen.setScaleType(ImageView.ScaleType.CENTER);
                viewHolder.imgScreen.setImageResource(R.drawable.ic_add_circle_grey600_24dp);
                viewHolder.imgScreen.setRotation(0);

            } else {
                // Index 0 is labelled "Main Image" and the others "Image n" counted from 1, so the
                // second cell reads "Image 2", whichever list it comes from.
                if (index < arrExistScreens.size()) {
                    viewHolder.tvSeq.setVisibility(View.VISIBLE);
                    viewHolder.imgDelete.setVisibility(View.VISIBLE);
                    if (index == 0) {
                        viewHolder.tvSeq.setText("Main Image");
                    } else {
                        viewHolder.tvSeq.setText("Image " + (index + 1));
                    }
                    viewHolder.imgScreen.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    // Server screenshots load from the share's folder on the same host as the
                    // icon, for example `4/1234/screen3.png` for id 1234.
                    int sharedId = MapUtil.getInt(sharedProjectData, "shared_id");
                    String iconUrl = "http://www.share-host.example/shared/" + sharedId % 10 + "/" + sharedId + "/" + arrExistScreens.get(index);

                    // glide image library
                    Glide.with(context)
                            .load(iconUrl)
                            .signature(SharedListFragment.getSignature())
                            .error(R.drawable.default_icon)
                            .into(viewHolder.imgScreen);
                } else {
                    viewHolder.tvSeq.setVisibility(View.VISIBLE);
                    viewHolder.imgDelete.setVisibility(View.VISIBLE);
                    if (index == 0) {
                        viewHolder.tvSeq.setText("Main Image");
                    } else {
                        viewHolder.tvSeq.setText("Image " + (index + 1));
                    }
                    viewHolder.imgScreen.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // New bitmaps follow the server list, so cell index 3 with two kept
                    // screenshots shows `arrScreens` item 1.
                    viewHolder.imgScreen.setImageBitmap(arrScreens.get(index - arrExistScreens.size()));
                }
            }
        }

        @Override
        public int getItemCount() {
            // The count is capped at three cells, and one add cell is added while fewer than three
            // images exist. One image gives 2 cells, two give 3, and three give 3 with no add
            // cell.
            return arrExistScreens.size() + arrScreens.size() < 3 ? arrExistScreens.size() + arrScreens.size() + 1 : 3;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvSeq;
            ImageView imgScreen;
            ImageView imgDelete;

            public ViewHolder(View itemView) {
                super(itemView);

                tvSeq = (TextView) itemView.findViewById(R.id.tv_seq);
                imgScreen = (ImageView) itemView.findViewById(R.id.img_screen);
                imgDelete = (ImageView) itemView.findViewById(R.id.img_delete);

                // Deleting a server screenshot flags its slot for removal on the server; deleting
                // a new bitmap just drops it from the list.
                imgDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedIndex = getLayoutPosition();
                        if (selectedIndex < arrExistScreens.size()) {
                            String existScreen = arrExistScreens.get(selectedIndex);
                            // The slot is parsed back from the file name, so `screen3.png` gives
                            // index 2 and sets the third flag, making "0000000000" into
                            // "0010000000".
                            int index = Integer.valueOf(existScreen.substring(existScreen.indexOf("screen")+6, existScreen.indexOf(".png")))-1;
                            removeScreenSeq = removeScreenSeq.substring(0, index) + "1" + removeScreenSeq.substring(index+1);
                            arrExistScreens.remove(selectedIndex);
                        } else {
                            arrScreens.remove(selectedIndex - arrExistScreens.size());
                        }
                        notifyDataSetChanged();
                    }
                });

                // Only a tap on the add cell opens the gallery; taps on existing images do
                // nothing.
                imgScreen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedIndex = getLayoutPosition();
                        if (selectedIndex >= arrExistScreens.size() + arrScreens.size()) {
                            pickImage();
                        }
                    }
                });
            }
        }
    }

    /**
     * Both validators are evaluated in order, so the description is checked only when the title
     * passes.
     */
    private boolean inputValidation() {
        return titleValidator.isValid() && descValidator.isValid();
    }

    /** The project line and the sections of the editor's stores, as a share's sketchware.data holds them. */
    public static String getProjectData(Context context, String scId, HashMap<String, Object> myProjectData) {
        // Builds a `#project` section holding the project map as JSON, then `#file`, `#resource`,
        // `#view` and `#logic` sections read from four per-project preference stores. Each entry
        // is an `@key` line followed by its value line, and key order follows HashMap iteration,
        // so it is not fixed.
        Gson gson = new Gson();
        String result = "#project\n";
        result += gson.toJson(myProjectData) + "\n";

        // Each store name is a fixed prefix followed by scId, so a project's data is kept apart
        // from other projects' data.
        SharedPreferenceUtil prefView = new SharedPreferenceUtil(context, "P13_" + scId);
        SharedPreferenceUtil prefLogic = new SharedPreferenceUtil(context, "P14_" + scId);
        SharedPreferenceUtil prefFiles = new SharedPreferenceUtil(context, "P17_" + scId); // file
        SharedPreferenceUtil prefRes = new SharedPreferenceUtil(context, "P18_" + scId); // resource

        String file = "#file\n";
        HashMap<String, Object> fileMap = prefFiles.readState();
        for (String key : fileMap.keySet()) {
            file += "@" + key + "\n";
            file += fileMap.get(key) + "\n";
        }
        result += file;

        String res = "#resource\n";
        HashMap<String, Object> resMap = prefRes.readState();
        for (String key : resMap.keySet()) {
            res += "@" + key + "\n";
            res += resMap.get(key) + "\n";
        }
        result += res;

        String view = "#view\n";
        HashMap<String, Object> viewMap = prefView.readState();
        for (String key : viewMap.keySet()) {
            view += "@" + key + "\n";
            view += viewMap.get(key) + "\n";
        }
        result += view;

        String logic = "#logic\n";
        HashMap<String, Object> logicMap = prefLogic.readState();
        for (String key : logicMap.keySet()) {
            logic += "@" + key + "\n";
            // A logic key whose value is null still gets its `@key` line but no value line, while
            // in the other three sections a null value is written as the text "null".
            if(logicMap.get(key) != null) {
                logic += logicMap.get(key) + "\n";
            }
        }

        result += logic;

        return result;
    }

    /**
     * Copies one file into the zip as a single entry named `fileName`, reading in chunks of 1024
     * bytes. A ZipException is only logged, while other I/O failures pass to the caller, which
     * logs and skips that file.
     */
    private void addResourceToZip(ZipOutputStream zos, String fileName, String filePath) throws Exception {

        File file = new File(filePath);
        // The stream is opened before the try block, so a missing file throws here before any
        // entry is added.
        FileInputStream fis = new FileInputStream(file);
        BufferedInputStream bis = new BufferedInputStream(fis);
        ZipEntry entry = new ZipEntry(fileName);

        try {
            zos.putNextEntry(entry);
            int length;
            byte[] buffer = new byte[1024];

            while ((length = bis.read(buffer)) >= 0) {
                zos.write(buffer, 0, length);
            }

        } catch (ZipException e) {
            e.printStackTrace();

        } finally {
            if (zos != null) {
                try {
                    zos.closeEntry();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * First-share upload: gathers the form and the local project fields, packs the icon, APK, new
     * screenshots, project data text and a zip of the image folder, and sends them in one request.
     * The progress shown at construction is dismissed on both success and failure.
     */
    class ShareProjectThread extends BaseTaskThread {
        /**
         * The raw server reply, which actionAfterTask scans for status words.
         */
        String result = "";

        public ShareProjectThread(Context context) {
            super(context);
            addTask(this);
            showProgress();
        }

        /**
         * Runs the upload. A FileNotFoundException becomes a "file does not exist"
         * SketchException, and any other failure becomes an unknown-error SketchException.
         */
        @Override
        protected void actionTask() throws Exception {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("sc_id", scId);
            params.put("user_id", String.valueOf(BaseSession.getUserId()));
            params.put("title", etTitle.getText().toString());
            params.put("content", etDesc.getText().toString());
            params.put("app_name", MapUtil.getString(myProjectData, "my_app_name"));
            params.put("pkg_name", MapUtil.getString(myProjectData, "my_sc_pkg_name"));
            params.put("apk_name", MapUtil.getString(myProjectData, "my_ws_name"));
            params.put("proj_share_yn", chkShareData.isChecked() ? "Y" : "N");
            params.put("language", Locale.getDefault().getLanguage());

            HttpReqReceiver http = new HttpReqReceiver();
            try {
                Resource resIcon = null;
                // Without a custom icon, the bundled icon is encoded as PNG in memory and named
                // `icon.png`; otherwise the stored icon file is sent.
                if (!MapUtil.getBoolean(myProjectData, "custom_icon")) {
                    Bitmap defaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.android_icon);
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    defaultIcon.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    resIcon = new ByteArrayResource(outputStream.toByteArray()) {
                        @Override
                        public String getFilename() throws IllegalStateException {
                            return "icon.png";
                        }
                    };
                    try {
                        outputStream.close();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    resIcon = new FileSystemResource(new File(getIconPath()));
                }

                // The APK comes from the workspace of the project selected last, so
                // setMyProjectData must have run before save.
                Resource resApk = new FileSystemResource(new File(workspace.outApk));

                // A first share has no server slots yet, so new screenshots are numbered in list
                // order, as `screen1.png`, `screen2.png` and so on.
                final List<Object> screens = new ArrayList<>();
                for (int i=0; i<arrScreens.size(); i++) {
                    final String filename = "screen" + (i+1) + ".png";
                    Bitmap screenBitMap = arrScreens.get(i);
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    screenBitMap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    Resource resScreen = new ByteArrayResource(outputStream.toByteArray()) {
                        @Override
                        public String getFilename() throws IllegalStateException {
                            return filename;
                        }
                    };
                    screens.add(resScreen);
                    try {
                        outputStream.close();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                // The dump is encoded with the platform default charset and sent under the name
                // `sketchware.data`.
                String strProjectData = getProjectData(context, scId, myProjectData);
                Resource resProjData = new ByteArrayResource(strProjectData.getBytes()) {
                    @Override
                    public String getFilename() throws IllegalStateException {
                        return "sketchware.data";
                    }
                };

                // Create zip file from resource folder
                ByteArrayOutputStream imgOutputStream = new ByteArrayOutputStream();
                // Only regular files directly inside the project's image folder are zipped, under
                // their bare names; subfolders are not entered, and a missing folder gives an
                // empty archive.
                ZipOutputStream zos = new ZipOutputStream(imgOutputStream);
                File imagePath = new File(Defines.getImageHome() + File.separator + scId);
                File[] fileList = imagePath.listFiles();

                if (fileList != null && fileList.length > 0) {
                    for (File currentFile : fileList) {
                        if (currentFile.isDirectory()) {
                        }
                        if (currentFile.isFile()) {
                            try {
                                addResourceToZip(zos, currentFile.getName(), (Defines.getImageHome() + File.separator + scId + File.separator + currentFile.getName()));

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // The zip must be closed before its bytes are read, because closing writes the
                // archive's central directory.
                try {
                    zos.close();
                    imgOutputStream.close();
                } catch (Exception e) {
                    //ignore
                }

                Resource resImages = new ByteArrayResource(imgOutputStream.toByteArray()) {
                    @Override
                    public String getFilename() throws IllegalStateException {
                        return "res.zip";
                    }
                };

                // All six parts go in a single request, and the reply string is kept for
                // actionAfterTask.
                result = http.shareMyProject(params, resIcon, resApk, screens, resProjData, resImages);

            } catch (FileNotFoundException e) {
                // A missing icon or APK file ends the task with the file-not-found message.
                throw new SketchException(getString(R.string.err_save_file_not_exist));
            } catch (Exception e) {
                e.printStackTrace();
                throw new SketchException(getString(R.string.err_unknown_occured));
            }
        }

        /**
         * Checks the reply for status words in a fixed order. Success shows a toast, returns
         * RESULT_OK with the launching intent and closes the screen; a reply with none of the
         * words leaves the form open with no message.
         */
        @Override
        protected void actionAfterTask() {
            dismissProgress();

            if (result.indexOf("access_denied") >= 0) { // FAIL RESPONSE
                Toast.makeText(context, getString(R.string.err_no_user), Toast.LENGTH_SHORT).show();

            } else if (result.indexOf("request_fail") >= 0) {
                Toast.makeText(context, getString(R.string.err_save_fail_server), Toast.LENGTH_SHORT).show();

            } else if (result.indexOf("request_success") >= 0) {
                Toast.makeText(context, getString(R.string.complete_share), Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_OK, getIntent());
                finish();
            }
        }

        /**
         * Only the progress is dismissed, so the form stays open for another try.
         */
        @Override
        protected void actionFailTask() {
            dismissProgress();
        }
    }

    /**
     * Update of an existing share, sent with its `shared_id`, the edited text, the original slot
     * string and the removal flags. It sends only screenshots when the shared files are kept, and
     * a full set of files when a local project replaces them.
     */
    class UpdateShareProjectThread extends BaseTaskThread {
        String result = "";

        public UpdateShareProjectThread(Context context) {
            super(context);
            addTask(this);
            showProgress();
        }

        @Override
        protected void actionTask() throws Exception {
            // Fields shared by both kinds of update request.
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("user_id", String.valueOf(BaseSession.getUserId()));
            // The share id is put in as a number, while the user id is put in as a string.
            params.put("shared_id", MapUtil.getInt(sharedProjectData, "shared_id"));
            params.put("title", etTitle.getText().toString());
            params.put("content", etDesc.getText().toString());
            params.put("proj_share_yn", chkShareData.isChecked() ? "Y" : "N");
            params.put("screen_seq", originalScreenSeq);
            params.put("remove_screen_idx", removeScreenSeq);

            // The shared record's app details are kept only in mode 2 with the placeholder chosen.
            // In mode 1 the spinner holds no items, and the mode check stops the evaluation before
            // the spinner is read.
            if(shareType == SHARE_TYPE_SELECT_MY_PROJECT && spnMyProject.getSelectedItemPosition() == 0) {
                params.put("app_name", MapUtil.getString(sharedProjectData, "app_name"));
                params.put("pkg_name", MapUtil.getString(sharedProjectData, "pkg_name"));
                params.put("apk_name", MapUtil.getString(sharedProjectData, "apk_name"));
            } else {
                params.put("app_name", MapUtil.getString(myProjectData, "my_app_name"));
                params.put("pkg_name", MapUtil.getString(myProjectData, "my_sc_pkg_name"));
                params.put("apk_name", MapUtil.getString(myProjectData, "my_ws_name"));
            }

            HttpReqReceiver http = new HttpReqReceiver();
            try {
                // Holds the new screenshots, named by the slot loop below, and is sent by both
                // kinds of update.
                final List<Object> screens = new ArrayList<>();
                int slot = 0;
                for (int i=0; i<arrScreens.size(); i++) {
                    // New screenshots take the lowest slots that no kept server image holds (a
                    // removed one's slot is free again). With screen2.png kept, two new bitmaps
                    // upload as screen1.png and screen3.png.
                    do { slot++; } while (arrExistScreens.contains("screen" + slot + ".png"));
                    final String filename = "screen" + slot + ".png";
                    Bitmap screenBitMap = arrScreens.get(i);
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    screenBitMap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    Resource resScreen = new ByteArrayResource(outputStream.toByteArray()) {
                        @Override
                        public String getFilename() throws IllegalStateException {
                            return filename;
                        }
                    };
                    screens.add(resScreen);
                    try {
                        outputStream.close();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                // The same condition as the parameter choice above decides whether only
                // screenshots are uploaded or the icon, APK, data and image zip from the chosen
                // local project go with them.
                if(shareType == SHARE_TYPE_SELECT_MY_PROJECT && spnMyProject.getSelectedItemPosition() == 0) {
                    result = http.updateShareMyProject(params, screens);
                } else {
                    Resource resIcon = null;
                    if (!MapUtil.getBoolean(myProjectData, "custom_icon")) {
                        Bitmap defaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.android_icon);
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        defaultIcon.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        resIcon = new ByteArrayResource(outputStream.toByteArray()) {
                            @Override
                            public String getFilename() throws IllegalStateException {
                                return "icon.png";
                            }
                        };
                        try {
                            outputStream.close();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        resIcon = new FileSystemResource(new File(getIconPath()));
                    }

                    // The APK comes from the workspace built when the local project was selected,
                    // either in setMyProjectData or in isExistApk.
                    Resource resApk = new FileSystemResource(new File(workspace.outApk));

                    String strProjectData = getProjectData(context, scId, myProjectData);
                    Resource resProjData = new ByteArrayResource(strProjectData.getBytes()) {
                        @Override
                        public String getFilename() throws IllegalStateException {
                            return "sketchware.data";
                        }
                    };

                    // Create zip file from resource folder
                    ByteArrayOutputStream imgOutputStream = new ByteArrayOutputStream();
                    ZipOutputStream zos = new ZipOutputStream(imgOutputStream);
                    File imagePath = new File(Defines.getImageHome() + File.separator + scId);
                    File[] fileList = imagePath.listFiles();

                    // This zips the same image folder contents as the first share does, keeping
                    // only top-level regular files.
                    if (fileList != null && fileList.length > 0) {
                        for (File currentFile : fileList) {
                            if (currentFile.isDirectory()) {
                            }
                            if (currentFile.isFile()) {
                                try {
                                    addResourceToZip(zos, currentFile.getName(), (Defines.getImageHome() + File.separator + scId + File.separator + currentFile.getName()));

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // Closing finishes the archive before its bytes are taken for `res.zip`.
                    try {
                        zos.close();
                        imgOutputStream.close();
                    } catch (Exception e) {
                        //ignore
                    }

                    Resource resImages = new ByteArrayResource(imgOutputStream.toByteArray()) {
                        @Override
                        public String getFilename() throws IllegalStateException {
                            return "res.zip";
                        }
                    };

                    // The same update call, with the replacement icon, APK, project data and image
                    // zip added.
                    result = http.updateShareMyProject(params, resIcon, resApk, screens, resProjData, resImages);
                }

            } catch (FileNotFoundException e) {
                // Failures map to the same two messages as in the first share.
                throw new SketchException(getString(R.string.err_save_file_not_exist));
            } catch (Exception e) {
                e.printStackTrace();
                throw new SketchException(getString(R.string.err_unknown_occured));
            }
        }

        /**
         * Reads the reply the same way as the first-share task, and success likewise returns
         * RESULT_OK and closes.
         */
        @Override
        protected void actionAfterTask() {
            dismissProgress();

            if (result.indexOf("access_denied") >= 0) { // FAIL RESPONSE
                Toast.makeText(context, getString(R.string.err_no_user), Toast.LENGTH_SHORT).show();

            } else if (result.indexOf("request_fail") >= 0) {
                Toast.makeText(context, getString(R.string.err_save_fail_server), Toast.LENGTH_SHORT).show();

            } else if (result.indexOf("request_success") >= 0) {
                Toast.makeText(context, getString(R.string.complete_share), Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_OK, getIntent());
                finish();
            }
        }

        /**
         * The form stays open after a failure with only the progress removed.
         */
        @Override
        protected void actionFailTask() {
            dismissProgress();
        }
    }

    /**
     * Spinner adapter over a list of names whose dropdown marks the row last reported by
     * setCurrentSpnIdx.
     */
    class ProjectSpinnerAdapter extends BaseAdapter {
        /**
         * Starts at 0 until the selection listener updates it, which matches a spinner's initial
         * selection.
         */
        int spnSelectedIdx;
        Context context;
        ArrayList<String> dataList;

        public ProjectSpinnerAdapter(Context context, ArrayList<String> dataList) {
            this.context = context;
            this.dataList = dataList;
        }

        /**
         * Called from each spinner listener so the dropdown marks the row actually chosen.
         */
        public void setCurrentSpnIdx(int spnSelectedIdx) {
            this.spnSelectedIdx = spnSelectedIdx;
        }

        @Override
        public int getCount() {
            return dataList == null ? 0 : dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds or reuses a CommonSpinnerItem showing the name at `position`, flagged when
         * `selected` is true.
         */
        private CommonSpinnerItem createItemView(int position, View convertView, ViewGroup parent, boolean selected) {
            CommonSpinnerItem spnItem;
            // A recycled view is reused and keeps the text size set when it was first made.
            if (null != convertView) {
                spnItem = (CommonSpinnerItem) convertView;

            } else {
                spnItem = new CommonSpinnerItem(context);
                spnItem.setTextSize(R.dimen.text_size_body_small);
            }

            spnItem.setSpnName(dataList.get(position), selected);
            return spnItem;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createItemView(position, convertView, parent, false);
        }

        /**
         * Only dropdown rows mark the selected entry; the closed spinner view always draws its
         * item unmarked.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createItemView(position, convertView, parent, spnSelectedIdx == position);
        }
    }
}
