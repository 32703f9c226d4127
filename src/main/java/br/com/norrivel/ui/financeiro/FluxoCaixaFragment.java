/*
 * Shows a projected cash-flow screen for a chosen horizon, grouping and bank account. load sends
 * the three filter fields as query parameters. render then rebuilds the whole body from the
 * response: filter chips, four balance cards, warning lines, a balance chart and a list of day or
 * week rows. Every filter chip writes its field and calls load again, so the fields are the only
 * state kept between loads, and the chips are redrawn checked from them. Tapping a row that has
 * titles opens a picker, and the chosen title opens in LancamentoFormFragment.
 */
package br.com.norrivel.ui.financeiro;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.core.SyncManager;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.Opt;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Fluxo de caixa projetado (GET /financeiro/fluxo-caixa/). */
public class FluxoCaixaFragment extends BaseFragment {

    /**
     * Horizon in days, sent as the dias parameter. The chips offer 30, 60 and 90, and the value
     * also labels the final-balance card.
     */
    private int dias = 30;
    /**
     * When true, the data is requested and listed week by week (visao=semana). When false, it is
     * listed day by day, with days that have no titles hidden.
     */
    private boolean semana;
    /**
     * Selected account id. The empty string means all accounts and is sent as null rather than as
     * an empty id.
     */
    private String conta = "";

    @Override public String title() { return "Fluxo de caixa projetado"; }
    @Override public boolean isRoot() { return true; }

    @Override public Set<String> syncEntities() { return SyncManager.set("receivable", "bank_account"); }

    /**
     * Runs for the first display and again after every filter change. On success render runs
     * before loaded(), and failures go to loadFailed.
     */
    @Override protected void load() {
        Api.get("financeiro/fluxo-caixa/")
                .q("dias", dias)
                .q("visao", semana ? "semana" : "dia")
                .q("conta_id", conta.isEmpty() ? null : conta)
                .err(this::loadFailed)
                .go(this, d -> { render(d); loaded(); });
    }

    private void render(JsonObject d) {
        Context c = requireContext();
        // Clears the previous render, because every load rebuilds all views, including the filter
        // chips.
        body.removeAllViews();

        // filtros
        ChipGroup chips = new ChipGroup(c);
        for (int n : new int[]{30, 60, 90}) {
            Chip ch = UI.chip(c, n + " dias", true);
            ch.setChecked(dias == n);
            // Each lambda captures its own n, so the 60 chip sets dias to 60 and reloads. The new
            // render then draws that chip checked.
            ch.setOnClickListener(v -> { dias = n; load(); });
            chips.addView(ch);
        }
        Chip cd = UI.chip(c, "Por dia", true);
        Chip cs = UI.chip(c, "Por semana", true);
        cd.setChecked(!semana); cs.setChecked(semana);
        cd.setOnClickListener(v -> { semana = false; load(); });
        cs.setOnClickListener(v -> { semana = true; load(); });
        chips.addView(cd); chips.addView(cs);
        // The account options come from the same response, so the list is refreshed on every load.
        List<Opt> contas = Opt.from(Json.list(d, "contas"), "id", "nome");
        String nomeConta = "Todas as contas";
        // If the stored id matches no option, the chip keeps the all-accounts label.
        for (Opt o : contas) if (o.value.equals(conta)) nomeConta = o.label;
        Chip cc = UI.chip(c, nomeConta, false);
        // A null choice from the picker resets the filter to the empty string, which means all
        // accounts.
        cc.setOnClickListener(v -> Dialogs.pick(requireActivity(), "Conta", contas, true, conta,
                o -> { conta = o == null ? "" : o.value; load(); }, null, null));
        chips.addView(cc);
        body.addView(UI.chipScroller(c, chips));

        // KPIs
        LinearLayout l1 = UI.hbox(c), l2 = UI.hbox(c);
        l1.addView(UI.statCard(c, Icons.WALLET, R.color.primary, R.color.primary_light, "Saldo hoje",
                Fmt.money(Json.str(d, "saldo_inicial"))).view, UI.weight(1));
        l1.addView(UI.space(c, 8));
        // Parsed as a number because its sign picks the card colours: danger below zero, success
        // at zero or above.
        BigDecimal fin = Json.dec(d, "saldo_final");
        l1.addView(UI.statCard(c, Icons.CHART_BAR,
                fin.signum() < 0 ? R.color.danger_dark : R.color.success_dark,
                fin.signum() < 0 ? R.color.danger_light : R.color.success_light,
                "Saldo em " + dias + " dias", Fmt.money(fin.toPlainString())).view, UI.weight(1));
        l2.addView(UI.statCard(c, Icons.ARROW_DOWN_LEFT, R.color.success_dark, R.color.success_light,
                "A receber", Fmt.money(Json.str(d, "entradas"))).view, UI.weight(1));
        l2.addView(UI.space(c, 8));
        l2.addView(UI.statCard(c, Icons.ARROW_UP_RIGHT, R.color.danger_dark, R.color.danger_light,
                "A pagar", Fmt.money(Json.str(d, "saidas"))).view, UI.weight(1));
        body.addView(l1);
        body.addView(UI.space(c, 8));
        body.addView(l2);

        // alertas
        if (Json.isObj(d, "primeiro_negativo")) {
            JsonObject n = Json.obj(d, "primeiro_negativo");
            TextView t = UI.text(c, "Atenção: o saldo fica negativo em " + Fmt.date(Json.str(n, "data"))
                    + " (" + Fmt.money(Json.str(n, "saldo")) + ").", UI.BODY);
            t.setTextColor(UI.color(c, R.color.danger_dark));
            t.setPadding(0, UI.dp(c, 10), 0, 0);
            body.addView(t);
        } else if (Json.isObj(d, "menor")) {
            JsonObject m = Json.obj(d, "menor");
            TextView t = UI.text(c, "Menor saldo do período: " + Fmt.money(Json.str(m, "saldo"))
                    + " em " + Fmt.date(Json.str(m, "data")) + ".", UI.SMALL);
            t.setPadding(0, UI.dp(c, 10), 0, 0);
            body.addView(t);
        }
        // The overdue line appears when either amount is positive; for example, 0 to receive and
        // 150 to pay still shows it.
        BigDecimal ae = Json.dec(d, "atraso_entradas"), as = Json.dec(d, "atraso_saidas");
        if (ae.signum() > 0 || as.signum() > 0) {
            TextView t = UI.text(c, "Vencidos (entram hoje): a receber " + Fmt.money(ae.toPlainString())
                    + " · a pagar " + Fmt.money(as.toPlainString()), UI.SMALL);
            t.setTextColor(UI.color(c, R.color.warning_dark));
            body.addView(t);
        }

        // gráfico do saldo projetado
        UI.Card gc = UI.card(c);
        gc.add(UI.text(c, "Saldo projetado", UI.H3));
        SaldoChartView chart = new SaldoChartView(c);
        List<BigDecimal> serie = new ArrayList<>();
        // Only each point's saldo reaches the chart, so the points are drawn in response order
        // without their dates.
        for (JsonObject p : Json.list(d, "serie")) serie.add(Json.dec(p, "saldo"));
        chart.setData(serie);
        gc.body.addView(chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(c, 140)));
        body.addView(gc.view);

