package com.lanvalio.sketch.stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Stand-in for the servers the app calls over http and https: the app server www.appserver.example (its *.do calls,
// in AppServerEndpoints) and the file hosts (www.sharehost.example, www.share-host.example,
// www.sketchshare.example, projects.example) that serve /shared/<id%10>/<id>/<file>.
// One JDK HttpServer on the loopback address, port 80; stubs/hosts maps the host names to it. ShareEndpoints' TLS
// server (port 443) answers the same routes; the calls that carry a password and the shared APKs only there.
// Routes map a path (or a path prefix ending in "/") to a handler; a handler answers a String (text),
// a File or byte[] (file), null (404) or anything else (JSON).
public class StubServer {
    public interface Handler {
        Object handle(Request req) throws Exception;
    }

    public static final Map<String, Handler> ROUTES = new HashMap<>();
    static final ObjectMapper JSON = new ObjectMapper();
    private static final String DIR_PROPERTY = "stubserver.data";
    private static HttpServer server;
    private static final List<String> TLS_ONLY = Arrays.asList("/reqJoin.do", "/reqLoginForApp.do", "/reqInitPwd.do", "/reqServiceOut.do", "/reqSaveMyScWorkSpace.do");

    // Starts the server once per JVM; the mark sits in the system properties so that a copy of this
    // class in another class loader (another Robolectric sandbox) does not start a second one.
    public static synchronized void ensureStarted(File dir) throws IOException {
        if (server != null || System.getProperty(DIR_PROPERTY) != null) {
            return;
        }
        // The stored rows live in memory, so files left by an earlier run are dropped.
        deleteTree(new File(dir, "shared"));
        deleteTree(new File(dir, "mysc"));
        deleteTree(new File(dir, "play"));
        deleteTree(new File(dir, "keystore"));
        dir.mkdirs();
        AppServerEndpoints.register(ROUTES, dir);
        ExportEndpoints.register(ROUTES, dir);
        ShareEndpoints.register(ROUTES, dir);
        TutorialEndpoints.register(ROUTES, dir);
        PromotionEndpoints.register(ROUTES, dir);
        CollectionEndpoints.register(ROUTES, dir);
        KeystoreEndpoints.register(ROUTES, dir);
        ROUTES.put("/shared/", req -> {
            File f = new File(dir, req.path);
            return f.isFile() && !req.path.contains("..") ? f : null;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/", StubServer::dispatch);
        // Started from a daemon thread, so the dispatcher thread it makes is a daemon and never keeps a JVM alive.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        System.setProperty(DIR_PROPERTY, dir.getAbsolutePath());
    }

    public static File dataDir() {
        return new File(System.getProperty(DIR_PROPERTY));
    }

    private static Handler route(String path) {
        for (String p = path; p.length() > 0; p = p.substring(0, p.lastIndexOf('/', p.length() - 2) + 1)) {
            Handler h = ROUTES.get(p);
            if (h != null) {
                return h;
            }
        }
        return null;
    }

    static void dispatch(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "text/plain;charset=UTF-8";
        byte[] body;
        try {
            String path = ex.getRequestURI().getPath();
            Handler h = ex instanceof HttpsExchange || !TLS_ONLY.contains(path) && !(path.startsWith("/shared/") && path.endsWith(".apk")) ? route(path) : null;
            Object out = h == null ? null : h.handle(new Request(ex));
            if (out == null) {
                code = 404;
                body = new byte[0];
            } else if (out instanceof String) {
                body = ((String) out).getBytes(StandardCharsets.UTF_8);
            } else if (out instanceof File) {
                String guess = URLConnection.guessContentTypeFromName(((File) out).getName());
                type = guess != null ? guess : "application/octet-stream";
                body = Files.readAllBytes(((File) out).toPath());
            } else if (out instanceof byte[]) {
                type = "application/octet-stream";
                body = (byte[]) out;
            } else {
                type = "application/json;charset=UTF-8";
                body = JSON.writeValueAsBytes(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public static class Part {
        public final String filename;
        public final byte[] data;

        Part(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }
    }

    // A request's JSON fields or multipart text fields in params, its multipart files in files.
    public static class Request {
        private static final Pattern NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
        private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
        private static final Pattern CHARSET = Pattern.compile("(?i)charset=\"?([^;\\s\"]+)");
        public final String path;
        public final Map<String, Object> params = new HashMap<>();
        public final Map<String, List<Part>> files = new HashMap<>();

        Request(HttpExchange ex) throws IOException {
            path = ex.getRequestURI().getPath();
            for (String kv : ex.getRequestURI().getRawQuery() == null ? new String[0] : ex.getRequestURI().getRawQuery().split("&")) {
                params.put(java.net.URLDecoder.decode(kv.replaceAll("=.*", ""), "UTF-8"), java.net.URLDecoder.decode(kv.replaceAll("^[^=]*=?", ""), "UTF-8"));
            }
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                Matcher m = Pattern.compile("boundary=\"?([^;\"]+)").matcher(type);
                if (m.find()) {
                    parseMultipart(body, ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1));
                }
            } else if (type != null && type.contains("json") && body.length > 0) {
                params.putAll(JSON.readValue(body, Map.class));
            }
        }

        public boolean has(String key) {
            return params.get(key) != null;
        }

        public String str(String key) {
            Object v = params.get(key);
            return v == null ? "" : String.valueOf(v);
        }

        public int num(String key) {
            try {
                return Integer.parseInt(str(key).trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        public Part file(String key) {
            List<Part> list = files.get(key);
            return list == null || list.isEmpty() ? null : list.get(0);
        }

        private void parseMultipart(byte[] body, byte[] delim) {
            byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0 && pos + delim.length + 2 <= body.length && body[pos + delim.length] != '-') {
                int start = pos + delim.length + 2;
                int next = indexOf(body, delim, start);
                int headEnd = indexOf(body, blank, start);
                if (next < 0 || headEnd < 0 || headEnd > next) {
                    break;
                }
                String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
                byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
                Matcher name = NAME.matcher(head);
                Matcher filename = FILENAME.matcher(head);
                if (name.find()) {
                    if (filename.find()) {
                        files.computeIfAbsent(name.group(1), k -> new ArrayList<>()).add(new Part(filename.group(1), data));
                    } else {
                        Matcher cs = CHARSET.matcher(head);
                        params.put(name.group(1), new String(data, cs.find() ? java.nio.charset.Charset.forName(cs.group(1)) : StandardCharsets.UTF_8));
                    }
                }
                pos = next;
            }
        }
    }

    static void deleteTree(File f) {
        File[] children = f.listFiles();
        for (File child : children != null ? children : new File[0]) {
            deleteTree(child);
        }
        f.delete();
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
