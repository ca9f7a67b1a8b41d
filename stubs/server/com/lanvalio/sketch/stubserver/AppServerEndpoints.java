/*
 * Serves the account, shared-project, like and comment calls from memory: register builds the
 * single instance, stores it in the static instance field that signedIn reads, and maps each path
 * to a handler that takes a Request and answers a string or a list of rows. Accounts get
 * increasing user ids, and each sign-in issues a random session id per login id that replaces the
 * previous one. Shared projects iterate newest id first; store writes their uploaded files under
 * shared/<id%10>/<id> and keeps images_seq as one character per screenshot slot. The lists add the
 * owner's alias and like and comment counts to each project, then cut a page by row_start and
 * row_unit.
 */
package com.lanvalio.sketch.stubserver;

import com.lanvalio.sketch.stubserver.StubServer.Handler;
import com.lanvalio.sketch.stubserver.StubServer.Part;
import com.lanvalio.sketch.stubserver.StubServer.Request;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

// Stand-in for the app server www.appserver.example: the *.do calls of lib.utils.HttpReqReceiver.
// Accounts, their session ids, shared projects, likes and comments are kept in memory; uploaded files go to
// <data>/shared/<id%10>/<id>/ (served back by StubServer) and <data>/mysc/<user_id>/<sc_id>/.
// Answers are the strings and row keys the screens read.
class AppServerEndpoints {
    private final File dir;
    final Map<Integer, Map<String, Object>> users = new TreeMap<>();
    final Map<Integer, Map<String, Object>> projects = new TreeMap<>(Collections.reverseOrder());
    static AppServerEndpoints instance;
    private final Set<String> likes = new HashSet<>();
    private final List<Map<String, Object>> comments = new ArrayList<>();
    private final Map<String, String> otps = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private int lastUserId, lastSharedId, lastCommentId;

    private AppServerEndpoints(File dir) {
        this.dir = dir;
    }

    static void register(Map<String, Handler> routes, File dir) {
        AppServerEndpoints s = instance = new AppServerEndpoints(dir);
        routes.put("/reqJoin.do", s::join);
        routes.put("/reqLoginForApp.do", s::login);
        routes.put("/updateAlias.do", s::updateAlias);
        routes.put("/reqInitPwd.do", s::initPwd);
        routes.put("/requestOtp.do", s::requestOtp);
        routes.put("/registerSnsUser.do", s::registerSnsUser);
        routes.put("/reqServiceOut.do", s::serviceOut);
        routes.put("/updateFcmId.do", s::updateFcmId);
        routes.put("/error.do", s::error);
        routes.put("/reqSaveMyScWorkSpace.do", s::saveMyScWorkSpace);
        routes.put("/reqSaveSharedProject.do", s::saveShared);
        routes.put("/reqUpdateSharedProject.do", s::updateShared);
        routes.put("/reqUpdateSharedProjectNoData.do", s::updateShared);
        routes.put("/reqFavoriteSharedListForApp.do", s::favoriteList);
        routes.put("/reqRecentSharedListForApp.do", s::recentList);
        routes.put("/reqSharedDetailForApp.do", s::detail);
        routes.put("/reqSharedLikesExistForApp.do", r -> String.valueOf(s.likes.contains(likeKey(r))));
        routes.put("/reqInsertSharedLikesForApp.do", s::insertLike);
        routes.put("/reqDeleteSharedLikesForApp.do", r -> s.likes.remove(likeKey(r)) ? "success" : "not exists");
        routes.put("/reqSharedCommentsListForApp.do", s::commentList);
        routes.put("/reqInsertSharedCommentsForApp.do", s::insertComment);
        routes.put("/reqDeleteSharedCommentsForApp.do", s::deleteComment);
        routes.put("/reqDeleteSharedProject.do", s::deleteShared);
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }

    private static String likeKey(Request r) {
        return r.num("shared_id") + "/" + r.num("user_id");
    }

    private static List<Object> one(Map<String, Object> row) {
        return Collections.singletonList(row);
    }

