/*
 * Builds the admin screen for scheduled tasks from one GET of admin/tarefas/. It shows a banner on
 * whether any task runner is alive, then one card per task with its status badge, time and
 * weekdays, next run and latest history entry. The Configure button runs chained dialogs (time,
 * then weekdays, then status) and sends a PUT, then reloads the screen. "Run now" asks for
 * confirmation before a POST. A Histórico button, shown only for more than one entry, lists all
 * entries in a dialog.
 */
package br.com.norrivel.ui.admin;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.Opt;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Agendador de tarefas ({@code admin/tarefas/}). Mostra o histórico e o próximo
 * disparo de cada tarefa, permite editar o horário, os dias da semana e a
 * situação, e disparar a execução na hora.
 */
public class TarefasFragment extends BaseFragment {

    /**
     * Weekday labels starting Monday; a digit in a task's day mask is an index here, so '0' is Seg
     * and '6' is Dom.
     */
    private static final String[] DIAS = {"Seg", "Ter", "Qua", "Qui", "Sex", "Sáb", "Dom"};

    @Override public String title() { return "Tarefas agendadas"; }

    @Override
    protected void load() {
        // Successful responses go to render and then loaded(); failures go to loadFailed. editar
        // calls this again after a save to redraw the list.
        Api.get("admin/tarefas/").err(this::loadFailed).go(this, d -> { render(d); loaded(); });
    }

    /**
     * Turns a day mask into labels, for example "024" gives "Seg, Qua, Sex". Characters outside
     * '0' to '6' are skipped, so an empty mask gives empty text.
     */
    private static String dias(String mascara) {
        // Any seven-character mask is shown as every day, without checking its digits.
        if (mascara.length() == 7) return "Todos os dias";
        StringBuilder sb = new StringBuilder();
        for (char c : mascara.toCharArray()) {
            int i = c - '0';
            if (i >= 0 && i < 7) sb.append(sb.length() > 0 ? ", " : "").append(DIAS[i]);
        }
        return sb.toString();
    }

    private void render(JsonObject d) {
        Context c = requireContext();
        // Clears earlier cards so a reload replaces the list instead of appending to it.
        body.removeAllViews();

        // Diagnóstico do executor de tarefas agendadas.
        int vivos = Json.integer(d, "processos_ativos", 0);
        // A missing "processos_ativos" counts as 0, which shows the red warning. Any positive
        // count shows the green line.
        TextView st = UI.text(c, vivos > 0
                        ? "Executor de tarefas ativo (" + vivos + " processo(s))."
                        : "Atenção: nenhum executor de tarefas ativo nos últimos 3 minutos (serviço \"tasks\").",
                UI.SMALL);
        st.setTextColor(UI.color(c, vivos > 0 ? R.color.success_dark : R.color.danger_dark));
        body.addView(st);
        body.addView(UI.space(c, 8));

        for (JsonObject t : Json.list(d, "results")) {
            UI.Card card = UI.card(c);

            // Cabeçalho: nome + badge de situação.
            LinearLayout h = UI.hbox(c);
            h.addView(UI.text(c, Json.str(t, "nome"), UI.H3), UI.weight(1));
            boolean ativa = Json.bool(t, "ativa");
            h.addView(ativa
                    ? UI.badge(c, "Ativa", R.color.success_dark, R.color.success_light)
                    : UI.badge(c, "Desligada", R.color.text_muted, R.color.background));
            card.add(h);

            card.add(UI.text(c, Json.str(t, "descricao"), UI.SMALL));
            card.add(UI.infoRow(c, "Horário",
                    Json.str(t, "horario") + " · " + dias(Json.str(t, "dias"))));
            // The "Próxima" row is left out when the server sends no next run.
            if (!Json.str(t, "proximo").isEmpty()) {
                card.add(UI.infoRow(c, "Próxima", Fmt.dateTime(Json.str(t, "proximo"))));
            }

            // Histórico: a última execução em destaque; as demais no detalhe.
            List<JsonObject> hist = Json.list(t, "historico");
            if (!hist.isEmpty()) {
                // The first history entry is treated as the latest run.
                JsonObject u = hist.get(0);
                String erro = Json.str(u, "erro");
                String res = Json.str(u, "resumo");
                TextView ult = UI.text(c,
                        "Última: " + Fmt.dateTime(Json.str(u, "enfileirada"))
                                + " · " + Json.str(u, "status")
                                + (res.isEmpty() ? "" : " · " + res)
                                + (erro.isEmpty() ? "" : "\n" + erro), UI.SMALL);
                // The line turns red only when that run has an error text.
                if (!erro.isEmpty()) ult.setTextColor(UI.color(c, R.color.danger_dark));
                card.add(ult);
            }

            // Ações: editar, executar agora, e ver o histórico completo.
            LinearLayout bts = UI.hbox(c);
            MaterialButton ed = UI.flat(c, "Configurar", Icons.SETTINGS, R.color.primary);
            ed.setOnClickListener(v -> editar(t));
            MaterialButton ex = UI.flat(c, "Executar agora", Icons.PLAYER_PLAY, R.color.success_dark);
            // The POST goes out only after confirmation. Its reply message is toasted, but the
            // screen is not reloaded.
            ex.setOnClickListener(v -> Dialogs.confirm(c, "Executar agora",
                    "Executar \"" + Json.str(t, "nome") + "\" agora?", "Executar",
                    () -> Api.post("admin/tarefas/" + Json.str(t, "key") + "/")
                            .go(this, r -> toast(Json.str(r, "message")))));
            bts.addView(ed);
            bts.addView(ex);
            card.add(bts);

            // With a single entry the summary line already shows everything, so the button appears
            // only for two or more.
            if (hist.size() > 1) {
                MaterialButton hb = UI.flat(c, "Histórico", Icons.HISTORY, R.color.text_muted);
                hb.setOnClickListener(v -> {
                    StringBuilder sb = new StringBuilder();
                    for (JsonObject x : hist) {
                        sb.append(Fmt.dateTime(Json.str(x, "enfileirada")))
                                .append(" · ").append(Json.str(x, "status"));
                        if (!Json.str(x, "resumo").isEmpty()) {
                            sb.append(" · ").append(Json.str(x, "resumo"));
                        }
                        if (!Json.str(x, "erro").isEmpty()) {
                            sb.append("\n  ").append(Json.str(x, "erro"));
                        }
                        // Each entry ends with a newline, and the trim below removes the last one.
                        sb.append("\n");
                    }
                    Dialogs.alert(c, Json.str(t, "nome"), sb.toString().trim());
                });
                card.add(hb);
            }

            body.addView(card.view);
        }
    }

