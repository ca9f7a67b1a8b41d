package com.lanvalio.sketch.stubserver;

import com.lanvalio.sketch.stubserver.StubServer.Handler;
import com.lanvalio.sketch.stubserver.StubServer.Request;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

// Stand-in for the sharing calls of the other-version screens (shared/*) on www.appserver.example, over
// AppServerEndpoints' stored shares: the share's extra keys, the share count, editor's choice, visibility,
// user levels and the list filters (proj_share_yn, language, choice_type). Also https://projects.example/insert.do
// (port 443; key and certificate in the trust store file of -Djavax.net.ssl.trustStore), which appends each
// row it is sent to <data>/insert.log; the same TLS server answers StubServer's routes for the https calls of
// www.appserver.example and www.sharehost.example.
class ShareEndpoints {
    private static HttpsServer https;
    private static final List<String> EXTRA = Arrays.asList("sc_id", "sc_ver_code", "sc_ver_name", "allow_comment", "sketchware_ver");

    static void register(Map<String, Handler> routes, File dir) throws IOException {
        AppServerEndpoints app = AppServerEndpoints.instance;
        for (String path : Arrays.asList("/reqSaveSharedProject.do", "/reqUpdateSharedProject.do", "/reqUpdateSharedProjectNoData.do")) {
            Handler save = routes.get(path);
            routes.put(path, r -> {
                Object out = save.handle(r);
                Map<String, Object> p = !"request_success".equals(out) ? null
                        : r.has("shared_id") ? app.projects.get(r.num("shared_id")) : app.projects.values().iterator().next();
                for (String key : EXTRA) {
                    if (p != null && r.has(key)) p.put(key, r.str(key));
                }
                return out;
            });
        }
        Handler favorites = routes.get("/reqFavoriteSharedListForApp.do"), recent = routes.get("/reqRecentSharedListForApp.do");
        routes.put("/reqFavoriteSharedListForApp.do", r -> filter(favorites, r));
        routes.put("/reqRecentSharedListForApp.do", r -> filter(recent, r));
        routes.put("/reqEditorChoiceListForApp.do", r -> filter(favorites, r));
        routes.put("/reqSharedProjectCount.do", r -> String.valueOf(app.projects.values().stream().filter(p -> p.get("user_id").equals(r.num("user_id"))).count()));
        routes.put("/updateEditorsChoice.do", r -> set(app.projects.get(r.num("shared_id")), "choice_type", r.str("choice_type")));
        routes.put("/updateProjectShare.do", r -> set(app.projects.get(r.num("shared_id")), "proj_share_yn", r.str("proj_share_yn")));
        routes.put("/updateUserLevel.do", r -> set(app.users.get(r.num("user_id")), "level", r.num("level")));
        if (https != null) {
            return;
        }

        SSLContext ssl;
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            keys.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            // The JDK's TLS sets up its curve tables with its first engine; made now, before Robolectric puts Conscrypt
            // first among the providers (a server started in @BeforeClass), as Conscrypt lacks the binary curves they list.
            ssl.createSSLEngine();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/insert.do", ex -> {
            Request r = new Request(ex);
            try (Writer w = new FileWriter(new File(dir, "insert.log"), true)) {
                w.write(StubServer.JSON.writeValueAsString(r.params) + "\n");
            }
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, 1);
            try (OutputStream os = ex.getResponseBody()) {
                os.write('1');
            }
        });
        https.createContext("/", StubServer::dispatch);
        PlayEndpoints.register(https);
        https.start();
    }

    private static String set(Map<String, Object> row, String key, Object value) {
        if (row == null) {
            return "not exists";
        }
        row.put(key, value);
        return "success";
    }

    // The rows whose proj_share_yn, language and choice_type match those sent, from row_start, at most row_unit.
    @SuppressWarnings("unchecked")
    private static Object filter(Handler list, Request r) throws Exception {
        Object start = r.params.remove("row_start"), unit = r.params.remove("row_unit");
        List<Object> rows = new ArrayList<>();
        for (Object row : (List<Object>) list.handle(r)) {
            if (matches((Map<String, Object>) row, r, "proj_share_yn") && matches((Map<String, Object>) row, r, "language") && matches((Map<String, Object>) row, r, "choice_type")) {
                rows.add(row);
            }
        }
        int from = Math.min(start == null ? 0 : Math.max(Integer.parseInt(String.valueOf(start)), 0), rows.size());
        int to = unit == null ? rows.size() : Math.min(from + Integer.parseInt(String.valueOf(unit)), rows.size());
        return new ArrayList<>(rows.subList(from, to));
    }

    private static boolean matches(Map<String, Object> row, Request r, String key) {
        return !r.has(key) || r.str(key).equals(String.valueOf(row.get(key)));
    }
}
