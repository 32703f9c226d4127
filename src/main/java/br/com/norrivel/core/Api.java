/*
 * Central HTTP client for the server's /api/v1 endpoints, holding static state that init must fill
 * before any request is sent. Callers build a Req with get, post, put, patch or delete, chain
 * query, body, field, file and error options, then call go for a JSON reply or download for a
 * file. OkHttp runs the call on its own threads, and every success or failure is posted back to
 * the main thread through MAIN. Delivery is checked against the owner at that moment, so a closed
 * screen gets no callback. Failures reach the request's own Err first, then the global
 * ErrorHandler unless the request is silent.
 */
package br.com.norrivel.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Cliente HTTP central. Cada requisição é vinculada a um "owner"
 * (Activity/Fragment): quando ele não está mais ativo, as callbacks
 * e o tratamento de erros não são chamados.
 */
public final class Api {

    /** Decide o que fazer com a falha. */
    public interface ErrorHandler {
        /**
         * Called on the main thread, only while the owner is alive, after the request's own Err
         * callback.
         */
        void handle(Object owner, ApiError e);
    }

    private Api() {}

    /**
     * Media type for JSON bodies, including the empty "{}" sent when a POST, PUT or PATCH has no
     * content.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * OkHttp calls back on worker threads, so each result is posted through this main-looper
     * handler before UI code sees it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Null until init runs; go and download call client.newCall outside any try, so using them
     * earlier throws NullPointerException.
     */
    private static OkHttpClient client;
    /**
     * Application context, so download can reach the cache directory without holding an activity.
     */
    private static Context appContext;
    private static ErrorHandler errorHandler;

    /**
     * Calling it again replaces the client and the handler for later requests. Connect timeout is
     * 15 s; read and write timeouts are 90 s, to allow for large uploads and downloads.
     */
    public static void init(Context ctx, ErrorHandler handler) {
        appContext = ctx.getApplicationContext();
        errorHandler = handler;
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(90, TimeUnit.SECONDS)
                .build();
    }

    public static OkHttpClient http() { return client; }

    /**
     * Only one leading slash is removed, so "/clientes" and "clientes" both give serverUrl +
     * "/api/v1/clientes".
     */
    public static String url(String path) {
        return Session.serverUrl() + "/api/v1/" + (path.startsWith("/") ? path.substring(1) : path);
    }

    /**
     * Authorization is left out when there is no token; X-Device-Id is added either way. Insertion
     * order is kept, and build copies these headers onto every request.
     */
    public static Map<String, String> authHeaders() {
        Map<String, String> h = new LinkedHashMap<>();
        if (Session.token() != null) h.put("Authorization", "Token " + Session.token());
        h.put("X-Device-Id", Session.deviceId());
        return h;
    }

    /** owner vivo = Fragment anexado com Activity válida / Activity não finalizada nem destruída / outro. */
    static boolean alive(Object owner) {
        // A null owner, or any object that is neither a Fragment nor an Activity, counts as alive,
        // so its callbacks are always delivered.
        if (owner == null) return true;
        if (owner instanceof Fragment) {
            Fragment f = (Fragment) owner;
            return f.isAdded() && f.getActivity() != null && !f.getActivity().isFinishing();
        }
        if (owner instanceof Activity) {
            Activity a = (Activity) owner;
            return !a.isFinishing() && !a.isDestroyed();
        }
        return true;
    }

    // ---------------------------------------------------------------
    // Construção fluente de requisições
    // ---------------------------------------------------------------

    public static Req get(String path) { return new Req("GET", path); }
    /**
     * Each call returns a new Req; nothing is sent until go or download.
     */
    public static Req post(String path) { return new Req("POST", path); }
    public static Req put(String path) { return new Req("PUT", path); }
    public static Req patch(String path) { return new Req("PATCH", path); }
    public static Req delete(String path) { return new Req("DELETE", path); }

    /**
     * Receives the parsed JSON object, or an empty object when a successful reply is empty or not
     * a JSON object.
     */
    public interface Ok { void on(JsonObject data); }
    public interface FileOk { void on(File file, String contentType); }
    public interface Err { void on(ApiError e); }

