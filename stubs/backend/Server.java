/*
 * Stand-in for the app's backend: the HTTP side, on the JDK's built-in com.sun.net.httpserver.
 * Every API path of ConstantValues (relative to its URL_HEAD, a doubled leading slash accepted) is
 * routed here by path alone; form or multipart fields go to the area handlers (Account, Alerts,
 * Children, Messages, Teams, Eid), whose answer is wrapped in {"code","message","resultCode"}.
 * The stand-in's own paths live under /stub/: upload, files, delete, sms, review, release and the
 * web pages an alert's or news item's link opens. The app's own pages (terms, privacy) are the data
 * files under static/.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Server {

    interface Handler {
        Object handle(Req r);
    }

    /** What resultCode holds when a handler fails without naming it: a string, a list or an object. */
    enum Kind { S, L, O }

    private static final class Route {
        final Kind kind;
        final Handler handler;

        Route(Kind kind, Handler handler) {
            this.kind = kind;
            this.handler = handler;
        }
    }

    private final Map<String, Route> routes = new HashMap<>();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final boolean verbose;
    private HttpServer http;
    private ExecutorService pool;
    private Store store = new Store();
    private String base;

    Server(boolean verbose) {
        this.verbose = verbose;
        Account.routes(this);
        Alerts.routes(this);
        Children.routes(this);
        Messages.routes(this);
        Teams.routes(this);
        Eid.routes(this);
    }

    void on(String path, Kind kind, Handler handler) {
        routes.put(path, new Route(kind, handler));
    }

    /** With daemon threads (started from one), a test's JVM can end while the server runs. */
    void start(int port, boolean daemon) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        pool = Executors.newFixedThreadPool(4, job -> {
            Thread t = new Thread(job, "backend");
            t.setDaemon(daemon);
            return t;
        });
        http.setExecutor(pool);
        Thread starter = new Thread(http::start); // the dispatcher thread inherits its daemon flag
        starter.setDaemon(daemon);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    String base() {
        return base;
    }

    synchronized void reset() {
        store = new Store();
    }

    synchronized void issueCard(byte[] certificate) {
        store.cards.add(certificate);
    }

    synchronized void issueWallet(String idCarrier, byte[] publicKey) {
        store.walletKeys.put(idCarrier, publicKey);
    }

    synchronized String lastSms(String mobile) {
        Store.Sms sms = store.sms.get(mobile);
        return sms == null ? null : sms.code;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            // "//Api/…" would parse as an authority, so the path is taken from the raw text
            URI uri = ex.getRequestURI();
            String raw = uri.getScheme() != null ? uri.getRawPath() : uri.getRawSchemeSpecificPart().replaceFirst("\\?.*", "");
            String path = URLDecoder.decode(raw, "UTF-8").replaceAll("/+", "/").replaceFirst("^/", "");
            Map<String, String> params = new HashMap<>();
            Map<String, Store.Blob> uploads = new LinkedHashMap<>();
            parse(ex, params, uploads);
            if (path.startsWith("stub/")) {
                stub(ex, path.substring(5), params, uploads);
                return;
            }
            if (path.startsWith("static/")) {
                try (InputStream page = Server.class.getResourceAsStream(path)) {
                    if (page == null) send(ex, 404, "text/plain", ("no such page: /" + path).getBytes(StandardCharsets.UTF_8));
                    else send(ex, 200, "text/html;charset=utf-8", page.readAllBytes());
                }
                return;
            }
            Route route = routes.get(path);
            if (route == null) {
                send(ex, 404, "text/plain", ("no such endpoint: /" + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject env;
            synchronized (this) {
                // a multipart file field (the app's own upload delegate) arrives as the file's URL
                for (Map.Entry<String, Store.Blob> e : uploads.entrySet()) params.put(e.getKey(), keep(e.getValue()));
                env = answer(route, new Req(params, store, base));
            }
            if (verbose) System.out.println("[backend] /" + path + " " + params + " -> " + env);
            send(ex, 200, "application/json;charset=utf-8", gson.toJson(env).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JsonObject answer(Route route, Req r) {
        String code = "10000", message;
        Object payload;
        try {
            payload = route.handler.handle(r);
            message = r.message;
        } catch (Req.Fail f) {
            code = f.code;
            message = f.getMessage();
            // callers parse a failed list as [] and a failed object as "" (which Gson refuses, so
            // the caller's onError runs, as the detail screens and the update check expect)
            payload = f.hasPayload ? f.payload : route.kind == Kind.L ? new ArrayList<>() : "";
        }
        JsonObject env = new JsonObject();
        env.addProperty("code", code);
        env.addProperty("message", message);
        env.add("resultCode", gson.toJsonTree(payload == null ? "" : payload));
        return env;
    }

    // ---- the stand-in's own paths ----

    private void stub(HttpExchange ex, String what, Map<String, String> params, Map<String, Store.Blob> uploads)
            throws IOException {
        String answer;
        synchronized (this) {
            if (what.equals("upload")) {
                Store.Blob blob = uploads.containsKey("file") ? uploads.get("file")
                        : uploads.isEmpty() ? null : uploads.values().iterator().next();
                if (blob == null) {
                    send(ex, 400, "text/plain", "no file part".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String url = keep(blob);
                answer = gson.toJson(Req.obj("url", url, "fileid", url.substring(url.lastIndexOf('/') + 1)));
            } else if (what.startsWith("files/")) {
                Matcher m = Pattern.compile("^[A-Za-z0-9]+").matcher(what.substring(6));
                Store.Blob blob = m.find() ? store.files.get(m.group()) : null;
                if (blob == null) {
                    send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, blob.type, blob.data);
                }
                return;
            } else if (what.equals("delete")) {
                boolean gone = store.files.remove(params.getOrDefault("fileid", "")) != null;
                send(ex, gone ? 200 : 404, "application/json", ("{\"deleted\":" + gone + "}").getBytes(StandardCharsets.UTF_8));
                return;
            } else if (what.equals("sms")) {
                Store.Sms sms = store.sms.get(params.getOrDefault("mobile", ""));
                if (sms == null) {
                    send(ex, 404, "text/plain", "no code sent to this number".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                answer = sms.code;
            } else if (what.equals("review")) {
                // the platform's review of an alert: status "2" holds it for review, "1" lets it out
                Store.Alert a = store.alerts.get(params.getOrDefault("wid", ""));
                String status = params.getOrDefault("status", "1");
                if (a == null || !status.matches("[12]")) {
                    send(ex, 404, "text/plain", "no such alert or status".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                a.status = status;
                answer = "ok";
            } else if (what.equals("release")) {
                // publishes a new app version for UPDATE: ver, link, minver (older ones must update)
                for (String k : new String[]{"ver", "link", "minver"})
                    if (params.containsKey(k)) store.app.addProperty(k, params.get(k));
                answer = gson.toJson(store.app);
            } else if (what.startsWith("news/") || what.startsWith("alert/")) {
                String page = Messages.page(store, what);
                if (page == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(ex, 200, "text/html;charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                return;
            } else {
                send(ex, 404, "text/plain", "unknown stub path".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        send(ex, 200, answer.startsWith("{") ? "application/json;charset=utf-8" : "text/plain;charset=utf-8",
                answer.getBytes(StandardCharsets.UTF_8));
    }

    /** Stores an uploaded file and gives the absolute URL it is served from. */
    private String keep(Store.Blob blob) {
        String id = Store.random(20);
        store.files.put(id, blob);
        return base + "stub/files/" + id;
    }

    // ---- request parsing ----

    private static void parse(HttpExchange ex, Map<String, String> params, Map<String, Store.Blob> uploads)
            throws IOException {
        form(ex.getRequestURI().getRawQuery(), params);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (m.find()) multipart(body, m.group(1), params, uploads);
        } else if (body.length > 0) {
            form(new String(body, StandardCharsets.UTF_8), params);
        }
    }

    private static void form(String text, Map<String, String> params) throws IOException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static void multipart(byte[] body, String boundary, Map<String, String> params,
                                  Map<String, Store.Blob> uploads) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> marks = new ArrayList<>();
        for (int i = indexOf(body, delim, 0); i >= 0; i = indexOf(body, delim, i + delim.length)) marks.add(i);
        for (int n = 0; n + 1 < marks.size(); n++) {
            int start = marks.get(n) + delim.length + 2, end = marks.get(n + 1) - 2; // CRLF on each side
            int split = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (split < 0 || split > end) continue;
            String head = new String(body, start, split - start, StandardCharsets.UTF_8);
            byte[] data = java.util.Arrays.copyOfRange(body, split + 4, Math.max(end, split + 4));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (file.find()) {
                Matcher ct = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(head);
                Store.Blob blob = new Store.Blob();
                blob.data = data;
                blob.name = file.group(1);
                blob.type = ct.find() ? ct.group(1) : "application/octet-stream";
                uploads.put(name.group(1), blob);
            } else {
                params.put(name.group(1), new String(data, StandardCharsets.UTF_8));
            }
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
