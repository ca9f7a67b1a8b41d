/*
 * Edits a project's package name, workspace name, app name, version code, version name and icon,
 * either for a new project or for an existing one when the "is_update" extra is true. onCreate
 * fills the inputs from the ScManager record or from intent extras. onStart makes sure storage
 * permission is held before creating the project's directories and an empty icon.png. Gallery
 * results and the two version dialogs write into customIcon and the version TextViews. Save runs
 * only when all three validators pass; SaveProjectTask then reads those same views and flags,
 * updates or inserts the record, and finishes with RESULT_OK.
 */
package com.lanvalio.sketch;

import app.common.util.AppNameValidator;
import com.google.android.gms.analytics.HitBuilders;
import com.lanvalio.sketch.lib.base.BaseTaskThread;
import com.lanvalio.sketch.lib.utils.BitmapUtil;
import com.lanvalio.sketch.lib.utils.DateUtil;
import com.lanvalio.sketch.lib.utils.FileUtil;
import app.core.util.UriUtil;
import com.lanvalio.sketch.lib.utils.LayoutUtil;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.lib.valid.PackageNameValidator;
import com.lanvalio.sketch.lib.utils.SharedPreferenceUtil;
import com.lanvalio.sketch.define.Defines;
import com.lanvalio.sketch.manager.ScManager;
import com.lanvalio.sketch.lib.valid.ProjectNameValidator;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class CustomModeSetActivity extends BaseAppCompatActivity implements View.OnClickListener {
    private EditText appNameInput;
    private AppNameValidator appNameValidator;
    /**
     * Lower bounds for the version name dialog, filled by parseVersionName from the starting
     * version name; both stay 0 if that name never parses.
     */
    int baseVersionMajor;
    int baseVersionMinor;
    /**
     * True once a picked or cropped bitmap has been written to icon.png, false again after the
     * user confirms the default icon; saved as "custom_icon".
     */
    private boolean customIcon = false;
    private LinearLayout extendLayout;
    private ImageView extendArrow;
    private LinearLayout moreOptionsLayout;
    private ImageView iconView;
    /**
     * Chooses both the source of the initial values (stored record or intent extras) and whether
     * SaveProjectTask updates or inserts.
     */
    private boolean isUpdate;
    private EditText pkgNameInput;
    private PackageNameValidator pkgNameValidator;
    /**
     * Holds a boolean keyed by the storage permission name, set once the user denies that
     * permission without a rationale being offered; onStart reads it.
     */
    private SharedPreferenceUtil permissionHelper;
    /**
     * Project id from the "sc_id" extra; it names the per-project subfolders and the icon path and
     * is the key for ScManager calls.
     */
    private String scId;
    /**
     * Starting version code; the version code dialog's down button never goes below it.
     */
    int minVerCode = 1;
    private Toolbar toolbar;
    private TextView verCodeText;
    private TextView verNameText;
    private EditText wsNameInput;
    private ProjectNameValidator wsNameValidator;
    /**
     * Working values of the version name dialog, reloaded from verNameText each time the dialog
     * opens.
     */
    int versionNameMajor;
    int versionNameMinor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_mode_set);

        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        findViewById(R.id.layout_main_logo).setVisibility(View.GONE);

        // Backed by the preference file named "P23"; only the storage-denial flag is stored
        // through it here.
        this.permissionHelper = new SharedPreferenceUtil(context, "P23");

        getSupportActionBar().setTitle(getString(R.string.title_setting_project));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The id has to be read before the update branch below, which looks the record up by it.
        this.scId = getIntent().getStringExtra("sc_id");
        ((Button) findViewById(R.id.btn_mysc_init_save)).setOnClickListener(this);
        findViewById(R.id.btn_mysc_init_cancel).setOnClickListener(this);
        this.isUpdate = getIntent().getBooleanExtra("is_update", false);
        this.pkgNameInput = (EditText) findViewById(R.id.et_my_sc_pkg_name);
        this.wsNameInput = (EditText) findViewById(R.id.et_my_sc_ws_name);
        this.appNameInput = (EditText) findViewById(R.id.et_my_sc_app_name);
        this.iconView = (ImageView) findViewById(R.id.img_icon);
        this.extendLayout = (LinearLayout) findViewById(R.id.linear_extend);
        this.extendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMoreOptions();
            }
        });
        this.extendArrow = (ImageView) findViewById(R.id.img_extend);
        this.moreOptionsLayout = (LinearLayout) findViewById(R.id.linear_more_options);
        this.verCodeText = (TextView) findViewById(R.id.tv_sc_ver_code);
        this.verNameText = (TextView) findViewById(R.id.tv_sc_ver_name);
        findViewById(R.id.layout_ver_code).setOnClickListener(this);
        findViewById(R.id.layout_ver_name).setOnClickListener(this);
        this.iconView.setOnClickListener(this);
        this.pkgNameValidator = new PackageNameValidator(this.context, (TextInputLayout) findViewById(R.id.ti_my_sc_pkg_name));
        this.wsNameValidator = new ProjectNameValidator(this.context, (TextInputLayout) findViewById(R.id.ti_my_sc_ws_name));
        this.appNameValidator = new AppNameValidator(this.context, (TextInputLayout) findViewById(R.id.ti_my_sc_app_name));
        // Both of these inputs ask the keyboard to start in English mode through private IME
        // options.
        this.wsNameInput.setPrivateImeOptions("defaultInputmode=english;");
        this.pkgNameInput.setPrivateImeOptions("defaultInputmode=english;");
        if (this.isUpdate) {
            HashMap<String, Object> scMap = ScManager.getMySc(this.scId);
            this.pkgNameInput.setText(MapUtil.getString(scMap, "my_sc_pkg_name"));
            this.wsNameInput.setText(MapUtil.getString(scMap, "my_ws_name"));
            this.appNameInput.setText(MapUtil.getString(scMap, "my_app_name"));
            // The stored code must be a decimal integer string, or Integer.valueOf throws and
            // onCreate fails; the same string is also shown as text below.
            minVerCode = Integer.valueOf(MapUtil.getString(scMap, "sc_ver_code"));
            parseVersionName(MapUtil.getString(scMap, "sc_ver_name"));
            this.verCodeText.setText(MapUtil.getString(scMap, "sc_ver_code"));
            this.verNameText.setText(MapUtil.getString(scMap, "sc_ver_name"));
            this.customIcon = MapUtil.getBoolean(scMap, "custom_icon");
            if (this.customIcon) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From Android N on, the icon is loaded through a FileProvider content URI
                    // whose authority is the app package name plus ".provider"; older releases use
                    // a plain file URI for the same file.
                    iconView.setImageURI(FileProvider.getUriForFile(this.context, this.context.getApplicationContext().getPackageName() + ".provider", getIconFile()));
                } else {
                    iconView.setImageURI(Uri.fromFile(getIconFile()));
                }
            }
        } else {
            this.pkgNameInput.setText(getIntent().getStringExtra("my_sc_pkg_name"));
            this.wsNameInput.setText(getIntent().getStringExtra("my_ws_name"));
            this.appNameInput.setText(getIntent().getStringExtra("my_app_name"));
            String versionCode = getIntent().getStringExtra("sc_ver_code");
            String versionName = getIntent().getStringExtra("sc_ver_name");
            // Missing or empty extras fall back to code "1" and name "1.0", so a new project
            // starts with minVerCode 1 and base version 1.0.
            if (versionCode == null || versionCode.isEmpty()) {
                versionCode = "1";
            }
            if (versionName == null || versionName.isEmpty()) {
                versionName = "1.0";
            }
            this.minVerCode = Integer.valueOf(versionCode);
            parseVersionName(versionName);
            this.verCodeText.setText(versionCode);
            this.verNameText.setText(versionName);
            this.customIcon = getIntent().getBooleanExtra("custom_icon", false);
            if (this.customIcon) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    iconView.setImageURI(FileProvider.getUriForFile(this.context, this.context.getApplicationContext().getPackageName() + ".provider", getIconFile()));
                } else {
                    iconView.setImageURI(Uri.fromFile(getIconFile()));
                }
            }
        }
    }

    // The saved version name is the lower bound for the version name dialog.
    private void parseVersionName(String version) {
        // Splits on a literal dot, because split takes a regex. For example, "2.5" gives major 2
        // and minor 5, and in "2.5.1" the third part is ignored. "3" sets major to 3; reading
        // array[1] then throws and the catch keeps minor at its previous value.
        try {
            String[] array = version.split("\\.");
            this.baseVersionMajor = Integer.valueOf(array[0]);
            this.baseVersionMinor = Integer.valueOf(array[1]);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen view hit named after this class is sent on every resume, not just the first.
        mTracker.setScreenName(getClass().getSimpleName().toString());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start. If permission is granted, the project folders are created. If an
        // earlier denial was recorded, only the explanation popup is shown. Otherwise the
        // permission is requested with code 9501, which onRequestPermissionsResult matches.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            createProjectFiles();
        } else if (this.permissionHelper.getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) {
            showPopupExplanation(R.string.desc_pemission_storage);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9501);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 9501:
                // An empty result array means the request was interrupted and counts as a denial.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // When the system still offers a rationale, the explanation is shown and the
                    // activity stays open.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showPopupExplanation(R.string.desc_pemission_storage);
                        return;
                    } else {
                        // Remember the denial so the explanation is shown next time.
                        this.permissionHelper.putObject(Manifest.permission.WRITE_EXTERNAL_STORAGE, Boolean.valueOf(true));
                        finish();
                        return;
                    }
                }
                // Granted: the same directory setup that onStart runs when permission is already
                // held.
                createProjectFiles();
                return;
            default:
                return;
        }
    }

    /**
     * Creates <iconHome>/<scId>, <resourceDir>/<scId> and <imageHome>/<scId>, then an empty
     * icon.png if it is absent. The exists check keeps repeated onStart calls from touching an
     * icon that is already saved. A failure to create the file is only printed.
     */
    private void createProjectFiles() {
        FileUtil fileManager = new FileUtil();
        fileManager.makeDir(Defines.getIconHome() + File.separator + this.scId);
        fileManager.makeDir(Defines.getResourceDir() + File.separator + this.scId);
        fileManager.makeDir(Defines.getImageHome() + File.separator + this.scId);
        File scIconFile = getIconFile();
        if (!scIconFile.exists()) {
            try {
                scIconFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Routes taps from the icon, the two version rows and the save and cancel buttons; any
        // other view id does nothing.
        switch (view.getId()) {
            case R.id.img_icon:
                showIconChooser();
                return;
            case R.id.layout_ver_code:
                showVersionCodeDialog();
                return;
            case R.id.layout_ver_name:
                showVersionNameDialog();
                return;
            case R.id.btn_mysc_init_cancel:
                onBackPressed();
                return;
            case R.id.btn_mysc_init_save:
                // Validation short-circuits: once the package name fails, the workspace and app
                // name validators are not evaluated.
                if (validateInputs()) {
                    HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
                    eventBuilder.setCategory("project");
                    eventBuilder.setAction("custom");
                    eventBuilder.setLabel("save");
                    mTracker.send(eventBuilder.build());
                    new SaveProjectTask(this.context).execute(new Void[0]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * The constructor registers the task with the activity and shows the progress indicator before
     * execute is called. actionTask reads the current inputs, the version TextViews and
     * customIcon. The result is delivered through actionAfterTask on success or actionFailTask on
     * failure.
     */
    class SaveProjectTask extends BaseTaskThread {
        public SaveProjectTask(Context context) {
            super(context);
            CustomModeSetActivity.this.addTask(this);
            CustomModeSetActivity.this.showProgress();
        }

        @Override
        protected void actionTask() {
            // The update path writes the same fields as an insert except the registration time,
            // and it skips project setup.
            if (isUpdate) {
                HashMap<String, Object> projectMap = new HashMap<>();
                projectMap.put("sc_id", scId);
                projectMap.put("my_sc_pkg_name", pkgNameInput.getText().toString());
                projectMap.put("my_ws_name", wsNameInput.getText().toString());
                projectMap.put("my_app_name", appNameInput.getText().toString());
                projectMap.put("custom_icon", customIcon);
                projectMap.put("sc_ver_code", verCodeText.getText().toString());
                projectMap.put("sc_ver_name", verNameText.getText().toString());
                ScManager.updateMySc(scId, projectMap);
                return;
            }
            HashMap<String, Object> projectMap = new HashMap<>();
            // Registration time as a 14-digit yyyyMMddHHmmss string, stored only for new projects.
            String regDate = new DateUtil().getCurrentTime("yyyyMMddHHmmss");
            projectMap.put("sc_id", scId);
            projectMap.put("my_sc_pkg_name", pkgNameInput.getText().toString());
            projectMap.put("my_ws_name", wsNameInput.getText().toString());
            projectMap.put("my_app_name", appNameInput.getText().toString());
            projectMap.put("my_sc_reg_dt", regDate);
            projectMap.put("custom_icon", customIcon);
            projectMap.put("sc_ver_code", verCodeText.getText().toString());
            projectMap.put("sc_ver_name", verNameText.getText().toString());
            ScManager.insertMySc(scId, projectMap);

            // Project setup and the project directory come after the record insert, so the record
            // exists before any later step of this path fails.
            Defines.setupProject(context, scId);
            FileUtil fileUtil = new FileUtil();
            fileUtil.makeDir(Defines.getProjectPath(scId));
        }

        @Override
        protected void actionAfterTask() {
            CustomModeSetActivity.this.dismissProgress();
            // The launching intent is returned unchanged with RESULT_OK, so the caller gets back
            // the same extras it sent.
            CustomModeSetActivity.this.setResult(Activity.RESULT_OK, CustomModeSetActivity.this.getIntent());
            CustomModeSetActivity.this.finish();
        }

        @Override
        protected void actionFailTask() {
            // On failure only the progress indicator is removed; the activity stays open with its
            // inputs, so save can be tapped again.
            CustomModeSetActivity.this.dismissProgress();
        }
    }

    private void showIconChooser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.common_choose));
        // Item indices are 0 for a plain pick, 1 for a pick with crop and 2 for the default icon;
        // the switch below relies on this order.
        builder.setItems(new String[]{
            getString(R.string.title_choose_gallery), 
            getString(R.string.title_choose_gallery_with_crop), 
            getString(R.string.title_choose_gallery_default)}, 
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case 0:
                            pickIconFromGallery();
                            return;
                        case 1:
                            cropIconFromGallery();
                            return;
                        case 2:
                            // Restoring the default asks for confirmation only when a custom icon
                            // is set; otherwise the default is already shown and nothing happens.
                            if (customIcon) {
                                confirmDefaultIcon();
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }
        });
        
        AlertDialog chooserDialog = builder.create();
        chooserDialog.setCanceledOnTouchOutside(true);
        chooserDialog.show();
    }

    private void confirmDefaultIcon() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title_app_icon_default));
        builder.setMessage(getString(R.string.confirm_app_icon_default));
        builder.setNegativeButton(R.string.btn_cancel, null);
        // Buttons are built with null listeners and rewired in onShow, so each one dismisses
        // explicitly.
        builder.setPositiveButton(R.string.common_yes, null);

        final AlertDialog confirmDialog = builder.create();
        confirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                
                confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the view and the flag are reset; icon.png stays on disk, and save
                        // stores custom_icon as false.
                        iconView.setImageResource(R.drawable.android_icon);
                        customIcon = false;
                        confirmDialog.dismiss();
                    }
                });
                confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmDialog.dismiss();
                    }
                });
            }
        });
        
        confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });
        
        confirmDialog.show();
    }

    private String getIconPath() {
        // Resolves to <iconHome>/<scId>/icon.png; the save path and both gallery intents' output
        // URIs point here.
        return Defines.getIconHome() + File.separator + this.scId + File.separator + "icon.png";
    }

    private File getIconFile() {
        return new File(getIconPath());
    }

    private void pickIconFromGallery() {
        Uri photoUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Same content-URI-or-file-URI choice as in onCreate, passed as the "output" extra.
            photoUri = FileProvider.getUriForFile(this.context, this.context.getApplicationContext().getPackageName() + ".provider", getIconFile());
        } else {
            photoUri = Uri.fromFile(getIconFile());
        }
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");
        galleryIntent.putExtra("output", photoUri);
        galleryIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        galleryIntent.putExtra("return-data", true);
        // Request code 207 sends the result to the plain-pick branch of onActivityResult, which
        // reads the returned image URI and scales it itself.
        startActivityForResult(Intent.createChooser(galleryIntent, getString(R.string.common_choose)), 207);
    }

    private void cropIconFromGallery() {
        Uri photoUri;
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoUri = FileProvider.getUriForFile(this.context, this.context.getApplicationContext().getPackageName() + ".provider", getIconFile());
            // These flags grant the receiving app read, write and persistable
            // access to the FileProvider content URI. The file URI used on older releases needs
            // none of them.
            galleryIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            galleryIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            galleryIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        } else {
            photoUri = Uri.fromFile(getIconFile());
        }
        galleryIntent.setType("image/*");
        galleryIntent.putExtra("crop", "true");
        // These extras ask the picker for a square crop scaled to 96 by 96 pixels, returned as a
        // bitmap in the "data" extra.
        galleryIntent.putExtra("aspectX", 1);
        galleryIntent.putExtra("aspectY", 1);
        galleryIntent.putExtra("outputX", 96);
        galleryIntent.putExtra("outputY", 96);
        galleryIntent.putExtra("scale", true);
        galleryIntent.putExtra("output", photoUri);
        galleryIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        galleryIntent.putExtra("return-data", true);
        // Request code 216 sends the result to the crop branch of onActivityResult.
        startActivityForResult(Intent.createChooser(galleryIntent, getString(R.string.common_choose)), 216);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 207:
                // A cancelled pick is ignored, so data is read only after
                // success.
                if (resultCode == RESULT_OK) {
                    Uri imageUri = data.getData();
                    if (imageUri != null) {
                        // The content URI is turned into a file path so the bitmap can be decoded
                        // sampled to 96 by 96 and its EXIF tag can be read from the same file.
                        String galleryPath = UriUtil.getPath(this.context, imageUri);
                        Bitmap resized = BitmapUtil.decodeSampleBitmapFromPath(galleryPath, 96, 96);
                        try {
                            int rotation;
                            // Apply the EXIF orientation of the picked image.
                            switch (new ExifInterface(galleryPath).getAttributeInt(ExifInterface.TAG_ORIENTATION, -1)) {
                                case ExifInterface.ORIENTATION_ROTATE_180:
                                    rotation = 180;
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_90:
                                    rotation = 90;
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_270:
                                    rotation = 270;
                                    break;
                                default:
                                    rotation = 0;
                                    break;
                            }
                            Bitmap rotated = BitmapUtil.getRotate(resized, rotation);
                            this.iconView.setImageBitmap(rotated);
                            // The view is updated before the file is written, so if saveBitmap or
                            // ExifInterface throws, customIcon keeps its previous value even
                            // though a new image may already be shown.
                            saveBitmap(rotated, getIconPath());
                            this.customIcon = true;
                            return;
                        } catch (Exception exif) {
                            exif.printStackTrace();
                            return;
                        }
                    }
                }
                return;
            case 216:
                if (resultCode == RESULT_OK) {
                    // A cancelled crop, or a result with no extras, leaves the icon and customIcon
                    // unchanged.
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // This branch shows the bitmap from the "data" extra, saves it as
                        // icon.png and marks the icon as custom, as the plain pick does.
                        Bitmap cropped = (Bitmap) extras.getParcelable("data");
                        this.iconView.setImageBitmap(cropped);
                        try {
                            if (cropped != null) {
                                saveBitmap(cropped, getIconPath());
                            }
                            this.customIcon = true;
                        } catch (IOException save) {
                            save.printStackTrace();
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Overwrites the file at filePath with a PNG at quality 100. Errors from opening or
     * compressing reach the caller, while an error on close is dropped so it can't hide an earlier
     * one.
     */
    private void saveBitmap(Bitmap bitmap, String filePath) throws IOException {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(new File(filePath));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private boolean validateInputs() {
        // All three validators must pass; evaluation stops at the first failure, in the order
        // package, workspace, app name.
        return this.pkgNameValidator.isValid() && this.wsNameValidator.isValid() && this.appNameValidator.isValid();
    }

    private void toggleMoreOptions() {
        // The arrow points up while the extra options are shown and down while they are gone.
        if (this.moreOptionsLayout.getVisibility() == View.GONE) {
            this.moreOptionsLayout.setVisibility(View.VISIBLE);
            this.extendArrow.setImageResource(R.drawable.ic_arrow_drop_up_grey600_24dp);
            return;
        }
        this.moreOptionsLayout.setVisibility(View.GONE);
        this.extendArrow.setImageResource(R.drawable.ic_arrow_drop_down_grey600_24dp);
    }

    private void showVersionCodeDialog() {
        View dialogView = LayoutUtil.inflate(this.context, R.layout.property_popup_version_code);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setTitle(getString(R.string.title_ver_code));
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.setPositiveButton(R.string.common_save, null);

        final TextView versionCodeText = (TextView) dialogView.findViewById(R.id.tv_version);
        ImageView upButton = (ImageView) dialogView.findViewById(R.id.img_up);
        ImageView downButton = (ImageView) dialogView.findViewById(R.id.img_down);
        // The dialog starts from the value currently shown on screen, not from the stored record,
        // so earlier edits from this session carry over.
        versionCodeText.setText(this.verCodeText.getText().toString());

        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int code = Integer.parseInt(versionCodeText.getText().toString());
                // There is no upper bound; at Integer.MAX_VALUE the sum wraps to a negative value.
                versionCodeText.setText(String.valueOf(code + 1));
            }
        });

        // The version code can't go below the one the project started with.
        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int code = Integer.parseInt(versionCodeText.getText().toString());
                // For example, with minVerCode 3 and the dialog showing 4, one tap gives 3 and a
                // second tap leaves 3.
                if (code > minVerCode) {
                    versionCodeText.setText(String.valueOf(code - 1));
                }
            }
        });

        final AlertDialog verCodeDialog = builder.create();
        // As in confirmDefaultIcon, the buttons are rewired after the dialog is shown. Save copies
        // the dialog value into verCodeText; cancel leaves verCodeText as it was.
        verCodeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                verCodeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        verCodeText.setText(versionCodeText.getText().toString());
                        verCodeDialog.dismiss();
                    }
                });
                
                verCodeDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        verCodeDialog.dismiss();
                    }
                });
            }
        });
        
        verCodeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });
        
        verCodeDialog.show();
    }

    private void showVersionNameDialog() {
        // The shown name must have the form major.minor with integer parts, or the parsing here
        // throws before the dialog opens. Reloading both fields on every open drops values from a
        // dialog that was cancelled.
        String[] versionParts = this.verNameText.getText().toString().split("\\.");
        this.versionNameMajor = Integer.valueOf(versionParts[0]);
        this.versionNameMinor = Integer.valueOf(versionParts[1]);

        View dialogView = LayoutUtil.inflate(this.context, R.layout.property_popup_version_name);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setTitle(getString(R.string.title_ver_name));
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.setPositiveButton(R.string.common_save, null);

        final TextView majorVersionText = (TextView) dialogView.findViewById(R.id.tv_version1);
        ImageView majorUpButton = (ImageView) dialogView.findViewById(R.id.img_up1);
        ImageView majorDownButton = (ImageView) dialogView.findViewById(R.id.img_down1);
        final TextView minorVersionText = (TextView) dialogView.findViewById(R.id.tv_version2);
        ImageView minorUpButton = (ImageView) dialogView.findViewById(R.id.img_up2);
        ImageView minorDownButton = (ImageView) dialogView.findViewById(R.id.img_down2);

        majorVersionText.setText(String.valueOf(this.versionNameMajor));

        majorUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The major and minor up buttons have no upper limit.
                versionNameMajor++;
                majorVersionText.setText(String.valueOf(versionNameMajor));
            }
        });

        majorDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Major goes down only while it is above the base major and above 0. Afterwards,
                // minor is reset to the base minor if major now equals the base or minor is at or
                // below the base minor. With base 1.3: 2.5 becomes 1.3, and 3.1 becomes 2.3.
                if (versionNameMajor > baseVersionMajor && versionNameMajor > 0) {
                    versionNameMajor--;
                    majorVersionText.setText(String.valueOf(versionNameMajor));
                }
                if (versionNameMajor == baseVersionMajor || versionNameMinor <= baseVersionMinor) {
                    minorVersionText.setText(String.valueOf(baseVersionMinor));
                    versionNameMinor = baseVersionMinor;
                }
            }
        });

        minorVersionText.setText(String.valueOf(this.versionNameMinor));

        minorUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                versionNameMinor++;
                minorVersionText.setText(String.valueOf(versionNameMinor));
            }
        });

        minorDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Minor may go down only while the version stays above the base. With base 1.3,
                // 2.0 stays 2.0 because of the floor at 0, and 1.3 does not change.
                if (versionNameMinor > baseVersionMinor || versionNameMajor > baseVersionMajor) {
                    minorVersionText.setText(versionNameMinor > 0 ? String.valueOf(versionNameMinor - 1) : "0");
                    versionNameMinor = Math.max(versionNameMinor - 1, 0);
                }
            }
        });

        final AlertDialog verNameDialog = builder.create();
        verNameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                verNameDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Save writes "major.minor" from the working fields, so it keeps exactly
                        // what the dialog last showed.
                        verNameText.setText(String.valueOf(versionNameMajor) + "." + String.valueOf(versionNameMinor));
                        verNameDialog.dismiss();
                    }
                });
                verNameDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        verNameDialog.dismiss();
                    }
                });
            }
        });
        verNameDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });
        
        verNameDialog.show();
    }
}
