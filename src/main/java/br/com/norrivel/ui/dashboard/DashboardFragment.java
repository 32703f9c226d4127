/*
 * Shows a financial summary by fetching one JSON payload for the chosen year and optional month,
 * then rebuilding the whole body from it. The request goes to the client endpoint, or to an admin
 * per-client endpoint when one is set in the arguments. The year and month chips write ano or mes
 * and call load() again, so every filter change triggers a new request and a full re-render. The
 * presence of the endpoint argument switches to admin mode, which hides the greeting, the
 * tap-to-edit rows and the navigation button.
 */
package br.com.norrivel.ui.dashboard;

import android.content.Context;
import android.os.Bundle;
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
import br.com.norrivel.ui.financeiro.ControleFragment;
import br.com.norrivel.ui.financeiro.Lanc;
import br.com.norrivel.ui.financeiro.LancamentoFormFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Dashboard: endpoint dashboard/ (cliente) ou admin/clientes/<id>/financeiro/ (admin). */
public class DashboardFragment extends BaseFragment {

    /**
     * Both fields start null. ano is replaced by the server's selected year on each render, and
     * mes changes only through the month chips.
     */
    private Integer ano, mes; // mes null = ano todo

    /** Constrói o dashboard financeiro de um cliente, para o admin. */
    public static DashboardFragment forCliente(String clienteId, String nomeCliente) {
        // Setting "endpoint" here is what makes admin() return true for this instance.
        DashboardFragment f = new DashboardFragment();
        Bundle b = new Bundle();
        b.putString("endpoint", "admin/clientes/" + clienteId + "/financeiro/");
        b.putString("titulo", "Financeiro · " + nomeCliente);
        f.setArguments(b);
        return f;
    }

    private String endpoint() {
        // Falls back to "dashboard/" when there are no arguments or no endpoint key.
        return getArguments() != null ? getArguments().getString("endpoint", "dashboard/") : "dashboard/";
    }

    /** Verdadeiro quando aberto pelo admin para um cliente (endpoint informado nos argumentos);
     *  nesse caso o “Olá” genérico e as ações de edição são suprimidos. */
    private boolean admin() {
        return getArguments() != null && getArguments().containsKey("endpoint");
    }

    @Override public String title() {
        return getArguments() != null ? getArguments().getString("titulo", "Dashboard") : "Dashboard";
    }
    @Override public Set<String> syncEntities() { return SyncManager.set("receivable"); }

    @Override
    protected void load() {
        // The current ano and mes go out as query parameters. A success calls render, and a
        // failure calls loadFailed.
        Api.get(endpoint()).q("ano", ano).q("mes", mes)
            .err(this::loadFailed).go(this, this::render);
    }

