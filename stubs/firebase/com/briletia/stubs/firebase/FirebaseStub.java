// Stand-in for Firebase, which no machine here reaches: the Realtime Database REST API (PUT, DELETE,
// and GET with print=event-stream as Server-Sent Events) and the Auth REST API (accounts:signUp,
// accounts:signInWithPassword, token refresh), under the Auth emulator's path scheme. It holds one
// JSON tree and its users in memory, on 127.0.0.1 and a free port. Only what the extension calls.
package com.briletia.stubs.firebase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Serves Firebase's REST calls from one in-memory tree and user map. It departs from Firebase in
 * the ways noted below.
 */
public final class FirebaseStub {

    private static final String SIGN_UP = "/identitytoolkit.googleapis.com/v1/accounts:signUp";
    private static final String SIGN_IN = "/identitytoolkit.googleapis.com/v1/accounts:signInWithPassword";
    private static final String TOKEN = "/securetoken.googleapis.com/v1/token";

    /** An open event stream: the path it listens at and where its events go. */
    private static final class Listener {
        final List<String> path;
        final OutputStream out;

        Listener(List<String> path, OutputStream out) {
            this.path = path;
            this.out = out;
        }
    }

    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final CountDownLatch stopped = new CountDownLatch(1);

    // The database: the value at the root is held under the key "root".
    private final JSONObject tree = new JSONObject();
    private final List<Listener> listeners = new ArrayList<>();

    // Users by email ({password, localId}), and the local id each issued refresh token belongs to.
    private final Map<String, String[]> users = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();

