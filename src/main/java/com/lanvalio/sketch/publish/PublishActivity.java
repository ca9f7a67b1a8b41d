/*
 * Runs a seven-page wizard that publishes a project's APK and store details through the Android
 * Publisher API: choose a project, choose whether to upload an APK, edit the store listing, edit
 * images, set the release track, upload the APK, then preview and commit. currentStep is the page
 * index. goNextStep and onBackPressed move it, and showStep rebuilds the page from values the
 * activity has copied into its fields. loadProject must run first: it reads the project's data and
 * starts CreateEditTask, which opens one edit with the service-account JSON and fills edits,
 * editId and defaultLanguage for every later page. Background tasks compile the project, build and
 * sign a release APK with a keystore fetched from or uploaded to a server, and commit the edit.
 * Google JSON errors are shown in a separate dialog activity, and its "reason" result decides
 * whether the wizard finishes, steps back or moves on.
 */
package com.lanvalio.sketch.publish;

import app.core.util.BuildOutOfMemoryException;
import app.core.util.PasswordEncryptor;
import app.core.util.ApkBuilder;
import app.core.util.KeyGenerator;
import app.core.util.UriUtil;
import app.core.util.ContextAsyncTask;
import app.core.util.ImagesStepLayout;
import app.core.util.PreviewStepLayout;
import app.core.util.DialogBuilder;
import app.core.util.ToastHelper;
import app.core.util.ReleaseTrackStepLayout;
import app.core.util.ErrorDialogListener;
import app.core.util.ProjectCleaner;
import app.core.util.AuthorizationErrorListener;
import app.core.util.InvalidJsonListener;
import app.core.util.StoreListingStepLayout;
import app.core.util.ProjectNotLinkedListener;
import app.core.util.CompileErrorListener;
import app.core.util.ProjectDataWriter;
import app.core.util.ProjectIconWriter;
import app.core.util.UiDismissRunnable;
import app.core.util.RsaEncryptor;
import app.core.util.ProjectFileManager;
import app.core.util.ApkUploadStepLayout;
import app.core.util.AppConstants;
import app.core.util.StringResolver;
import app.core.util.ProjectBuildManager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.define.Defines;
import com.lanvalio.sketch.define.ScDefine;
import com.lanvalio.sketch.exp.SketchBuildException;
import com.lanvalio.sketch.exp.SketchCompileException;
import com.lanvalio.sketch.lib.base.BaseSession;
import com.lanvalio.sketch.lib.utils.DateUtil;
import com.lanvalio.sketch.lib.utils.FileUtil;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.lib.utils.SysUtil;
import com.lanvalio.sketch.manager.ScManager;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.lanvalio.sketch.publish.account.PublishAccountSettingActivity;
import com.lanvalio.sketch.publish.publishsteps.PublishCheckUploadApk;
import com.lanvalio.sketch.publish.publishsteps.PublishCompleteActivity;
import com.lanvalio.sketch.publish.publishsteps.PublishSelectProject;
import com.google.android.gms.analytics.HitBuilders;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.androidpublisher.AndroidPublisher;
import com.google.api.services.androidpublisher.model.AppDetails;
import com.google.api.services.androidpublisher.model.AppEdit;
import com.google.api.services.androidpublisher.model.LocalizedText;
import com.google.api.services.androidpublisher.model.Track;
import com.google.api.services.androidpublisher.model.TrackRelease;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is the click listener for the back image, the prev and next texts and the try-again
 * button; onCreate registers it on each of them.
 */
public class PublishActivity extends BaseAppCompatActivity implements View.OnClickListener {
    /**
     * Page index from 0 to 6, used to index stepNameIds and stepDescIds. Page 6 is the preview,
     * which has no numbered step title and labels the next button as publish.
     */
    protected int currentStep = 0;
    /**
     * Stays null until loadProject runs. setVersionCode replaces it, so the builder always holds
     * the project data as last saved.
     */
    protected ProjectBuildManager projectBuilder = null;
    /**
     * Stays -1 until loadProject reads it from the project data.
     */
    protected int sketchwareVersion = -1;
    /**
     * Comes from the launching intent's "sc_id" extra and may be null there. In that case it is
     * set later, when a project-chooser result arrives under request code 701.
     */
    private String scId;
    private String packageName;
    private String appName;

    private String defaultLanguage;
    /**
     * Id of the single edit opened by CreateEditTask. Every page works inside this edit, and
     * CommitReleaseTask commits it, so changes made on separate pages go live together.
     */
    private String editId;
    /**
     * Edits resource of the publisher built in CreateEditTask. It is handed to every step layout
     * together with editId.
     */
    private AndroidPublisher.Edits edits;
    /**
     * Starts from the project builder's version code string in loadProject. setVersionCode
     * overwrites it, and it is passed to the release-track page.
     */
    private int versionCode;

    /**
     * Set only through setReleaseTrack. Page 6 reads its release notes and CommitReleaseTask sends
     * it, so it must be non-null before page 6 is shown.
     */
    private TrackRelease releaseTrack;
    /**
     * Holds the path of the last signed release APK, set by ReleaseBuildTask. A rebuilt upload
     * page receives it again.
     */
    private String apkPath;
    /**
     * Copied from the images page when leaving page 3, then passed to the APK upload page.
     */
    private String iconUrl;
    /**
     * One name and one description per page, both indexed by currentStep. showStep uses entry 6 of
     * neither, because page 6 gets the generic preview title.
     */
    private int[] stepNameIds = new int[]{
            R.string.publish_select_project_step_name,
            R.string.publish_check_upload_apk_step_name,
            R.string.publish_store_listing_step_name,
            R.string.publish_images_step_name,
            R.string.publish_release_track_step_name,
            R.string.publish_upload_apk_step_name,
            R.string.publish_preview_step_name};
    private int[] stepDescIds = new int[]{
            R.string.publish_select_project_step_desc,
            R.string.publish_check_upload_apk_step_desc,
            R.string.publish_store_listing_step_desc,
            R.string.publish_images_step_desc,
            R.string.publish_release_track_step_desc,
            R.string.publish_upload_apk_step_desc,
            R.string.publish_preview_step_desc};
    /**
     * Radio choice on page 1, saved when leaving the page in either direction so the rebuilt page
     * can restore it. -1 means nothing is selected yet.
     */
    private int uploadApkCheckedId = -1;
    /**
     * Same idea as uploadApkCheckedId, but for the choice on page 5.
     */
    private int apkChoiceCheckedId = -1;
    /**
     * Copied from the upload page when leaving page 5 forward. It is passed to the release-track
     * page and to the completion screen.
     */
    private boolean apkUploaded = false;
    /**
     * Copied from checkUploadApkStep.uploadApk. When true, leaving page 4 goes to page 5. When
     * false, page 5 is skipped: 4 goes to 6, and back from 6 returns to 4.
     */
    private boolean skipApkUpload = false;

