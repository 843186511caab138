// Stand-in for the Dropbox API servers (api/content.dropboxapi.com), used by tests: keeps files in a local
// folder (Dropbox path "/a.hdb" is the file folder/a.hdb; only a flat root folder) and answers the HTTP API v2
// routes the app calls through dropbox-core-sdk: upload, download, get_metadata, delete, list_folder, search.
// start() also makes every https URL for *.dropboxapi.com in this JVM reach the newest server, so an
// unchanged DbxClientV2 (default StandardHttpRequestor) talks to it.
package stubs.dropbox;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Serves Dropbox API v2 JSON routes from a flat local folder. It answers over a loopback
 * HttpServer, and a JVM-wide https handler sends dropboxapi.com requests to it. Each request goes
 * through handle, which checks the bearer header and reads the JSON arguments from the
 * Dropbox-API-Arg header for content routes or from the body otherwise. It then resolves the path
 * to a root file case-insensitively and answers by route. Upload stores a rev in revs keyed by
 * lower-case name, which later metadata replies reuse until the file is deleted. start must run
 * before the SDK calls: HttpsRedirect reads the port from a system property and throws
 * ConnectException while none is set.
 */
public final class DropboxApiServer {
    // The current server's port and the "redirect installed" flag live in system properties rather than in static
    // fields, so they are shared even when test sandboxes (Robolectric) load this class in several class loaders.
    private static final String PORT_PROPERTY = "stubs.dropbox.port";
    private static final String INSTALLED_PROPERTY = "stubs.dropbox.redirect";
    private static final JsonFactory JSON = new JsonFactory();
    private static final AtomicLong UPLOADS = new AtomicLong();
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private static final String INVALID_TOKEN =
            "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}";

    private final File folder;
    private final HttpServer http;
    private final int port;
    private final Map<String, String> revs = new ConcurrentHashMap<>(); // lower-case name -> rev of last upload

    private DropboxApiServer(File folder) throws IOException {
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        port = http.getAddress().getPort();
    }