        // linhas
        UI.Card lc = UI.card(c);
        lc.add(UI.text(c, semana ? "Semana a semana" : "Dia a dia (dias com movimento)", UI.H3));
        // Records whether any row was drawn, so the empty message appears when no rows came back
        // or every day was skipped.
        boolean algum = false;
        for (JsonObject l : Json.list(d, "linhas")) {
            List<JsonObject> itens = Json.list(l, "itens");
            if (!semana && itens.isEmpty()) continue; // dia a dia mostra só dias com movimento
            algum = true;
            LinearLayout row = UI.hbox(c);
            row.setPadding(0, UI.dp(c, 8), 0, UI.dp(c, 8));
            LinearLayout col = UI.vbox(c);
            String fim = Json.str(l, "fim");
            col.addView(UI.text(c, Fmt.date(Json.str(l, "data"))
                    + (fim.isEmpty() ? "" : " a " + Fmt.date(fim)), UI.H3));
            col.addView(UI.text(c, "+" + Fmt.money(Json.str(l, "entradas"))
                    + "  −" + Fmt.money(Json.str(l, "saidas"))
                    + " · " + itens.size() + " título(s)", UI.SMALL));
            row.addView(col, UI.weight(1));
            BigDecimal s = Json.dec(l, "saldo");
            TextView sv = UI.text(c, Fmt.money(s.toPlainString()), UI.H3);
            // A negative row balance is drawn in the danger colour.
            sv.setTextColor(UI.color(c, s.signum() < 0 ? R.color.danger_dark : R.color.text_dark));
            row.addView(sv);
            // Rows without titles get no click handler, since their picker would be empty.
            if (!itens.isEmpty()) row.setOnClickListener(v -> itens(Json.str(l, "data"), itens));
            lc.add(row); lc.add(UI.divider(c));
        }
        if (!algum) lc.add(UI.text(c, "Nenhum título em aberto no período.", UI.SMALL));
        body.addView(lc.view);
    }

    /**
     * Builds one option per title, using the title id as the value. The label holds the direction
     * arrow, description, installment, person and amount, plus the due date when the title is
     * overdue. Picking one opens that title for editing.
     */
    private void itens(String data, List<JsonObject> itens) {
        List<Opt> ops = new ArrayList<>();
        for (JsonObject x : itens) {
            String p = Json.str(x, "pessoa");
            ops.add(new Opt(Json.str(x, "id"),
                    (Json.bool(x, "entrada") ? "↓ " : "↑ ") + Json.str(x, "descricao")
                            + (Json.str(x, "parcela").isEmpty() ? "" : " (" + Json.str(x, "parcela") + ")")
                            + (p.isEmpty() ? "" : " · " + p)
                            + " · " + Fmt.money(Json.str(x, "valor"))
                            + (Json.bool(x, "atrasado") ? " · vencido em " + Fmt.date(Json.str(x, "vencimento")) : "")));
        }
        Dialogs.pick(requireActivity(), "Títulos de " + Fmt.date(data), ops, false, null,
                o -> open(LancamentoFormFragment.editar(o.value)), null, null);
    }
}
