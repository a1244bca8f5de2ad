package com.solvonex.memasik.stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend, which can't be had here: one in-memory HTTP server on 127.0.0.1
 * that answers every call RequestManager and the image upload make (the account API, the posts
 * service, the template service, the events service and the image host; the paths of all of them
 * stay as the app writes them). Sticker packs, template assets, gifts, plans and configs come from
 * seed.json beside this file. Start it with {@link #start()} or main; the system property
 * "memasik.server" then points the app's request queues at it, and the JVM's http connections
 * then take PATCH, as Android's do (see {@link PatchConnection}).
 */
public final class MemasikServer {

    /** The property that RequestManager reads. */
    public static final String PROPERTY = "memasik.server";

    private static MemasikServer running;

    final Gson gson = new Gson();
    final Backend backend;
    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();

    private MemasikServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // One thread: the state needs no locks.
        http.setExecutor(Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "memasik-server");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/", this::handle);
        backend = new Backend(this);
        new ObjectStore(this, http);
    }

    /** Starts the server once on a free loopback port, sets the property and returns the port. */
    public static synchronized int start() {
        return start(0);
    }

    public static synchronized int start(int port) {
        if (running == null) {
            try {
                running = new MemasikServer(port);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            running.http.start();
            System.setProperty(PROPERTY, running.baseUrl());
            acceptPatch();
        }
        return running.http.getAddress().getPort();
    }

    /** From now on every http connection of this JVM is a {@link PatchConnection}. */
    private static void acceptPatch() {
        try {
            URL jdk = new URL("http://127.0.0.1/");
            URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // A URL made against jdk keeps the JDK's own handler.
                    return new PatchConnection(new URL(jdk, url.toString()));
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (Error alreadySet) {
            // The copy of this class in another Robolectric sandbox has set it already.
        }
    }

    /**
     * The JDK's HttpURLConnection, which Volley's HurlStack uses on the JVM, refuses the PATCH that
     * Android's sends (the app edits messages and comments so). This one takes every setting, then
     * hands them to one of the JDK's when the request goes out; a PATCH goes as a POST with the
     * header X-HTTP-Method-Override: PATCH, which this server reads as the method.
     */
    private static final class PatchConnection extends HttpURLConnection {
        private HttpURLConnection sent;

        PatchConnection(URL url) {
            super(url);
        }

        @Override
        public void setRequestMethod(String method) throws ProtocolException {
            if ("PATCH".equals(method)) this.method = method;
            else super.setRequestMethod(method);
        }

        private HttpURLConnection sent() {
            if (sent == null) {
                try {
                    sent = (HttpURLConnection) url.openConnection();
                    sent.setRequestMethod("PATCH".equals(method) ? "POST" : method);
                } catch (IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
                getRequestProperties().forEach((key, values) -> values.forEach(value -> sent.addRequestProperty(key, value)));
                if ("PATCH".equals(method)) sent.setRequestProperty("X-HTTP-Method-Override", "PATCH");
                sent.setDoInput(doInput);
                sent.setDoOutput(doOutput);
                sent.setUseCaches(useCaches);
                sent.setConnectTimeout(getConnectTimeout());
                sent.setReadTimeout(getReadTimeout());
                sent.setInstanceFollowRedirects(instanceFollowRedirects);
                if (fixedContentLengthLong != -1) sent.setFixedLengthStreamingMode(fixedContentLengthLong);
                if (fixedContentLength != -1) sent.setFixedLengthStreamingMode(fixedContentLength);
                if (chunkLength != -1) sent.setChunkedStreamingMode(chunkLength);
                connected = true;
            }
            return sent;
        }

        @Override
        public void connect() throws IOException {
            sent().connect();
        }

        @Override
        public void disconnect() {
            if (sent != null) sent.disconnect();
        }

        @Override
        public boolean usingProxy() {
            return sent != null && sent.usingProxy();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return sent().getOutputStream();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return sent().getInputStream();
        }

        @Override
        public InputStream getErrorStream() {
            return sent == null ? null : sent.getErrorStream();
        }

        @Override
        public int getResponseCode() throws IOException {
            return sent().getResponseCode();
        }

        @Override
        public String getResponseMessage() throws IOException {
            return sent().getResponseMessage();
        }

        @Override
        public String getHeaderField(String name) {
            return sent().getHeaderField(name);
        }

        @Override
        public String getHeaderField(int n) {
            return sent().getHeaderField(n);
        }

        @Override
        public String getHeaderFieldKey(int n) {
            return sent().getHeaderFieldKey(n);
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            return sent().getHeaderFields();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Memasik server on http://127.0.0.1:" + port + "/ (-D" + PROPERTY + "=http://127.0.0.1:" + port + ")");
        Thread.currentThread().join();
    }

    String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    // ---- routing ----

    interface Handler {
        Object handle(Call call);
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final boolean auth;
        final Handler handler;

        Route(String method, String path, boolean auth, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(path.replace("{}", "([^/]+)") + "/?");
            this.auth = auth;
            this.handler = handler;
        }
    }

    /** A route that needs a known token. */
    void on(String method, String path, Handler handler) {
        routes.add(new Route(method, path, true, handler));
    }

    /** A route open without a token (the account, where one is sent, is still read). */
    void open(String method, String path, Handler handler) {
        routes.add(new Route(method, path, false, handler));
    }

    /** An answer with a status other than 200. */
    static final class Reply {
        final int status;
        final Object body;
        final String type;

        Reply(int status, Object body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    /** An error the screens read as {"error":{"code":...}}, with extra fields beside the code. */
    static final class Failure extends RuntimeException {
        final int status;
        final JsonObject error = new JsonObject();

        Failure(int status, String code) {
            super(code);
            this.status = status;
            error.addProperty("code", code);
        }

        Failure with(String key, Object value) {
            error.add(key, new Gson().toJsonTree(value));
            return this;
        }
    }

    /** One request: its path parameters, query, body and the account of its token. */
    final class Call {
        final String method;
        final List<String> params = new ArrayList<>();
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        final String contentType;
        Backend.Account account;

        Call(HttpExchange exchange, byte[] body) {
            // A PATCH comes as a POST that names it (see PatchConnection).
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            this.method = override != null ? override : exchange.getRequestMethod();
            this.body = body;
            this.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                    String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                    // The app sends a missing value as the text "null".
                    query.put(key, "null".equals(value) ? "" : value);
                }
            }
        }

        String param(int i) {
            return params.get(i);
        }

        int intParam(int i) {
            return number(params.get(i));
        }

        String q(String key) {
            String value = query.get(key);
            return value == null || value.isEmpty() ? null : value;
        }

        int q(String key, int otherwise) {
            String value = q(key);
            return value == null ? otherwise : number(value);
        }

        boolean has(String key) {
            return query.containsKey(key);
        }

        JsonObject json() {
            if (body.length == 0) return new JsonObject();
            JsonElement element = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (!element.isJsonObject()) throw new Failure(400, "bad_request");
            return element.getAsJsonObject();
        }
    }

    static int number(String text) {
        try {
            return Integer.parseInt(text.startsWith("old:") ? text.substring(4) : text);
        } catch (NumberFormatException e) {
            throw new Failure(400, "bad_request");
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            byte[] body = read(exchange.getRequestBody());
            // "//posts" and "posts" are the same path.
            String path = exchange.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            Call call = new Call(exchange, body);
            Route route = match(call, path);
            if (route == null) throw new Failure(404, "not_found");
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            call.account = backend.byToken(authorization == null ? null : authorization.replaceFirst("^Bearer ", ""));
            if (route.auth && call.account == null) throw new Failure(401, "unauthorized");
            Object result = route.handler.handle(call);
            if (result instanceof Reply) {
                status = ((Reply) result).status;
                type = ((Reply) result).type;
                result = ((Reply) result).body;
            }
            out = result instanceof byte[] ? (byte[]) result
                    : (result instanceof String ? (String) result : gson.toJson(result)).getBytes(StandardCharsets.UTF_8);
        } catch (Failure failure) {
            status = failure.status;
            JsonObject error = new JsonObject();
            error.add("error", failure.error);
            out = error.toString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = "{\"error\":{\"code\":\"server_error\"}}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private Route match(Call call, String path) {
        for (Route route : routes) {
            if (!route.method.equals(call.method)) continue;
            Matcher matcher = route.pattern.matcher(path);
            if (matcher.matches()) {
                for (int i = 1; i <= matcher.groupCount(); i++) call.params.add(decode(matcher.group(i)));
                return route;
            }
        }
        return null;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        return buffer.toByteArray();
    }
}