    /** Starts a server on an ephemeral port serving {@code folder}; https calls to Dropbox now go to it. */
    public static DropboxApiServer start(File folder) {
        try {
            folder.mkdirs();
            DropboxApiServer server = new DropboxApiServer(folder);
            installRedirect();
            System.setProperty(PORT_PROPERTY, String.valueOf(server.port));
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
        if (String.valueOf(port).equals(System.getProperty(PORT_PROPERTY))) System.clearProperty(PORT_PROPERTY);
    }

    public File folder() { return folder; }

    public int port() { return port; }

    // ---- HTTP routes ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Any non-empty bearer token passes here, whereas Dropbox answers 401
            // invalid_access_token for a token it did not issue.
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
                send(ex, 401, "application/json", INVALID_TOKEN);
                return;
            }
            String route = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            boolean content = route.equals("/2/files/upload") || route.equals("/2/files/download");
            Map<String, String> arg = args(content ? ex.getRequestHeaders().getFirst("Dropbox-API-Arg")
                    : new String(body, StandardCharsets.UTF_8));
            String path = arg.getOrDefault("path", "");
            File file = find(path);
            switch (route) {
                case "/2/files/upload":
                    // Paths outside the root get a 400 here, whereas Dropbox uploads into nested
                    // folders.
                    if (!path.matches("/[^/]+")) {
                        send(ex, 400, "text/plain", "Stand-in only keeps files in the root folder: " + path);
                        return;
                    }
                    File target = file != null ? file : new File(folder, path.substring(1));
                    // The mode and autorename arguments are ignored, so an existing file is always
                    // overwritten; Dropbox honours the requested write mode.
                    Files.write(target.toPath(), body);
                    revs.put(key(target), String.format("%011x%05x", target.lastModified(), UPLOADS.incrementAndGet()));
                    send(ex, 200, "application/json", metadata(target, false));
                    return;
                case "/2/files/download":
                    if (file == null) {
                        send(ex, 409, "application/json", error("path", "not_found"));
                        return;
                    }
                    ex.getResponseHeaders().set("Dropbox-API-Result", metadata(file, false));
                    send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                    return;
                case "/2/files/get_metadata":
                    if (file == null) send(ex, 409, "application/json", error("path", "not_found"));
                    else send(ex, 200, "application/json", metadata(file, true));
                    return;
                case "/2/files/delete":
                    if (file == null) {
                        send(ex, 409, "application/json", error("path_lookup", "not_found"));
                        return;
                    }
                    String deleted = metadata(file, true);
                    Files.delete(file.toPath());
                    revs.remove(key(file));
                    send(ex, 200, "application/json", deleted);
                    return;
                case "/2/files/list_folder":
                    // Only the root can be listed, and the recursive argument is ignored; Dropbox
                    // lists any folder.
                    if (!path.isEmpty() && !path.equals("/")) {
                        send(ex, 409, "application/json", error("path", file != null ? "not_folder" : "not_found"));
                        return;
                    }
                    String entries = Arrays.stream(files()).map(f -> metadata(f, true))
                            .collect(Collectors.joining(","));
                    // This server has no list_folder/continue route, so the returned cursor cannot
                    // be used to page further, and has_more is always false.
                    send(ex, 200, "application/json", "{\"entries\":[" + entries + "],\"cursor\":\"stub-cursor-"
                            + System.nanoTime() + "\",\"has_more\":false}");
                    return;
                case "/2/files/search":
                    String query = arg.getOrDefault("query", "").toLowerCase(Locale.ROOT);
                    List<String> matches = Arrays.stream(files())
                            .filter(f -> f.getName().toLowerCase(Locale.ROOT).contains(query))
                            .sorted(Comparator.comparingLong(File::lastModified).reversed())
                            .map(f -> "{\"match_type\":{\".tag\":\"filename\"},\"metadata\":" + metadata(f, true) + "}")
                            .collect(Collectors.toList());
                    send(ex, 200, "application/json", "{\"matches\":[" + String.join(",", matches)
                            + "],\"more\":false,\"start\":" + matches.size() + "}");
                    return;
                default:
                    send(ex, 404, "text/plain", "Unknown route " + route);
            }
        } catch (IOException | RuntimeException e) {
            send(ex, 500, "text/plain", "Stand-in failed: " + e);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    /** Route error as the SDK's error deserializers read it, e.g. {".tag":"path","path":{".tag":"not_found"}}. */
    private static String error(String tag, String reason) {
        return "{\"error_summary\":\"" + tag + "/" + reason + "/..\",\"error\":{\".tag\":\"" + tag + "\",\""
                + tag + "\":{\".tag\":\"" + reason + "\"}}}";
    }

    // ---- files and metadata ----

    private File[] files() {
        File[] files = folder.listFiles(File::isFile);
        return files == null ? new File[0] : files;
    }

    /** The root-folder file for a Dropbox path like "/Name.hdb", matched case-insensitively; null if none. */
    private File find(String path) {
        if (!path.matches("/[^/]+")) return null;
        return Arrays.stream(files()).filter(f -> f.getName().equalsIgnoreCase(path.substring(1)))
                .findFirst().orElse(null);
    }

    private static String key(File f) { return f.getName().toLowerCase(Locale.ROOT); }

    /** FileMetadata JSON; {@code tagged} adds ".tag":"file" (first field) where a Metadata union is expected. */
    private String metadata(File f, boolean tagged) {
        String name = f.getName();
        String time = TIME.format(Instant.ofEpochMilli(f.lastModified()));
        String rev = revs.getOrDefault(key(f), String.format("%011x%x", f.lastModified(), f.length()));
        return "{" + (tagged ? "\".tag\":\"file\"," : "") + "\"name\":" + quote(name)
                + ",\"id\":\"id:stub" + Integer.toHexString(key(f).hashCode()) + "\""
                + ",\"client_modified\":\"" + time + "\",\"server_modified\":\"" + time + "\""
                + ",\"rev\":\"" + rev + "\",\"size\":" + f.length()
                + ",\"path_lower\":" + quote("/" + key(f)) + ",\"path_display\":" + quote("/" + name) + "}";
    }

    /** JSON string literal; non-ASCII is escaped so the text is also safe in an HTTP header. */
    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** The top-level string fields of a small JSON object (e.g. "path", "query"); others are skipped. */
    private static Map<String, String> args(String json) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (json == null || json.trim().isEmpty()) return fields;
        try (JsonParser p = JSON.createParser(json)) {
            if (p.nextToken() != JsonToken.START_OBJECT) return fields;
            while (p.nextToken() == JsonToken.FIELD_NAME) {
                String name = p.getCurrentName();
                if (p.nextToken() == JsonToken.VALUE_STRING) fields.put(name, p.getText());
                else p.skipChildren();
            }
        }
        return fields;
    }

    // ---- sending the SDK's https calls here ----

    private static synchronized void installRedirect() throws IOException {
        if (System.getProperty(INSTALLED_PROPERTY) != null) return;
        URL realHttps = new URL("https://localhost/"); // made before the factory: keeps the JDK's own https handler
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new HttpsRedirect(realHttps) : null);
        System.setProperty(INSTALLED_PROPERTY, "true");
    }

    /** Opens https URLs for *.dropboxapi.com on the current local server; other https hosts work as usual. */
    private static final class HttpsRedirect extends URLStreamHandler {
        private final URL realHttps;

        HttpsRedirect(URL realHttps) { this.realHttps = realHttps; }

        @Override protected URLConnection openConnection(URL u) throws IOException { return openConnection(u, null); }

        @Override protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
            if (!u.getHost().toLowerCase(Locale.ROOT).endsWith("dropboxapi.com")) {
                URL real = new URL(realHttps, u.toExternalForm()); // same protocol: uses realHttps's handler
                return proxy == null ? real.openConnection() : real.openConnection(proxy);
            }
            String port = System.getProperty(PORT_PROPERTY);
            if (port == null) throw new ConnectException("No DropboxApiServer is running for " + u);
            return new Forwarded(u, new URL("http", "127.0.0.1", Integer.parseInt(port), u.getFile()));
        }
    }

    /**
     * HttpURLConnection to the local server that reads its response headers case-insensitively: HttpServer sends
     * "Dropbox-api-result" while the SDK looks up "Dropbox-API-Result" in getHeaderFields() exactly.
     */
    private static final class Forwarded extends HttpURLConnection {
        private final URL target;
        private HttpURLConnection real;

        Forwarded(URL original, URL target) {
            super(original);
            this.target = target;
        }

        @Override public void connect() throws IOException {
            if (real != null) return;
            HttpURLConnection c = (HttpURLConnection) target.openConnection(Proxy.NO_PROXY);
            c.setRequestMethod(method);
            c.setDoOutput(getDoOutput());
            c.setUseCaches(false);
            c.setConnectTimeout(getConnectTimeout());
            c.setReadTimeout(getReadTimeout());
            if (chunkLength > 0) c.setChunkedStreamingMode(chunkLength);
            if (fixedContentLengthLong >= 0) c.setFixedLengthStreamingMode(fixedContentLengthLong);
            else if (fixedContentLength >= 0) c.setFixedLengthStreamingMode(fixedContentLength);
            getRequestProperties().forEach((k, values) -> values.forEach(v -> c.addRequestProperty(k, v)));
            c.connect();
            real = c;
            connected = true;
        }

        @Override public OutputStream getOutputStream() throws IOException { connect(); return real.getOutputStream(); }

        @Override public InputStream getInputStream() throws IOException { connect(); return real.getInputStream(); }

        @Override public InputStream getErrorStream() { return real == null ? null : real.getErrorStream(); }

        @Override public int getResponseCode() throws IOException { connect(); return real.getResponseCode(); }

        @Override public String getResponseMessage() throws IOException { connect(); return real.getResponseMessage(); }

        @Override public Map<String, List<String>> getHeaderFields() {
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            if (real != null) real.getHeaderFields().forEach((k, v) -> { if (k != null) headers.put(k, v); });
            return headers;
        }

        @Override public String getHeaderField(String name) { return real == null ? null : real.getHeaderField(name); }

        @Override public String getHeaderField(int n) { return real == null ? null : real.getHeaderField(n); }

        @Override public String getHeaderFieldKey(int n) { return real == null ? null : real.getHeaderFieldKey(n); }

        @Override public void disconnect() { if (real != null) real.disconnect(); }

        @Override public boolean usingProxy() { return false; }
    }
}
