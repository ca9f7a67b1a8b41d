package com.lanvalio.sketch.stubserver;

import com.lanvalio.sketch.stubserver.StubServer.Handler;
import com.lanvalio.sketch.stubserver.StubServer.Request;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Stand-in for the app server's collections of shared views, blocks and more blocks (kinds "view", "block",
// "moreblock"): top lists, trending tags, the lists of SharedBlocks/SharedMoreBlocks (my, user, recent, most
// downloaded, most liked; by tag_text or query), details and shares. Rows with their tags, like_cnt,
// comment_cnt and down_cnt sit in <data>/collection.json, so a test in any class loader can add one (add).
// The own lists and the shares answer "access_denied" unless login_id and session_id are a valid session.
public class CollectionEndpoints {
    private static final String[] KINDS = {"view", "block", "moreblock"};
    private static final String[] PATHS = {"Views", "Blocks", "MoreBlocks"};
    private static final String[] LISTS = {"My", "User", "Recent", "MostDownloaded", "MostLiked"};

    static void register(Map<String, Handler> routes, File dir) {
        File store = new File(dir, "collection.json");
        store.delete();
        for (int k = 0; k < KINDS.length; k++) {
            String kind = KINDS[k];
            routes.put("/reqTop" + PATHS[k] + "ForApp.do", r -> page(select(store, kind, r, "down_cnt"), r));
            for (String list : LISTS) {
                Handler h = r -> list.equals("My") && !AppServerEndpoints.signedIn(r) ? "access_denied" : page(select(store, kind, r, list.equals("MostDownloaded") ? "down_cnt" : list.equals("MostLiked") ? "like_cnt" : "shared_id"), r);
                routes.put("/req" + list + "Shared" + PATHS[k] + "ForApp.do", h);
                routes.put("/reqSearch" + list + "Shared" + PATHS[k] + "ByTagForApp.do", h);
            }
            routes.put("/reqShared" + PATHS[k] + "DetailForApp.do", r -> select(store, kind, r, "shared_id"));
            routes.put("/reqSaveShared" + PATHS[k] + ".do", r -> {
                if (!AppServerEndpoints.signedIn(r)) {
                    return "access_denied";
                }
                add(kind, r.str("name"), r.str("short_desc"), r.str("tags"), r.num("user_id"), r.str("login_id"), r.str("user_alias"), 0, 0, 0);
                return "success";
            });
        }
        routes.put("/reqSearchSharedCollectionForApp.do", r -> page(select(store, null, r, "down_cnt"), r));
        routes.put("/reqTagTrendForApp.do", r -> {
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (Map<String, Object> row : load(store)) {
                for (Object tag : (List<?>) row.get("tags")) {
                    counts.merge(String.valueOf(tag), 1, Integer::sum);
                }
            }
            List<Map<String, Object>> tags = new ArrayList<>();
            counts.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).forEach(e -> {
                Map<String, Object> t = new LinkedHashMap<>();
                t.put("tag_text", e.getKey());
                t.put("tag_cnt", e.getValue());
                tags.add(t);
            });
            return page(tags, r);
        });
    }

    // The rows of a kind (any kind when null) that match the request's shared_id, login_id (own list),
    // user_id (a user's list), tag_text and query, sorted by the key, largest first.
    private static List<Map<String, Object>> select(File store, String kind, Request r, String sortKey) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        String query = r.str("query").toLowerCase();
        for (Map<String, Object> row : load(store)) {
            String name = String.valueOf(row.get(row.containsKey("view_name") ? "view_name" : "block_name"));
            if ((kind == null || kind.equals(row.get("kind")))
                    && (!r.has("shared_id") || r.num("shared_id") == (Integer) row.get("shared_id"))
                    && (!r.has("login_id") || r.str("login_id").equals(row.get("login_id")))
                    && (!r.has("user_id") || r.num("user_id") == (Integer) row.get("user_id"))
                    && (!r.has("tag_text") || ((List<?>) row.get("tags")).contains(r.str("tag_text")))
                    && (name + " " + row.get("short_desc")).toLowerCase().contains(query)) {
                Map<String, Object> out = new LinkedHashMap<>(row);
                out.remove("login_id");
                rows.add(out);
            }
        }
        rows.sort(Comparator.comparing((Map<String, Object> m) -> (Integer) m.get(sortKey)).reversed());
        return rows;
    }

    private static List<Map<String, Object>> page(List<Map<String, Object>> rows, Request r) {
        int start = Math.max(0, r.num("row_start")), unit = r.has("row_unit") ? r.num("row_unit") : rows.size();
        return new ArrayList<>(rows.subList(Math.min(start, rows.size()), Math.min(start + unit, rows.size())));
    }

    /** Stores a shared item of a kind with its comma-separated tags and counts; returns its shared_id. */
    public static synchronized int add(String kind, String name, String shortDesc, String tags, int userId, String loginId,
                                       String userAlias, int likes, int comments, int downloads) throws Exception {
        File store = new File(StubServer.dataDir(), "collection.json");
        List<Map<String, Object>> rows = load(store);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("shared_id", rows.size() + 1);
        row.put("kind", kind);
        row.put(kind.equals("view") ? "view_name" : "block_name", name);
        row.put("short_desc", shortDesc);
        row.put("tags", tags.isEmpty() ? new ArrayList<>() : Arrays.asList(tags.split("\\s*,\\s*")));
        row.put("user_id", userId);
        row.put("login_id", loginId);
        row.put("user_alias", userAlias);
        row.put("like_cnt", likes);
        row.put("comment_cnt", comments);
        row.put("down_cnt", downloads);
        rows.add(row);
        StubServer.JSON.writeValue(store, rows);
        return rows.size();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> load(File store) throws Exception {
        return store.isFile() ? StubServer.JSON.readValue(store, List.class) : new ArrayList<>();
    }
}
