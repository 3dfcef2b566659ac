// Stand-in replacement for Site Tracker's JSON-over-HTTP API server, which can't be had here.
// This file is the HTTP side: it binds 127.0.0.1, reads JSON or multipart/form-data bodies,
// hands POST /api/<endpoint> calls to Api (the endpoint logic) and serves the uploaded files
// (GET /uploads/<name>) and a small terms page (GET /terms). The store is one in-memory JSON tree,
// loaded from seed.json at start and changed by the calls; data() gives the live tree.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApiServer {

    /** A file part of a multipart request. */
    static final class Upload {
        final String fileName;
        final byte[] bytes;

        Upload(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final JsonObject store;
    private final Path uploadDir;
    private final Api api;

    private ApiServer(HttpServer http, JsonObject store, Path uploadDir) {
        this.http = http;
        this.store = store;
        this.uploadDir = uploadDir;
        this.pool = Executors.newFixedThreadPool(4);
        this.api = new Api(this);
    }

    /** Binds 127.0.0.1:port (0 = any free port), loads a fresh copy of the seed and starts serving. */
    public static ApiServer start(int port) throws IOException {
        JsonObject seed;
        try (InputStream in = ApiServer.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IOException("seed.json not found next to ApiServer");
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ApiServer s = new ApiServer(http, seed, Files.createTempDirectory("stub-uploads"));
        http.createContext("/api/", s::handleApi);
        http.createContext("/uploads/", s::handleUpload);
        http.createContext("/terms", s::handleTerms);
        http.createContext("/", ex -> s.send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8)));
        http.setExecutor(s.pool);
        http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The live store; handlers synchronise on it. */
    public JsonObject data() {
        return store;
    }

    /** Base URL of the uploaded files, sent as "imgurl". */
    String imgUrl() {
        return "http://127.0.0.1:" + port() + "/uploads/";
    }

    Path uploadDir() {
        return uploadDir;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        ApiServer s = start(port);
        System.out.println("API stand-in on http://127.0.0.1:" + s.port() + "/api/ (uploads in " + s.uploadDir + ")");
    }

    // ---- HTTP handlers ----

    private void handleApi(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                sendJson(ex, 405, Api.fail("Use POST"));
                return;
            }
            String endpoint = ex.getRequestURI().getPath().substring("/api/".length());
            while (endpoint.endsWith("/")) endpoint = endpoint.substring(0, endpoint.length() - 1);
            if (!Api.ENDPOINTS.contains(endpoint)) {
                sendJson(ex, 404, Api.fail("Unknown endpoint: " + endpoint));
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            JsonObject params = new JsonObject();
            Map<String, Upload> files = new HashMap<>();
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                String boundary = boundaryOf(type);
                if (boundary == null) {
                    sendJson(ex, 200, Api.fail("Multipart body without boundary"));
                    return;
                }
                parseMultipart(body, boundary, params, files);
            } else {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                if (!text.isEmpty()) {
                    JsonElement el;
                    try {
                        el = JsonParser.parseString(text);
                    } catch (RuntimeException e) {
                        sendJson(ex, 200, Api.fail("Request body is not valid JSON"));
                        return;
                    }
                    if (!el.isJsonObject()) {
                        sendJson(ex, 200, Api.fail("Request body must be a JSON object"));
                        return;
                    }
                    params = el.getAsJsonObject();
                }
            }
            JsonObject reply;
            synchronized (store) {
                reply = api.call(endpoint, params, files);
            }
            sendJson(ex, 200, reply);
        } catch (Exception e) {
            sendJson(ex, 500, Api.fail("Server error: " + e));
        }
    }

    private void handleUpload(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/uploads/".length());
        boolean known;
        synchronized (store) {
            known = api.isStoredFile(name);
        }
        Path file = uploadDir.resolve(name);
        if (!"GET".equalsIgnoreCase(ex.getRequestMethod()) || !known || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
    }

    private void handleTerms(HttpExchange ex) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Terms &amp; Conditions</title></head>"
                + "<body><h1>Site Tracker terms &amp; conditions</h1>"
                + "<p>By creating an account you agree to use Site Tracker only for the site surveys and "
                + "material orders assigned to you, to keep your password to yourself, and that the answers, "
                + "photos and quantities you record are stored with your account.</p>"
                + "<p>You can update your profile at any time from the app.</p></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private void sendJson(HttpExchange ex, int code, JsonObject reply) throws IOException {
        send(ex, code, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- multipart/form-data ----

    private static String boundaryOf(String contentType) {
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase().startsWith("boundary=")) {
                String b = piece.substring("boundary=".length());
                if (b.startsWith("\"") && b.endsWith("\"") && b.length() > 1) b = b.substring(1, b.length() - 1);
                return b.isEmpty() ? null : b;
            }
        }
        return null;
    }

    /** Text parts go into params as strings, file parts (those with a filename) into files. */
    static void parseMultipart(byte[] body, String boundary, JsonObject params, Map<String, Upload> files) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        if (pos < 0) return;
        pos += delim.length;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            if (body[pos] == '\r' && body[pos + 1] == '\n') pos += 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (headEnd < 0) return;
            String headers = new String(body, pos, headEnd - pos, StandardCharsets.UTF_8);
            int start = headEnd + 4;
            int end = indexOf(body, next, start);
            if (end < 0) return;
            String name = null;
            String fileName = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    name = headerParam(line, "name");
                    fileName = headerParam(line, "filename");
                }
            }
            if (name != null) {
                byte[] content = java.util.Arrays.copyOfRange(body, start, end);
                if (fileName != null) files.put(name, new Upload(fileName, content));
                else params.addProperty(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = end + next.length;
        }
    }

    private static String headerParam(String line, String key) {
        for (String piece : line.split(";")) {
            piece = piece.trim();
            if (piece.startsWith(key + "=")) {
                String v = piece.substring(key.length() + 1);
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
