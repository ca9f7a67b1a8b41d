package com.lanvalio.sketch.stubserver;

import com.lanvalio.sketch.stubserver.StubServer.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Stand-in for the app server's tutorial counts: updateTutorialCount.do adds the started_cnt /
// finished_cnt it is sent to the tutorial (tuto_group_id, tuto_id), getTutorialStats.do lists a group's
// counts, reportUserProgress.do keeps the progress_type a user_id reached. Kept in memory.
public class TutorialEndpoints {
    static void register(Map<String, Handler> routes, File dir) {
        Map<String, Map<String, Object>> stats = new LinkedHashMap<>();
        Map<String, Object> progress = new LinkedHashMap<>();
        routes.put("/updateTutorialCount.do", r -> {
            synchronized (stats) {
                Map<String, Object> row = stats.computeIfAbsent(r.num("tuto_group_id") + "/" + r.num("tuto_id"), k -> new LinkedHashMap<>());
                row.put("tuto_group_id", r.num("tuto_group_id"));
                row.put("tuto_id", r.num("tuto_id"));
                for (String key : new String[]{"started_cnt", "finished_cnt"}) {
                    row.put(key, (Integer) row.getOrDefault(key, 0) + (r.has(key) ? r.num(key) : 0));
                }
            }
            return "success";
        });
        routes.put("/getTutorialStats.do", r -> {
            List<Object> rows = new ArrayList<>();
            synchronized (stats) {
                for (Map<String, Object> row : stats.values()) {
                    if (row.get("tuto_group_id").equals(r.num("tuto_group_id"))) {
                        rows.add(new LinkedHashMap<>(row));
                    }
                }
            }
            return rows;
        });
        routes.put("/reportUserProgress.do", r -> {
            synchronized (progress) {
                progress.put(r.str("user_id"), r.num("progress_type"));
            }
            return "success";
        });
    }
}
