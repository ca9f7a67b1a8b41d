/*
 * Keeps export download links as a JSON list in export_urls.json, which is loaded again and
 * rewritten on each call, so the registered handlers and addUrl share it. Links are matched by
 * login_id and url_id. Extending adds 30 days when has_purchase is Y and 7 days otherwise, counted
 * from the later of the stored expiry and now. The download page answers only for a link that has
 * not expired, and gives null otherwise.
 */
package com.lanvalio.sketch.stubserver;

import com.lanvalio.sketch.stubserver.StubServer.Handler;
import com.lanvalio.sketch.stubserver.StubServer.Request;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

// Stand-in for the app server's download links of exported APKs (getUrlList, extendUrl, deleteUrl .do)
// and their pages on apps.example (download.jsp?id=<url_id>). Links sit in <data>/export_urls.json, so a
// test in any class loader can add one (addUrl); times are GMT "yyyyMMddHHmmss". The .do calls answer "fail"
// unless login_id and session_id are a valid session (AppServerEndpoints.signedIn).
public class ExportEndpoints {
    private static final long DAY = 24L * 60 * 60 * 1000;

    static void register(Map<String, Handler> routes, File dir) {
        File store = new File(dir, "export_urls.json");
        routes.put("/getUrlList.do", r -> {
            if (!AppServerEndpoints.signedIn(r)) {
                return "fail";
            }
            List<Object> rows = new ArrayList<>();
            for (Map<String, Object> u : load(store)) {
                if (u.get("login_id").equals(r.str("login_id"))) {
                    Map<String, Object> row = new LinkedHashMap<>(u);
                    row.remove("login_id");
                    rows.add(row);
                }
            }
            return rows;
        });
        routes.put("/extendUrl.do", r -> {
            List<Map<String, Object>> urls = load(store);
            Map<String, Object> u = find(urls, r);
            if (u == null || !AppServerEndpoints.signedIn(r)) {
                return "fail";
            }
            long from = Math.max(parse((String) u.get("expire_dt")), System.currentTimeMillis());
            u.put("expire_dt", format(from + ("Y".equals(r.str("has_purchase")) ? 30 : 7) * DAY));
            save(store, urls);
            return u.get("expire_dt");
        });
        routes.put("/deleteUrl.do", r -> {
            List<Map<String, Object>> urls = load(store);
            Map<String, Object> u = find(urls, r);
            if (u == null || !AppServerEndpoints.signedIn(r)) {
                return "fail";
            }
            urls.remove(u);
            save(store, urls);
            return "success";
        });
        routes.put("/download.jsp", r -> {
            for (Map<String, Object> u : load(store)) {
                if (String.valueOf(u.get("url_id")).equals(r.str("id")) && parse((String) u.get("expire_dt")) > System.currentTimeMillis()) {
                    return "<html><body><h1>" + u.get("pkg_name") + "</h1><p>Open until " + u.get("expire_dt") + " GMT</p></body></html>";
                }
            }
            return null;
        });
    }

    /** Stores a link of the user's exported APK, as the export does; returns its url_id. */
    public static synchronized int addUrl(String loginId, String pkgName, long expireMillis) throws Exception {
        File store = new File(StubServer.dataDir(), "export_urls.json");
        List<Map<String, Object>> urls = load(store);
        int id = 1;
        for (Map<String, Object> u : urls) {
            id = Math.max(id, ((Number) u.get("url_id")).intValue() + 1);
        }
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("url_id", id);
        u.put("login_id", loginId);
        u.put("pkg_name", pkgName);
        u.put("reg_dt", format(System.currentTimeMillis()));
        u.put("expire_dt", format(expireMillis));
        urls.add(u);
        save(store, urls);
        return id;
    }

    private static Map<String, Object> find(List<Map<String, Object>> urls, Request r) {
        for (Map<String, Object> u : urls) {
            if (u.get("login_id").equals(r.str("login_id")) && String.valueOf(u.get("url_id")).equals(r.str("url_id"))) {
                return u;
            }
        }
        return null;
    }

    private static SimpleDateFormat gmt() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }

    private static String format(long millis) {
        return gmt().format(new Date(millis));
    }

    private static long parse(String time) throws Exception {
        return gmt().parse(time).getTime();
    }

    @SuppressWarnings("unchecked")
    private static synchronized List<Map<String, Object>> load(File store) throws Exception {
        return store.isFile() ? StubServer.JSON.readValue(store, List.class) : new ArrayList<>();
    }

    private static synchronized void save(File store, List<Map<String, Object>> urls) throws Exception {
        StubServer.JSON.writeValue(store, urls);
    }
}
