package br.com.norrivel.core;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Dados de referencia do app (endpoint {@code meta/}). Cacheado em memoria e
 * deduplicado: varias telas pedem ao mesmo tempo e so uma chamada sai para o
 * servidor.
 */
public final class Meta {

    private static JsonObject cache;
    private static boolean loading;
    private static final List<Api.Ok> waiting = new ArrayList<>();

    private Meta() {}

    public static void get(Object owner, Api.Ok ok) {
        // A cached value is delivered synchronously, without the owner liveness check.
        if (cache != null) {
            ok.on(cache);
            return;
        }
        waiting.add(data -> {
            if (Api.alive(owner)) ok.on(data);
        });
        if (loading) return;
        loading = true;
        // On error, queued callbacks are dropped without being called, and the next get starts a
        // fresh request.
        Api.get("meta/").err(e -> {
            loading = false;
            waiting.clear();
        }).go(null, data -> {
            loading = false;
            cache = data;
            List<Api.Ok> l = new ArrayList<>(waiting);
            waiting.clear();
            for (Api.Ok w : l) w.on(data);
        });
    }

    public static void invalidate() {
        cache = null;
    }
}
