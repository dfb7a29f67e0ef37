/*
 * Runs a small HTTP/1.1 server on a fixed port. start binds the socket and starts a daemon accept
 * thread that hands each connection to a four-thread pool. serve reads requests through read and
 * line; handle either serves a flat-named asset or, for /api/ paths that carry the matching key,
 * calls the Host and replies through send. start and stop are synchronized and share the server
 * and pool fields; setting server to null is what ends the accept loop. Every reply carries
 * Content-Length, so a connection can carry several requests.
 */
package ai.zid.tv;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A small HTTP server for the web remote: site assets plus a key-protected /api/. */
final class WebRemote {

    static final int PORT = 8480;

    /**
     * Callbacks that supply data and carry out commands; handle calls them on pool threads, so up
     * to four may run at once.
     */
    interface Host {
        /** GET /api/state: current state as JSON. */
        String stateJson();

        /** GET /api/apps: launchable apps as JSON. */
        String appsJson();

        /** GET /api/icon?pkg=: app icon as PNG bytes, or null if unknown. */
        byte[] icon(String pkg);

        /** POST /api/open: launch an app. */
        boolean launchApp(String pkg);

        /** POST /api/key: press a key. */
        boolean press(String key);

        /** POST /api/text: type text. */
        boolean type(String text);

        /** POST /api/wallpaper: store uploaded image bytes. */
        boolean wallpaper(byte[] jpeg);

        /** POST /api/guide: open the guide. */
        boolean guide();

        /** Access key that must accompany every /api/ request. */
        String key();

        /** A site asset (index.html, ...), or null. */
        byte[] asset(String name);
    }

