package app.core.util;

import android.content.Context;

import com.lanvalio.sketch.lib.utils.SharedPreferenceUtil;
import com.lanvalio.sketch.manager.DesignDataManager;
import com.lanvalio.sketch.manager.ProjectFileManager;
import com.lanvalio.sketch.manager.ScManager;

/**
 * Writes the editor's working copies of a project back: initialize saves them to their own stores,
 * write copies them into the project's store (P19 to P13_, P20 to P14_, P21 to P17_, P22 to P18_),
 * from which MyScListFragment takes them and sharing reads them.
 */
public class ProjectDataWriter {
	private static final String[][] PAIRS = {{"P19", "P13_"}, {"P20", "P14_"}, {"P21", "P17_"}, {"P22", "P18_"}};
	private final String scId;

	public ProjectDataWriter(String scId) {
		this.scId = scId;
	}

	public void initialize() {
		DesignDataManager.saveWorkingCopies();
		ProjectFileManager.saveProjectFile();
	}

	/** A project that is not in the list of own projects keeps no store. */
	public void write(Context context) {
		if (ScManager.getMySc(scId) == null) return;
		for (String[] pair : PAIRS) {
			SharedPreferenceUtil store = new SharedPreferenceUtil(context, pair[1] + scId);
			store.clearAll();
			store.writeState(new SharedPreferenceUtil(context, pair[0]).readState());
		}
	}

	/** The other way, as opening the project in the editor does: its store becomes the working copies. */
	public void read(Context context) {
		for (String[] pair : PAIRS) {
			SharedPreferenceUtil copy = new SharedPreferenceUtil(context, pair[0]);
			copy.clearAll();
			copy.writeState(new SharedPreferenceUtil(context, pair[1] + scId).readState());
		}
	}

	/** Reads the project's store into the working copies and loads them, which a build reads. */
	public void load(Context context) {
		read(context);
		ProjectFileManager.initialize(context, scId);
		ProjectFileManager.loadProjectFile();
		DesignDataManager.initialize(context);
		DesignDataManager.loadWorkingCopies();
	}
}