    /** Reagenda a tarefa: horário → dias → situação. */
    private void editar(JsonObject t) {
        // The key is read once so the final PUT targets the same task that opened the dialogs.
        String key = Json.str(t, "key");
        // chained prompts — cada escolha alimenta a próxima etapa.
        Dialogs.time(requireActivity(), Json.str(t, "horario"), hora -> {
            List<Opt> ops = new ArrayList<>();
            for (int i = 0; i < 7; i++) ops.add(new Opt(String.valueOf(i), DIAS[i]));
            Set<String> sel = new LinkedHashSet<>();
            // Each character of the current mask becomes its own preselected value, matching the
            // "0" to "6" option values above.
            for (char ch : Json.str(t, "dias").toCharArray()) sel.add(String.valueOf(ch));

            Dialogs.multi(requireActivity(), "Dias da semana (" + hora + ")", ops, sel, dias -> {
                // An empty choice stops the chain here, so nothing is sent.
                if (dias.isEmpty()) { toast("Escolha ao menos um dia."); return; }
                List<Opt> at = new ArrayList<>();
                at.add(new Opt("1", "Ativa"));
                at.add(new Opt("0", "Desligada"));
                Dialogs.pick(requireActivity(), "Situação", at, false,
                        Json.bool(t, "ativa") ? "1" : "0", o -> {
                            // The chosen indices are joined back into a mask string. "ativa" is
                            // true only when the "1" option was picked.
                            JsonObject corpo = Json.of("horario", hora, "dias", String.join("", dias),
                                    "ativa", "1".equals(o.value));
                            // preserva dia_semanal quando a tarefa o usa.
                            JsonObject op = Json.obj(t, "opcoes");
                            // Copies "dia_semanal" from the task's "opcoes" into the body, so the
                            // PUT keeps it.
                            if (op.has("dia_semanal")) {
                                corpo.addProperty("dia_semanal", Json.str(op, "dia_semanal"));
                            }
                            // On success the reply is toasted and load() redraws the cards with
                            // the new schedule.
                            Api.put("admin/tarefas/" + key + "/")
                                    .body(corpo)
                                    .go(this, r -> { toast(Json.str(r, "message")); load(); });
                        }, null, null);
            });
        });
    }
}