    private static Map<String, Object> result(String result) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", result);
        return m;
    }

    private Map<String, Object> account(Map<String, Object> u) {
        Map<String, Object> m = result("success");
        for (String k : Arrays.asList("user_id", "login_id", "user_alias", "level")) {
            m.put(k, u.get(k));
        }
        return m;
    }

    // The account with a new session id; the login id's earlier session id is no longer valid.
    private Map<String, Object> signIn(Map<String, Object> u) {
        Map<String, Object> m = account(u);
        m.put("session_id", UUID.randomUUID().toString());
        sessions.put((String) u.get("login_id"), (String) m.get("session_id"));
        return m;
    }

    /** True when the request's session_id is the one last issued to its login_id; calls that send session_id check it. */
    static boolean signedIn(Request r) {
        String sessionId = instance.sessions.get(r.str("login_id"));
        return sessionId != null && sessionId.equals(r.str("session_id"));
    }

    private Map<String, Object> userByLogin(String loginId) {
        for (Map<String, Object> u : users.values()) {
            if (u.get("login_id").equals(loginId)) {
                return u;
            }
        }
        return null;
    }

    private Map<String, Object> newUser(String loginId, String pwd, String alias) {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("user_id", ++lastUserId);
        u.put("login_id", loginId);
        u.put("login_pwd", pwd);
        u.put("user_alias", alias);
        u.put("level", 0);
        u.put("reg_dt", now());
        users.put(lastUserId, u);
        return u;
    }

    // Null when the login id and password match an account; otherwise the answer to send.
    private String denied(Map<String, Object> u, Request r) {
        if (u == null) {
            return "not exists";
        }
        return u.get("login_pwd") != null && u.get("login_pwd").equals(r.str("login_pwd")) ? null : "access_denied";
    }

    private Object join(Request r) {
        if (r.str("login_id").isEmpty() || r.str("login_pwd").isEmpty()) {
            return one(result("request_fail"));
        }
        if (userByLogin(r.str("login_id")) != null) {
            return one(result("already_exist"));
        }
        return one(signIn(newUser(r.str("login_id"), r.str("login_pwd"), r.str("user_alias"))));
    }

    private Object login(Request r) {
        Map<String, Object> u = userByLogin(r.str("login_id"));
        String denied = denied(u, r);
        return one(denied != null ? result(denied) : signIn(u));
    }

    private Object updateAlias(Request r) {
        Map<String, Object> u = users.get(r.num("user_id"));
        if (u == null) {
            return "not exists";
        }
        for (Map<String, Object> other : users.values()) {
            if (other != u && other.get("user_alias").equals(r.str("user_alias"))) {
                return "already_exist";
            }
        }
        u.put("user_alias", r.str("user_alias"));
        return "success";
    }

    // The one-time code goes to <data>/otp/<login_id>, which stands in for the user's mail box.
    private Object requestOtp(Request r) throws IOException {
        if (userByLogin(r.str("login_id")) == null) {
            return "not exists";
        }
        String otp = String.format("%06d", new Random().nextInt(1000000));
        otps.put(r.str("login_id"), otp);
        File f = new File(dir, "otp/" + r.str("login_id"));
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), otp.getBytes("UTF-8"));
        return "success";
    }

    private Object initPwd(Request r) {
        Map<String, Object> u = userByLogin(r.str("login_id"));
        if (u == null) {
            return one(result("not exists"));
        }
        if (r.str("otp").isEmpty() || !r.str("otp").equals(otps.get(r.str("login_id")))) {
            return one(result("access_denied"));
        }
        otps.remove(r.str("login_id"));
        u.put("login_pwd", r.str("login_pwd"));
        return one(account(u));
    }

    private Object registerSnsUser(Request r) {
        Map<String, Object> u = userByLogin(r.str("login_id"));
        return one(signIn(u != null ? u : newUser(r.str("login_id"), null, r.str("user_alias"))));
    }

    private Object serviceOut(Request r) {
        Map<String, Object> u = userByLogin(r.str("login_id"));
        String denied = denied(u, r);
        if (denied != null) {
            return denied;
        }
        users.remove((Integer) u.get("user_id"));
        sessions.remove(r.str("login_id"));
        return "success";
    }

    private Object updateFcmId(Request r) {
        Map<String, Object> u = users.get(r.num("user_id"));
        if (u == null) {
            return "not exists";
        }
        u.put("fcm_id", r.str("fcm_id"));
        return "success";
    }

    private Object error(Request r) throws IOException {
        try (Writer w = new FileWriter(new File(dir, "error.log"), true)) {
            w.write(now() + " " + r.str("err") + "\n");
        }
        return "success";
    }

    private Object saveMyScWorkSpace(Request r) throws IOException {
        Map<String, Object> u = userByLogin(r.str("login_id"));
        String denied = denied(u, r);
        Part zip = r.file("file");
        if (denied != null || zip == null) {
            return denied != null ? "access_denied" : "request_fail";
        }
        File f = new File(dir, "mysc/" + u.get("user_id") + "/" + new File(r.str("sc_id")).getName() + "/" + new File(zip.filename).getName());
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), zip.data);
        return "request_success";
    }

    private File folder(int sharedId) {
        return new File(dir, "shared/" + sharedId % 10 + "/" + sharedId);
    }

    private static void write(File folder, String name, Part part) throws IOException {
        if (part != null) {
            Files.write(new File(folder, new File(name != null ? name : part.filename).getName()).toPath(), part.data);
        }
    }

    // Sets the text fields, stores the files sent, and keeps images_seq: '1' at i while screen(i+1).png is held.
    private void store(Map<String, Object> p, Request r) throws IOException {
        for (String k : Arrays.asList("title", "content", "app_name")) {
            p.put(k, URLDecoder.decode(r.str(k), "UTF-8"));
        }
        String oldApk = (String) p.get("apk_name");
        for (String k : Arrays.asList("pkg_name", "apk_name", "proj_share_yn")) {
            p.put(k, r.str(k));
        }
        File folder = folder((Integer) p.get("shared_id"));
        folder.mkdirs();
        if (r.file("apk_file") != null && oldApk != null) {
            new File(folder, oldApk + ".apk").delete();
        }
        write(folder, p.get("apk_name") + ".apk", r.file("apk_file"));
        write(folder, "icon.png", r.file("icon"));
        write(folder, null, r.file("proj_data"));
        write(folder, null, r.file("res_zip"));
        StringBuilder seq = new StringBuilder(r.has("screen_seq") ? r.str("screen_seq") : (String) p.get("images_seq"));
        String removed = r.str("remove_screen_idx");
        for (int i = 0; i < removed.length() && i < seq.length(); i++) {
            if (removed.charAt(i) == '1') {
                seq.setCharAt(i, '0');
                new File(folder, "screen" + (i + 1) + ".png").delete();
            }
        }
        List<Part> screens = r.files.containsKey("screens") ? r.files.get("screens") : Collections.<Part>emptyList();
        for (Part screen : screens) {
            int slot = Integer.parseInt(screen.filename.replaceAll("\\D", "")) - 1;
            while (seq.length() <= slot) {
                seq.append('0');
            }
            seq.setCharAt(slot, '1');
            write(folder, "screen" + (slot + 1) + ".png", screen);
        }
        p.put("images_seq", seq.toString());
        p.put("update_dt", now());
    }

    private Object saveShared(Request r) throws IOException {
        if (!users.containsKey(r.num("user_id"))) {
            return "access_denied";
        }
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("shared_id", ++lastSharedId);
        p.put("user_id", r.num("user_id"));
        p.put("language", r.str("language"));
        p.put("images_seq", "");
        p.put("reg_dt", now());
        projects.put(lastSharedId, p);
        store(p, r);
        return "request_success";
    }

    private Object updateShared(Request r) throws IOException {
        Map<String, Object> p = projects.get(r.num("shared_id"));
        if (!users.containsKey(r.num("user_id")) || p != null && !p.get("user_id").equals(r.num("user_id"))) {
            return "access_denied";
        }
        if (p == null) {
            return "request_fail";
        }
        store(p, r);
        return "request_success";
    }

    private Map<String, Object> row(Map<String, Object> p) {
        Map<String, Object> row = new LinkedHashMap<>(p);
        int likeCount = 0, commentCount = 0;
        for (String like : likes) {
            likeCount += like.startsWith(p.get("shared_id") + "/") ? 1 : 0;
        }
        for (Map<String, Object> c : comments) {
            commentCount += c.get("shared_id").equals(p.get("shared_id")) ? 1 : 0;
        }
        Map<String, Object> owner = users.get(p.get("user_id"));
        row.put("user_alias", owner != null ? owner.get("user_alias") : "");
        row.put("like_counts", likeCount);
        row.put("comment_counts", commentCount);
        return row;
    }

    // Rows from row_start, at most row_unit of them; all rows when they are not sent.
    private static List<Map<String, Object>> page(List<Map<String, Object>> rows, Request r) {
        int from = Math.min(Math.max(r.num("row_start"), 0), rows.size());
        int to = r.has("row_unit") ? Math.min(from + Math.max(r.num("row_unit"), 0), rows.size()) : rows.size();
        return new ArrayList<>(rows.subList(from, to));
    }

    private Object recentList(Request r) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> p : projects.values()) {
            if ((!r.has("user_id") || p.get("user_id").equals(r.num("user_id")))
                    && (!r.has("pkg_name") || p.get("pkg_name").equals(r.str("pkg_name")))) {
                rows.add(row(p));
            }
        }
        return page(rows, r);
    }

    private Object favoriteList(Request r) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> p : projects.values()) {
            rows.add(row(p));
        }
        rows.sort((a, b) -> (Integer) b.get("like_counts") - (Integer) a.get("like_counts"));
        return page(rows, r);
    }

    private Object detail(Request r) {
        Map<String, Object> p = projects.get(r.num("shared_id"));
        return p == null ? Collections.emptyList() : one(row(p));
    }

    private Object insertLike(Request r) {
        if (!projects.containsKey(r.num("shared_id"))) {
            return "not exists";
        }
        return likes.add(likeKey(r)) ? "success" : "already_exist";
    }

    private Object commentList(Request r) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> c : comments) {
            if (c.get("shared_id").equals(r.num("shared_id"))) {
                Map<String, Object> row = new LinkedHashMap<>(c);
                Map<String, Object> u = users.get(c.get("user_id"));
                row.put("level", u != null ? u.get("level") : 0);
                rows.add(row);
            }
        }
        return rows;
    }

    private Object insertComment(Request r) {
        if (!projects.containsKey(r.num("shared_id"))) {
            return "not exists";
        }
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("comment_id", ++lastCommentId);
        c.put("shared_id", r.num("shared_id"));
        c.put("user_id", r.num("user_id"));
        c.put("user_alias", r.str("user_alias"));
        c.put("comment", r.str("comment"));
        c.put("reg_dt", now());
        comments.add(c);
        return "success";
    }

    private Object deleteComment(Request r) {
        for (Iterator<Map<String, Object>> it = comments.iterator(); it.hasNext(); ) {
            Map<String, Object> c = it.next();
            if (c.get("comment_id").equals(r.num("comment_id")) && c.get("shared_id").equals(r.num("shared_id"))) {
                it.remove();
                return "success";
            }
        }
        return "not exists";
    }

    private Object deleteShared(Request r) {
        int id = r.num("shared_id");
        if (projects.remove(id) == null) {
            return "not exists";
        }
        likes.removeIf(like -> like.startsWith(id + "/"));
        comments.removeIf(c -> c.get("shared_id").equals(id));
        StubServer.deleteTree(folder(id));
        return "success";
    }
}
