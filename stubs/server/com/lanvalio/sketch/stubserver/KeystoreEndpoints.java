package com.lanvalio.sketch.stubserver;

import com.lanvalio.sketch.stubserver.StubServer.Handler;
import com.lanvalio.sketch.stubserver.StubServer.Part;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Stand-in for the app server's release keys of the publish wizard (reqKeystoreInfo, reqSaveKeystore,
// reqDownloadKeystore .do): one keystore per user and package under <data>/keystore/<login_id>/<package>.jks,
// with the password as it was sent beside it (.pwd). A key once stored is kept: a second save is refused. Each call
// needs a valid session (AppServerEndpoints.signedIn): without one there is no key to read and nothing is saved.
class KeystoreEndpoints {
    static void register(Map<String, Handler> routes, File dir) {
        routes.put("/reqKeystoreInfo.do", r -> {
            List<Object> rows = new ArrayList<>();
            File pwd = file(dir, r, ".pwd");
            if (pwd.isFile() && AppServerEndpoints.signedIn(r)) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("package_name", r.str("package_name"));
                row.put("password", new String(Files.readAllBytes(pwd.toPath()), StandardCharsets.UTF_8));
                rows.add(row);
            }
            return rows;
        });
        routes.put("/reqSaveKeystore.do", r -> {
            Part keystore = r.file("keystore");
            File jks = file(dir, r, ".jks");
            if (keystore == null || r.str("password").isEmpty() || jks.exists() || !AppServerEndpoints.signedIn(r)) {
                return "fail";
            }
            jks.getParentFile().mkdirs();
            Files.write(jks.toPath(), keystore.data);
            Files.write(file(dir, r, ".pwd").toPath(), r.str("password").getBytes(StandardCharsets.UTF_8));
            return "success";
        });
        routes.put("/reqDownloadKeystore.do", r -> {
            File jks = file(dir, r, ".jks");
            return jks.isFile() && AppServerEndpoints.signedIn(r) ? jks : null;
        });
    }

    private static File file(File dir, StubServer.Request r, String suffix) {
        return new File(dir, "keystore/" + r.str("login_id").replace("/", "_") + "/" + r.str("package_name").replace("/", "_") + suffix);
    }
}
