package br.com.norrivel.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.UUID;

/**
 * Token de API + dados do parceiro logado, guardados em SharedPreferences,
 * alem do ID do equipamento e da URL do servidor.
 */
public final class Session {

    private static final String PREFS = "norrivel_session";

    private static SharedPreferences prefs;
    private static JsonObject me; // cache dos dados do usuario logado

    private Session() {}

    public static void init(Context ctx) {
        // Every other method reads prefs, so init must run first.
        prefs = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getString("device_id", null) == null) {
            // Created once and left alone by logout, so the id survives across sessions.
            prefs.edit().putString("device_id", UUID.randomUUID().toString()).apply();
        }
        String raw = prefs.getString("me", null);
        if (raw != null) {
            try {
                me = JsonParser.parseString(raw).getAsJsonObject();
            } catch (Exception ignored) {
                me = null;
            }
        }
    }

    public static String deviceId() {
        return prefs.getString("device_id", "");
    }

    public static String serverUrl() {
        String url = prefs.getString("server_url", br.com.norrivel.BuildConfig.SERVER_URL);
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    public static String token() {
        return prefs.getString("token", null);
    }

    public static boolean loggedIn() {
        return token() != null;
    }

    public static void login(String token, JsonObject meData) {
        prefs.edit().putString("token", token).apply();
        setMe(meData);
    }

    public static void setMe(JsonObject meData) {
        me = meData;
        // Passing null stores null, which the editor treats as removing "me".
        prefs.edit().putString("me", meData == null ? null : meData.toString()).apply();
    }

    public static JsonObject me() {
        // Without data, a new empty object is returned on each call, and writes to it are not
        // kept.
        return me == null ? new JsonObject() : me;
    }

    public static boolean isStaff() {
        return Json.bool(me(), "is_staff");
    }

    public static boolean licencaAtiva() {
        return Json.bool(me(), "licenca_ativa");
    }

    public static JsonObject partner() {
        return Json.obj(me(), "partner");
    }

    public static JsonObject user() {
        return Json.obj(me(), "user");
    }

    /** Logo da empresa em "me": tem, versao, pode_enviar. */
    public static JsonObject logo() {
        return Json.obj(me(), "logo");
    }

    /** O usuario logado tem a permissao (ex.: "agenda.editar")? */
    public static boolean pode(String permissao) {
        return Json.strings(me(), "permissoes").contains(permissao);
    }

    /** O modulo (ex.: "veiculos") esta ativo para a empresa? */
    public static boolean modulo(String codigo) {
        return Json.strings(me(), "modulos").contains(codigo);
    }

    public static void logout() {
        // Removing sync_cursor makes the next session start with a bootstrap poll. device_id is
        // kept.
        prefs.edit().remove("token").remove("me").remove("sync_cursor").apply();
        me = null;
        Meta.invalidate();
    }

    /** Cursor do sync de mudancas remotas; -1 enquanto ainda nao ha cursor. */
    public static long syncCursor() {
        return prefs.getLong("sync_cursor", -1);
    }

    public static void setSyncCursor(long c) {
        prefs.edit().putLong("sync_cursor", c).apply();
    }
}
