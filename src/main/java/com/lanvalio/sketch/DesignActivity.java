/*
 * Runs the project editor. onCreate loads the project's files, resources and working copies into
 * the static managers, then adds a view tab and a logic tab, showing one fragment at a time. Both
 * tabs follow the static screenIndex, which selectScreen sets together with the subtitle whenever
 * a screen is picked, added or removed. Every onPause saves the resources and writes the project
 * files. The run item saves the same way, then BuildTask walks the build steps and reports through
 * buildProgress. scId and screenIndex are static so other classes can read the open project and
 * screen through the getters.
 */
package com.lanvalio.sketch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.core.util.ApkBuilder;
import app.core.util.ContextAsyncTask;
import app.core.util.ProjectBuildManager;
import app.core.util.ProjectCleaner;
import app.core.util.ProjectDataWriter;
import app.core.util.ProjectIconWriter;
import app.core.util.RsaEncryptor;

import com.lanvalio.sketch.define.DefineSource;
import com.lanvalio.sketch.define.Defines;
import com.lanvalio.sketch.define.ProjectFileBean;
import com.lanvalio.sketch.define.ScDefine;
import com.lanvalio.sketch.editor.logic.LogicFragment;
import com.lanvalio.sketch.editor.view.GraphicFragment;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.lanvalio.sketch.lib.valid.ProjectNameValidator;
import com.lanvalio.sketch.lib.valid.VariableNameValidator;
import com.lanvalio.sketch.manager.DesignDataManager;
import com.lanvalio.sketch.manager.ProjectFileManager;
import com.lanvalio.sketch.manager.ResourceManager;
import com.lanvalio.sketch.manager.ScManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The editor of one project, on the working copies that the project list prepares: a tab per
 * fragment, one screen (layout and its activity) shown at a time. Leaving saves the working copies
 * and writes the layouts and the manifest into the project's workspace; the run item builds its APK.
 */
public class DesignActivity extends BaseAppCompatActivity {
	/**
	 * Shared with other classes for the open project; each onCreate replaces it with one rooted at
	 * this project's image folder.
	 */
	public static ResourceManager resourceManager;
	/**
	 * Set from the "sc_id" extra in onCreate, and cleared in onDestroy only when the activity
	 * finishes.
	 */
	private static String scId;
	private static int screenIndex;
	/**
	 * Protects the debug keystore and is also passed when signing the APK.
	 */
	private static final String DEBUG_KEY_PASSWORD = "android";
	/**
	 * Created by runProject; BuildTask changes its message and dismisses it.
	 */
	private ProgressDialog buildProgress;

	/**
	 * Kept in tab order, so the position of a TabLayout tab indexes this list.
	 */
	private final ArrayList<Fragment> tabs = new ArrayList<>();
	private TabLayout tabLayout;
	private GraphicFragment graphicFragment;
	private LogicFragment logicFragment;

	/** The project open in the design screen, null when none is. */
	public static String getScId() {
		return scId;
	}

	/** The open screen: its index in ProjectFileManager's xml and java file lists. */
	public static int getScreenIndex() {
		return screenIndex;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_design);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		// screenIndex goes back to 0 so the first screen shows, which matches the subtitle set at
		// the end of onCreate.
		scId = getIntent().getStringExtra("sc_id");
		screenIndex = 0;
		ScManager.initialize(this, false);
		// Whoever started this screen, the working copies start as this project's own store (empty
		// for a project without one), never as the last project's.
		if (savedInstanceState == null || ScManager.getMySc(scId) != null) new ProjectDataWriter(scId).read(this);

		// The file lists are loaded before the tabs are built, since the subtitle below reads the
		// first xml file name.
		ProjectFileManager.initialize(this, scId);
		ProjectFileManager.loadProjectFile();
		resourceManager = new ResourceManager(this, Defines.getImageHome() + File.separator + scId);
		resourceManager.loadProjectResource();
		// Resources are initialized for the project only outside custom edit mode; in that mode
		// BuildTask copies the images, sounds and fonts itself.
		if (!ScDefine.isCustomEditMode(scId)) resourceManager.initResources(scId);
		DesignDataManager.initialize(this);
		DesignDataManager.loadWorkingCopies();

		tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Shows the fragment at the selected position and hides every other one.
				// commitAllowingStateLoss lets the switch go through even after the activity state
				// has been saved.
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				for (int i = 0; i < tabs.size(); i++) {
					if (i == tab.getPosition()) ft.show(tabs.get(i));
					else ft.hide(tabs.get(i));
				}
				ft.commitAllowingStateLoss();
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
		// The tags "tab0" and "tab1" follow this call order, so a restored fragment is found under
		// the tag of its own tab.
		graphicFragment = addTab(R.string.design_tab_view, new GraphicFragment());
		logicFragment = addTab(R.string.design_tab_logic, new LogicFragment());
		getSupportActionBar().setSubtitle(ProjectFileManager.xmlFileList.get(0));
	}

	@SuppressWarnings("unchecked")
	private <T extends Fragment> T addTab(int title, T fragment) {
		FragmentManager fm = getSupportFragmentManager();
		// The tag is the tab's position, e.g. "tab1" for the second call. After a recreation the
		// fragment manager still holds a fragment under that tag, so that fragment is reused and
		// the new instance is dropped.
		String tag = "tab" + tabs.size();
		Fragment f = fm.findFragmentByTag(tag);
		if (f == null) {
			f = fragment;
			FragmentTransaction ft = fm.beginTransaction().add(R.id.frame_design, f, tag);
			// Only the first fragment starts visible; later ones are added hidden until their tab
			// is selected.
			if (tabs.size() > 0) ft.hide(f);
			ft.commit();
		}
		tabs.add(f);
		// Selects the new tab only when it is the first one.
		tabLayout.addTab(tabLayout.newTab().setText(title), tabs.size() == 1);
		return (T) f;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_view_screen) {
			// The dialog lists the xml file list itself, so the picked position is the screen
			// index.
			String[] screens = ProjectFileManager.xmlFileList.toArray(new String[0]);
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.design_pick_screen)
					.setItems(screens, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectScreen(which);
						}
					}).setPositiveButton(R.string.design_add_screen, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showAddScreenDialog();
						}
					});
			// Removal is offered only with two or more screens, since the first screen cannot be
			// removed.
			if (screens.length > 1) builder.setNeutralButton(R.string.design_remove_screen, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showRemoveScreenDialog();
				}
			});
			builder.show();
			return true;
		}
		if (item.getItemId() == R.id.menu_view_run) {
			runProject();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A new screen's name, which also names its layout and activity: typed in lower case, a letter
	 * first, no Java word, no screen's name.
	 */
	private void showAddScreenDialog() {
		final EditText edit = new EditText(this);
		edit.setHint(R.string.design_screen_name);
		// Lower-cases each typed or pasted piece, e.g. "Login" becomes "login", so the validators
		// below check a lower-case name.
		edit.setFilters(new InputFilter[]{new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				return source.subSequence(start, end).toString().toLowerCase();
			}
		}});
		TextInputLayout input = new TextInputLayout(this);
		input.addView(edit);
		// Holds the names already taken, lower-cased, plus "main"; the word validator refuses any
		// of them.
		ArrayList<String> names = new ArrayList<>();
		names.add("main");
		for (ProjectFileBean file : ProjectFileManager.files) names.add(file.fileName.toLowerCase());
		final ProjectNameValidator nameValidator = new ProjectNameValidator(this, input);
		final VariableNameValidator wordValidator = new VariableNameValidator(this, input, DefineSource.RESERVED_WORD, new String[0], names);
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.design_add_screen).setView(input)
				.setNegativeButton(R.string.btn_cancel, null).setPositiveButton(R.string.btn_accept, null).show();
		// Set after show, so that a refused name keeps the dialog open.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When either validator refuses the name, the click returns here and the dialog
				// stays open.
				if (!nameValidator.isValid() || !wordValidator.isValid()) return;
				String name = edit.getText().toString();
				ProjectFileManager.addProjectFile(ProjectFileBean.PROJECT_FILE_TYPE_ACTIVITY, name);
				// Passes the new screen's layout name so that refreshScreens selects it once the
				// lists are rebuilt.
				refreshScreens(ProjectFileManager.getLayoutName(name));
				dialog.dismiss();
			}
		});
	}

	/** Lists every screen but the first; the one picked goes with its views and logic. */
	private void showRemoveScreenDialog() {
		// Only activity-type files are gathered; the position picked in the dialog indexes this
		// list.
		final ArrayList<ProjectFileBean> screens = new ArrayList<>();
		for (ProjectFileBean file : ProjectFileManager.files)
			if (file.fileType == ProjectFileBean.PROJECT_FILE_TYPE_ACTIVITY) screens.add(file);
		ArrayList<String> xmlFiles = ProjectFileManager.xmlFileList;
		new AlertDialog.Builder(this).setTitle(R.string.design_remove_screen)
				.setItems(xmlFiles.subList(1, xmlFiles.size()).toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ProjectFileBean file = screens.get(which);
						// The layout shown now is noted before removal, so it stays shown if it
						// survives.
						String shown = ProjectFileManager.xmlFileList.get(graphicFragment.getCurrentIndex());
						ProjectFileManager.removeProjectFile(file.fileType, file.fileName);
						DesignDataManager.removeFile(ProjectFileManager.getLayoutName(file.fileName), ProjectFileManager.getActivityName(file.fileName));
						refreshScreens(shown);
					}
				}).setNegativeButton(R.string.btn_cancel, null).show();
	}

	/** After a screen is added or removed: the file lists, an editor per file in each tab, and the screen shown. */
	private void refreshScreens(String shownXml) {
		ProjectFileManager.refreshFileList();
		graphicFragment.setXmlFiles(ProjectFileManager.xmlFileList);
		logicFragment.setJavaFiles(ProjectFileManager.javaFileList);
		// indexOf gives -1 for a layout no longer listed, e.g. the screen just removed, and
		// Math.max turns that into 0, the first screen.
		selectScreen(Math.max(0, ProjectFileManager.xmlFileList.indexOf(shownXml)));
	}

	private void selectScreen(int index) {
		// The static index, both tabs and the subtitle are set together, so all of them name the
		// same screen.
		screenIndex = index;
		graphicFragment.selectFragmentByIndex(index);
		logicFragment.selectFragmentByIndex(index);
		getSupportActionBar().setSubtitle(ProjectFileManager.xmlFileList.get(index));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The project is written each time the editor leaves the foreground, not only on exit.
		saveProject();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A recreation, e.g. on rotation, keeps scId. Only a real close clears it, after which
		// getScId returns null.
		if (isFinishing()) scId = null;
	}

	private void saveProject() {
		resourceManager.saveProjectFile();
		try {
			// An IOException is printed and dropped, so a failed write does not stop the editor
			// from leaving.
			projectBuilder().writeProjectFiles(new ProjectDataWriter(scId), new ProjectCleaner(scId), new ProjectIconWriter(scId), false);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private ProjectBuildManager projectBuilder() {
		HashMap<String, Object> mySc = ScManager.getMySc(scId);
		// A project with no stored data gets an empty map instead of null.
		return new ProjectBuildManager(this, Defines.getMyScWorkSpaceHome(scId), mySc == null ? new HashMap<String, Object>() : mySc);
	}

	/** Saves the project as leaving does, then builds and signs its APK into the workspace (Workspace.outApk). */
	private void runProject() {
		// Saving first lets the build read the project as it is currently edited.
		saveProject();
		buildProgress = new ProgressDialog(this);
		// It cannot be cancelled; BuildTask's success or failure callback dismisses it.
		buildProgress.setCancelable(false);
		buildProgress.setMessage(getString(R.string.design_run_title_ready_to_build));
		buildProgress.show();
		new BuildTask(projectBuilder()).execute();
	}

	/** The debug key, made once and kept in the app's files. */
	private RsaEncryptor debugKey() throws Exception {
		RsaEncryptor encryptor = new RsaEncryptor();
		File keystore = new File(getFilesDir(), "debug.keystore");
		// An existing keystore is loaded with the fixed password. Otherwise one is generated and
		// written, so later builds sign with the same key.
		if (keystore.exists()) {
			try (InputStream in = new FileInputStream(keystore)) {
				encryptor.loadKeystore(in, DEBUG_KEY_PASSWORD);
			}
		} else {
			Files.write(keystore.toPath(), encryptor.generateKeystore("CN=Android Debug,O=Android,C=US", 30, "androiddebugkey", DEBUG_KEY_PASSWORD));
		}
		return encryptor;
	}

	private class BuildTask extends ContextAsyncTask {
		private final ProjectBuildManager builder;

		BuildTask(ProjectBuildManager builder) {
			super(DesignActivity.this);
			this.builder = builder;
		}

		@Override
		public void doBuild() throws Exception {
			// The steps run in this order, each working on what the earlier ones left in the build
			// dirs; an exception from any step skips the rest.
			builder.initBuildDirs();
			builder.cleanBuildDirs();
			builder.prepareAssets(context);
			builder.copyResources(context, Defines.getImageHome() + File.separator + scId);
			ProjectIconWriter icon = new ProjectIconWriter(scId);
			icon.initialize();
			// The stored project icon replaces the default only when one exists.
			if (icon.iconPath != null) builder.setCustomIcon(icon.iconPath);
			builder.prepareProject();
			// In custom edit mode, the project's images, sounds and fonts are copied into
			// drawable-xhdpi, raw and assets/fonts.
			if (ScDefine.isCustomEditMode(scId)) {
				app.core.util.ProjectFileManager files = new app.core.util.ProjectFileManager(scId, Defines.getImageHome() + File.separator + scId,
						Defines.getResourceDir() + File.separator + scId, Defines.getViewDir() + File.separator + scId);
				files.copyImages(builder.resDir + File.separator + "drawable-xhdpi");
				files.copySounds(builder.resDir + File.separator + "raw");
				files.copyFonts(builder.assetsDir + File.separator + "fonts");
			}
			ApkBuilder apk = new ApkBuilder(context, builder);
			apk.prepareBuildFiles();
			apk.prepareLibraries();
			// Each progress message is published before the stage it names, and onProgressUpdate
			// shows it in buildProgress.
			publishProgress(getString(R.string.design_run_title_resources));
			apk.runAapt();
			publishProgress(getString(R.string.design_run_title_compiling));
			apk.compileJava();
			apk.runD8();
			apk.mergeDex();
			publishProgress(getString(R.string.design_run_title_packaging));
			apk.buildApk();
			// The APK is signed last, with the debug key that the first build generates.
			apk.signApk(debugKey(), DEBUG_KEY_PASSWORD);
		}

		@Override
		public void onProgressUpdate(String... values) {
			// Only the first value is shown.
			buildProgress.setMessage(values[0]);
		}

		@Override
		public void onBuildSuccess() {
			// Both outcomes clean up the builder and close the progress dialog. Success names
			// releaseApkPath in a toast; failure shows the message in a dialog.
			builder.cleanUp();
			buildProgress.dismiss();
			Toast.makeText(context, getString(R.string.design_run_message_complete, builder.releaseApkPath), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onBuildFailed(String message) {
			builder.cleanUp();
			buildProgress.dismiss();
			new AlertDialog.Builder(DesignActivity.this).setTitle(R.string.design_run_title_failed).setMessage(message)
					.setPositiveButton(android.R.string.ok, null).show();
		}
	}
}