    private void render(JsonObject d) {
        loaded();
        Context c = requireContext();
        // Every render rebuilds the body from scratch, so old cards and chips are removed first.
        body.removeAllViews();

        // The year is taken from the response, with the current year as the default, so the year
        // chip checked below matches what the server returned.
        ano = Json.integer(d, "ano_selecionado", Fmt.currentYear());

        if (!admin()) {
            TextView ola = UI.text(c, "Olá! Aqui está o resumo financeiro.", UI.BODY);
            ola.setPadding(UI.dp(c, 2), 0, 0, UI.dp(c, 10));
            body.addView(ola);
        }

        // stat cards
        body.addView(UI.statCard(c, Icons.ARROW_DOWN_LEFT, R.color.success_dark, R.color.success_light,
            "Total a Receber", Fmt.money(Json.str(d, "total_a_receber"))).view);
        body.addView(UI.statCard(c, Icons.ARROW_UP_RIGHT, R.color.danger_dark, R.color.danger_light,
            "Total a Pagar", Fmt.money(Json.str(d, "total_a_pagar"))).view);
        BigDecimal saldo = Json.dec(d, "saldo_previsto");
        // The value text is found by its "value" tag and recolored: a negative saldo uses
        // danger_dark, while zero or positive uses text_dark.
        UI.Card sc = UI.statCard(c, Icons.WALLET, R.color.primary, R.color.primary_light,
            "Saldo Previsto", Fmt.money(saldo));
        ((TextView) sc.view.findViewWithTag("value")).setTextColor(UI.color(c,
            saldo.signum() < 0 ? R.color.danger_dark : R.color.text_dark));
        body.addView(sc.view);

        // gráfico: barras agrupadas receitas × despesas
        UI.Card chart = UI.card(c);
        chart.add(UI.text(c, "Receitas × Despesas", UI.H2));
        // With no month chosen the subtitle reads "Ano de <ano>"; otherwise it reads the month
        // name followed by "de <ano>".
        chart.add(UI.text(c, (mes == null ? "Ano de " : Fmt.mes(mes) + " de ") + ano, UI.SMALL));
        chart.add(UI.space(c, 8));

        // seletor de ano
        ChipGroup anos = new ChipGroup(c); anos.setSingleSelection(true);
        for (String a : Json.strings(d, "anos_disponiveis")) {
            // A chip is checked when its label equals ano as text. A click parses the label back
            // into ano, so the labels must be integer strings.
            Chip ch = UI.chip(c, a, true); ch.setChecked(a.equals(String.valueOf(ano)));
            ch.setOnClickListener(v -> { ano = Integer.parseInt(a); load(); });
            anos.addView(ch);
        }
        chart.add(UI.chipScroller(c, anos));

        // seletor de mês (null = todos)
        ChipGroup meses = new ChipGroup(c); meses.setSingleSelection(true);
        Chip todos = UI.chip(c, "Todos", true); todos.setChecked(mes == null);
        todos.setOnClickListener(v -> { mes = null; load(); });
        meses.addView(todos);
        for (int m = 1; m <= 12; m++) {
            final int mm = m;
            // The null check comes first because comparing the Integer mes with m unboxes it.
            Chip ch = UI.chip(c, Fmt.mesCurto(m), true); ch.setChecked(mes != null && mes == m);
            ch.setOnClickListener(v -> { mes = mm; load(); });
            meses.addView(ch);
        }
        chart.add(UI.chipScroller(c, meses));

        BarChartView bc = new BarChartView(c);
        JsonObject g = Json.obj(d, "grafico");
        // Income becomes series A and expenses series B. setContagemB is not called, so both
        // series share one money scale.
        bc.setData(Json.strings(g, "categorias"),
            decs(Json.strings(g, "receitas")), decs(Json.strings(g, "despesas")), "Rec.", "Desp.");
        chart.add(UI.space(c, 8));
        chart.add(bc);
        // legenda
        LinearLayout legenda = UI.hbox(c);
        // The legend dots use the chart's default bar colors, because setColors is not called on
        // this chart.
        legenda.addView(legendItem(c, "Receitas", R.color.primary));
        legenda.addView(UI.space(c, 16));
        legenda.addView(legendItem(c, "Despesas", R.color.secondary));
        chart.add(legenda);
        body.addView(chart.view);

        // últimas receitas / despesas
        lista(c, "Últimas receitas", Json.list(d, "ultimas_receitas"), "Nenhuma receita lançada.");
        lista(c, "Últimas despesas", Json.list(d, "ultimas_despesas"), "Nenhuma despesa lançada.");

        if (!admin()) {
            MaterialButton ir = UI.outline(c, "Abrir Despesas e Receitas", Icons.CASH);
            // Outside admin mode, this button hands navigation to ControleFragment through
            // main().setRoot.
            ir.setOnClickListener(v -> main().setRoot(new ControleFragment()));
            body.addView(ir, UI.match());
        }
    }

    private View legendItem(Context c, String nome, int colorRes) {
        LinearLayout l = UI.hbox(c);
        View dot = new View(c);
        dot.setBackground(UI.round(c, UI.color(c, colorRes), 4));
        l.addView(dot, UI.fixed(c, 10, 10));
        TextView t = UI.text(c, nome, UI.SMALL);
        t.setPadding(UI.dp(c, 6), 0, 0, 0);
        l.addView(t);
        return l;
    }

    private void lista(Context c, String titulo, List<JsonObject> itens, String vazio) {
        UI.Card card = UI.card(c);
        card.add(UI.text(c, titulo, UI.H2));
        if (itens.isEmpty()) card.add(UI.text(c, vazio, UI.SMALL));
        for (int i = 0; i < itens.size(); i++) {
            JsonObject r = itens.get(i);
            View row = Lanc.compactRow(c, r);
            // Fora do contexto admin, o toque abre o lançamento para edição.
            if (!admin()) row.setOnClickListener(v -> open(LancamentoFormFragment.editar(Json.str(r, "id"))));
            card.add(row);
            // Dividers go only between rows, never after the last one.
            if (i < itens.size() - 1) card.add(UI.divider(c));
        }
        body.addView(card.view);
    }

    /**
     * Parses each string with Fmt.parse, keeping the order and length so that index i stays
     * aligned with categorias in the chart.
     */
    private static List<BigDecimal> decs(List<String> l) {
        List<BigDecimal> out = new ArrayList<>();
        for (String s : l) out.add(Fmt.parse(s));
        return out;
    }
}
