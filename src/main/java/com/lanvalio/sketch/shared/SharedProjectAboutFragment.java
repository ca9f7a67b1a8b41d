/*
 * Shows one shared project and the actions a viewer may take on it. The views show the
 * description, the names, the version fields, the dates and a sideways strip of screenshots. The
 * actions are report, edit and delete, and for admins also editors' choice, private and ban. Each
 * action runs as a background task. showProject must run before any action, because the click
 * handlers and the tasks read the sharedId and projectData it stores. Save as new runs in two
 * stages that share scId: DownloadTask fetches three files into a fresh workspace and opens the
 * settings screen, and when that screen returns OK, SaveAsNewTask writes the editor data, copies
 * the resources and deletes the workspace. Every task except DownloadTask calls showProgress in
 * its constructor and dismissProgress in both its after and fail hooks.
 */
package com.lanvalio.sketch.shared;

import app.core.util.ClickGuard;
import app.core.util.DialogBuilder;
import app.core.util.NetworkChecker;
import app.core.util.ProjectResources;
import app.core.util.StringResolver;
import app.core.util.ToastHelper;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.CustomModeSetActivity;
import com.lanvalio.sketch.ShowFullscreenImageActivity;
import com.lanvalio.sketch.define.Defines;
import com.lanvalio.sketch.define.ProjectResourceBean;
import com.lanvalio.sketch.fragment.SharedListFragment;
import com.lanvalio.sketch.lib.base.BasePermissionFragment;
import com.lanvalio.sketch.lib.base.BaseSession;
import com.lanvalio.sketch.lib.base.BaseTaskThread;
import com.lanvalio.sketch.lib.ui.MiddleLineHeader;
import com.lanvalio.sketch.lib.utils.DateUtil;
import com.lanvalio.sketch.lib.utils.FileUtil;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import com.lanvalio.sketch.lib.utils.JsonUtil;
import com.lanvalio.sketch.lib.utils.LayoutUtil;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.lib.utils.SysUtil;
import com.lanvalio.sketch.lib.utils.ZipUtil;
import com.lanvalio.sketch.lib.valid.LengthValidator;
import com.lanvalio.sketch.manager.ScManager;
import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * BasePermissionFragment supplies checkPermission and the grant and denial hooks overridden below.
 * The fragment is also the click listener for all its rows, and onClick picks the action by view
 * id.
 */
public class SharedProjectAboutFragment extends BasePermissionFragment implements View.OnClickListener {
  /**
   * Adapter for screenList. It reads screenNames from the fragment on every bind, so replacing
   * that list needs a notify, as setScreenNames does.
   */
  private ScreenAdapter screenAdapter;
  /**
   * Created once in bindViews and reused by every DownloadTask. Each call to downloadProjectFiles
   * re-attaches its cancel listener to the newest task.
   */
  private ProgressDialog progressDialog;
  /**
   * Server id of the shown project, set by showProject and sent by every admin, report and delete
   * task. Its last decimal digit (sharedId % 10) is the first folder in each remote file path, so
   * project 1234 is read from 4/1234/.
   */
  private int sharedId;
  /**
   * Project fields as handed to showProject, read through MapUtil by the views, by the owner and
   * admin checks, by the ban guard and by the data-version check in both download stages. It is
   * null until showProject runs.
   */
  private HashMap<String, Object> projectData;
  private TextView appNameText;
  private TextView pkgNameText;
  private TextView wsNameText;
  private TextView scVerCodeText;
  private TextView scVerNameText;
  private TextView moreProjectText;
  private TextView descText;
  private TextView regDateText;
  private TextView updateDateText;
  private RecyclerView screenList;
  private TextView readMoreText;
  private LinearLayout reportProjectLayout;
  private LinearLayout setEditorsChoiceLayout;
  private LinearLayout cancelEditorsChoiceLayout;
  private LinearLayout setPrivateLayout;
  private LinearLayout banUserLayout;
  private LinearLayout editProjectLayout;
  private LinearLayout saveAsNewLayout;
  private LinearLayout deleteProjectLayout;
  private LinearLayout operationLayout;
  private View adminLayout;
  private MiddleLineHeader header;
  private final int maxCollapsedLines = 5;
  /**
   * Screenshot file names, one per strip item. An empty name shows a default image instead of
   * loading. The list starts empty, so getItemCount is 0 until setScreenNames is called.
   */
  private ArrayList<String> screenNames = new ArrayList<>();
  /**
   * JSON object from the last usable line of the data file's project section, filled by
   * parseProjectInfo with custom_icon forced to true. openProjectSettings reads the my_* and
   * sc_ver_* values from it.
   */
  private Map<String, Object> myProjectInfo;
  /**
   * Shared by DownloadTask and SaveAsNewTask for reading, decrypting, copying, clearing and
   * deleting workspace files.
   */
  FileUtil fileUtil = new FileUtil();
  /**
   * Set when the user cancels the progress dialog and reset in DownloadTask.onPreExecute. While it
   * is true, a download error is logged and swallowed instead of failing the task.
   */
  boolean downloadCancelled;
  /**
   * Id of the local project being created. A new one is taken from ScManager before each download.
   * The workspace path, the per-project resource folders, the data stores and the save_as_new_id
   * result all key on it, so it must stay the same from DownloadTask through SaveAsNewTask.
   */
  private String scId = "";

  public SharedProjectAboutFragment() {
  }