    public static final class Req {
        private final String method;
        private final String path;
        private final Map<String, String> query = new LinkedHashMap<>();
        private JsonObject json;
        private final Map<String, String> fields = new LinkedHashMap<>();
        /**
         * Each entry is {field name, File, mime string}; build casts the entries back in that
         * order.
         */
        private final List<Object[]> files = new ArrayList<>(); // [campo, File, mime]
        private Err err;
        private boolean silent;

        Req(String method, String path) { this.method = method; this.path = path; }

        /**
         * Null or empty values are skipped, so q("busca", "") adds nothing while q("page", 2) adds
         * page=2. A repeated key overwrites the earlier value.
         */
        public Req q(String k, Object v) { if (v != null && !String.valueOf(v).isEmpty()) query.put(k, String.valueOf(v)); return this; }
        public Req body(JsonObject o) { this.json = o; return this; }
        /**
         * Unlike q, a null value is kept and sent as an empty field.
         */
        public Req field(String k, Object v) { fields.put(k, v == null ? "" : String.valueOf(v)); return this; }
        /**
         * Flattens a JSON object into form fields: JSON null becomes "", a primitive its string (3
         * becomes "3"), and an object or array its JSON text.
         */
        public Req fields(JsonObject o) {
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                JsonElement v = e.getValue();
                fields.put(e.getKey(), (v == null || v.isJsonNull()) ? "" : (v.isJsonPrimitive() ? v.getAsString() : v.toString()));
            }
            return this;
        }
        public Req file(String k, File f, String mime) { files.add(new Object[]{k, f, mime}); return this; }
        public Req err(Err e) { this.err = e; return this; }
        /** Não aciona o tratamento global de erros, exceto em sessão expirada. */
        public Req silent() { this.silent = true; return this; }

        /**
         * Keys and values are URL-encoded in insertion order; q("busca", "a b").q("page", 2) on
         * "clientes" ends in "clientes?busca=a+b&page=2".
         */
        String fullUrl() {
            StringBuilder sb = new StringBuilder(url(path));
            boolean first = true;
            for (Map.Entry<String, String> e : query.entrySet()) {
                sb.append(first ? '?' : '&');
                first = false;
                sb.append(enc(e.getKey())).append('=').append(enc(e.getValue()));
            }
            return sb.toString();
        }

        /**
         * Body precedence: multipart whenever any field or file was added (any body() JSON is then
         * ignored), else the JSON body, else no body for GET and DELETE, else "{}", because OkHttp
         * rejects a null body for POST, PUT and PATCH.
         */
        Request build() {
            RequestBody body;
            if (!files.isEmpty() || !fields.isEmpty()) {
                MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
                for (Map.Entry<String, String> e : fields.entrySet()) mb.addFormDataPart(e.getKey(), e.getValue());
                for (Object[] f : files) {
                    File file = (File) f[1];
                    mb.addFormDataPart((String) f[0], file.getName(),
                            RequestBody.create(file, MediaType.parse((String) f[2])));
                }
                body = mb.build();
            } else if (json != null) {
                body = RequestBody.create(json.toString(), JSON);
            } else if ("GET".equals(method) || "DELETE".equals(method)) {
                body = null;
            } else {
                body = RequestBody.create("{}", JSON);
            }
            // An unusable server address makes the URL builder throw here; go and download catch
            // that and report invalid_url.
            Request.Builder rb = new Request.Builder()
                    .url(fullUrl())
                    .method(method, body)
                    .header("Accept", "application/json")
                    .header("User-Agent", "NorriVel-Android/1.0");
            // header() replaces rather than appends, so each auth header appears once.
            for (Map.Entry<String, String> h : authHeaders().entrySet()) rb.header(h.getKey(), h.getValue());
            return rb.build();
        }

