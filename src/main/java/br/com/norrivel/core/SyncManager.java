package br.com.norrivel.core;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Percepcao em tempo (quase) real das alteracoes feitas em outros equipamentos:
 * enquanto ha activity visivel, faz polling de {@code sync/changes/} e avisa os
 * listeners REGISTRADOS sobre as entidades que mudaram. Sem activity visivel o
 * ciclo e suspenso; ao voltar, a consulta parte do ultimo cursor salvo.
 */
public final class SyncManager {

    /** Quem declara por quais entidades se interessa e e chamado quando elas mudam. */
    public interface Listener {
        /** Entidades de interesse; null ou vazio = todas. */
        Set<String> syncEntities();
        void onRemoteChange(Set<String> changed);
    }

    private static final long INTERVALO_MS = 10_000;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<Listener> LISTENERS = new ArrayList<>();

    private static int visibleActivities;
    private static boolean running;
    private static boolean inFlight;

    private SyncManager() {}

    /** Atalho para montar o conjunto de entidades de um listener. */
    public static Set<String> set(String... entities) {
        return new HashSet<>(Arrays.asList(entities));
    }

    public static void register(Listener l) {
        // Duplicates, compared by equals, are ignored, so each listener is called at most once per
        // batch.
        if (!LISTENERS.contains(l)) LISTENERS.add(l);
    }

    public static void unregister(Listener l) {
        LISTENERS.remove(l);
    }

    /** Chamado quando uma activity se torna visivel. */
    public static void activityStarted() {
        visibleActivities++;
        if (!running && Session.loggedIn()) {
            running = true;
            // Removing first ensures that only one TICK chain runs.
            MAIN.removeCallbacks(TICK);
            MAIN.post(TICK);
        }
    }

    public static void activityStopped() {
        // The count is clamped at zero so that an unmatched stop can't later keep it from reaching
        // zero, which would leave polling running with nothing visible.
        visibleActivities = Math.max(0, visibleActivities - 1);
        if (visibleActivities == 0) {
            running = false;
            MAIN.removeCallbacks(TICK);
        }
    }

    /** Consulta agora, sem esperar o intervalo. */
    public static void pollNow() {
        MAIN.post(SyncManager::poll);
    }

    private static final Runnable TICK = new Runnable() {
        @Override
        public void run() {
            poll();
            // A stop while a poll is running prevents rescheduling, but a reply already requested
            // is still handled.
            if (running) MAIN.postDelayed(this, INTERVALO_MS);
        }
    };

    private static void poll() {
        // Only one request runs at a time. A pollNow arriving meanwhile is dropped, not queued.
        if (inFlight || !Session.loggedIn()) return;
        inFlight = true;
        long cursor = Session.syncCursor();
        Api.Req req = Api.get("sync/changes/").silent();
        // Without a saved cursor no "since" is sent, and the reply only sets the first cursor.
        if (cursor >= 0) req.q("since", cursor);
        req.err(e -> inFlight = false).go(null, data -> {
            inFlight = false;
            handle(cursor, data);
        });
    }

    private static void handle(long previous, JsonObject data) {
        // A reply without "cursor" keeps the previous one. The cursor is saved before any listener
        // runs.
        Session.setSyncCursor(Json.lng(data, "cursor", previous));
        if (previous < 0) return; // bootstrap: nada a comparar ainda

        boolean reset = Json.bool(data, "reset"); // reset: todos os listeners sao avisados
        Set<String> changed = new HashSet<>();
        for (JsonObject c : Json.list(data, "changes")) {
            // Mudancas marcadas como proprias sao ignoradas.
            if (Json.bool(c, "own")) continue;
            // An entry without "entity" adds "" to the set.
            changed.add(Json.str(c, "entity"));
        }

        // Ainda ha mudancas pendentes: nao esperar o intervalo.
        if (Json.bool(data, "has_more")) pollNow();

        // With reset and no changes, listeners receive an empty set.
        if (changed.isEmpty() && !reset) return;
        // Iterating a copy lets listeners register or unregister from inside onRemoteChange.
        for (Listener l : new ArrayList<>(LISTENERS)) {
            Set<String> wanted = l.syncEntities();
            if (reset || wanted == null || wanted.isEmpty() || intersects(wanted, changed)) {
                l.onRemoteChange(changed);
            }
        }
    }

    private static boolean intersects(Set<String> a, Set<String> b) {
        for (String s : a) if (b.contains(s)) return true;
        return false;
    }
}
