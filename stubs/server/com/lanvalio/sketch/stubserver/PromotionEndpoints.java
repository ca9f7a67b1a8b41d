package com.lanvalio.sketch.stubserver;

import com.lanvalio.sketch.stubserver.StubServer.Handler;
import com.lanvalio.sketch.stubserver.StubServer.Request;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

// Stand-in for the app server's promotions (get/joinPromotion... .do) and their images on cdn.example
// (/images/promotions/<image>, files of <data>/images/promotions/). Promotions, reward rules, each user's
// joins and redeemed rewards sit in <data>/promotions.json, so a test in any class loader can add them (add).
// Times are the device's "yyyyMMddHHmmss", join days "yyyyMMdd", reward expiry "yyyy-MM-dd".
public class PromotionEndpoints {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static File store;

    static void register(Map<String, Handler> routes, File dir) {
        store = new File(dir, "promotions.json");
        store.delete();
        routes.put("/images/promotions/", r -> {
            File f = new File(dir, r.path);
            return f.isFile() && !r.path.contains("..") ? f : null;
        });
        routes.put("/getPromotions.do", r -> page(promotions(r, false), r));
        routes.put("/getMyPromotions.do", r -> page(promotions(r, true), r));
        routes.put("/getPromotionRewards.do", r -> rows("rules", r, "promotion_id"));
        routes.put("/getPromotionJoins.do", r -> rows("joins", r, "promotion_id", "user_id"));
        routes.put("/getPromotionJoinCounts.do", r -> rows("joins", r, "promotion_id", "user_id"));
        routes.put("/joinPromotion.do", PromotionEndpoints::join);
        routes.put("/addPromotionJoinCount.do", PromotionEndpoints::join);
        routes.put("/redeemPromotionReward.do", PromotionEndpoints::redeem);
    }

    /** Adds a row (key, value, ...) to "promotions", "rules", "joins" or "rewards"; a promotion gets the next promotion_id, returned. */
    public static synchronized int add(String table, Object... keyValues) throws Exception {
        Map<String, List<Map<String, Object>>> data = load();
        Map<String, Object> row = new LinkedHashMap<>();
        if (table.equals("promotions")) {
            row.put("promotion_id", data.get(table).size() + 1);
        }
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put((String) keyValues[i], keyValues[i + 1]);
        }
        data.get(table).add(row);
        save(data);
        return table.equals("promotions") ? (Integer) row.get("promotion_id") : 0;
    }

    /** Rows of a table whose keys equal the given values (key, value, ...). */
    public static synchronized List<Map<String, Object>> find(String table, Object... keyValues) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : load().get(table)) {
            boolean match = true;
            for (int i = 0; i < keyValues.length; i += 2) {
                match &= String.valueOf(row.get(keyValues[i])).equals(String.valueOf(keyValues[i + 1]));
            }
            if (match) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static List<Map<String, Object>> rows(String table, Request r, String... keys) throws Exception {
        Object[] keyValues = new Object[keys.length * 2];
        for (int i = 0; i < keys.length; i++) {
            keyValues[2 * i] = keys[i];
            keyValues[2 * i + 1] = r.num(keys[i]);
        }
        return find(table, keyValues);
    }

    // progress_st 0 while running, 1 once ended; the user's own list adds the user's reward, if any.
    private static List<Map<String, Object>> promotions(Request r, boolean mine) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> p : load().get("promotions")) {
            Map<String, Object> row = new LinkedHashMap<>(p);
            row.put("progress_st", parse((String) p.get("end_dt"), "yyyyMMddHHmmss") < System.currentTimeMillis() ? 1 : 0);
            Object[] mineKeys = {"promotion_id", p.get("promotion_id"), "user_id", r.num("user_id")};
            if (mine && find("joins", mineKeys).isEmpty() || !mine && r.has("progress_st") && r.num("progress_st") != (Integer) row.get("progress_st")) {
                continue;
            }
            for (Map<String, Object> reward : mine ? find("rewards", mineKeys) : Collections.<Map<String, Object>>emptyList()) {
                for (String key : new String[]{"reward_type", "reward_code", "expire_dt"}) {
                    row.put(key, reward.get(key));
                }
            }
            rows.add(row);
        }
        return rows;
    }

    // A check-in (promotion_type 0) is refused when the user already has one today.
    private static synchronized Object join(Request r) throws Exception {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        for (Map<String, Object> j : rows("joins", r, "promotion_id", "user_id")) {
            if (r.num("promotion_type") == 0 && today.equals(j.get("reg_dt"))) {
                throw new IllegalStateException("checked in today already");
            }
        }
        add("joins", "promotion_id", r.num("promotion_id"), "user_id", r.num("user_id"), "join_cnt", r.num("join_cnt"), "reg_dt", today);
        return rows("joins", r, "promotion_id", "user_id");
    }

    // The user's joins must reach the rule's count; one reward per user and promotion, valid 30 days past its end.
    private static synchronized Object redeem(Request r) throws Exception {
        List<Map<String, Object>> done = rows("rewards", r, "promotion_id", "user_id");
        if (!done.isEmpty()) {
            return done;
        }
        int joins = 0;
        for (Map<String, Object> j : rows("joins", r, "promotion_id", "user_id")) {
            joins += (Integer) j.get("join_cnt");
        }
        for (Map<String, Object> rule : rows("rules", r, "promotion_id", "reward_type")) {
            if (joins >= (Integer) rule.get("count")) {
                Map<String, Object> p = rows("promotions", r, "promotion_id").get(0);
                String expire = new SimpleDateFormat("yyyy-MM-dd").format(new Date(parse((String) p.get("end_dt"), "yyyyMMddHHmmss") + 30 * DAY));
                add("rewards", "promotion_id", r.num("promotion_id"), "user_id", r.num("user_id"), "reward_type", r.num("reward_type"),
                        "reward_code", UUID.randomUUID().toString().substring(0, 8).toUpperCase(), "expire_dt", expire);
                return rows("rewards", r, "promotion_id", "user_id");
            }
        }
        return new ArrayList<>();
    }

    private static List<Map<String, Object>> page(List<Map<String, Object>> rows, Request r) {
        int start = Math.max(0, Math.min(r.num("row_start"), rows.size()));
        return rows.subList(start, r.num("row_unit") > 0 ? Math.min(rows.size(), start + r.num("row_unit")) : rows.size());
    }

    private static long parse(String time, String pattern) throws Exception {
        return new SimpleDateFormat(pattern).parse(time).getTime();
    }

    @SuppressWarnings("unchecked")
    private static synchronized Map<String, List<Map<String, Object>>> load() throws Exception {
        File f = store != null ? store : new File(StubServer.dataDir(), "promotions.json");
        Map<String, List<Map<String, Object>>> data = f.isFile() ? StubServer.JSON.readValue(f, Map.class) : new LinkedHashMap<>();
        for (String table : new String[]{"promotions", "rules", "joins", "rewards"}) {
            data.putIfAbsent(table, new ArrayList<>());
        }
        return data;
    }

    private static synchronized void save(Map<String, List<Map<String, Object>>> data) throws Exception {
        StubServer.JSON.writeValue(store != null ? store : new File(StubServer.dataDir(), "promotions.json"), data);
    }
}
