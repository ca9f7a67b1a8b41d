package com.lanvalio.sketch.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.GZIPInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Stand-in for Google's OAuth token endpoint (https://oauth2.googleapis.com/token) and the Play Developer API v3
// calls of the publish wizard (https://androidpublisher.googleapis.com/androidpublisher/v3/applications/<pkg>/edits...,
// uploads under /upload/), on ShareEndpoints' TLS server. State sits in <data>/play/state.json, so that a test in any
// class loader can do what the Play Console does: createServiceAccount writes a key file whose token_uri names this
// server, addApp makes an app known. An edit works on a copy of its app; commit puts the copy back.
public class PlayEndpoints {
    static final String TOKEN_URI = "https://oauth2.googleapis.com/token";
    private static final String API = "/androidpublisher/v3/applications/";

    static void register(HttpsServer https) {
        for (String path : new String[]{"/token", "/androidpublisher/", "/upload/androidpublisher/", "/play-images/"}) {
            https.createContext(path, PlayEndpoints::serve);
        }
    }

    /** An error of the API: its HTTP code and the reason the client reads from errors[0]. */
    static class PlayError extends Exception {
        final int code;
        final Object body;

        PlayError(int code, String reason, String message) {
            super(message);
            this.code = code;
            Map<String, Object> error = map("code", code, "message", message);
            List<Object> errors = new ArrayList<>();
            errors.add(map("domain", "global", "reason", reason, "message", message));
            error.put("errors", errors);
            body = map("error", error);
        }

        PlayError(Object tokenError) {
            super("token refused");
            code = 400;
            body = tokenError;
        }
    }

