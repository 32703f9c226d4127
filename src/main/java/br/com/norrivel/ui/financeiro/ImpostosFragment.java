/*
 * Lists upcoming tax due dates under a header card showing the regime and warning settings. load
 * fetches impostos/, and render rebuilds the body. When no due dates came back, render shows an
 * empty-state message; otherwise it adds one row per entry, built by linha. Each row opens
 * ImpostoAcoes on tap with load as the callback, so any completed action refetches and redraws the
 * list.
 */
package br.com.norrivel.ui.financeiro;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.core.SyncManager;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.UI;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;

/**
 * Calendário de impostos: obrigações sugeridas pelo regime + guias/vencimentos.
 * Ações (lançar como despesa, marcar pago/dispensado) abrem por toque na linha.
 */
public class ImpostosFragment extends BaseFragment {

    @Override public String title() { return "Calendário de impostos"; }
    @Override public boolean isRoot() { return true; }

    @Override public Set<String> syncEntities() { return SyncManager.set("tax", "receivable"); }

    @Override protected void load() {
        Api.get("impostos/").err(this::loadFailed).go(this, this::render);
    }

    private void render(JsonObject d) {
        loaded();
        Context c = requireContext();
        // Clears the previous render, so a reload after a row action does not stack a second list.
        body.removeAllViews();

        UI.Card topo = UI.card(c);
        topo.add(UI.infoRow(c, "Regime",
                Json.str(d, "regime_label").isEmpty() ? "não informado" : Json.str(d, "regime_label")));
        // 3 is passed as the default for aviso_dias.
        topo.add(UI.infoRow(c, "Aviso", Json.integer(d, "aviso_dias", 3) + " dia(s) antes"));
        TextView dica = UI.text(c, "O regime e as obrigações são configurados na web (Financeiro → Calendário de impostos). Datas pela regra geral federal: confira com o seu contador.", UI.SMALL);
        dica.setPadding(0, UI.dp(c, 6), 0, 0);
        topo.add(dica);
        body.addView(topo.view);

        List<JsonObject> itens = Json.list(d, "vencimentos");
        // With no due dates, the message depends on obrigacoes. An empty list points the user to
        // choosing a regime; otherwise nothing falls due in the window.
        if (itens.isEmpty()) {
            body.addView(UI.empty(c, Icons.CALENDAR_EVENT, Json.list(d, "obrigacoes").isEmpty()
                    ? "Nenhuma obrigação cadastrada. Escolha o regime tributário na web para receber as sugestões."
                    : "Nenhum vencimento nos próximos 60 dias."));
            return;
        }
        UI.Card card = UI.card(c);
        card.add(UI.sectionTitle(c, "Vencimentos"));
        // this::load is the depois callback, so every action ends with a full reload.
        for (JsonObject it : itens) card.add(linha(this, c, it, this::load));
        body.addView(card.view);
    }

    /** Linha de um vencimento; toque abre as ações. */
    static View linha(BaseFragment f, Context c, JsonObject it, Runnable depois) {
        LinearLayout row = UI.hbox(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, UI.dp(c, 8), 0, UI.dp(c, 8));
        row.addView(UI.iconBox(c, Icons.BUILDING_BANK, R.color.warning_dark, R.color.warning_light, 36));
        LinearLayout col = UI.vbox(c);
        col.setPadding(UI.dp(c, 10), 0, UI.dp(c, 6), 0);
        col.addView(UI.ellipsize(UI.text(c, Json.str(it, "nome"), UI.H3), 2));
        // Days until the due date, read with 0 as the default, which the text below renders as
        // today.
        int dias = Json.integer(it, "dias", 0);
        boolean aberta = Json.bool(it, "aberta");
        String quando = "vence " + Fmt.date(Json.str(it, "vencimento"));
        // Open entries get a suffix based on dias: below zero is overdue, zero is today, and
        // anything else shows the count, e.g. 2 gives " · em 2 dia(s)".
        if (aberta) quando += dias < 0 ? " · em atraso" : dias == 0 ? " · hoje" : " · em " + dias + " dia(s)";
        TextView sub = UI.text(c, Json.str(it, "referencia") + " · " + quando, UI.SMALL);
        // Open overdue rows turn the danger colour, and open rows due within 0 to 3 days turn the
        // warning colour. Closed rows keep the default colour.
        if (aberta && dias < 0) sub.setTextColor(UI.color(c, R.color.danger_dark));
        else if (aberta && dias <= 3) sub.setTextColor(UI.color(c, R.color.warning_dark));
        col.addView(sub);
        row.addView(col, UI.weight(1));

        String st = Json.str(it, "status");
        if (!aberta) {
            // A closed row gets a badge. LANCADA shows the expense amount, or the word Lançada
            // when there is none, and other statuses show their label. DISPENSADA uses muted
            // colours and the others use success colours. Open overdue rows get an Em atraso badge
            // instead.
            String rot = "LANCADA".equals(st)
                    ? (Json.has(it, "despesa_valor") ? Fmt.money(Json.str(it, "despesa_valor")) : "Lançada")
                    : Json.str(it, "status_label");
            row.addView(UI.badge(c, rot,
                    "DISPENSADA".equals(st) ? R.color.text_muted : R.color.success_dark,
                    "DISPENSADA".equals(st) ? R.color.border : R.color.success_light));
        } else if (dias < 0) {
            row.addView(UI.badge(c, "Em atraso", R.color.danger_dark, R.color.danger_light));
        }
        // The tap forwards the caller's own depois, so actions reload whichever list built the
        // row.
        row.setOnClickListener(v -> ImpostoAcoes.abrir(f, it, depois));
        return row;
    }
}