  /**
   * Inflates the layout with attachToRoot false, so the fragment manager adds it to container.
   * Every view is bound before returning, so showProject can run as soon as the view exists.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ViewGroup root = (ViewGroup) inflater.inflate(R.layout.shared_project_detail_about, container, false);
    this.bindViews(root);
    return root;
  }

  /**
   * Looks up every view, sets the localized titles through StringResolver, wires the clickable
   * rows to onClick and builds the download dialog. This must run before showProject,
   * updateAdminControls or setScreenNames, because they use these fields without null checks.
   */
  private void bindViews(ViewGroup root) {
    this.header = (MiddleLineHeader) root.findViewById(R.id.header_project_info);
    this.header.headerTitle.setText(StringResolver.getInstance().getString(this.getContext(), R.string.common_word_project_information));
    ((TextView) root.findViewById(R.id.tv_package_title)).setText(StringResolver.getInstance().getString(this.getContext(), R.string.common_word_project_information_package));
    ((TextView) root.findViewById(R.id.tv_project_title)).setText(StringResolver.getInstance().getString(this.getContext(), R.string.common_word_project_information_project));
    ((TextView) root.findViewById(R.id.tv_appname_title)).setText(StringResolver.getInstance().getString(this.getContext(), R.string.common_word_project_information_app_name));
    ((TextView) root.findViewById(R.id.tv_version_code_title)).setText(StringResolver.getInstance().getString(this.getContext(), R.string.common_word_project_information_version_code));
    ((TextView) root.findViewById(R.id.tv_version_name_title)).setText(StringResolver.getInstance().getString(this.getContext(), R.string.common_word_project_information_version_name));
    ((TextView) root.findViewById(R.id.tv_last_updated)).setText(StringResolver.getInstance().getString(this.getContext(), R.string.shared_project_detail_about_project_information_last_updated));
    ((TextView) root.findViewById(R.id.tv_register_date)).setText(StringResolver.getInstance().getString(this.getContext(), R.string.shared_project_detail_about_project_information_registered_date));
    this.appNameText = (TextView) root.findViewById(R.id.tv_app_name);
    this.pkgNameText = (TextView) root.findViewById(R.id.tv_pkg_name);
    this.wsNameText = (TextView) root.findViewById(R.id.tv_ws_name);
    this.scVerCodeText = (TextView) root.findViewById(R.id.tv_sc_ver_code);
    this.scVerNameText = (TextView) root.findViewById(R.id.tv_sc_ver_name);
    this.moreProjectText = (TextView) root.findViewById(R.id.tv_more_project);
    this.operationLayout = (LinearLayout) root.findViewById(R.id.linear_operation);
    this.adminLayout = root.findViewById(R.id.layout_admin);
    this.descText = (TextView) root.findViewById(R.id.tv_desc);
    this.regDateText = (TextView) root.findViewById(R.id.tv_reg_dt);
    this.updateDateText = (TextView) root.findViewById(R.id.tv_update_dt);
    this.readMoreText = (TextView) root.findViewById(R.id.read_more);
    this.readMoreText.setText(StringResolver.getInstance().getString(this.getContext(), R.string.shared_project_detail_about_title_read_more));
    this.screenList = (RecyclerView) root.findViewById(R.id.screen_list);
    // setHasFixedSize tells the RecyclerView that its own size does not change when the adapter
    // contents change. The horizontal LinearLayoutManager makes the screenshot strip scroll
    // sideways.
    this.screenList.setHasFixedSize(true);
    LinearLayoutManager layoutManager = new LinearLayoutManager(this.context);
    layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
    this.screenList.setLayoutManager(layoutManager);
    // The adapter keeps the fragment's context field, and Glide loads each screenshot with it.
    this.screenAdapter = new ScreenAdapter(this.context);
    this.screenList.setAdapter(this.screenAdapter);
    // Read more, the more-projects row and every action row route to this fragment's onClick. Edit
    // and delete get their listener again in updateAdminControls.
    this.readMoreText.setOnClickListener(this);
    root.findViewById(R.id.ll_more_projects).setOnClickListener(this);
    this.reportProjectLayout = (LinearLayout) root.findViewById(R.id.report_project);
    this.reportProjectLayout.setOnClickListener(this);
    ((TextView) root.findViewById(R.id.tv_report_project)).setText(StringResolver.getInstance().getString(this.getContext(), R.string.shared_project_detail_about_title_report_project));
    ((TextView) root.findViewById(R.id.tv_save_as_new)).setText(StringResolver.getInstance().getString(this.getContext(), R.string.shared_project_detail_about_button_title_save_as_new));
    ((TextView) root.findViewById(R.id.tv_edit_project)).setText(StringResolver.getInstance().getString(this.getContext(), R.string.shared_project_detail_about_button_title_edit_project));
    ((TextView) root.findViewById(R.id.tv_delete_project)).setText(StringResolver.getInstance().getString(this.getContext(), R.string.shared_project_detail_about_button_title_delete_project));
    this.setEditorsChoiceLayout = (LinearLayout) root.findViewById(R.id.set_editors_choice);
    this.cancelEditorsChoiceLayout = (LinearLayout) root.findViewById(R.id.cancel_editors_choice);
    this.setPrivateLayout = (LinearLayout) root.findViewById(R.id.set_private);
    this.banUserLayout = (LinearLayout) root.findViewById(R.id.ban_user);
    this.saveAsNewLayout = (LinearLayout) root.findViewById(R.id.btn_save_as_new);
    this.editProjectLayout = (LinearLayout) root.findViewById(R.id.edit_project);
    this.deleteProjectLayout = (LinearLayout) root.findViewById(R.id.delete_project);
    this.setEditorsChoiceLayout.setOnClickListener(this);
    this.cancelEditorsChoiceLayout.setOnClickListener(this);
    this.setPrivateLayout.setOnClickListener(this);
    this.banUserLayout.setOnClickListener(this);
    this.saveAsNewLayout.setOnClickListener(this);
    this.editProjectLayout.setOnClickListener(this);
    this.deleteProjectLayout.setOnClickListener(this);
    // The dialog starts indeterminate, and updateProgress turns it into a 0 to 100 bar on the
    // first percentage. The horizontal style lets that bar show. Because the dialog is cancelable,
    // Back cancels the download through the listener set in downloadProjectFiles.
    this.progressDialog = new ProgressDialog(this.getActivity());
    this.progressDialog.setMessage(StringResolver.getInstance().getString(this.getContext(), R.string.common_message_downloading));
    this.progressDialog.setIndeterminate(true);
    this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    this.progressDialog.setCancelable(true);
  }

  /**
   * Stores the project and fills the views. When the fragment is not attached it returns at once,
   * so sharedId and projectData keep their old values.
   */
  public void showProject(int sharedId, HashMap<String, Object> projectData) {
    if (!isAdded()) {
      return;
    }

    this.sharedId = sharedId;
    this.projectData = projectData;
    this.descText.setText(MapUtil.getString(this.projectData, "content"));
    // Only a description longer than five lines keeps the Read more link. Such a description gets
    // a fade: a vertical gradient from gray to transparent over the first 500 pixels, drawn as the
    // paint's shader.
    if (this.descText.getLineCount() <= 5) {
      this.readMoreText.setVisibility(View.GONE);
    } else {
      Shader fadeShader = new LinearGradient(0.0F, 0.0F, 0.0F, 500.0F, Color.GRAY, 0, Shader.TileMode.CLAMP);
      this.descText.getPaint().setShader(fadeShader);
    }

    this.appNameText.setText(MapUtil.getString(this.projectData, "app_name"));
    this.pkgNameText.setText(MapUtil.getString(this.projectData, "pkg_name"));
    this.wsNameText.setText(MapUtil.getString(this.projectData, "apk_name"));
    this.scVerCodeText.setText(MapUtil.getString(this.projectData, "sc_ver_code"));
    this.scVerNameText.setText(MapUtil.getString(this.projectData, "sc_ver_name"));
    String userAlias = MapUtil.getString(this.projectData, "user_alias");
    // The owner's alias fills the placeholder of the more-projects title. The same alias is passed
    // on when that row opens the owner's project list.
    this.moreProjectText.setText(StringResolver.getInstance().getFormattedString(this.getContext(), R.string.shared_project_detail_about_title_more_project_by_whom, new Object[]{userAlias}));
    DateUtil dateFormatter = new DateUtil();
    String date = MapUtil.getString(this.projectData, "reg_dt");
    // Both dates are converted by DateUtil from GMT to local time with the pattern yyyy-MM-dd
    // HH:mm:ss.
    this.regDateText.setText(dateFormatter.convertGmtToLocal(date, "yyyy-MM-dd HH:mm:ss"));
    date = MapUtil.getString(this.projectData, "update_dt");
    this.updateDateText.setText(dateFormatter.convertGmtToLocal(date, "yyyy-MM-dd HH:mm:ss"));
    // Which controls show depends on the loaded user_id, so they are updated only after
    // projectData is stored.
    this.updateAdminControls();
  }