    private static synchronized void serve(HttpExchange ex) throws IOException {
        int code = 200;
        Object out;
        try {
            Map<String, Object> state = load();
            boolean gzip = "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"));
            byte[] body = StubServer.readAll(gzip ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/play-images/")) {
                File f = new File(dir(), "images/" + path.substring(13));
                out = f.isFile() && !path.contains("..") ? Files.readAllBytes(f.toPath()) : null;
            } else if (path.equals("/token")) {
                out = token(state, new String(body, StandardCharsets.UTF_8));
            } else {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !sub(state, "tokens").containsKey(auth.replaceFirst("^Bearer ", ""))) {
                    throw new PlayError(401, "authError", "Request had invalid authentication credentials.");
                }
                out = api(state, ex.getRequestMethod(), path.replaceFirst("^/upload", "").substring(API.length()), body);
            }
            save(state);
        } catch (PlayError e) {
            code = e.code;
            out = e.body;
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = map("error", map("code", 500, "message", String.valueOf(e)));
        }
        byte[] bytes = out == null ? new byte[0] : out instanceof byte[] ? (byte[]) out : StubServer.JSON.writeValueAsBytes(out);
        ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "image/png" : "application/json; charset=UTF-8");
        ex.sendResponseHeaders(out == null ? 404 : code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    // A JWT bearer grant: the assertion must be signed by the key of a service account this server made.
    private static Object token(Map<String, Object> state, String form) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String kv : form.split("&")) {
            fields.put(URLDecoder.decode(kv.replaceAll("=.*", ""), "UTF-8"), URLDecoder.decode(kv.replaceAll("^[^=]*=?", ""), "UTF-8"));
        }
        String[] jwt = String.valueOf(fields.get("assertion")).split("\\.");
        if (jwt.length == 3) {
            Map<?, ?> claims = StubServer.JSON.readValue(Base64.getUrlDecoder().decode(jwt[1]), Map.class);
            Object key = sub(state, "accounts").get(String.valueOf(claims.get("iss")));
            if (key != null && TOKEN_URI.equals(claims.get("aud"))) {
                Signature rsa = Signature.getInstance("SHA256withRSA");
                rsa.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode((String) key))));
                rsa.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
                if (rsa.verify(Base64.getUrlDecoder().decode(jwt[2]))) {
                    String token = UUID.randomUUID().toString();
                    sub(state, "tokens").put(token, claims.get("iss"));
                    return map("access_token", token, "token_type", "Bearer", "expires_in", 3600);
                }
            }
        }
        throw new PlayError(map("error", "invalid_grant", "error_description", "Invalid JWT Signature."));
    }

    @SuppressWarnings("unchecked")
    private static Object api(Map<String, Object> state, String method, String rest, byte[] body) throws Exception {
        String[] parts = rest.split("/");
        String pkg = parts[0];
        Map<String, Object> edits = sub(state, "edits");
        if (parts.length == 2) {
            Map<String, Object> app = (Map<String, Object>) sub(state, "apps").get(pkg);
            if (app == null) {
                throw new PlayError(404, "applicationNotFound", "No application was found for the given package name.");
            }
            String id = String.valueOf(edits.size() + 1);
            edits.put(id, map("packageName", pkg, "committed", false, "app", StubServer.JSON.readValue(StubServer.JSON.writeValueAsBytes(app), Map.class)));
            return map("id", id, "expiryTimeSeconds", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
        }
        String id = parts[2].replace(":commit", "");
        Map<String, Object> edit = (Map<String, Object>) edits.get(id);
        if (edit == null || !pkg.equals(edit.get("packageName"))) {
            throw new PlayError(404, "editNotFound", "This Edit has been deleted or does not exist.");
        }
        if (Boolean.TRUE.equals(edit.get("committed"))) {
            throw new PlayError(400, "editAlreadyCommitted", "This Edit has already been committed.");
        }
        Map<String, Object> app = (Map<String, Object>) edit.get("app");
        if (parts[2].endsWith(":commit")) {
            edit.put("committed", true);
            sub(state, "apps").put(pkg, app);
            return map("id", id);
        }
        boolean put = method.equals("PUT") || method.equals("PATCH");
        switch (parts[3]) {
            case "details":
                return map("defaultLanguage", app.get("defaultLanguage"));
            case "listings": {
                Map<String, Object> listings = sub(app, "listings");
                if (parts.length == 5) {
                    if (put) {
                        Map<String, Object> listing = StubServer.JSON.readValue(body, Map.class);
                        listing.put("language", parts[4]);
                        listings.put(parts[4], listing);
                    }
                    return listings.containsKey(parts[4]) ? listings.get(parts[4]) : map("language", parts[4]);
                }
                Map<String, Object> byType = sub(sub(app, "images"), parts[4]);
                List<Object> images = (List<Object>) byType.computeIfAbsent(parts[5], k -> new ArrayList<>());
                if (method.equals("GET")) {
                    return map("images", images);
                }
                String sha1 = hex("SHA-1", body);
                File file = new File(dir(), "images/" + sha1);
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), body);
                Map<String, Object> image = map("id", sha1, "url", "https://androidpublisher.googleapis.com/play-images/" + sha1, "sha1", sha1, "sha256", hex("SHA-256", body));
                if (parts[5].equals("icon")) {
                    images.clear();
                }
                images.add(image);
                return map("image", image);
            }
            case "apks":
                if (method.equals("GET")) {
                    return map("apks", app.get("apks"));
                }
                return uploadApk(app, pkg, body);
            case "tracks": {
                Map<String, Object> tracks = sub(app, "tracks");
                if (put) {
                    Map<String, Object> track = StubServer.JSON.readValue(body, Map.class);
                    for (Object release : (List<Object>) track.get("releases")) {
                        for (Object code : (List<Object>) ((Map<String, Object>) release).get("versionCodes")) {
                            if (!versionCodes(app).contains(Integer.parseInt(String.valueOf(code)))) {
                                throw new PlayError(403, "apkVersionCodeNotFound", "Version code " + code + " could not be found.");
                            }
                        }
                    }
                    track.put("track", parts[4]);
                    tracks.put(parts[4], track);
                }
                return tracks.containsKey(parts[4]) ? tracks.get(parts[4]) : map("track", parts[4], "releases", new ArrayList<>());
            }
            default:
                return null;
        }
    }

    // The version code comes from aapt's badging, the signer from the JAR signature of AndroidManifest.xml.
    @SuppressWarnings("unchecked")
    private static Object uploadApk(Map<String, Object> app, String pkg, byte[] body) throws Exception {
        File apk = new File(dir(), "apks/" + pkg + "-" + hex("SHA-1", body) + ".apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), body);
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
        Matcher m = Pattern.compile("versionCode='(\\d+)'").matcher(new String(StubServer.readAll(aapt.getInputStream()), StandardCharsets.UTF_8));
        String signer = null;
        try (JarFile jar = new JarFile(apk, true)) {
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            try (InputStream in = jar.getInputStream(manifest)) {
                StubServer.readAll(in);
            }
            Certificate[] certs = manifest.getCertificates();
            signer = certs == null ? null : hex("SHA-256", certs[0].getEncoded());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!m.find() || signer == null) {
            throw new PlayError(400, "apkInvalidFile", "Invalid APK file.");
        }
        int versionCode = Integer.parseInt(m.group(1));
        Map<String, Object> production = (Map<String, Object>) sub(app, "tracks").get("production");
        for (Object release : production == null ? new ArrayList<>() : (List<Object>) production.get("releases")) {
            for (Object code : (List<Object>) ((Map<String, Object>) release).get("versionCodes")) {
                if (versionCode <= Integer.parseInt(String.valueOf(code))) {
                    throw new PlayError(403, "apkUpgradeVersionConflict", "APK specifies a version code that has already been used.");
                }
            }
        }
        if (app.get("certificate") != null && !signer.equals(app.get("certificate"))) {
            throw new PlayError(403, "apkSignedWithDifferentCertificate", "APK is signed with a different certificate than the package's earlier APKs.");
        }
        app.put("certificate", signer);
        Map<String, Object> entry = map("versionCode", versionCode, "binary", map("sha1", hex("SHA-1", body), "sha256", hex("SHA-256", body)));
        ((List<Object>) app.get("apks")).add(entry);
        return entry;
    }

    @SuppressWarnings("unchecked")
    private static List<Integer> versionCodes(Map<String, Object> app) {
        List<Integer> codes = new ArrayList<>();
        for (Object apk : (List<Object>) app.get("apks")) {
            codes.add(((Number) ((Map<String, Object>) apk).get("versionCode")).intValue());
        }
        return codes;
    }

    /** As the Play Console does: makes a service account's key and writes its JSON key file to file. */
    public static synchronized void createServiceAccount(File file) throws Exception {
        Map<String, Object> state = load();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String email = "publisher-" + (sub(state, "accounts").size() + 1) + "@sketch-publish.iam.gserviceaccount.com";
        sub(state, "accounts").put(email, Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
        save(state);
        String pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(pair.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
        file.getParentFile().mkdirs();
        StubServer.JSON.writeValue(file, map("type", "service_account", "project_id", "sketch-publish", "private_key_id", UUID.randomUUID().toString(),
                "private_key", pem, "client_email", email, "client_id", String.valueOf(sub(state, "accounts").size()), "token_uri", TOKEN_URI));
    }

    /** As the Play Console does: makes the app known, with the APKs of the given version codes released on production. */
    public static synchronized void addApp(String pkg, String defaultLanguage, int... versionCodes) throws Exception {
        Map<String, Object> state = load();
        List<Object> apks = new ArrayList<>();
        List<Object> codes = new ArrayList<>();
        for (int code : versionCodes) {
            apks.add(map("versionCode", code));
            codes.add(String.valueOf(code));
        }
        List<Object> releases = new ArrayList<>();
        if (!codes.isEmpty()) {
            releases.add(map("versionCodes", codes, "status", "completed"));
        }
        sub(state, "apps").put(pkg, map("defaultLanguage", defaultLanguage, "apks", apks, "tracks", map("production", map("track", "production", "releases", releases))));
        save(state);
    }

    /** The app as its last commit left it, or null. */
    @SuppressWarnings("unchecked")
    public static synchronized Map<String, Object> app(String pkg) throws Exception {
        return (Map<String, Object>) sub(load(), "apps").get(pkg);
    }

    private static File dir() {
        return new File(StubServer.dataDir(), "play");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> load() throws IOException {
        File f = new File(dir(), "state.json");
        return f.isFile() ? StubServer.JSON.readValue(f, Map.class) : new LinkedHashMap<>();
    }

    private static void save(Map<String, Object> state) throws IOException {
        dir().mkdirs();
        StubServer.JSON.writeValue(new File(dir(), "state.json"), state);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> sub(Map<String, Object> parent, String key) {
        return (Map<String, Object>) parent.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String hex(String algorithm, byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