        /**
         * Outcomes: a build failure becomes invalid_url, an I/O failure or an unreadable body
         * becomes a network error, a 2xx reply goes to ok, and any other status becomes
         * ApiError.from with whatever JSON object the body held.
         */
        public void go(Object owner, Ok ok) {
            Request request;
            try {
                request = build();
            } catch (Exception ex) {
                fail(owner, new ApiError(0, "invalid_url", "Endereço do servidor inválido: " + Session.serverUrl()));
                return;
            }
            client.newCall(request).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    fail(owner, ApiError.network(e));
                }
                @Override public void onResponse(Call call, Response response) {
                    String text;
                    // The body is read completely and closed here; a missing body counts as empty
                    // text.
                    try (ResponseBody rb = response.body()) {
                        text = rb == null ? "" : rb.string();
                    } catch (IOException e) {
                        fail(owner, ApiError.network(e));
                        return;
                    }
                    JsonObject data = null;
                    // Parse errors and non-object JSON, such as an array or an empty 2xx body,
                    // leave data null instead of failing.
                    try {
                        JsonElement el = JsonParser.parseString(text);
                        if (el.isJsonObject()) data = el.getAsJsonObject();
                    } catch (Exception ignored) {}
                    if (response.isSuccessful()) {
                        JsonObject result = data == null ? new JsonObject() : data;
                        // The liveness check runs on the main thread when the result is delivered,
                        // not when the request was sent.
                        MAIN.post(() -> { if (alive(owner)) ok.on(result); });
                    } else {
                        fail(owner, ApiError.from(response.code(), data));
                    }
                }
            });
        }

        /** Baixa o arquivo para o cache do app. */
        public void download(Object owner, String fileName, FileOk ok) {
            // Same build and failure handling as go, but a successful body is streamed to
            // downloads/fileName in the app cache, overwriting any earlier file of that name.
            Request request;
            try {
                request = build();
            } catch (Exception ex) {
                fail(owner, new ApiError(0, "invalid_url", "Endereço do servidor inválido."));
                return;
            }
            client.newCall(request).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    fail(owner, ApiError.network(e));
                }
                @Override public void onResponse(Call call, Response response) {
                    try (ResponseBody rb = response.body()) {
                        if (!response.isSuccessful() || rb == null) {
                            JsonObject data = null;
                            // A non-object or unparsable error body makes getAsJsonObject or the
                            // parser throw; data then stays null and ApiError.from falls back to
                            // the status alone.
                            try { data = JsonParser.parseString(rb == null ? "" : rb.string()).getAsJsonObject(); }
                            catch (Exception ignored) {}
                            fail(owner, ApiError.from(response.code(), data));
                            return;
                        }
                        // If the directory cannot be created, the FileOutputStream below throws
                        // IOException, which is reported as a network error.
                        File dir = new File(appContext.getCacheDir(), "downloads");
                        //noinspection ResultOfMethodCallIgnored
                        dir.mkdirs();
                        File out = new File(dir, fileName);
                        try (InputStream in = rb.byteStream();
                             OutputStream os = new FileOutputStream(out)) {
                            // Copies in 8 KB chunks until read returns -1 at end of stream.
                            byte[] buf = new byte[8192];
                            int n;
                            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                        }
                        // Falls back to application/octet-stream when the server sends no
                        // Content-Type.
                        String ct = response.header("Content-Type", "application/octet-stream");
                        // Posted only after both streams are closed, so the callback gets a
                        // complete file.
                        MAIN.post(() -> { if (alive(owner)) ok.on(out, ct); });
                    } catch (IOException e) {
                        fail(owner, ApiError.network(e));
                    }
                }
            });
        }

        /**
         * A dead owner drops the failure entirely. A silent request with status 500 reaches only
         * its Err; a silent request with status 401 also reaches the global handler, because
         * session expiry overrides silent.
         */
        private void fail(Object owner, ApiError e) {
            MAIN.post(() -> {
                if (!alive(owner)) return;
                if (err != null) err.on(e);
                if (!silent || e.isSessionExpired()) {
                    if (errorHandler != null) errorHandler.handle(owner, e);
                }
            });
        }
    }

    /**
     * On any encoding exception the text is returned unencoded.
     */
    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return s;
        }
    }
}
