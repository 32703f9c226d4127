/*
 * Reads fields from Gson JsonObjects without throwing on absent data. Each getter goes through
 * get, which treats a null object, a missing key and a JSON null alike, and then converts the
 * value or falls back to a default. parse turns bad text into an empty object, while of and put
 * build objects from plain Java values.
 */
package br.com.norrivel.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers de leitura segura de JsonObject (null-safe) — o backend pode omitir
 * campos, e o app nao pode quebrar por causa disso.
 */
public final class Json {

    private Json() {}

    public static JsonElement get(JsonObject o, String k) {
        if (o == null || !o.has(k)) return null;
        JsonElement e = o.get(k);
        // Folding JSON null into Java null lets every getter test a single case; e.g. {"a":null}
        // and {} both give the default.
        return e == null || e.isJsonNull() ? null : e;
    }

    public static String str(JsonObject o, String k) {
        return str(o, k, "");
    }

    public static String str(JsonObject o, String k, String def) {
        JsonElement e = get(o, k);
        if (e == null) return def;
        // Objects and arrays come back as their JSON text rather than failing, so str on {"x":{}}
        // yields "{}".
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public static boolean has(JsonObject o, String k) {
        // True only for a present, non-empty value: "" fails, while 0 or false pass because their
        // text is non-empty.
        return get(o, k) != null && !str(o, k).isEmpty();
    }

    public static int integer(JsonObject o, String k, int def) {
        JsonElement e = get(o, k);
        if (e == null) return def;
        try {
            // Gson truncates a JSON number, so 12.7 gives 12; a string such as "12.5" fails here
            // and in parseInt, giving def.
            return e.getAsInt();
        } catch (Exception ex) {
            try {
                return Integer.parseInt(e.getAsString());
            } catch (Exception ex2) {
                return def;
            }
        }
    }

    public static long lng(JsonObject o, String k, long def) {
        JsonElement e = get(o, k);
        if (e == null) return def;
        try {
            return e.getAsLong();
        } catch (Exception ex) {
            return def;
        }
    }

    public static boolean bool(JsonObject o, String k) {
        JsonElement e = get(o, k);
        if (e == null) return false;
        try {
            if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
            String s = e.getAsString();
            // Non-boolean values are matched by their text: 1, "true" or "sim" in any case give
            // true, while 1.0 becomes "1.0" and gives false.
            return "true".equalsIgnoreCase(s) || "1".equals(s) || "SIM".equalsIgnoreCase(s);
        } catch (Exception ex) {
            return false;
        }
    }

    public static BigDecimal dec(JsonObject o, String k) {
        String s = str(o, k, null);
        // Missing, null, empty or non-numeric text all become zero, so a zero amount cannot be
        // told apart from an absent one.
        if (s == null || s.isEmpty()) return BigDecimal.ZERO;
        try {
            return new BigDecimal(s);
        } catch (Exception ex) {
            return BigDecimal.ZERO;
        }
    }

    public static JsonObject obj(JsonObject o, String k) {
        JsonElement e = get(o, k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    public static boolean isObj(JsonObject o, String k) {
        JsonElement e = get(o, k);
        return e != null && e.isJsonObject();
    }

    public static JsonArray arr(JsonObject o, String k) {
        JsonElement e = get(o, k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    public static List<JsonObject> list(JsonObject o, String k) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : arr(o, k)) {
            if (e.isJsonObject()) out.add(e.getAsJsonObject());
        }
        return out;
    }

    public static List<String> strings(JsonObject o, String k) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : arr(o, k)) out.add(e.isJsonNull() ? "" : e.getAsString());
        return out;
    }

    /** Le um JsonObject guardado como texto (ex.: num Bundle); texto invalido vira {}. */
    public static JsonObject parse(String s) {
        try {
            return com.google.gson.JsonParser.parseString(s).getAsJsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    /** Constroi um JsonObject a partir de pares chave-valor (valores nulos viram JSON null). */
    public static JsonObject of(Object... kv) {
        JsonObject o = new JsonObject();
        // Pairs are read two at a time; with an odd count the last key is dropped, and each key
        // must be a String or the cast throws.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            put(o, (String) kv[i], kv[i + 1]);
        }
        return o;
    }

    public static void put(JsonObject o, String k, Object v) {
        if (v == null) {
            o.add(k, JsonNull.INSTANCE);
        } else if (v instanceof Number) {
            o.addProperty(k, (Number) v);
        } else if (v instanceof Boolean) {
            o.addProperty(k, (Boolean) v);
        } else if (v instanceof JsonElement) {
            o.add(k, (JsonElement) v);
        } else {
            // Other objects, such as enums, are stored by their toString text.
            o.addProperty(k, v.toString());
        }
    }
}
