/*
 * Fetches a cash snapshot for a period and rebuilds the whole screen from each response. The
 * period (ano, mes, dias) and the filters (tipo, ver, conta, busca, vencido) live in fields. Every
 * arrow, chip, dialog or search change updates one field and calls load(), whose success callback
 * runs render() and then loaded(). render() clears the body and the toolbar actions before adding
 * anything, so repeated loads replace the screen instead of stacking views.
 */
package br.com.norrivel.ui.financeiro;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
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
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

/** Visão analítica — fotografia do caixa no período, com navegação temporal. */
public class VisaoAnaliticaFragment extends BaseFragment {

    /**
     * Starts at the current year; mover() later moves it whenever the month crosses a year
     * boundary.
     */
    private int ano = Calendar.getInstance().get(Calendar.YEAR);
    /**
     * Calendar.MONTH counts from 0, so one is added to keep mes in the 1..12 range the request and
     * mover() use.
     */
    private int mes = Calendar.getInstance().get(Calendar.MONTH) + 1;
    /**
     * Window length in days; the chips only offer 30, 60 or 90, and the arrows step by dias / 30
     * months.
     */
    private int dias = 30;
    /**
     * An empty string means "no filter": load() sends null instead of the empty value for tipo,
     * conta and busca.
     */
    private String tipo = "", ver = "vencimento", conta = "", busca = "";
    private boolean vencido;

    @Override public String title() { return "Visão Analítica"; }
    @Override public boolean isRoot() { return true; }
    @Override public Set<String> syncEntities() { return SyncManager.set("receivable"); }

    @Override
    protected void load() {
        // Each empty filter becomes null, and vencido is sent as "1" only when it is on.
        Api.get("financeiro/visao-analitica/")
                .q("ano", ano).q("mes", mes).q("dias", dias)
                .q("tipo", tipo.isEmpty() ? null : tipo).q("ver", ver)
                .q("conta_id", conta.isEmpty() ? null : conta)
                .q("busca", busca.isEmpty() ? null : busca)
                .q("vencido", vencido ? "1" : null)
                .err(this::loadFailed)
                .go(this, d -> { render(d); loaded(); });
    }

    // desloca o período e normaliza mês/ano
    private void mover(int meses) {
        // Any number of months is accepted; for example mes 11 + 3 = 14 becomes 2 with ano + 1,
        // and mes 1 − 2 = −1 becomes 11 with ano − 1.
        mes += meses;
        while (mes < 1) { mes += 12; ano--; }
        while (mes > 12) { mes -= 12; ano++; }
        load();
    }