    private FirebaseStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(threads);
    }

    public static FirebaseStub start() throws IOException {
        FirebaseStub stub = new FirebaseStub();
        stub.server.start();
        return stub;
    }

    /** The base URL, ending in "/": the database URL and the auth base URL alike. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Ends the event streams and the server. */
    public void stop() {
        stopped.countDown();
        server.stop(0);
        threads.shutdownNow();
    }

    /** The value stored at a database path ("/" is the root), or null. */
    public Object value(String path) {
        return valueAt(segments(path));
    }

    private synchronized Object valueAt(List<String> at) {
        Object node = tree.opt("root");
        for (String key : at) {
            node = (node instanceof JSONObject) ? ((JSONObject) node).opt(key) : null;
        }
        return node;
    }

    /** Stores a JSON value at a database path, as a PUT there does. */
    public void put(String path, String json) throws JSONException {
        write(segments(path), new JSONTokener(json).nextValue());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals(SIGN_UP)) {
                signUp(ex, new JSONObject(body));
            } else if (path.equals(SIGN_IN)) {
                signIn(ex, new JSONObject(body));
            } else if (path.equals(TOKEN)) {
                refresh(ex, form(body));
            } else if (path.endsWith(".json")) {
                database(ex, path.substring(0, path.length() - ".json".length()), body);
            } else {
                send(ex, 404, "{\"error\":\"Not Found\"}");
            }
        } catch (JSONException e) {
            send(ex, 400, "{\"error\":\"Invalid data; couldn't parse JSON object.\"}");
        }
    }

    // ---- Realtime Database ----

    private void database(HttpExchange ex, String path, String body) throws IOException, JSONException {
        List<String> at = segments(path);
        switch (ex.getRequestMethod()) {
            case "PUT": {
                Object value = new JSONTokener(body).nextValue();
                write(at, value);
                send(ex, 200, body);
                return;
            }
            case "DELETE":
                write(at, JSONObject.NULL);
                send(ex, 200, "null");
                return;
            case "GET":
                String query = ex.getRequestURI().getQuery();
                if (query != null && Arrays.asList(query.split("&")).contains("print=event-stream")) {
                    stream(ex, at);
                    return;
                }
                // a plain GET is not used by the extension
            default:
                // A GET without print=event-stream gets 405 here, whereas Firebase answers it with
                // the JSON value at the path.
                send(ex, 405, "{\"error\":\"Method not allowed\"}");
        }
    }

    private void stream(HttpExchange ex, List<String> at) throws IOException, JSONException {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        Listener listener = new Listener(at, ex.getResponseBody());
        try {
            synchronized (this) {
                if (!event(listener, "/", valueAt(at))) return;
                listeners.add(listener);
            }
            // While idle the stream stays silent until the server stops, unlike Firebase, which
            // sends keep-alive events from time to time.
            stopped.await();
        } catch (InterruptedException ignored) {
        } finally {
            ex.close();
        }
    }

    /** Stores (or, for null, removes) the value at the path and tells each stream at or above it. */
    private synchronized void write(List<String> at, Object value) throws JSONException {
        List<String> keys = new ArrayList<>();
        keys.add("root");
        keys.addAll(at);
        JSONObject parent = tree;
        for (String key : keys.subList(0, keys.size() - 1)) {
            JSONObject child = parent.optJSONObject(key);
            if (child == null) {
                child = new JSONObject();
                parent.put(key, child);
            }
            parent = child;
        }
        String last = keys.get(keys.size() - 1);
        // Removing a key leaves its emptied parent objects in place, and an empty object is stored
        // as given, so a later read gives {}; Firebase keeps no empty nodes and gives null there.
        if (value == null || value == JSONObject.NULL) parent.remove(last);
        else parent.put(last, value);

        for (Listener listener : new ArrayList<>(listeners)) {
            // A write at a path above a listener's path is skipped here, unlike Firebase, which
            // sends that listener a put event with the new value at its own path.
            if (at.size() < listener.path.size() || !at.subList(0, listener.path.size()).equals(listener.path)) continue;
            String relative = "/" + String.join("/", at.subList(listener.path.size(), at.size()));
            if (!event(listener, relative, value)) listeners.remove(listener);
        }
    }

    /** Sends one put event; false when the client has gone. */
    private static boolean event(Listener listener, String path, Object data) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("path", path);
        payload.put("data", data == null ? JSONObject.NULL : data);
        try {
            listener.out.write(("event: put\ndata: " + payload + "\n\n").getBytes(StandardCharsets.UTF_8));
            listener.out.flush();
            return true;
        } catch (IOException gone) {
            return false;
        }
    }

    // ---- Auth ----

    private void signUp(HttpExchange ex, JSONObject request) throws IOException, JSONException {
        String email = request.optString("email", "");
        String localId = UUID.randomUUID().toString();
        synchronized (this) {
            if (!email.isEmpty()) {
                if (users.containsKey(email)) {
                    error(ex, "EMAIL_EXISTS");
                    return;
                }
                // Any email string and any password are taken, while Firebase rejects a malformed
                // email with INVALID_EMAIL and a password shorter than six characters with
                // WEAK_PASSWORD.
                users.put(email, new String[]{request.optString("password", ""), localId});
            }
        }
        session(ex, localId, false);
    }

    private void signIn(HttpExchange ex, JSONObject request) throws IOException, JSONException {
        String[] user;
        synchronized (this) {
            user = users.get(request.optString("email", ""));
        }
        if (user == null) error(ex, "EMAIL_NOT_FOUND");
        else if (!user[0].equals(request.optString("password", ""))) error(ex, "INVALID_PASSWORD");
        else session(ex, user[1], false);
    }

    private void refresh(HttpExchange ex, Map<String, String> form) throws IOException, JSONException {
        String localId;
        synchronized (this) {
            localId = refreshTokens.get(form.get("refresh_token"));
        }
        if (!"refresh_token".equals(form.get("grant_type")) || localId == null) error(ex, "INVALID_REFRESH_TOKEN");
        else session(ex, localId, true);
    }

    /** Issues new tokens for the user, in the sign-in form or in the token endpoint's form. */
    private void session(HttpExchange ex, String localId, boolean tokenEndpoint) throws IOException, JSONException {
        String idToken = "id-" + UUID.randomUUID();
        String refreshToken = "refresh-" + UUID.randomUUID();
        synchronized (this) {
            refreshTokens.put(refreshToken, localId);
        }
        JSONObject answer = new JSONObject();
        answer.put(tokenEndpoint ? "id_token" : "idToken", idToken);
        answer.put(tokenEndpoint ? "refresh_token" : "refreshToken", refreshToken);
        answer.put(tokenEndpoint ? "user_id" : "localId", localId);
        answer.put(tokenEndpoint ? "expires_in" : "expiresIn", "3600");
        send(ex, 200, answer.toString());
    }

    private static void error(HttpExchange ex, String message) throws IOException, JSONException {
        JSONObject error = new JSONObject();
        error.put("code", 400);
        error.put("message", message);
        send(ex, 400, new JSONObject().put("error", error).toString());
    }

    // ---- helpers ----

    private static List<String> segments(String path) {
        List<String> out = new ArrayList<>();
        for (String part : path.split("/")) if (!part.isEmpty()) out.add(part);
        return out;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> out = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