  /**
   * Admins see the admin layout, and the owner loses the report row. Owners and admins see the
   * operation row. Within it, edit and delete show for the owner or a moderator and are hidden
   * otherwise. For example, an admin who is not a moderator, viewing someone else's project, sees
   * the operation row without edit or delete. A row whose condition fails is not touched here and
   * keeps its current visibility.
   */
  public void updateAdminControls() {
    if (BaseSession.isAdmin()) {
      this.adminLayout.setVisibility(View.VISIBLE);
    } else {
      this.adminLayout.setVisibility(View.GONE);
    }

    if (MapUtil.getInt(this.projectData, "user_id") == BaseSession.getUserId()) {
      this.reportProjectLayout.setVisibility(View.GONE);
    }

    if (MapUtil.getInt(this.projectData, "user_id") == BaseSession.getUserId() || BaseSession.isAdmin()) {
      this.operationLayout.setVisibility(View.VISIBLE);
      if (!BaseSession.isModerator() && MapUtil.getInt(this.projectData, "user_id") != BaseSession.getUserId()) {
        this.editProjectLayout.setVisibility(View.GONE);
        this.deleteProjectLayout.setVisibility(View.GONE);
      } else {
        this.editProjectLayout.setOnClickListener(this);
        this.deleteProjectLayout.setOnClickListener(this);
        this.editProjectLayout.setVisibility(View.VISIBLE);
        this.deleteProjectLayout.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Stores the given list itself, not a copy, then redraws the strip. Later binds and
   * showScreenshot read the caller's list.
   */
  public void setScreenNames(ArrayList<String> screenNames) {
    this.screenNames = screenNames;
    this.screenList.getAdapter().notifyDataSetChanged();
  }

  /**
   * Animates the maxLines property between 5 and the full line count, at 10 ms per hidden line: a
   * 12-line description takes (12 - 5) * 10 = 70 ms. The current state comes from getMaxLines, so
   * each call flips it. Expanding removes the fade shader and sets the link to Read less.
   * Collapsing puts a fade back and sets the link to Read more.
   */
  private void toggleDescription(TextView textView) {
    int lineCount = this.descText.getLineCount();
    int duration = (lineCount - 5) * 10;
    Boolean collapsed = textView.getMaxLines() == 5;
    ObjectAnimator.ofInt(textView, "maxLines", new int[]{collapsed ? textView.getLineCount() : 5}).setDuration(duration).start();
    this.readMoreText.setText(collapsed ? StringResolver.getInstance().getString(this.getContext(), R.string.shared_project_detail_about_title_read_less) : StringResolver.getInstance().getString(this.getContext(), R.string.shared_project_detail_about_title_read_more));
    if (collapsed) {
      this.descText.getPaint().setShader(null);
    } else {
      Shader fadeShader = new LinearGradient(0.0F, 0.0F, 0.0F, 500.0F, Color.parseColor("#7d7d7d"), 0, Shader.TileMode.CLAMP);
      this.descText.getPaint().setShader(fadeShader);
    }
  }

  /**
   * Both denial hooks cast the host to SharedProjectDetailActivity to show its permission
   * snackbar, so this fragment must be hosted by that activity.
   */
  @Override
  protected void onPermissionDenied() {
    ((SharedProjectDetailActivity) this.getActivity()).showPermissionSnackbar();
  }

  /**
   * Opens the system app-details screen for this package, so the user can grant a permission
   * there. The result returns under the same requestCode.
   */
  @Override
  protected void openAppSettings(int requestCode) {
    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
    intent.setData(Uri.parse("package:" + this.context.getPackageName()));
    startActivityForResult(intent, requestCode);
  }

  @Override
  protected void onPermissionDeniedPermanently() {
    ((SharedProjectDetailActivity) this.getActivity()).showPermissionSnackbar();
  }

  /**
   * Resumes the action whose checkPermission call asked for the grant. Code 212 opens the edit
   * screen. Code 260 starts Save as new with a fresh scId, exactly as the click handler does. Any
   * other code is ignored.
   */
  @Override
  protected void onPermissionGranted(int requestCode) {
    if (requestCode != 212) {
      if (requestCode == 260) {
        this.scId = ScManager.getNewCustomScId();
        this.downloadProjectFiles();
      }
    } else {
      this.openEditProject();
    }
  }

  /**
   * Code 206 is the project settings screen opened after the download; on OK it starts
   * SaveAsNewTask. Codes 212 (edit) and 214 (the owner's project list) close this screen with
   * RESULT_OK and the activity's own intent when they return OK. Any other code or result does
   * nothing.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode != 206) {
      if (requestCode != 212) {
        if (requestCode == 214 && resultCode == Activity.RESULT_OK) {
          this.getActivity().setResult(Activity.RESULT_OK, this.getActivity().getIntent());
          this.getActivity().finish();
        }
      } else if (resultCode == Activity.RESULT_OK) {
        this.getActivity().setResult(Activity.RESULT_OK, this.getActivity().getIntent());
        this.getActivity().finish();
      }
    } else if (resultCode == Activity.RESULT_OK) {
      (new SharedProjectAboutFragment.SaveAsNewTask(this.getContext())).execute();
    }

  }

  /**
   * Types are 0 set editors' choice, 1 cancel it, 2 ban (with a reason of 1 to 500 characters), 3
   * make private, 4 make public again, and 5 lift a ban (with a reason as for 2). userId and
   * userAlias are only used by 2 and 5.
   */
  private void showConfirmDialog(final int type, final int userId, final String userAlias) {
    // The popup layout has its own message text and an input that is hidden by default. Only types
    // 2 and 5 show the input and write into messageText. The other types set their text with
    // builder.setMessage instead.
    View dialogView = LayoutUtil.inflate(this.getActivity(), R.layout.admin_setting_popup);
    AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
    builder.setView(dialogView);
    TextView messageText = (TextView) dialogView.findViewById(R.id.tv_message);
    final EditText input = (EditText) dialogView.findViewById(R.id.ed_input);
    // Asks the keyboard to start in English mode, as the report dialog does.
    input.setPrivateImeOptions("defaultInputmode=english;");
    final TextInputLayout tiInput = (TextInputLayout) dialogView.findViewById(R.id.ti_input);
    // A single validator serves both reason types. It accepts 1 to 500 characters and shows its
    // error on tiInput.
    final LengthValidator inputLimiter = new LengthValidator(this.context, tiInput, 1, 500);
    tiInput.setVisibility(View.GONE);
    switch (type) {
      case 0:
        builder.setTitle("Confirm Set");
        builder.setMessage("Are you sure you want to set this project as editors' choice?");
        break;
      case 1:
        builder.setTitle("Confirm Cancel");
        builder.setMessage("Are you sure you want to cancel this project from editors' choice?");
        break;
      case 2:
        builder.setTitle("Confirm Ban");
        String question = "Are you sure you want to ban the account (" + userAlias + ")?";
        messageText.setText(question + " Explain a reason for the ban. This reason will be emailed to the user.");
        tiInput.setVisibility(View.VISIBLE);
        tiInput.setHint("Reason");
        break;
      case 3:
        builder.setTitle("Confirm Private");
        builder.setMessage("Are you sure you want to make project private?");
        break;
      case 4:
        builder.setTitle("Undo Action");
        builder.setMessage("This is the only chance to make the project public again if you made it private by accident. Make it public?");
        break;
      case 5:
        builder.setTitle("Undo Ban");
        messageText.setText("This is the only chance to unban the person again if you banned the user by accident. Undo ban for (" + userAlias + ")?");
        tiInput.setVisibility(View.VISIBLE);
        tiInput.setHint("Reason");
        break;
      default:
        break;
    }

    // Both buttons get null listeners here only so that the dialog creates them. The real handlers
    // are attached in onShow.
    builder.setNegativeButton(R.string.common_word_cancel, null);
    builder.setPositiveButton(R.string.common_word_yes, null);
    final AlertDialog dialog = builder.create();
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        // The positive button's listener is replaced only once the dialog is
        // showing, because the buttons exist only then. This also stops the default auto-dismiss,
        // so an early return here leaves the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (ClickGuard.isDoubleClick()) {
              return;
            }

            // Dialog types map to requests as follows. Type 0 sends choice_type 1 and type 1 sends
            // 0. Type 3 sends proj_share_yn N and type 4 sends Y. Type 2 bans with level 1 and
            // type 5 unbans with level 0.
            switch (type) {
              case 0:
                (new SharedProjectAboutFragment.EditorsChoiceTask(SharedProjectAboutFragment.this.context, 1)).execute();
                break;
              case 1:
                (new SharedProjectAboutFragment.EditorsChoiceTask(SharedProjectAboutFragment.this.context, 0)).execute();
                break;
              case 2:
                // The reason text is read only after it passes the 1 to 500 character check.
                if (!inputLimiter.isValid()) {
                  return;
                }

                (new SharedProjectAboutFragment.BanUserTask(SharedProjectAboutFragment.this.context, userId, userAlias, 1, input.getText().toString())).execute();
                break;
              case 3:
                (new SharedProjectAboutFragment.SetPrivateTask(SharedProjectAboutFragment.this.context, "N")).execute();
                break;
              case 4:
                (new SharedProjectAboutFragment.SetPrivateTask(SharedProjectAboutFragment.this.context, "Y")).execute();
                break;
              case 5:
                if (!inputLimiter.isValid()) {
                  return;
                }

                (new SharedProjectAboutFragment.BanUserTask(SharedProjectAboutFragment.this.context, userId, userAlias, 0, input.getText().toString())).execute();
                break;
              default:
                break;
            }

            dialog.dismiss();
          }
        });
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            dialog.dismiss();
          }
        });
      }
    });
    // Cancelling with Back or an outside touch closes the dialog and starts no task.
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
      }
    });
    dialog.show();
  }

  /**
   * Each time the fragment resumes, it reports a screen view under the class's simple name through
   * the inherited mTracker.
   */
  @Override
  public void onResume() {
    super.onResume();
    this.mTracker.setScreenName(this.getClass().getSimpleName().toString());
    this.mTracker.send((new HitBuilders.ScreenViewBuilder()).build());
  }

  /**
   * Every click except Read more needs a network connection. Without one, a warning toast replaces
   * the action. Read more is exempt because it only animates the local text.
   */
  @Override
  public void onClick(View view) {
    if (ClickGuard.isDoubleClick()) {
      return;
    }

    if (view.getId() != R.id.read_more && !SysUtil.isNetworkAvailable(this.context)) {
      ToastHelper.makeWarning(this.context, StringResolver.getInstance().getString(this.getContext(), R.string.common_message_check_network), Toast.LENGTH_SHORT).show();
    } else {
      switch (view.getId()) {
        case R.id.ban_user:
          // Accounts with a level of 8 or more are not offered the ban dialog; the warning toast
          // calls them administrators.
          if (MapUtil.getInt(this.projectData, "level") < 8) {
            this.showConfirmDialog(2, MapUtil.getInt(this.projectData, "user_id"), MapUtil.getString(this.projectData, "user_alias"));
          } else {
            ToastHelper.makeWarning(this.context, "You cannot ban an administrator", Toast.LENGTH_SHORT).show();
          }
          break;
        case R.id.btn_save_as_new:
          // If checkPermission returns false, the same two steps run later from
          // onPermissionGranted once request 260 is granted.
          if (super.checkPermission(260)) {
            this.scId = ScManager.getNewCustomScId();
            this.downloadProjectFiles();
          }
          break;
        case R.id.cancel_editors_choice:
          this.showConfirmDialog(1, 0, "");
          break;
        case R.id.delete_project:
          this.confirmDeleteProject();
          break;
        case R.id.edit_project:
          if (super.checkPermission(212)) {
            this.openEditProject();
          }
          break;
        case R.id.ll_more_projects:
          // Opens the list screen with project type 2 and the owner's id and alias.
          this.openUserProjects(2, MapUtil.getInt(this.projectData, "user_id"), MapUtil.getString(this.projectData, "user_alias"));
          break;
        case R.id.read_more:
          this.toggleDescription(this.descText);
          break;
        case R.id.report_project:
          // Reporting needs a logged-in session. Without one, only the need-login toast appears.
          if (BaseSession.existSession()) {
            this.showReportDialog();
          } else {
            ToastHelper.success(this.context, StringResolver.getInstance().getString(this.getContext(), R.string.common_message_need_login), Toast.LENGTH_SHORT).show();
          }
          break;
        case R.id.set_editors_choice:
          this.showConfirmDialog(0, 0, "");
          break;
        case R.id.set_private:
          this.showConfirmDialog(3, 0, "");
          break;
        default:
          break;
      }

    }
  }

  /**
   * Opens the share screen in edit mode (share_type 2) with the full projectData. Flag 536870912
   * is single-top, and the request code is 212.
   */
  private void openEditProject() {
    Intent intent = new Intent(this.context, ShareProjectActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra("share_type", 2);
    intent.putExtra("shared_data", this.projectData);
    this.getActivity().startActivityForResult(intent, 212);
  }

  /**
   * Asks before deleting. The dialog closes before DeleteProjectTask starts, and that task closes
   * the screen on success.
   */
  private void confirmDeleteProject() {
    final DialogBuilder dialog = new DialogBuilder(this.activity);
    dialog.setDialogTitle(StringResolver.getInstance().getString(this.getContext(), R.string.common_word_delete));
    dialog.setDialogImage(R.drawable.color_delete_96);
    dialog.setDialogMessage(StringResolver.getInstance().getString(this.getContext(), R.string.shared_project_confirm_delete_project));
    dialog.setPositiveButton(StringResolver.getInstance().getString(this.getContext(), R.string.common_word_delete), new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (ClickGuard.isDoubleClick()) {
          return;
        }

        dialog.dismiss();
        (new SharedProjectAboutFragment.DeleteProjectTask(SharedProjectAboutFragment.this.context)).execute();
      }
    });
    dialog.setNegativeButton(StringResolver.getInstance().getString(this.getContext(), R.string.common_word_cancel), new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  /**
   * Builds one radio button per reason string, in array order, so a button's child index in the
   * group is the reason_type sent to the server. Checking the first string sends 0 and checking
   * the last sends 7.
   */
  private void showReportDialog() {
    final DialogBuilder dialog = new DialogBuilder(this.activity);
    dialog.setDialogTitle(StringResolver.getInstance().getString(this.getContext(), R.string.shared_project_detail_about_report_project_dialog_title_flag_as_inappropriate));
    dialog.setDialogImage(R.drawable.color_siren_96);
    View dialogView = LayoutUtil.inflate(this.getActivity(), R.layout.bad_app_report);
    final RadioGroup typeGroup = (RadioGroup) dialogView.findViewById(R.id.rg_type);
    final EditText reasonInput = (EditText) dialogView.findViewById(R.id.ed_input);
    reasonInput.setHint(StringResolver.getInstance().getString(this.getContext(), R.string.shared_project_detail_about_report_project_hint_written_english));
    reasonInput.setPrivateImeOptions("defaultInputmode=english;");
    ((TextView) dialogView.findViewById(R.id.tv_report_reason)).setText(StringResolver.getInstance().getString(this.getContext(), R.string.shared_project_detail_about_report_project_dialog_description_reason));
    String[] reasons = new String[8];
    reasons[0] = StringResolver.getInstance().getString(this.getActivity(), R.string.shared_project_detail_about_report_project_title_reason_type_1);
    reasons[1] = StringResolver.getInstance().getString(this.getActivity(), R.string.shared_project_detail_about_report_project_title_reason_type_2);
    reasons[2] = StringResolver.getInstance().getString(this.getActivity(), R.string.shared_project_detail_about_report_project_title_reason_type_3);
    reasons[3] = StringResolver.getInstance().getString(this.getActivity(), R.string.shared_project_detail_about_report_project_title_reason_type_4);
    reasons[4] = StringResolver.getInstance().getString(this.getActivity(), R.string.shared_project_detail_about_report_project_title_reason_type_5);
    reasons[5] = StringResolver.getInstance().getString(this.getActivity(), R.string.shared_project_detail_about_report_project_title_reason_type_6);
    reasons[6] = StringResolver.getInstance().getString(this.getActivity(), R.string.shared_project_detail_about_report_project_title_reason_type_7);
    reasons[7] = StringResolver.getInstance().getString(this.getActivity(), R.string.shared_project_detail_about_report_project_title_reason_type_8);
    // The written reason must be 1 to 200 characters long.
    final LengthValidator reasonLimiter = new LengthValidator(this.context, (TextInputLayout) dialogView.findViewById(R.id.ti_input), 1, 200);

    for (int i = 0; i < reasons.length; ++i) {
      // The buttons are created in code with wrap_content size and no other setup.
      RadioButton button = new RadioButton(this.getActivity());
      button.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT));
      button.setText(reasons[i]);
      typeGroup.addView(button);
    }

    dialog.setView(dialogView);
    dialog.setPositiveButton(StringResolver.getInstance().getString(this.getContext(), R.string.common_word_submit), new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (ClickGuard.isDoubleClick()) {
          return;
        }

        // The loop keeps the index of the checked child. If nothing is checked, submit returns
        // before dismiss and starts no ReportTask.
        int checkedIndex = -1;
        for (int i = 0; i < typeGroup.getChildCount(); ++i) {
          if (((RadioButton) typeGroup.getChildAt(i)).isChecked()) {
            checkedIndex = i;
          }
        }

        if (checkedIndex == -1) {
          return;
        }

        if (!reasonLimiter.isValid()) {
          return;
        }

        (new SharedProjectAboutFragment.ReportTask(SharedProjectAboutFragment.this.context, checkedIndex, reasonInput.getText().toString())).execute();
        dialog.dismiss();
      }
    });
    dialog.setNegativeButton(StringResolver.getInstance().getString(this.getContext(), R.string.common_word_cancel), new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  /**
   * Started from the host activity with request 214. onActivityResult closes this screen when that
   * list returns OK.
   */
  private void openUserProjects(int projectType, int userId, String userAlias) {
    Intent intent = new Intent(this.context, SharedProjectShowAllActivity.class);
    intent.putExtra("project_type", projectType);
    intent.putExtra("user_id", userId);
    intent.putExtra("user_alias", userAlias);
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    this.getActivity().startActivityForResult(intent, 214);
  }

  /**
   * Hands the new scId and the values read by parseProjectInfo to CustomModeSetActivity. It is
   * started from the fragment with request 206, so this fragment's onActivityResult receives the
   * result and starts SaveAsNewTask. myProjectInfo must already be set. If it is null, the get
   * calls throw, and DownloadTask.actionAfterTask's catch logs the error and does not open the
   * screen.
   */
  private void openProjectSettings() {
    Intent intent = new Intent(this.context, CustomModeSetActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra("sc_id", this.scId);
    intent.putExtra("custom_icon", true);
    intent.putExtra("my_sc_pkg_name", (String) this.myProjectInfo.get("my_sc_pkg_name"));
    intent.putExtra("my_ws_name", (String) this.myProjectInfo.get("my_ws_name"));
    intent.putExtra("my_app_name", (String) this.myProjectInfo.get("my_app_name"));
    intent.putExtra("sc_ver_code", (String) this.myProjectInfo.get("sc_ver_code"));
    intent.putExtra("sc_ver_name", (String) this.myProjectInfo.get("sc_ver_name"));
    this.startActivityForResult(intent, 206);
  }

  /**
   * Repeats the Save as new download with a fresh scId, without the permission check that the
   * click handler makes.
   */
  public void refreshProject() {
    this.scId = ScManager.getNewCustomScId();
    this.downloadProjectFiles();
  }

  /**
   * The three arrays are parallel: entry i gives the remote file, its path in the scId workspace
   * and the dialog message shown while it downloads. The remote paths use sharedId % 10, then
   * sharedId, so project 1234 fetches 4/1234/res.zip. The cancel listener is set on the dialog
   * after execute, so it refers to this task. It sets downloadCancelled before cancel(true), so
   * the error that follows is swallowed.
   */
  private void downloadProjectFiles() {
    String[] files = new String[]{
            "http://projects.example/shared/" + this.sharedId % 10 + "/" + this.sharedId + "/sketchware.data",
            "http://projects.example/shared/" + this.sharedId % 10 + "/" + this.sharedId + "/res.zip",
            "http://projects.example/shared/" + this.sharedId % 10 + "/" + this.sharedId + "/icon.png"};
    String[] newFiles = new String[]{this.getSharedDirectory() + File.separator + "sketchware.data",
            this.getSharedDirectory() + File.separator + "res.zip",
            this.getSharedDirectory() + File.separator + "icon.png"};
    String[] messages = new String[]{
            StringResolver.getInstance().getString(this.getContext(), R.string.common_message_downloading_data),
            StringResolver.getInstance().getString(this.getContext(), R.string.common_message_downloading_resources),
            StringResolver.getInstance().getString(this.getContext(), R.string.common_message_downloading_icon)};
    // A new task is made on each call. It shows the progress dialog itself in onPreExecute.
    final DownloadTask task = new DownloadTask(this.context, files, newFiles, messages);
    task.execute();
    this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        SharedProjectAboutFragment.this.downloadCancelled = true;
        task.cancel(true);
      }
    });
  }

  /**
   * Workspace for the current scId. Downloads land here, res.zip unpacks here, and SaveAsNewTask
   * deletes the folder when it finishes.
   */
  private String getSharedDirectory() {
    return Defines.getMyScWorkSpaceHome(this.scId);
  }

  /**
   * Compares canonical paths, which resolve '..' and symbolic links. It appends a separator to the
   * base, so a sibling whose name shares the prefix fails. Example: base /w/a with path
   * /w/a/../b/x resolves to /w/b/x and fails; /w/ab/x fails because it does not start with /w/a/.
   * A path equal to the base itself also fails.
   */
  private static boolean isWithinDirectory(String baseDir, String path) throws IOException {
    String basePath = new File(baseDir).getCanonicalPath();
    String filePath = new File(path).getCanonicalPath();
    return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
  }

  /**
   * Reads only the project section. A line is used when it follows #project, is not empty and does
   * not start with '@'. Each such line replaces myProjectInfo, so the last one wins. With none,
   * myProjectInfo keeps its earlier value. IO errors are printed and not rethrown.
   */
  private void parseProjectInfo(InputStream input) {
    BufferedReader reader = null;

    try {
      reader = new BufferedReader(new InputStreamReader(input, "utf-8"));
      // Lines starting with '#' name the section that the following lines belong to
      String section = "";
      String line;
      while ((line = reader.readLine()) != null) {
        if (line.length() <= 0) {
          continue;
        }

        if (line.charAt(0) == '#') {
          section = line.substring(1);
          continue;
        }

        if (line.charAt(0) == '@' || !section.equals("project")) {
          continue;
        }

        // custom_icon is set after parsing, so it overrides any value in the line.
        this.myProjectInfo = JsonUtil.readJSON(line);
        this.myProjectInfo.put("custom_icon", true);
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

    }

  }

  /**
   * Every line after a "#name" header goes to that section's buffer with a trailing newline.
   * "#project" lines and any unknown section are dropped, and '@' lines are kept here, unlike in
   * parseProjectInfo. The file, resource, view and logic sections go to the stores that the editor
   * reads (P17_, P18_, P13_, P14_), the library section to its file, even when empty. Any
   * exception stops the remaining writes, leaving those written before it in place, and is thrown
   * on to the caller's task.
   */
  private void parseProjectFiles(String projectId, InputStream input) throws Exception {
    // One buffer per section. Lines are appended in file order, so each buffer keeps its section's
    // order, even when a section header appears more than once.
    StringBuffer fileData = new StringBuffer();
    StringBuffer resourceData = new StringBuffer();
    StringBuffer libraryData = new StringBuffer();
    StringBuffer viewData = new StringBuffer();
    StringBuffer logicData = new StringBuffer();
    BufferedReader reader = null;

    try {
      reader = new BufferedReader(new InputStreamReader(input, "utf-8"));
      // Lines starting with '#' name the section that the following lines belong to
      String section = "";
      String line;
      while ((line = reader.readLine()) != null) {
        if (line.length() <= 0) {
          continue;
        }

        if (line.charAt(0) == '#') {
          section = line.substring(1);
          continue;
        }

        if (section.equals("project")) {
          continue;
        }

        if (section.equals("view")) {
          viewData.append(line);
          viewData.append("\n");
          continue;
        }

        if (section.equals("logic")) {
          logicData.append(line);
          logicData.append("\n");
          continue;
        }

        if (section.equals("file")) {
          fileData.append(line);
          fileData.append("\n");
          continue;
        }

        if (section.equals("resource")) {
          resourceData.append(line);
          resourceData.append("\n");
          continue;
        }

        if (section.equals("library")) {
          libraryData.append(line);
          libraryData.append("\n");
        }
      }

      // The four sections are rejoined in the fixed order file, resource, view, logic, each under
      // its own header, so parseDataAndSave gets a single stream whatever the order in the source.
      com.lanvalio.sketch.SharedProjectDetailActivity.parseDataAndSave(this.context, projectId, new ByteArrayInputStream(("#file\n" + fileData + "#resource\n" + resourceData + "#view\n" + viewData + "#logic\n" + logicData).getBytes("UTF-8")));
      this.fileUtil.writeText(Defines.getProjectPath(projectId) + File.separator + "library", this.fileUtil.encode(libraryData.toString()));
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

    }

  }

  /**
   * Builds the viewer's list from every screen name, empty ones included, so the tapped position
   * matches the same entry in the list.
   */
  private void showScreenshot(int position) {
    Intent intent = new Intent(this.context, ShowFullscreenImageActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    ArrayList<String> images = new ArrayList<>();

    for (String screenName : this.screenNames) {
      images.add("http://projects.example/shared/" + this.sharedId % 10 + "/" + this.sharedId + "/" + screenName);
    }

    intent.putStringArrayListExtra("images", images);
    intent.putExtra("pos", position);
    this.startActivity(intent);
  }

  /**
   * Sends a ban (level 1) or unban (level 0) with the admin's id and the reason. After a
   * successful ban it reopens the confirm dialog as type 5, offering an immediate undo. A
   * successful unban shows only the toast.
   */
  class BanUserTask extends BaseTaskThread {
    String response;
    int userId;
    String userAlias;
    int level;
    String reason;

    public BanUserTask(Context context, int userId, String userAlias, int level, String reason) {
      super(context);
      this.userId = userId;
      this.userAlias = userAlias;
      this.level = level;
      this.reason = reason;
      SharedProjectAboutFragment.this.showProgress();
    }

    @Override
    protected void actionTask() throws Exception {
      HashMap<String, Object> params = new HashMap<>();
      params.put("user_id", this.userId);
      params.put("level", this.level);
      params.put("admin_id", BaseSession.getUserId());
      params.put("reason", this.reason);
      this.response = (new HttpReqReceiver()).banUser(params);
    }

    @Override
    protected void actionAfterTask() {
      // Only the exact reply success shows the toast. Any other reply just closes the progress.
      if ("success".equals(this.response)) {
        ToastHelper.success(this.context, "success", Toast.LENGTH_SHORT).show();
        if (this.level == 1) {
          SharedProjectAboutFragment.this.showConfirmDialog(5, this.userId, this.userAlias);
        }
      }

      SharedProjectAboutFragment.this.dismissProgress();
    }

    @Override
    protected void actionFailTask() {
      SharedProjectAboutFragment.this.dismissProgress();
    }
  }

  /**
   * Sends proj_share_yn N to make the project private or Y to make it public. After a successful N
   * it offers the type 4 dialog, which sends Y. A successful Y shows only the toast.
   */
  class SetPrivateTask extends BaseTaskThread {
    boolean success;
    String shareYn;

    public SetPrivateTask(Context context, String shareYn) {
      super(context);
      this.shareYn = shareYn;
      SharedProjectAboutFragment.this.showProgress();
    }

    @Override
    protected void actionTask() throws Exception {
      HttpReqReceiver api = new HttpReqReceiver();
      HashMap<String, Object> params = new HashMap<>();
      params.put("shared_id", SharedProjectAboutFragment.this.sharedId);
      params.put("proj_share_yn", this.shareYn);
      params.put("admin_id", BaseSession.getUserId());
      this.success = api.setProjectShare(params);
    }

    @Override
    protected void actionAfterTask() {
      SharedProjectAboutFragment.this.dismissProgress();
      if (this.success) {
        ToastHelper.success(this.context, "success", Toast.LENGTH_SHORT).show();
        if (this.shareYn.equals("N")) {
          SharedProjectAboutFragment.this.showConfirmDialog(4, 0, "");
        }
      }

    }

    @Override
    protected void actionFailTask() {
      SharedProjectAboutFragment.this.dismissProgress();
    }
  }

  /**
   * choice_type 1 sets editors' choice and 0 cancels it. The result is reported only by a toast on
   * success.
   */
  class EditorsChoiceTask extends BaseTaskThread {
    boolean success;
    int choiceType = 0;

    public EditorsChoiceTask(Context context, int choiceType) {
      super(context);
      this.choiceType = choiceType;
      SharedProjectAboutFragment.this.showProgress();
    }

    @Override
    protected void actionTask() throws Exception {
      HttpReqReceiver api = new HttpReqReceiver();
      HashMap<String, Object> params = new HashMap<>();
      params.put("shared_id", SharedProjectAboutFragment.this.sharedId);
      params.put("choice_type", this.choiceType);
      params.put("admin_id", BaseSession.getUserId());
      this.success = api.setEditorsChoice(params);
    }

    @Override
    protected void actionAfterTask() {
      if (this.success) {
        ToastHelper.success(this.context, "success", Toast.LENGTH_SHORT).show();
      }

      SharedProjectAboutFragment.this.dismissProgress();
    }

    @Override
    protected void actionFailTask() {
      SharedProjectAboutFragment.this.dismissProgress();
    }
  }

  /**
   * Inserts a report through a named query with the user, project, reason type and text. reg_dt is
   * DateUtil's current time as yyyyMMddHHmmss. Unlike the other tasks it registers itself with
   * addTask. The reply is not read, so success and failure both only close the progress.
   */
  class ReportTask extends BaseTaskThread {
    int reasonType;
    String reason;

    public ReportTask(Context context, int reasonType, String reason) {
      super(context);
      SharedProjectAboutFragment.this.addTask(this);
      this.reasonType = reasonType;
      this.reason = reason;
      SharedProjectAboutFragment.this.showProgress();
    }

    @Override
    protected void actionTask() throws Exception {
      HttpReqReceiver api = new HttpReqReceiver();
      HashMap<String, Object> params = new HashMap<>();
      params.put("queryName", "common.QID_INSERT_BAD_REPORT");
      params.put("user_id", BaseSession.getUserId());
      params.put("shared_id", SharedProjectAboutFragment.this.sharedId);
      params.put("reason_type", this.reasonType);
      params.put("reason", this.reason);
      String regDate = (new DateUtil()).getCurrentTime("yyyyMMddHHmmss");
      params.put("reg_dt", regDate);
      api.insert("https://projects.example/insert.do", params);
    }

    @Override
    protected void actionAfterTask() {
      SharedProjectAboutFragment.this.dismissProgress();
    }

    @Override
    protected void actionFailTask() {
      SharedProjectAboutFragment.this.dismissProgress();
    }
  }

  /**
   * Second stage of Save as new, started when the settings screen returns OK. It turns the
   * downloaded data file into the editor's stores for scId, copies each listed image, sound and
   * font from the workspace into its per-project folder, then deletes the workspace. On success it
   * returns save_as_new_id and finishes the activity. Any exception shows the download-failed
   * warning instead.
   */
  class SaveAsNewTask extends BaseTaskThread {
    public SaveAsNewTask(Context context) {
      super(context);
      SharedProjectAboutFragment.this.showProgress();
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Keeps the screen on while files are written. Both the after hook and the fail hook clear
      // the flag.
      if (SharedProjectAboutFragment.this.isAdded()) {
        SharedProjectAboutFragment.this.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }

    }

    @Override
    protected void actionTask() throws Exception {
      String sharedDir = SharedProjectAboutFragment.this.getSharedDirectory();
      // Data files from sketchware_ver 69 on are read whole and decrypted before parsing. Older
      // ones are parsed straight from the file. DownloadTask makes the same split.
      if (MapUtil.getInt(SharedProjectAboutFragment.this.projectData, "sketchware_ver") >= 69) {
        ByteArrayInputStream dataStream = null;

        try {
          byte[] data = SharedProjectAboutFragment.this.fileUtil.readBytes(SharedProjectAboutFragment.this.getSharedDirectory() + File.separator + "sketchware.data");
          dataStream = new ByteArrayInputStream(SharedProjectAboutFragment.this.fileUtil.decrypt(data));
          SharedProjectAboutFragment.this.parseProjectFiles(SharedProjectAboutFragment.this.scId, dataStream);
        } finally {
          if (dataStream != null) {
            try {
              dataStream.close();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

        }
      } else {
        File dataFile = new File(SharedProjectAboutFragment.this.getSharedDirectory() + File.separator + "sketchware.data");
        FileInputStream input = null;

        try {
          input = new FileInputStream(dataFile);
          SharedProjectAboutFragment.this.parseProjectFiles(SharedProjectAboutFragment.this.scId, input);
        } finally {
          if (input != null) {
            try {
              input.close();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

        }
      }

      // Resource lists are loaded from the resource store parseProjectFiles just wrote for scId.
      ProjectResources resources = new ProjectResources(SharedProjectAboutFragment.this.scId, "", "", "");
      resources.load(this.context, NetworkChecker.getConnectionType(this.context));

      for (ProjectResourceBean bean : resources.images) {
        String targetDir = Defines.getImageHome() + File.separator + SharedProjectAboutFragment.this.scId;
        String targetPath = targetDir + File.separator + bean.resFullName;
        // Both the target and the source must stay inside their folders after canonical
        // resolution. A resFullName such as ../x fails the check, and that entry is skipped rather
        // than copied.
        if (!isWithinDirectory(targetDir, targetPath) || !isWithinDirectory(sharedDir, sharedDir + File.separator + bean.resFullName)) {
          continue;
        }

        File targetFile = new File(targetPath);
        if (!targetFile.exists()) {
          targetFile.createNewFile();
        }

        SharedProjectAboutFragment.this.fileUtil.copyFile(sharedDir + File.separator + bean.resFullName, targetPath);
      }

      for (ProjectResourceBean bean : resources.sounds) {
        // Sounds go under getResourceDir and fonts under getViewDir, each in a folder named by
        // scId. These are the same folders that DownloadTask cleared.
        String targetDir = Defines.getResourceDir() + File.separator + SharedProjectAboutFragment.this.scId;
        String targetPath = targetDir + File.separator + bean.resFullName;
        if (!isWithinDirectory(targetDir, targetPath) || !isWithinDirectory(sharedDir, sharedDir + File.separator + bean.resFullName)) {
          continue;
        }

        File targetFile = new File(targetPath);
        if (!targetFile.exists()) {
          targetFile.createNewFile();
        }

        SharedProjectAboutFragment.this.fileUtil.copyFile(sharedDir + File.separator + bean.resFullName, targetPath);
      }

      for (ProjectResourceBean bean : resources.fonts) {
        String targetDir = Defines.getViewDir() + File.separator + SharedProjectAboutFragment.this.scId;
        String targetPath = targetDir + File.separator + bean.resFullName;
        if (!isWithinDirectory(targetDir, targetPath) || !isWithinDirectory(sharedDir, sharedDir + File.separator + bean.resFullName)) {
          continue;
        }

        File targetFile = new File(targetPath);
        if (!targetFile.exists()) {
          targetFile.createNewFile();
        }

        SharedProjectAboutFragment.this.fileUtil.copyFile(sharedDir + File.separator + bean.resFullName, targetPath);
      }

      // The workspace is removed only after all the copies. An exception earlier propagates out of
      // actionTask and leaves it in place.
      SharedProjectAboutFragment.this.fileUtil.deleteDir(new File(sharedDir));
    }

    @Override
    protected void actionAfterTask() {
      // The success toast shows before the isAdded check, so it appears even when the fragment has
      // left its activity.
      ToastHelper.success(this.context, StringResolver.getInstance().getString(SharedProjectAboutFragment.this.getContext(), R.string.common_message_complete_save), Toast.LENGTH_SHORT).show();
      SharedProjectAboutFragment.this.dismissProgress();
      if (SharedProjectAboutFragment.this.isAdded()) {
        SharedProjectAboutFragment.this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The new id goes back in the activity's own intent as save_as_new_id, set before
        // setResult so the caller receives it.
        SharedProjectAboutFragment.this.getActivity().getIntent().putExtra("save_as_new_id", SharedProjectAboutFragment.this.scId);
        SharedProjectAboutFragment.this.getActivity().setResult(Activity.RESULT_OK, SharedProjectAboutFragment.this.getActivity().getIntent());
        SharedProjectAboutFragment.this.getActivity().finish();
      }

    }

    @Override
    protected void actionFailTask() {
      ToastHelper.makeWarning(this.context, StringResolver.getInstance().getString(SharedProjectAboutFragment.this.getContext(), R.string.shared_project_detail_about_error_failed_download_project), Toast.LENGTH_SHORT).show();
      SharedProjectAboutFragment.this.dismissProgress();
      if (SharedProjectAboutFragment.this.isAdded()) {
        SharedProjectAboutFragment.this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }

    }
  }

  /**
   * Sends the shared id with the current user's id as both user_id and admin_id. Only the exact
   * reply success closes the screen with RESULT_OK. Any other reply shows the delete-failed
   * warning, and a thrown error only closes the progress.
   */
  class DeleteProjectTask extends BaseTaskThread {
    String result;

    public DeleteProjectTask(Context context) {
      super(context);
      SharedProjectAboutFragment.this.showProgress();
    }

    @Override
    protected void actionTask() throws Exception {
      HttpReqReceiver api = new HttpReqReceiver();
      HashMap<String, Object> params = new HashMap<>();
      params.put("shared_id", SharedProjectAboutFragment.this.sharedId);
      params.put("user_id", BaseSession.getUserId());
      params.put("admin_id", BaseSession.getUserId());
      this.result = api.reqDeleteSharedProject(params);
    }

    @Override
    protected void actionAfterTask() {
      if ("success".equals(this.result)) {
        ToastHelper.success(this.context, StringResolver.getInstance().getString(SharedProjectAboutFragment.this.getContext(), R.string.shared_project_detail_comment_complete_deleted_project), Toast.LENGTH_SHORT).show();
        if (SharedProjectAboutFragment.this.isAdded()) {
          SharedProjectAboutFragment.this.getActivity().setResult(Activity.RESULT_OK, SharedProjectAboutFragment.this.getActivity().getIntent());
          SharedProjectAboutFragment.this.getActivity().finish();
        }
      } else {
        ToastHelper.makeWarning(this.context, StringResolver.getInstance().getString(SharedProjectAboutFragment.this.getContext(), R.string.shared_project_detail_about_error_failed_delete_project), Toast.LENGTH_SHORT).show();
      }

      SharedProjectAboutFragment.this.dismissProgress();
    }

    @Override
    protected void actionFailTask() {
      SharedProjectAboutFragment.this.dismissProgress();
    }
  }

  /**
   * Binds one image per screen name into the item layout's img_screen. Non-empty names load from
   * the project's remote folder through Glide, center-cropped, with SharedListFragment's signature
   * and the default icon on error.
   */
  class ScreenAdapter extends RecyclerView.Adapter {
    Context adapterContext;

    public ScreenAdapter(Context adapterContext) {
      this.adapterContext = adapterContext;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_detail_screen_list_item, parent, false);
      return new ScreenViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      this.bindScreen((ScreenViewHolder) holder, position);
    }

    public void bindScreen(ScreenViewHolder holder, int position) {
      // An empty name shows default_image and makes no network request.
      if (SharedProjectAboutFragment.this.screenNames.get(position).length() <= 0) {
        holder.screenImage.setImageResource(R.drawable.default_image);
      } else {
        String imageUrl = "http://projects.example/shared/" + SharedProjectAboutFragment.this.sharedId % 10 + "/" + SharedProjectAboutFragment.this.sharedId + "/" + SharedProjectAboutFragment.this.screenNames.get(position);
        Glide.with(this.adapterContext).load(imageUrl).centerCrop().signature(SharedListFragment.getSignature()).error(R.drawable.default_icon).into(holder.screenImage);
      }

    }

    @Override
    public int getItemCount() {
      return SharedProjectAboutFragment.this.screenNames.size();
    }

    class ScreenViewHolder extends RecyclerView.ViewHolder {
      ImageView screenImage;

      public ScreenViewHolder(View itemView) {
        super(itemView);
        this.screenImage = (ImageView) itemView.findViewById(R.id.img_screen);
        this.screenImage.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (ClickGuard.isDoubleClick()) {
              return;
            }

            // getLayoutPosition is read at tap time, so the index is the item's current place in
            // the strip, and showScreenshot uses it as the start position.
            SharedProjectAboutFragment.this.showScreenshot(ScreenAdapter.ScreenViewHolder.this.getLayoutPosition());
          }
        });
      }
    }
  }

  /**
   * First stage of Save as new. On the worker it empties and recreates the workspace and downloads
   * each file in turn, with a progress message for each. Back on the UI thread it parses the
   * project section, clears the per-project folders, copies the icon, unzips res.zip into the
   * workspace and opens the settings screen.
   */
  class DownloadTask extends BaseTaskThread {
    private String[] files;
    private String[] newFiles;
    private String[] messages;
    private Context downloadContext;

    public DownloadTask(Context downloadContext, String[] files, String[] newFiles, String[] messages) {
      super(downloadContext);
      this.downloadContext = downloadContext;
      this.files = files;
      this.newFiles = newFiles;
      this.messages = messages;
    }

    @Override
    protected void onProgressUpdate(String... values) {
      this.updateProgress(values);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      SharedProjectAboutFragment.this.progressDialog.show();
      // Reset before the download starts, so a cancel from an earlier run does not hide this run's
      // errors.
      SharedProjectAboutFragment.this.downloadCancelled = false;
      if (SharedProjectAboutFragment.this.isAdded()) {
        SharedProjectAboutFragment.this.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }

    }

    @Override
    protected void actionTask() throws Exception {
      File sharedDir = new File(SharedProjectAboutFragment.this.getSharedDirectory());
      // Deleting the folder first means the workspace holds only this download's files.
      SharedProjectAboutFragment.this.fileUtil.deleteDir(sharedDir);
      SharedProjectAboutFragment.this.fileUtil.makeDir(SharedProjectAboutFragment.this.getSharedDirectory());
      InputStream input = null;
      OutputStream output = null;

      try {
        for (int i = 0; i < this.files.length; ++i) {
          final int total = this.files.length;
          final int index = i;
          // The message is set on the UI thread because actionTask runs on the worker. index and
          // total are final copies that the Runnable can read. For example, the second file shows
          // its message followed by (2/3).
          SharedProjectAboutFragment.this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              SharedProjectAboutFragment.this.progressDialog.setMessage(DownloadTask.this.messages[index] + " (" + (index + 1) + "/" + total + ")");
            }
          });
          URL url = new URL(this.files[i]);
          URLConnection connection = url.openConnection();
          connection.connect();
          int contentLength = connection.getContentLength();
          // The body is read from url.openStream through a buffered stream in chunks of up to 8192
          // bytes.
          input = new BufferedInputStream(url.openStream(), 8192);
          File targetFile = new File(this.newFiles[i]);
          // createNewFile makes an empty file if none exists; FileOutputStream then truncates it
          // and writes the body.
          targetFile.createNewFile();
          output = new FileOutputStream(targetFile);
          byte[] buffer = new byte[8192];
          long downloaded = 0L;
          int read;
          while ((read = input.read(buffer)) != -1) {
            downloaded += read;
            // The percentage is computed in long before the int cast, so 100 * downloaded cannot
            // overflow for large files; for example 4096 of 16384 bytes gives "25". With no length
            // sent (-1) the bar stays indeterminate.
            if (contentLength > 0) {
              this.publishProgress(new String[]{"" + (int) (100L * downloaded / contentLength)});
            }
            output.write(buffer, 0, read);
          }

          output.flush();
          // Streams are closed after each file. The finally block closes whatever the last
          // iteration left open, which covers a failure partway through a file.
          input.close();
          output.close();
        }
      } catch (Exception e) {
        // The first failure ends the whole loop, so later files are not fetched. Unless the user
        // cancelled the dialog, it fails the task, and actionFailTask shows the error.
        Log.e("EXCEPTION: ", e.getMessage(), e);
        if (!SharedProjectAboutFragment.this.downloadCancelled) {
          throw e;
        }
      } finally {
        if (input != null) {
          input.close();
        }

        if (output != null) {
          output.close();
        }

      }

    }

    @Override
    protected void actionAfterTask() {
      FileInputStream input = null;

      try {
        if (MapUtil.getInt(SharedProjectAboutFragment.this.projectData, "sketchware_ver") >= 69) {
          ByteArrayInputStream dataStream = null;

          try {
            byte[] data = SharedProjectAboutFragment.this.fileUtil.readBytes(SharedProjectAboutFragment.this.getSharedDirectory() + File.separator + "sketchware.data");
            dataStream = new ByteArrayInputStream(SharedProjectAboutFragment.this.fileUtil.decrypt(data));
            SharedProjectAboutFragment.this.parseProjectInfo(dataStream);
          } finally {
            if (dataStream != null) {
              try {
                dataStream.close();
              } catch (Exception e) {
                e.printStackTrace();
              }
            }

          }
        } else {
          File dataFile = new File(SharedProjectAboutFragment.this.getSharedDirectory() + File.separator + "sketchware.data");
          input = new FileInputStream(dataFile);
          SharedProjectAboutFragment.this.parseProjectInfo(input);
        }

        String fileDir = Defines.getImageHome() + File.separator + SharedProjectAboutFragment.this.scId;
        String resourceDir = Defines.getResourceDir() + File.separator + SharedProjectAboutFragment.this.scId;
        String viewDir = Defines.getViewDir() + File.separator + SharedProjectAboutFragment.this.scId;
        String iconDir = Defines.getIconHome() + File.separator + SharedProjectAboutFragment.this.scId;
        // Clears the image, resource, view and icon folders for scId before anything is written.
        // The icon folder is then created if missing, so the icon copy has a target.
        SharedProjectAboutFragment.this.fileUtil.clearDirectory(fileDir);
        SharedProjectAboutFragment.this.fileUtil.clearDirectory(resourceDir);
        SharedProjectAboutFragment.this.fileUtil.clearDirectory(viewDir);
        SharedProjectAboutFragment.this.fileUtil.clearDirectory(iconDir);
        File iconDirFile = new File(iconDir);
        if (!iconDirFile.exists()) {
          iconDirFile.mkdirs();
        }

        SharedProjectAboutFragment.this.fileUtil.copyFile(SharedProjectAboutFragment.this.getSharedDirectory() + File.separator + "icon.png", Defines.getIconHome() + File.separator + SharedProjectAboutFragment.this.scId + File.separator + "icon.png");
        File resZip = new File(SharedProjectAboutFragment.this.getSharedDirectory() + File.separator + "res.zip");
        // An empty res.zip is skipped. Otherwise its entries unzip into the workspace, where
        // SaveAsNewTask later finds them by resFullName.
        if (resZip.length() > 0L) {
          ZipUtil.unzipFromFile(SharedProjectAboutFragment.this.getSharedDirectory() + File.separator + "res.zip", SharedProjectAboutFragment.this.getSharedDirectory());
        }

        // Opening settings is the last step of this stage. Its OK result starts SaveAsNewTask
        // through onActivityResult.
        SharedProjectAboutFragment.this.openProjectSettings();
      } catch (Exception e) {
        Log.e("EXCEPTION", e.getMessage(), e);
      } finally {
        if (input != null) {
          try {
            input.close();
          } catch (Exception e) {
            Log.e("EXCEPTION", e.getMessage(), e);
          }
        }

        if (SharedProjectAboutFragment.this.progressDialog.isShowing()) {
          SharedProjectAboutFragment.this.progressDialog.dismiss();
        }

      }

      if (SharedProjectAboutFragment.this.isAdded()) {
        SharedProjectAboutFragment.this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }

    }

    /**
     * Runs on the UI thread through onProgressUpdate. The first call makes the bar determinate
     * with a maximum of 100. values[0] is the integer percentage published by actionTask.
     */
    protected void updateProgress(String... values) {
      SharedProjectAboutFragment.this.progressDialog.setIndeterminate(false);
      SharedProjectAboutFragment.this.progressDialog.setMax(100);
      SharedProjectAboutFragment.this.progressDialog.setProgress(Integer.parseInt(values[0]));
    }

    @Override
    protected void actionFailTask() {
      ToastHelper.makeWarning(this.downloadContext, StringResolver.getInstance().getString(SharedProjectAboutFragment.this.getContext(), R.string.shared_project_detail_about_error_failed_download_project), Toast.LENGTH_SHORT).show();
      if (SharedProjectAboutFragment.this.progressDialog.isShowing()) {
        SharedProjectAboutFragment.this.progressDialog.dismiss();
      }

      if (SharedProjectAboutFragment.this.isAdded()) {
        SharedProjectAboutFragment.this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }

    }
  }
}