    private void render(JsonObject d) {
        Context c = requireContext();
        body.removeAllViews();
        clearActions();
        action(Icons.SEARCH, "Buscar", this::buscar);

        // ── navegação de período
        LinearLayout nav = UI.hbox(c); nav.setGravity(Gravity.CENTER_VERTICAL);
        TextView ant = UI.iconBox(c, Icons.CHEVRON_LEFT, R.color.text_dark, R.color.surface, 40);
        // The step equals the window: with dias 90 the arrow moves back 3 months, so consecutive
        // windows neither overlap nor leave gaps.
        ant.setOnClickListener(v -> mover(-dias / 30));
        TextView prox = UI.iconBox(c, Icons.CHEVRON_RIGHT, R.color.text_dark, R.color.surface, 40);
        prox.setOnClickListener(v -> mover(dias / 30));
        // The period label uses the server's inicio/fim, not dates computed on the device.
        TextView t = UI.text(c, Fmt.date(Json.str(d, "inicio")) + " a " +
                Fmt.date(Json.str(d, "fim")), UI.H3);
        t.setGravity(Gravity.CENTER);
        nav.addView(ant); nav.addView(t, UI.weight(1)); nav.addView(prox);
        body.addView(nav);

        // ── filtros
        ChipGroup chips = new ChipGroup(c);
        for (final int n : new int[]{30, 60, 90}) {
            // The label is derived from the day count: 30 gives "1 mês", 60 gives "2 meses", 90
            // gives "3 meses".
            Chip ch = UI.chip(c, n / 30 + (n == 30 ? " mês" : " meses"), true);
            ch.setChecked(dias == n);
            ch.setOnClickListener(v -> { dias = n; load(); });
            chips.addView(ch);
        }
        for (final String[] tp : new String[][]{{"", "Tudo"}, {"RECEITA", "Receitas"},
                {"DESPESA", "Despesas"}, {"TRANSFERENCIA", "Transferências"}}) {
            Chip ch = UI.chip(c, tp[1], true);
            // The empty tipo value matches the "Tudo" chip, so that chip is checked when no type
            // filter is set.
            ch.setChecked(tipo.equals(tp[0]));
            ch.setOnClickListener(v -> { tipo = tp[0]; load(); });
            chips.addView(ch);
        }
        Chip venc = UI.chip(c, "Só vencidos", true);
        venc.setChecked(vencido);
        // The chip flips the flag, and the next render() reads the new value for its checked
        // state.
        venc.setOnClickListener(v -> { vencido = !vencido; load(); });
        chips.addView(venc);
        final String[][] vers = {{"vencimento", "Vencimento"}, {"pagamento", "Pagamento"}, {"competencia", "Competência"}};
        String verNome = "Vencimento";
        // If ver matches none of the entries, the label falls back to "Vencimento".
        for (String[] vv : vers) if (vv[0].equals(ver)) verNome = vv[1];
        Chip cv = UI.chip(c, "Ver por: " + verNome, false);
        cv.setOnClickListener(v -> {
            List<Opt> ops = new ArrayList<>();
            for (String[] vv : vers) ops.add(new Opt(vv[0], vv[1]));
            Dialogs.pick(requireActivity(), "Ver por", ops, false, ver, o1 -> { ver = o1.value; load(); }, null, null);
        });
        chips.addView(cv);
        // The account options come from the current response, so the label and the picker always
        // reflect the server's latest list.
        List<Opt> contas = Opt.from(Json.list(d, "contas"), "id", "nome");
        String nc = "Todas as contas";
        // An account id that is not in the list leaves the label as "Todas as contas".
        for (Opt o : contas) if (o.value.equals(conta)) nc = o.label;
        Chip cc = UI.chip(c, nc, false);
        cc.setOnClickListener(v -> Dialogs.pick(requireActivity(), "Conta", contas, true, conta,
                o1 -> { conta = o1 == null ? "" : o1.value; load(); }, null, null));
        chips.addView(cc);
        body.addView(UI.chipScroller(c, chips));
        // The search chip appears only while a search is active; tapping it clears busca and
        // reloads.
        if (!busca.isEmpty()) {
            Chip cb = UI.chip(c, "Busca: " + busca + "  ✕", false);
            cb.setOnClickListener(v -> { busca = ""; load(); });
            body.addView(cb);
        }

        // ── totais
        JsonObject tot = Json.obj(d, "totais");
        JsonObject rec = Json.obj(tot, "RECEITA"), desp = Json.obj(tot, "DESPESA");
        JsonObject res = Json.obj(d, "resultado");
        {
            UI.Card tc = UI.card(c);
            tc.add(UI.infoRow(c, "Receitas", "recebido " + Fmt.money(Json.str(rec, "pago"))
                    + " · a receber " + Fmt.money(Json.str(rec, "aberto"))));
            tc.add(UI.infoRow(c, "Despesas", "pago " + Fmt.money(Json.str(desp, "pago"))
                    + " · a pagar " + Fmt.money(Json.str(desp, "aberto"))));
            // resultado: realizado vs previsto
            BigDecimal rp = Json.dec(res, "pago");
            tc.add(UI.infoRow(c, "Resultado",
                    "realizado " + Fmt.money(rp.toPlainString())
                    + " · previsto " + Fmt.money(Json.str(res, "aberto"))));
            body.addView(tc.view);
        }

        // ── lista hierárquica
        List<JsonObject> rs = Json.list(d, "results");
        TextView q = UI.text(c, rs.size() + " lançamento(s)", UI.SMALL);
        q.setPadding(0, UI.dp(c, 6), 0, UI.dp(c, 4));
        body.addView(q);
        // The early return skips the list card when there are no entries.
        if (rs.isEmpty()) { body.addView(UI.empty(c, Icons.LIST, "Nenhum lançamento no período.")); return; }
        UI.Card lc = UI.card(c);
        for (int i = 0; i < rs.size(); i++) {
            final JsonObject r = rs.get(i);
            View row = Lanc.compactRow(c, r);
            int nivel = Json.integer(r, "nivel", 0);
            // Each hierarchy level indents the row by 20 dp, so nivel 2 gets a 40 dp left padding.
            if (nivel > 0) row.setPadding(UI.dp(c, nivel * 20), row.getPaddingTop(),
                    row.getPaddingRight(), row.getPaddingBottom());
            // Rows returned only as context for filtered entries are dimmed rather than hidden.
            if (!Json.bool(r, "no_filtro")) row.setAlpha(0.55f);  // contexto fora do filtro
            row.setOnClickListener(v -> open(LancamentoFormFragment.editar(Json.str(r, "id"))));
            lc.add(row);
            // Dividers go only between rows, never after the last one.
            if (i < rs.size() - 1) lc.add(UI.divider(c));
        }
        body.addView(lc.view);
    }

    private void buscar() {
        EditText e = new EditText(requireContext());
        e.setText(busca);
        e.setHint("Descrição, pessoa, categoria ou documento");
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("Buscar").setView(e)
                .setPositiveButton("Buscar", (dl, w) -> {
                    // The text is trimmed, so a blank entry clears the search.
                    busca = e.getText().toString().trim(); load(); })
                .setNegativeButton("Cancelar", null).show();
    }
}