    private TextView toolbarTitle;
    private TextView prevButton;
    private TextView nextButton;
    private ImageView backButton;

    private LinearLayout containerLayout;
    private ImageView stepGuideImage;
    private TextView stepTitle;
    private TextView stepDesc;
    private LinearLayout stepGuideLayout;
    private LinearLayout previewGuideLayout;
    private PreviewStepLayout previewStep;
    private LinearLayout chooseProjectLayout;
    private TextView chooseProjectTitle;
    private TextView chooseProjectDesc;
    private LinearLayout noConnectionLayout;
    private TextView previewTitle;
    private TextView previewDesc;
    private Button tryAgainButton;

    private PublishSelectProject selectProjectStep;
    private PublishCheckUploadApk checkUploadApkStep;
    private StoreListingStepLayout storeListingStep;
    private ImagesStepLayout imagesStep;
    private ReleaseTrackStepLayout releaseTrackStep;
    private ApkUploadStepLayout uploadApkStep;

    /**
     * Routes results by request code. For codes 701 to 706, a result that is not RESULT_OK or has
     * a null intent is ignored. Code 707 checks only the result code.
     */
    @Override // AppCompatActivity, android.app.Activity
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 701:
                // 701 returns the chosen project's id in "sc_id", which starts loading that
                // project and opening an edit.
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    loadProject(intent.getStringExtra("sc_id"));
                    return;
                }
                return;
            case 703:
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    // 703 and 704 pass the picked image's intent to the images page, first as the
                    // new icon, then as a new screenshot.
                    imagesStep.setNewIcon(intent);
                    return;
                }
                return;
            case 704:
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    imagesStep.setNewScreenShot(intent);
                    return;
                }
                return;
            case 705:
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    // 705 turns the picked file's content URI into a file path for the upload
                    // page.
                    uploadApkStep.setApkPath(UriUtil.getPath(getApplicationContext(), intent.getData()));
                }
                return;
            case 706:
                // 706 is the request code used by openGoogleErrorDialog. "reason" holds the first
                // error reason from the Google JSON error, and without it nothing happens.
                if (resultCode == Activity.RESULT_OK && intent != null && intent.hasExtra("reason")) {
                    // A version conflict or a missing version code ends the whole wizard.
                    if (intent.getStringExtra("reason").equals("apkUpgradeVersionConflict")
                            || intent.getStringExtra("reason").equals("apkVersionCodeNotFound")) {
                        finish();
                        return;
                    } else if (intent.getStringExtra("reason").equals("apkSignedWithDifferentCertificate")) {
                        // An APK signed with a different certificate is handed to the upload page
                        // to deal with, and the wizard stays on the current page.
                        uploadApkStep.handleCertificateMismatch();
                        return;
                    } else if (intent.getStringExtra("reason").equals("projectNotLinked")) {
                        showProjectNotLinkedDialog();
                        return;
                    } else if (intent.getStringExtra("reason").equals("editDeleted")
                            || intent.getStringExtra("reason").equals("editAlreadyCommitted")) {
                        finish();
                        return;
                    } else if (intent.getStringExtra("reason").equals("applicationNotFound")) {
                        // applicationNotFound opens the final-step screen for this project, and
                        // that method also closes this activity.
                        openFinalStepActivity();
                        return;
                    }
                    // Any other reason steps back one page exactly as the back button does,
                    // including its network check.
                    this.onBackPressed();
                }
                return;
            case 707:
                // 707 is the completion screen's result. A success is passed on to this activity's
                // caller before closing.
                if (resultCode == Activity.RESULT_OK) {
                    this.setResult(Activity.RESULT_OK);
                    this.finish();
                }
        }
    }

    @Override
    public void onBackPressed() {
        // From page 0 the wizard closes. Moving back from any other page needs a network, because
        // the rebuilt page may call the API; without one the no-connection view is shown instead.
        if (currentStep == 0) {
            finish();
        } else if (SysUtil.isNetworkAvailable(getApplicationContext())) {
            switch (this.currentStep) {
                case 1:
                    // The page 1 choice is saved before showStep discards that view.
                    uploadApkCheckedId = checkUploadApkStep.getCheckedUploadApkRadioBtnId();
                    showStep(--currentStep);
                    break;
                case 2:
                case 3:
                case 4:
                    --currentStep;
                    showStep(currentStep);
                    break;
                case 5:
                    // The page 5 choice is saved before the view is discarded.
                    apkChoiceCheckedId = uploadApkStep.getCheckedBtnId();
                    showStep(--currentStep);
                    break;
                case 6:
                    // Mirrors goNextStep for page 4. If page 5 was skipped (skipApkUpload false),
                    // back from 6 lands on 4; otherwise it lands on 5.
                    --currentStep;
                    if (!skipApkUpload)
                        --currentStep;
                    showStep(currentStep);
                default:
                    break;
            }
        } else {
            showNoConnection();
        }
    }

    @Override
    public void onClick(View view) {
        // The back image and the prev text share one handler, so both follow the same step-back
        // rules.
        switch (view.getId()) {
            case R.id.img_backbtn:
            case R.id.tv_prevbtn:
                onBackPressed();
                break;

            case R.id.try_again_btn:
                // Try again rebuilds the current page without moving, which also hides the
                // no-connection view. Without a network it only shows a toast.
                if (SysUtil.isNetworkAvailable(getApplicationContext())) {
                    showStep(currentStep);
                    return;
                } else {
                    ToastHelper.makeText(getApplicationContext(), StringResolver.getInstance().getString(getApplicationContext(), R.string.common_message_check_network), Toast.LENGTH_SHORT).show();
                    return;
                }

            case R.id.tv_nextbtn:
                // Next is delegated to onNextButtonClicked. The following default case does
                // nothing.
                onNextButtonClicked();

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() does not return from onCreate, so the view setup below still runs.
        if (!checkRequirements()) {
            finish();
        }

        setContentView(R.layout.publish);

        prevButton = findViewById(R.id.tv_prevbtn);
        prevButton.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_prev));
        prevButton.setOnClickListener(this);
        toolbarTitle = findViewById(R.id.tv_toptitle);
        nextButton = findViewById(R.id.tv_nextbtn);
        nextButton.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_next));
        nextButton.setOnClickListener(this);

        backButton = findViewById(R.id.img_backbtn);
        backButton.setOnClickListener(this);

        Intent intent = getIntent();
        // May be null. Page 0 then shows the project chooser and waits for a 701 result.
        this.scId = intent.getStringExtra("sc_id");

        chooseProjectLayout = findViewById(R.id.ll_choose_project);
        chooseProjectTitle = findViewById(R.id.tv_choose_project);
        chooseProjectDesc = findViewById(R.id.tv_choose_project_desc);
        chooseProjectTitle.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.publish_title_choose_project));
        chooseProjectDesc.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.publish_desc_choose_project));
        stepTitle = findViewById(R.id.tv_step_title);
        stepDesc = findViewById(R.id.tv_step_desc);
        previewTitle = findViewById(R.id.tv_preview_title);
        previewTitle.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.publish_preview_step_name));
        previewDesc = findViewById(R.id.tv_preview_desc);
        previewDesc.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.publish_preview_step_desc));
        stepGuideImage = findViewById(R.id.img_step_guide);
        containerLayout = findViewById(R.id.layout_container);
        stepGuideLayout = findViewById(R.id.layout_step_guide);
        previewGuideLayout = findViewById(R.id.layout_preview_guide);
        noConnectionLayout = findViewById(R.id.no_connection);

        ((TextView) findViewById(R.id.tv_check_network)).setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_message_check_network));
        tryAgainButton = findViewById(R.id.try_again_btn);
        tryAgainButton.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_try_again));
        tryAgainButton.setOnClickListener(this);

        // Always starts on page 0. With a known scId, this loads the project and opens an edit at
        // once.
        showStep(currentStep);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The requirement check and the service-account file check repeat on every resume, so
        // coming back from another screen checks again.
        if (!checkRequirements()) {
            finish();
        }
        // The service-account JSON must exist at this fixed name in the publish directory.
        // CreateEditTask reads the same path.
        String jsonPath = Defines.getPublishDir() + File.separator + "service_account.json";
        if (!new FileUtil().exists(jsonPath)) {
            showInvalidJsonDialog();
        }

        // Reports a screen view to the base class's analytics tracker each time the activity
        // resumes.
        mTracker.setScreenName(PublishActivity.class.getSimpleName().toString());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Reports the flag copied from the upload page when page 5 was last left forward.
     */
    public boolean isApkUploaded() {
        return apkUploaded;
    }

    /**
     * Advances one page, first copying whatever the current view holds into fields, because
     * showStep discards that view. Trace for page 4 with skipApkUpload false: currentStep becomes
     * 5, then 6, and the preview is shown. On page 6 it commits instead of moving.
     */
    public void goNextStep() {
        if (SysUtil.isNetworkAvailable(getApplicationContext())) {
            switch (currentStep) {
                case 0:
                case 2:
                    showStep(++currentStep);
                    break;
                case 1:
                    skipApkUpload = checkUploadApkStep.uploadApk;
                    uploadApkCheckedId = checkUploadApkStep.getCheckedUploadApkRadioBtnId();
                    showStep(++currentStep);
                    break;
                case 3:
                    iconUrl = imagesStep.getIconUrl();
                    showStep(++currentStep);
                    break;
                case 4:
                    ++currentStep;
                    if (!skipApkUpload)
                        ++currentStep;
                    showStep(currentStep);
                    break;
                case 5:
                    apkChoiceCheckedId = uploadApkStep.getCheckedBtnId();
                    apkUploaded = uploadApkStep.apkUploaded;
                    showStep(++currentStep);
                    break;
                case 6:
                    // Page 6 does not advance. CommitReleaseTask pushes the release and opens the
                    // completion screen when it succeeds.
                    new CommitReleaseTask().execute();
                default:
                    break;
            }
        } else {
            showNoConnection();
        }
    }

    /**
     * Pages 0, 3 and 6 advance directly. Pages 1, 2, 4 and 5 hand the click to their layout's
     * confirm or submit method, and this method does not advance for them.
     */
    private void onNextButtonClicked() {
        if (SysUtil.isNetworkAvailable(getApplicationContext())) {
            switch (currentStep) {
                case 0:
                case 3:
                case 6:
                    goNextStep();
                    break;
                case 1:
                    checkUploadApkStep.confirm();
                    break;
                case 2:
                    storeListingStep.submit();
                    break;
                case 4:
                    releaseTrackStep.submit();
                    break;
                case 5:
                    uploadApkStep.submit();
                    break;
                default:
                    break;
            }
        } else {
            showNoConnection();
        }
    }

    /**
     * Compiles the project up to Java compilation. On success, BuildTask calls goNextStep.
     */
    public void startBuildTask() {
        new BuildTask(getApplicationContext()).execute();
    }

    /**
     * Shown by CreateEditTask when the token request fails. The OK button is handled by
     * AuthorizationErrorListener.
     */
    private void showAuthorizationDialog() {
        DialogBuilder dialog = new DialogBuilder(this);
        dialog.setDialogTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.publish_title_dialog_authorization_error));
        dialog.setDialogImage(R.drawable.break_warning_96_red);
        dialog.setDialogMessage(StringResolver.getInstance().getString(getApplicationContext(), R.string.publish_message_dialog_authorization_error));
        dialog.setPositiveButton(StringResolver.getInstance().getString(this, R.string.common_word_ok), new AuthorizationErrorListener(this, dialog));

        dialog.show();
    }

    /**
     * Shown by BuildTask.onBuildFailed. The build's own message is not shown here.
     */
    private void showCompileErrorDialog() {
        DialogBuilder dialog = new DialogBuilder(this);
        dialog.setDialogTitle(StringResolver.getInstance().getString(this, R.string.publish_title_dialog_compile_apk_failed));
        dialog.setDialogImage(R.drawable.break_warning_96_red);
        dialog.setDialogMessage(StringResolver.getInstance().getString(this, R.string.publish_message_dialog_compile_apk_failed));
        dialog.setPositiveButton(StringResolver.getInstance().getString(this, R.string.common_word_ok), new CompileErrorListener(this, dialog));

        dialog.show();
    }

    /**
     * Shown when the service-account file is missing on resume, and by CreateEditTask for errors
     * that are neither Google JSON nor token errors.
     */
    private void showInvalidJsonDialog() {
        DialogBuilder dialog = new DialogBuilder(this);
        dialog.setDialogTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.publish_title_dialog_invalid_json));
        dialog.setDialogImage(R.drawable.break_warning_96_red);
        dialog.setDialogMessage(StringResolver.getInstance().getString(getApplicationContext(), R.string.publish_message_dialog_invalid_json));
        dialog.setPositiveButton(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_ok), new InvalidJsonListener(this, dialog));

        dialog.show();
    }

    /**
     * Only swaps visibility. The try-again button or the next successful showStep makes the
     * container visible again.
     */
    public void showNoConnection() {
        noConnectionLayout.setVisibility(View.VISIBLE);
        containerLayout.setVisibility(View.GONE);
    }

    /**
     * Shown when the Google error reason is projectNotLinked.
     */
    private void showProjectNotLinkedDialog() {
        DialogBuilder dialog = new DialogBuilder(this);
        dialog.setDialogTitle(StringResolver.getInstance().getString(this, R.string.publish_title_dialog_project_not_linked));
        dialog.setDialogImage(R.drawable.break_warning_96_red);
        dialog.setDialogMessage(StringResolver.getInstance().getString(this, R.string.publish_message_dialog_project_not_linked));
        dialog.setPositiveButton(StringResolver.getInstance().getString(this, R.string.common_word_ok), new ProjectNotLinkedListener(this, dialog));

        dialog.show();
    }

    /**
     * Builds and signs a release APK. On success its path goes to uploadApkStep, so page 5 must
     * already have been shown.
     */
    public void startReleaseBuildTask() {
        new ReleaseBuildTask(getApplicationContext()).execute();
    }

    /**
     * Opens the final-step screen for the current project and closes this wizard.
     */
    private void openFinalStepActivity() {
        Intent intent = new Intent(getApplicationContext(), OneFinalStepActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("sc_id", scId);
        startActivity(intent);
        finish();
    }

    /**
     * Opens account settings with "isNewSetting" set to true and closes this wizard.
     */
    public void openAccountSettingActivity() {
        Intent intent = new Intent(getApplicationContext(), PublishAccountSettingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("isNewSetting", true);
        startActivity(intent);
        finish();
    }

    /**
     * Lets step layouts relabel the shared next button. Pages 3, 4 and 6 set its text again when
     * shown.
     */
    public void setNextButtonText(String name) {
        nextButton.setText(name);
    }

    /**
     * Saves the new version code as a string under "sc_ver_code" in the stored project data;
     * setVersionCode(12), for example, stores "12". The build manager is then recreated from
     * freshly read data, so later builds use the new code.
     */
    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
        HashMap<String, Object> projectData = ScManager.getMySc(this.scId);
        projectData.put("sc_ver_code", String.valueOf(versionCode));
        ScManager.updateMySc(this.scId, projectData);
        projectBuilder = new ProjectBuildManager(getApplicationContext(),
                Defines.getMyScWorkSpaceHome(scId),
                ScManager.getMySc(scId));
    }

    /**
     * Every call throws away the old step view and builds a new one. Only values copied into
     * fields (checked ids, iconUrl, apkPath, flags) survive a page change.
     */
    private void showStep(int step) {
        // Pages 0 to 5 show a numbered title with step + 1, so page 2 appears as step 3. Page 6
        // shows the generic preview title and keeps the previous step name and description.
        if (step != 6) {
            toolbarTitle.setText(StringResolver.getInstance().getFormattedString(getApplicationContext(), R.string.common_word_step, step + 1));
            stepTitle.setText(StringResolver.getInstance().getString(getApplicationContext(), stepNameIds[step]));
            stepDesc.setText(StringResolver.getInstance().getString(getApplicationContext(), stepDescIds[step]));
        } else {
            toolbarTitle.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_preview));
        }

        // Also hides the no-connection view, which is how try again and a successful move clear an
        // earlier network error.
        containerLayout.removeAllViews();
        containerLayout.setVisibility(View.VISIBLE);
        noConnectionLayout.setVisibility(View.GONE);
        switch (step) {
            case 0:
                selectProjectStep = new PublishSelectProject(this);

                backButton.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.GONE);

                // With a known project, loading starts at once. Without one, the chooser is shown
                // and next stays invisible until CreateEditTask succeeds.
                if (scId != null) {
                    loadProject(scId);
                } else {
                    chooseProjectLayout.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.INVISIBLE);
                    selectProjectStep.setVisibilityLayoutSelectProject(View.VISIBLE);
                }

                containerLayout.addView(selectProjectStep);
                break;
            case 1:
                stepGuideImage.setImageResource(R.drawable.check_upload_apk_48dp);

                backButton.setVisibility(View.GONE);
                prevButton.setVisibility(View.VISIBLE);

                checkUploadApkStep = new PublishCheckUploadApk(this, uploadApkCheckedId);
                containerLayout.addView(checkUploadApkStep);
                break;
            case 2:
                stepGuideImage.setImageResource(R.drawable.upload_step_2);

                backButton.setVisibility(View.GONE);
                prevButton.setVisibility(View.VISIBLE);

                // Pages 2 to 6 all receive the same editId and edits, so their changes build up in
                // the one edit.
                storeListingStep = new StoreListingStepLayout(this, defaultLanguage, packageName, editId, edits);
                containerLayout.addView(storeListingStep);
                break;
            case 3:
                stepGuideImage.setImageResource(R.drawable.ic_rgb_circle_48dp);

                // Page 6 renames the next button to publish, so pages 3 and 4 set it back when
                // shown.
                nextButton.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_next));

                imagesStep = new ImagesStepLayout(this, scId, defaultLanguage, packageName, editId, edits);
                containerLayout.addView(imagesStep);
                break;
            case 4:
                stepGuideImage.setImageResource(R.drawable.ic_track_48dp);

                nextButton.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_next));

                // Page 6 swaps in the preview guide, and page 4 swaps the step guide back in when
                // returning from it.
                stepGuideLayout.setVisibility(View.VISIBLE);
                previewGuideLayout.setVisibility(View.GONE);

                releaseTrackStep = new ReleaseTrackStepLayout(this, releaseTrack, skipApkUpload, apkUploaded, defaultLanguage, packageName, versionCode, editId, edits);
                containerLayout.addView(releaseTrackStep);
                break;
            case 5:
                stepGuideImage.setImageResource(R.drawable.ic_apk_color_48dp);

                uploadApkStep = new ApkUploadStepLayout(this, apkPath, apkChoiceCheckedId, apkUploaded, packageName, iconUrl, editId, edits);
                containerLayout.addView(uploadApkStep);
                break;
            case 6:
                nextButton.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.publish_publish_button_name));

                stepGuideLayout.setVisibility(View.GONE);
                previewGuideLayout.setVisibility(View.VISIBLE);

                // Picks the first release note whose language equals defaultLanguage. For example,
                // notes in "en-US" and "de-DE" with default "de-DE" give the German text. It stays
                // null when there are no notes or none match.
                String currentRelNotes = null;
                List<LocalizedText> localizedTextList = releaseTrack.getReleaseNotes();
                if (localizedTextList != null) {
                    for (LocalizedText localizedText : localizedTextList) {
                        if (localizedText.getLanguage().equals(defaultLanguage)) {
                            currentRelNotes = localizedText.getText();
                            break;
                        }
                    }
                }

                previewStep = new PreviewStepLayout(this, defaultLanguage, packageName, currentRelNotes, editId, edits);
                containerLayout.addView(previewStep);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the given message under a generic error title. The OK button is handled by
     * ErrorDialogListener.
     */
    private void showErrorDialog(String message) {
        DialogBuilder dialog = new DialogBuilder(this);
        dialog.setDialogImage(R.drawable.break_warning_96_red);
        dialog.setDialogTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_error_an_error_occurred));
        dialog.setDialogMessage(message);
        dialog.setPositiveButton(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_ok), new ErrorDialogListener(this, dialog));

        dialog.show();
    }

    /**
     * Parses the service-account JSON into a credential limited to the Android Publisher scope.
     * Try-with-resources closes the file stream even when parsing throws.
     */
    private Credential createCredentialFromFile(String accountFilePath) throws IOException {
        File file = new File(accountFilePath);
        try (FileInputStream accountFileStream = new FileInputStream(file)) {
            return GoogleCredential.fromStream(accountFileStream).createScoped(Collections.singleton("https://www.googleapis.com/auth/androidpublisher"));
        }
    }

    /**
     * Needs a network, because it ends by starting CreateEditTask. Project name, package and
     * version fields are set from the stored project map before the edit is opened.
     */
    public void loadProject(String scId) {
        if (SysUtil.isNetworkAvailable(getApplicationContext())) {
            HashMap<String, Object> projectData = ScManager.getMySc(scId);
            this.scId = scId;
            this.appName = MapUtil.getString(projectData, "my_app_name");
            this.packageName = MapUtil.getString(projectData, "my_sc_pkg_name");
            this.sketchwareVersion = MapUtil.getInt(projectData, "sketchware_ver");
            // Calls load on a fresh ProjectDataWriter for this project before the build manager is
            // created.
            new ProjectDataWriter(scId).load(getApplicationContext());
            projectBuilder = new ProjectBuildManager(getApplicationContext(),
                    Defines.getMyScWorkSpaceHome(scId),
                    projectData);
            // The builder's version code is a string. A non-numeric value makes parseInt throw
            // NumberFormatException here.
            this.versionCode = Integer.parseInt(projectBuilder.versionCode);

            new CreateEditTask().execute();
        } else {
            showNoConnection();
        }
    }

    /**
     * Packs the error details into extras for the dialog activity, whose result returns under
     * request code 706. When getDetails() is null, only title and full_json are sent, so
     * onActivityResult finds no "reason" and does nothing.
     */
    public void openGoogleErrorDialog(GoogleJsonResponseException exception, String title) {
        Intent intent = new Intent(this, GooglePublishExceptionDialogActivity.class);
        intent.putExtra("title", title);
        GoogleJsonError error = exception.getDetails();
        if (error != null) {
            if (error.getErrors() != null) {
                // Only the first error's reason is sent. Its value drives the branching in
                // onActivityResult.
                intent.putExtra("reason", error.getErrors().get(0).getReason());
            }
            intent.putExtra("code", error.getCode());
            intent.putExtra("msg", error.getMessage());
        }
        intent.putExtra("full_json", exception.getMessage());
        startActivityForResult(intent, 706);
    }

    /**
     * Called from outside this class, since no code here calls it. It must run before page 6 or
     * the commit, which both read the release.
     */
    public void setReleaseTrack(TrackRelease trackRelease) {
        this.releaseTrack = trackRelease;
    }

    /**
     * Opens the completion screen with the track, version code, date and upload flag. Its result
     * returns under request code 707.
     */
    private void openCompleteActivity(String track, String versionCode, String publishedDate) {
        Intent intent = new Intent(getApplicationContext(), PublishCompleteActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("sc_id", scId);
        intent.putExtra("track", track);
        intent.putExtra("version_code", versionCode);
        intent.putExtra("published_dt", publishedDate);
        intent.putExtra("isApkUploaded", apkUploaded);
        startActivityForResult(intent, 707);
    }

    /**
     * Checks the project by preparing it, running aapt and compiling Java, with no dex, packaging
     * or signing. It shares projectBuilder with the activity. Cancelling is cooperative: onCancel
     * sets a flag that doBuild checks between stages, so a stage already running always finishes
     * first.
     */
    public class BuildTask extends ContextAsyncTask implements DialogInterface.OnCancelListener {
        private ProjectCleaner dataCleaner = new ProjectCleaner(scId);
        private ProjectDataWriter resourceWriter = new ProjectDataWriter(scId);
        private ProjectIconWriter iconWriter = new ProjectIconWriter(scId);
        private ProjectFileManager fileManager;
        private boolean cancelRequested = false;

        /**
         * Registers this task as the activity's progress task and cancel listener, and clears any
         * cancel mark left on loadingDialog so a new cancel is accepted.
         */
        public BuildTask(Context context) {
            super(context);
            String savePath = Defines.getSaveDir() + File.separator + scId;
            String libPath = Defines.getLibDir() + File.separator + scId;
            String layoutPath = Defines.getLayoutDir() + File.separator + scId;
            fileManager = new ProjectFileManager(scId,
                    savePath,
                    libPath,
                    layoutPath);
            PublishActivity.this.setProgressTask(this);
            PublishActivity.this.setCancelListener(this);
            loadingDialog.setCanceled(false);
        }

        @Override
        public void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Each publishProgress call passes exactly one message, so only values[0] is shown.
            PublishActivity.this.showProgressMessage(values[0]);
        }

        @Override
        public void doBuild() throws Exception {
            // A cancel that arrives before the task starts skips all work.
            if (cancelRequested) {
                cancel(true);
            } else {
                try {
                    publishProgress(StringResolver.getInstance().getString(getApplicationContext(), R.string.design_run_title_ready_to_build));
                    projectBuilder.initBuildDirs();
                    projectBuilder.prepareAssets(context);
                    projectBuilder.prepareProject();
                    projectBuilder.copyResources(context, Defines.getResourcesDir(ScDefine.isCustomEditMode(scId) ? "600" : scId));
                    // A custom icon applies only in custom edit mode with "custom_icon" true. It
                    // is read from icon.png in the project's folder under the icon home.
                    if (ScDefine.isCustomEditMode(scId)
                            && MapUtil.getBoolean(ScManager.getMySc(scId), "custom_icon")) {
                        projectBuilder.setCustomIcon(Defines.getIconHome() + File.separator + scId + File.separator + "icon.png");
                    }
                    // In custom edit mode, the project's images, sounds and fonts are copied into
                    // res/drawable-xhdpi, res/raw and assets/fonts of the build tree.
                    if (ScDefine.isCustomEditMode(scId)) {
                        fileManager.copyImages(projectBuilder.resDir + File.separator + "drawable-xhdpi");
                        fileManager.copySounds(projectBuilder.resDir + File.separator + "raw");
                        fileManager.copyFonts(projectBuilder.assetsDir + File.separator + "fonts");
                    }
                    // Project files are written before the build and resource files are generated
                    // from them.
                    saveProjectFiles();
                    projectBuilder.createBuildFiles();
                    projectBuilder.createResourceFiles();
                    ApkBuilder builder = new ApkBuilder(context, projectBuilder);
                    publishProgress(StringResolver.getInstance().getString(context, R.string.design_run_title_ready_to_build));
                    builder.prepareBuildFiles();
                    builder.prepareLibraries();
                    // The cancel flag is checked after library preparation, after aapt and after
                    // Java compilation.
                    if (cancelRequested) {
                        cancel(true);
                    } else {
                        publishProgress("Aapt is running...");
                        builder.runAapt();
                        if (cancelRequested) {
                            cancel(true);
                        } else {
                            publishProgress("Java is compiling...");
                            builder.compileJava();
                            if (cancelRequested) {
                                cancel(true);
                            }
                        }
                    }
                } catch (SketchBuildException e) {
                    // Build and compile exceptions are logged and rethrown unchanged. The compile
                    // case also logs its message at debug level.
                    e.printStackTrace();
                    throw e;
                } catch (SketchCompileException e) {
                    e.printStackTrace();
                    Log.e(BuildTask.class.getSimpleName(), "", e);
                    Log.d(BuildTask.class.getSimpleName(), " error=" + e.getMessage());
                    throw e;
                } catch (OutOfMemoryError e) {
                    // An OutOfMemoryError becomes a BuildOutOfMemoryException that carries the
                    // not-enough-memory message.
                    throw new BuildOutOfMemoryException(StringResolver.getInstance().getString(context, R.string.common_message_not_enough_memory));
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        }

        /**
         * Writes the project files through the writer, cleaner and icon writer created with this
         * task.
         */
        protected void saveProjectFiles() throws IOException {
            projectBuilder.writeProjectFiles(resourceWriter, dataCleaner, iconWriter, true);
        }

        /**
         * Only the first cancel has an effect, because loadingDialog is then marked canceled. The
         * progress text changes at once, but the work stops only at doBuild's next check.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            if (!loadingDialog.isCanceled()) {
                loadingDialog.setCanceled(true);
                PublishActivity.this.setCancelListener(this);
                publishProgress("Canceling Build...");
                cancelRequested = true;
            }
        }

        /**
         * Dismisses the loading UI on the UI thread, cleans the build manager's work and resets
         * the progress display.
         */
        @Override
        public void onCancelled() {
            super.onCancelled();
            runOnUiThread(new UiDismissRunnable(this));
            projectBuilder.cleanUp();
            resetProgressUi();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Cleans up, resets progress, clears the keep-screen-on flag and then advances the wizard
         * with goNextStep.
         */
        @Override
        public void onBuildSuccess() {
            projectBuilder.cleanUp();
            resetProgressUi();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            goNextStep();
        }

        /**
         * Cleans up and shows the generic compile-failed dialog, so the build's message is not
         * shown.
         */
        @Override
        public void onBuildFailed(String message) {
            projectBuilder.cleanUp();
            resetProgressUi();
            showCompileErrorDialog();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Replaces the production track's releases with releaseTrack and commits the edit, both on a
     * background thread. The first exception from either call is stored and handled in
     * onPostExecute on the UI thread.
     */
    private class CommitReleaseTask extends AsyncTask<Void, Void, Void> {
        private Exception lastError;

        /**
         * The progress UI is shown when the task is created, before execute is called.
         */
        CommitReleaseTask() {
            PublishActivity.this.showProgress();
        }

        public Void doInBackground(Void... params) {
            try {
                AndroidPublisher.Edits.Tracks tracks = edits.tracks();
                // The track is sent with a one-element release list, so this release is the only
                // one sent for production.
                tracks.update(packageName, editId, "production", new Track().setReleases(Collections.singletonList(releaseTrack))).execute();
                AndroidPublisher.Edits.Commit commit = edits.commit(packageName, editId);
                commit.execute();
            } catch (Exception e) {
                lastError = e;
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Google JSON errors go to the error dialog activity (request code 706) with the
            // commit title. Any other failure only shows a toast, and the wizard stays on the
            // preview page.
            if (lastError != null) {
                lastError.printStackTrace();
                PublishActivity.this.dismissProgress();
                if (lastError instanceof GoogleJsonResponseException) {
                    openGoogleErrorDialog((GoogleJsonResponseException) lastError, StringResolver.getInstance().getString(getApplicationContext(), R.string.publish_title_dialog_commit));
                } else {
                    ToastHelper.makeWarning(getApplicationContext(), StringResolver.getInstance().getString(getApplicationContext(), R.string.common_error_failed_load_data), Toast.LENGTH_SHORT).show();
                }
            } else {
                PublishActivity.this.dismissProgress();
                // The completion screen gets the first version code of the release and today's
                // date as yyyy-MM-dd. This assumes the release lists at least one version code.
                openCompleteActivity("production", releaseTrack.getVersionCodes().get(0).toString(), new DateUtil().getCurrentTime("yyyy-MM-dd"));
            }
        }
    }

    /**
     * Builds an Android Publisher client from the service-account credential, inserts a new edit
     * and reads the app's default language. These fields are written on the background thread and
     * read in onPostExecute after it finishes.
     */
    private class CreateEditTask extends AsyncTask<Void, Void, Void> {
        private Exception lastError;

        /**
         * Shows the progress UI as soon as the task is created.
         */
        CreateEditTask() {
            showProgress();
        }

        public Void doInBackground(Void... params) {
            try {
                String jsonPath = Defines.getPublishDir() + File.separator + "service_account.json";
                Credential credential = createCredentialFromFile(jsonPath);
                AndroidPublisher publisher = new AndroidPublisher.Builder(new NetHttpTransport(), new JacksonFactory(), credential).setApplicationName(appName).build();
                edits = publisher.edits();
                // Inserting with a null body opens a new edit. Its id becomes editId for every
                // later call.
                AppEdit appEdit = edits.insert(packageName, null).execute();
                editId = appEdit.getId();
                AppDetails details = edits.details().get(packageName, editId).execute();
                defaultLanguage = details.getDefaultLanguage();
            } catch (Exception e) {
                lastError = e;
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Failures map to three dialogs: Google JSON errors go to the error activity with the
            // access title, token failures to the authorization dialog, and anything else,
            // including a missing or unreadable file, to the invalid-JSON dialog.
            if (lastError != null) {
                lastError.printStackTrace();
                dismissProgress();
                if (lastError instanceof GoogleJsonResponseException) {
                    openGoogleErrorDialog((GoogleJsonResponseException) lastError, StringResolver.getInstance().getString(getApplicationContext(), R.string.publish_title_dialog_access));
                } else if (lastError instanceof TokenResponseException) {
                    showAuthorizationDialog();
                } else {
                    showInvalidJsonDialog();
                }
            } else {
                // On success, page 0 shows the project's language and name, reveals next and uses
                // currentStep's step name and description as the page title.
                selectProjectStep.setProjectInfo(defaultLanguage, appName);
                nextButton.setVisibility(View.VISIBLE);

                chooseProjectLayout.setVisibility(View.GONE);
                stepGuideLayout.setVisibility(View.VISIBLE);
                stepGuideImage.setImageResource(R.drawable.upload_step_1);
                stepTitle.setText(StringResolver.getInstance().getString(getApplicationContext(), stepNameIds[currentStep]));
                stepDesc.setText(StringResolver.getInstance().getString(getApplicationContext(), stepDescIds[currentStep]));

                dismissProgress();
            }
        }
    }

    /**
     * Runs the full release pipeline: clean, prepare, aapt, Java compile, D8, dex merge, APK
     * packaging, then signing with a keystore from the server. The cancel flag is checked after
     * each stage, as in BuildTask.
     */
    private class ReleaseBuildTask extends ContextAsyncTask implements DialogInterface.OnCancelListener {
        private boolean cancelRequested = false;
        private ApkBuilder apkBuilder;
        /**
         * resourceHelper only downloads the keystore. requestHelper queries keystore info and
         * uploads new keystores.
         */
        private HttpReqReceiver resourceHelper = new HttpReqReceiver();
        private HttpReqReceiver requestHelper = new HttpReqReceiver();
        /**
         * Holds the keystore, either generated in createKeystore or loaded in downloadKeystore,
         * and is then passed to signApk.
         */
        private RsaEncryptor rsaEncryptor = new RsaEncryptor();
        private String password = null;

        /**
         * Registers this task as the progress task and cancel listener and clears the loading
         * dialog's cancel mark.
         */
        ReleaseBuildTask(Context context) {
            super(context);
            PublishActivity.this.setProgressTask(this);
            PublishActivity.this.setCancelListener(this);
            loadingDialog.setCanceled(false);
        }

        @Override
        public void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            PublishActivity.this.showProgressMessage(values[0]);
        }

        /**
         * Checked exceptions from any stage leave through rethrowUnchecked, so the method can
         * declare only BuildOutOfMemoryException.
         */
        @Override
        public void doBuild() throws BuildOutOfMemoryException {
            try {
                if (cancelRequested) {
                    cancel(true);
                } else {
                    publishProgress(StringResolver.getInstance().getString(getApplicationContext(), R.string.design_run_title_ready_to_build));
                    FileUtil fileHelper = new FileUtil();
                    // The release output directory is created if it does not exist yet.
                    if (!fileHelper.exists(Defines.getReleaseDir())) {
                        fileHelper.makeDir(Defines.getReleaseDir());
                    }
                    ProjectDataWriter dataWriter = new ProjectDataWriter(scId);
                    ProjectFileManager fileManager = new ProjectFileManager(scId,
                            Defines.getSaveDir() + File.separator + scId,
                            Defines.getLibDir() + File.separator + scId,
                            Defines.getLayoutDir() + File.separator + scId);
                    ProjectCleaner dataCleaner = new ProjectCleaner(scId);
                    ProjectIconWriter iconWriter = new ProjectIconWriter(scId);
                    // Each helper is initialized, and the cleaner also runs clean, before any
                    // build directory is touched.
                    dataWriter.initialize();
                    fileManager.initialize();
                    dataCleaner.initialize();
                    dataCleaner.clean();
                    iconWriter.initialize();

                    if (cancelRequested) {
                        cancel(true);
                    } else {
                        projectBuilder.initBuildDirs();
                        // Unlike BuildTask, this task also clears the build directories after
                        // creating them.
                        projectBuilder.cleanBuildDirs();
                        projectBuilder.prepareAssets(context);
                        if (cancelRequested) {
                            cancel(true);
                        } else {
                            // As in BuildTask: custom projects use the shared "600" resource
                            // directory; other projects use their own sc_id directory.
                            projectBuilder.copyResources(context, Defines.getResourcesDir(ScDefine.isCustomEditMode(scId) ? "600" : scId));
                            if (cancelRequested) {
                                cancel(true);
                            } else {
                                if (ScDefine.isCustomEditMode(scId)
                                        && MapUtil.getBoolean(ScManager.getMySc(scId), "custom_icon")) {
                                    projectBuilder.setCustomIcon(Defines.getIconHome() + File.separator + scId + File.separator + "icon.png");
                                }
                                projectBuilder.prepareProject();
                                if (ScDefine.isCustomEditMode(scId)) {
                                    fileManager.copyImages(projectBuilder.resDir + File.separator + "drawable-xhdpi");
                                    fileManager.copySounds(projectBuilder.resDir + File.separator + "raw");
                                    fileManager.copyFonts(projectBuilder.assetsDir + File.separator + "fonts");
                                }
                                projectBuilder.writeProjectFiles(dataWriter, dataCleaner, iconWriter, true);
                                if (cancelRequested) {
                                    cancel(true);
                                } else {
                                    apkBuilder = new ApkBuilder(context, projectBuilder);
                                    apkBuilder.prepareBuildFiles();
                                    apkBuilder.prepareLibraries();
                                    if (cancelRequested) {
                                        cancel(true);
                                    } else {
                                        publishProgress("Aapt is running...");
                                        apkBuilder.runAapt();
                                        if (cancelRequested) {
                                            cancel(true);
                                        } else {
                                            publishProgress("Java is compiling...");
                                            apkBuilder.compileJava();
                                            if (cancelRequested) {
                                                cancel(true);
                                            } else {
                                                // D8 converts the compiled classes to dex, then
                                                // mergeDex and buildApk produce the unsigned APK.
                                                publishProgress("Dx is running...");
                                                apkBuilder.runD8();
                                                if (cancelRequested) {
                                                    cancel(true);
                                                } else {
                                                    apkBuilder.mergeDex();
                                                    if (cancelRequested) {
                                                        cancel(true);
                                                    } else {
                                                        publishProgress("Apk building...");
                                                        apkBuilder.buildApk();
                                                        if (cancelRequested) {
                                                            cancel(true);
                                                        } else {
                                                            // The keystore info is looked up first. If it is
                                                            // null or empty, one is created and uploaded, and
                                                            // the info is fetched again. If it is still empty,
                                                            // the build fails with the failed-to-compile
                                                            // message.
                                                            HashMap<String, Object> response = fetchKeystoreInfo();
                                                            if ((response == null || response.isEmpty()) && createKeystore()) {
                                                                response = fetchKeystoreInfo();
                                                            }
                                                            if (response != null && !response.isEmpty()) {
                                                                // The response's password, decrypted, both
                                                                // unlocks the downloaded keystore and signs the APK.
                                                                downloadKeystore(MapUtil.getString(response, "password"));
                                                                apkBuilder.signApk(rsaEncryptor, new PasswordEncryptor().decrypt(MapUtil.getString(response, "password")));
                                                                publishProgress("Release Apk ready.");
                                                            } else {
                                                                throw new Exception(StringResolver.getInstance().getString(context, R.string.publish_message_failed_to_compile));
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (OutOfMemoryError e) {
                // As in BuildTask, running out of memory becomes a BuildOutOfMemoryException with
                // the not-enough-memory message.
                throw new BuildOutOfMemoryException(StringResolver.getInstance().getString(context, R.string.common_message_not_enough_memory));
            } catch (Exception e) {
                // throw is written before the call so the compiler treats this branch as ending.
                // In practice the helper itself throws the original exception.
                throw rethrowUnchecked(e);
            }
        }

        /**
         * Generates a keystore for the package and uploads it with the encrypted password. It
         * returns true only when the server answers exactly "success", and any exception gives
         * false.
         */
        public final boolean createKeystore() {
            StringBuffer stringBuffer = new StringBuffer();
            // The distinguished name uses the user alias as CN, fixed OU and O values, empty L and
            // ST, and the app's country code as C.
            stringBuffer.append("CN=")
                    .append(BaseSession.getUserAlias())
                    .append(",OU=")
                    .append("sketchware.user.app")
                    .append(",O=")
                    .append("sketchware.user.app")
                    .append(",L=")
                    .append("")
                    .append(",ST=")
                    .append("")
                    .append(",C=")
                    .append(AppConstants.countryCode);
            // A fresh random password is made for each new keystore.
            String password = KeyGenerator.generatePassword();
            try {
                byte[] keystore = rsaEncryptor.generateKeystore(stringBuffer.toString(), 25, projectBuilder.packageName, password);
                HashMap<String, Object> requestBody = new HashMap<>();
                requestBody.put("login_id", BaseSession.getLoginId());
                requestBody.put("session_id", BaseSession.getSessionId());
                requestBody.put("package_name", projectBuilder.packageName);
                // The plain password never leaves the device: it is sent through
                // PasswordEncryptor.encrypt and reversed with decrypt in downloadKeystore.
                requestBody.put("password", new PasswordEncryptor().encrypt(password));
                // Putting the constant first means a null answer simply gives false.
                if ("success".equals(requestHelper.sendKeystore(requestBody, keystore))) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Sends the same login, session and package fields as the upload. The caller treats a null
         * or empty map as meaning no keystore exists.
         */
        private HashMap<String, Object> fetchKeystoreInfo() {
            HashMap<String, Object> requestBody = new HashMap<>();
            requestBody.put("login_id", BaseSession.getLoginId());
            requestBody.put("session_id", BaseSession.getSessionId());
            requestBody.put("package_name", projectBuilder.packageName);
            return requestHelper.requestKeystoreInfo(requestBody);
        }

        /**
         * Only the first cancel counts. It changes the progress text at once and sets the flag
         * that doBuild checks between stages.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            if (!loadingDialog.isCanceled()) {
                loadingDialog.setCanceled(true);
                PublishActivity.this.setCancelListener(this);
                publishProgress("Canceling process...");
                cancelRequested = true;
            }
        }

        /**
         * Drops the APK builder, cleans up the build manager's work and resets the progress
         * display.
         */
        @Override
        public void onCancelled() {
            super.onCancelled();
            apkBuilder = null;
            projectBuilder.cleanUp();
            resetProgressUi();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Cleans the build work, then records and passes on the release APK path.
         */
        @Override
        public void onBuildSuccess() {
            projectBuilder.cleanUp();
            // The release APK path is stored in apkPath, so a rebuilt step 5 still receives
            // it.
            apkPath = projectBuilder.releaseApkPath;
            // The page 5 layout must exist. It is created only when page 5 is shown.
            uploadApkStep.onReleaseApkReady(apkPath);
            resetProgressUi();
        }

        /**
         * Shows the failure message both in an error dialog and as a warning toast.
         */
        @Override
        public void onBuildFailed(String message) {
            projectBuilder.cleanUp();
            showErrorDialog(message);
            ToastHelper.makeWarning(context, message, Toast.LENGTH_SHORT).show();
            resetProgressUi();
        }

        /**
         * Decrypts the server's password, downloads the package's keystore and loads it into
         * rsaEncryptor with that password. signApk then uses it.
         */
        private void downloadKeystore(String encryptedPassword) throws Exception {
            String password = new PasswordEncryptor().decrypt(encryptedPassword);
            HashMap<String, Object> requestBody = new HashMap<>();
            requestBody.put("login_id", BaseSession.getLoginId());
            requestBody.put("session_id", BaseSession.getSessionId());
            requestBody.put("package_name", projectBuilder.packageName);
            InputStream keystoreStream = resourceHelper.downloadKeystore(requestBody);
            rsaEncryptor.loadKeystore(keystoreStream, password);
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            // The cast to T is unchecked and erased at runtime, so the original exception object
            // is thrown unchanged.
            throw (T) thrown;
        }
    }
}