    /**
     * Maps a lowercase file extension to a Content-Type; any extension not listed is sent as
     * application/octet-stream.
     */
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("html", "text/html; charset=utf-8");
        TYPES.put("css", "text/css; charset=utf-8");
        TYPES.put("js", "application/javascript; charset=utf-8");
        TYPES.put("json", "application/json; charset=utf-8");
        TYPES.put("png", "image/png");
        TYPES.put("jpg", "image/jpeg");
        TYPES.put("webp", "image/webp");
        TYPES.put("otf", "font/otf");
    }

    private final Host host;
    /**
     * Volatile because the accept thread and pool threads read it without holding the lock.
     */
    private volatile ServerSocket server;
    private ExecutorService pool;

    WebRemote(Host host) {
        this.host = host;
    }

    synchronized boolean start() {
        // Calling start while already running does nothing and reports success.
        if (server != null) return true;
        ServerSocket open = null;
        try {
            open = new ServerSocket();
            // Address reuse lets a restart rebind the port while sockets from the previous run are
            // still closing.
            open.setReuseAddress(true);
            open.bind(new InetSocketAddress(PORT));
            server = open;
        } catch (IOException fail) {
            try {
                if (open != null) open.close();
            } catch (IOException ignored) {
            }
            return false;
        }
        // The pool is created only after a successful bind; connections beyond four wait in its
        // queue.
        pool = Executors.newFixedThreadPool(4);
        Thread accepts = new Thread(new Runnable() {
            @Override public void run() {
                accept();
            }
        }, "web-remote");
        // A daemon thread does not keep the process alive on its own.
        accepts.setDaemon(true);
        accepts.start();
        return true;
    }

    synchronized void stop() {
        ServerSocket open = server;
        // server is cleared before the socket closes, so the accept loop, woken by the exception
        // from accept, sees null and exits.
        server = null;
        if (open != null) {
            try {
                open.close();
            } catch (IOException ignored) {
            }
        }
        // shutdownNow stops new tasks and interrupts the running workers.
        if (pool != null) pool.shutdownNow();
        pool = null;
    }

    boolean running() {
        return server != null;
    }

    private void accept() {
        while (true) {
            ServerSocket open = server;
            if (open == null) return;
            try {
                final Socket client = open.accept();
                ExecutorService workers = pool;
                // If stop ran between accept and this read, the fresh connection is closed and the
                // loop ends.
                if (workers == null) {
                    client.close();
                    return;
                }
                workers.execute(new Runnable() {
                    @Override public void run() {
                        serve(client);
                    }
                });
            } catch (Exception dead) {
                // Errors while the server is still set are ignored and accepting resumes.
                if (server == null) return;
            }
        }
    }

    // One thread may serve up to 50 keep-alive requests from a single connection.
    private void serve(Socket client) {
        try {
            // An idle keep-alive connection times out after 15 s; the exception ends the loop and
            // the finally block closes it.
            client.setSoTimeout(15000);
            BufferedInputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            for (int handled = 0; handled < 50; handled++) {
                Request request = read(in);
                // A null request (end of stream, blank or malformed first line) ends the
                // connection.
                if (request == null) return;
                // This follows the HTTP/1.1 default: the connection stays open unless the client
                // sends Connection: close, or this is its 50th request.
                boolean keep = handled < 49
                        && !"close".equalsIgnoreCase(request.headers.get("connection"));
                handle(request, out, keep);
                if (!keep) return;
            }
        } catch (Exception ignored) {
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Reads bytes up to LF and drops every CR; returns null only on end of stream with nothing
     * read, so a final line without LF is still returned.
     */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        while (true) {
            int value = in.read();
            if (value == -1 || value == '\n') {
                return value == -1 && bytes.size() == 0 ? null : bytes.toString("UTF-8");
            }
            if (value != '\r') bytes.write(value);
            // A line of more than 8192 bytes aborts the connection through serve's catch.
            if (bytes.size() > 8192) throw new IOException("long line");
        }
    }

    private static final class Request {
        String method;
        String path;
        String query = "";
        final Map<String, String> headers = new HashMap<>();
        byte[] body = new byte[0];
    }

    private static Request read(InputStream in) throws IOException {
        String first = line(in);
        if (first == null || first.isEmpty()) return null;
        // For "GET /a?b HTTP/1.1" the parts are the method, the target and the version; only the
        // first two are used.
        String[] parts = first.split(" ");
        if (parts.length < 2) return null;
        Request request = new Request();
        request.method = parts[0].toUpperCase(Locale.US);
        String target = parts[1];
        int cut = target.indexOf('?');
        request.path = cut >= 0 ? target.substring(0, cut) : target;
        if (cut >= 0) request.query = target.substring(cut + 1);

        while (true) {
            String header = line(in);
            if (header == null || header.isEmpty()) break;
            int colon = header.indexOf(':');
            if (colon > 0) {
                // Header names are lowercased and values trimmed; a repeated header keeps its last
                // value.
                request.headers.put(header.substring(0, colon).trim().toLowerCase(Locale.US),
                        header.substring(colon + 1).trim());
            }
            // More than 60 distinct headers aborts the connection.
            if (request.headers.size() > 60) throw new IOException("headers");
        }

        String length = request.headers.get("content-length");
        if (length != null) {
            // A non-numeric length throws, which ends the connection in serve.
            int size = Integer.parseInt(length.trim());
            // Wallpaper uploads may be several MB (up to 12 MiB); other bodies stay small.
            int limit = "/api/wallpaper".equals(request.path) ? 12 * 1024 * 1024 : 8192;
            if (size < 0 || size > limit) throw new IOException("body");
            byte[] body = new byte[size];
            int off = 0;
            // The loop is needed because read may return fewer bytes than requested.
            while (off < size) {
                int got = in.read(body, off, size - off);
                if (got < 0) throw new IOException("eof");
                off += got;
            }
            request.body = body;
        }
        // Without Content-Length the body stays an empty array.
        return request;
    }

    /** The first percent-decoded value of a query parameter, or null. */
    static String param(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int equal = pair.indexOf('=');
            String key = equal >= 0 ? pair.substring(0, equal) : pair;
            if (!key.equals(name)) continue;
            try {
                return URLDecoder.decode(equal >= 0 ? pair.substring(equal + 1) : "", "UTF-8");
            } catch (Exception garbled) {
                return null;
            }
        }
        return null;
    }

    /** A top-level field of a JSON body as a string, or null. */
    static String field(byte[] body, String name) {
        // Non-string values come back in their toString form; a body that fails to parse, or whose
        // top level is not a map, gives null.
        try {
            Object root = Json.parse(new String(body, StandardCharsets.UTF_8));
            if (root instanceof Map) {
                Object value = ((Map<?, ?>) root).get(name);
                return value == null ? null : value.toString();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private void handle(Request request, OutputStream out, boolean keep) throws IOException {
        String path = request.path;
        if (path.startsWith("/api/")) {
            // The header takes precedence over the k query parameter; only the given key is
            // trimmed, and a null key from the host rejects every /api/ request with 403.
            String given = request.headers.get("x-zid-key");
            if (given == null) given = param(request.query, "k");
            String expected = host.key();
            if (expected == null || given == null || !expected.equals(given.trim())) {
                send(out, 403, "application/json; charset=utf-8",
                        "{\"error\":\"key\"}".getBytes(StandardCharsets.UTF_8), keep, false);
                return;
            }
            // State, apps and icon answer any method; every other /api/ path needs POST, so a
            // non-POST request gets 405 even for an unknown path.
            if ("/api/state".equals(path)) {
                json(out, host.stateJson(), keep);
            } else if ("/api/apps".equals(path)) {
                json(out, host.appsJson(), keep);
            } else if ("/api/icon".equals(path)) {
                byte[] png = host.icon(param(request.query, "pkg"));
                if (png == null) send(out, 404, "text/plain", new byte[0], keep, false);
                else send(out, 200, "image/png", png, keep, true);
            } else if (!"POST".equals(request.method)) {
                send(out, 405, "text/plain", new byte[0], keep, false);
            } else if ("/api/key".equals(path)) {
                ok(out, host.press(field(request.body, "k")), keep);
            } else if ("/api/text".equals(path)) {
                ok(out, host.type(field(request.body, "t")), keep);
            } else if ("/api/open".equals(path)) {
                ok(out, host.launchApp(field(request.body, "pkg")), keep);
            } else if ("/api/wallpaper".equals(path)) {
                ok(out, host.wallpaper(request.body), keep);
            } else if ("/api/guide".equals(path)) {
                ok(out, host.guide(), keep);
            } else {
                send(out, 404, "text/plain", new byte[0], keep, false);
            }
            return;
        }

        // "/" maps to index.html and "/style.css" to "style.css"; names containing "/" or "..",
        // and empty names, get 404, so host.asset only sees single flat names.
        String name = "/".equals(path) ? "index.html" : path.substring(1);
        if (name.contains("..") || name.contains("/") || name.isEmpty()) {
            send(out, 404, "text/plain", new byte[0], keep, false);
            return;
        }
        byte[] asset = host.asset(name);
        if (asset == null) {
            send(out, 404, "text/plain", new byte[0], keep, false);
            return;
        }
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
        String type = TYPES.get(extension);
        // Binary assets may be cached for a day; everything else is sent with no-store.
        boolean immutable = name.endsWith(".png") || name.endsWith(".jpg")
                || name.endsWith(".webp") || name.endsWith(".otf");
        send(out, 200, type != null ? type : "application/octet-stream", asset, keep, immutable);
    }

    private void json(OutputStream out, String body, boolean keep) throws IOException {
        // A null body from the host is sent as {}.
        send(out, 200, "application/json; charset=utf-8",
                (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8), keep, false);
    }

    private void ok(OutputStream out, boolean accepted, boolean keep) throws IOException {
        json(out, accepted ? "{\"ok\":true}" : "{\"ok\":false}", keep);
    }

    private static void send(OutputStream out, int status, String type, byte[] body, boolean keep,
            boolean immutable) throws IOException {
        // Only 200, 403 and 405 have their own reason phrase; any other status is labelled Not
        // Found, which fits the 404 this class sends.
        String reason = status == 200 ? "OK" : status == 403 ? "Forbidden"
                : status == 405 ? "Method Not Allowed" : "Not Found";
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
        head.append("Content-Type: ").append(type).append("\r\n");
        head.append("Content-Length: ").append(body.length).append("\r\n");
        head.append("Cache-Control: ").append(immutable
                ? "max-age=86400" : "no-store").append("\r\n");
        head.append("X-Content-Type-Options: nosniff\r\n");
        head.append("Connection: ").append(keep ? "keep-alive" : "close").append("\r\n\r\n");
        // Writes the head and body separately, then flushes so the client gets the whole response
        // before the next request is read.
        out.write(head.toString().getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }
}
