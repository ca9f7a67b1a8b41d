package com.lanvalio.sketch.beans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * One tutorial group: its basic and advanced tutorials as rows (sc_id, sc_name, steps, and
 * "completed" = "Y" once done; the list screen adds tv_started_cnt).
 */
public class TutorialBean {
	public int groupId;
	public String groupTitle;
	public List<HashMap<String, Object>> listHash = new ArrayList<>();
	public List<HashMap<String, Object>> listAdvancedHash = new ArrayList<>();

	/** Marks done the rows whose sc_id is in the comma-separated list. */
	public void updateCompleteStatus(String completedIds) {
		List<String> ids = Arrays.asList(completedIds.split(","));
		for (List<HashMap<String, Object>> list : Arrays.asList(listHash, listAdvancedHash))
			for (HashMap<String, Object> row : list)
				if (ids.contains(String.valueOf(row.get("sc_id")))) row.put("completed", "Y");
	}

	public void resetTutorial() {
		for (List<HashMap<String, Object>> list : Arrays.asList(listHash, listAdvancedHash))
			for (HashMap<String, Object> row : list) row.remove("completed");
	}
}
