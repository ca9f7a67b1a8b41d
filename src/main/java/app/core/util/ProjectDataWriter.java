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
		String[][] pairs = {{"P19", "P13_"}, {"P20", "P14_"}, {"P21", "P17_"}, {"P22", "P18_"}};
		for (String[] pair : pairs) {
			SharedPreferenceUtil store = new SharedPreferenceUtil(context, pair[1] + scId);
			store.clearAll();
			store.writeState(new SharedPreferenceUtil(context, pair[0]).readState());
		}
	}
}
