package app.core.util;

import com.lanvalio.sketch.define.Defines;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.manager.ScManager;

import java.io.File;
import java.util.HashMap;

/**
 * Finds the icon that the user set for a project (icons/<scId>/icon.png), if the project's
 * settings use one; iconPath stays null otherwise.
 */
public class ProjectIconWriter {
	public String iconPath;
	private final String scId;

	public ProjectIconWriter(String scId) {
		this.scId = scId;
	}

	public void initialize() {
		HashMap<String, Object> mySc = ScManager.getMySc(scId);
		File icon = new File(Defines.getIconHome() + File.separator + scId, "icon.png");
		iconPath = mySc != null && MapUtil.getBoolean(mySc, "custom_icon") && icon.exists() ? icon.getPath() : null;
	}
}
