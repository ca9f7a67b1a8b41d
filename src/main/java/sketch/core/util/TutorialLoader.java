/*
 * Parses the tutorials JSON asset with Gson and copies the basic and advanced rows of each group
 * whose group_id matches into a new TutorialBean.
 */
package sketch.core.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvalio.sketch.beans.TutorialBean;
import com.lanvalio.sketch.lib.utils.MapUtil;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reads the tutorial groups of the app's asset tutorial/tutorials.json. */
public class TutorialLoader {
	public TutorialBean loadGroup(Context context, int groupId) {
		TutorialBean bean = new TutorialBean();
		bean.groupId = groupId;
		try (InputStreamReader in = new InputStreamReader(context.getAssets().open("tutorial/tutorials.json"), "UTF-8")) {
			// Parsed into generic maps; with this type Gson turns JSON numbers into doubles.
			List<Map<String, Object>> groups = new Gson().fromJson(in, new TypeToken<List<Map<String, Object>>>() {}.getType());
			for (Map<String, Object> group : groups) {
				// Every matching group is merged in, so a repeated id adds its rows to the same
				// lists; no match leaves the bean holding only its groupId.
				if (MapUtil.getInt(group, "group_id") != groupId) continue;
				bean.groupTitle = MapUtil.getString(group, "group_title");
				addRows(bean.listHash, group.get("basic"));
				addRows(bean.listAdvancedHash, group.get("advanced"));
			}
		} catch (Exception e) {
			// A read or parse failure reaches the caller as an unchecked exception.
			throw new IllegalStateException(e);
		}
		return bean;
	}

	@SuppressWarnings("unchecked")
	private void addRows(List<HashMap<String, Object>> list, Object rows) {
		if (rows == null) return;
		// Each row is copied into a new HashMap, the type the bean's lists hold.
		for (Object row : (List<Object>) rows) list.add(new HashMap<>((Map<String, Object>) row));
	}
}
