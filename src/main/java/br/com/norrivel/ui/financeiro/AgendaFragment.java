/*
 * Shows one month of receivables and taxes coming due, fetched from the "agenda/" endpoint, with
 * month navigation, a type filter, monthly totals and one card per day. All state lives in three
 * fields: ano, mes and tipo. The chevron buttons and filter chips only change those fields and
 * call load again. Each successful load hands its response to render, which rebuilds the whole
 * body. Tapping an item row opens the entry form; for receivables it first offers a WhatsApp
 * charge.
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
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.Opt;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

public class AgendaFragment extends BaseFragment {

    /**
     * ano == 0 marks that no month has been chosen yet. mes runs from 1 to 12.
     */
    private int ano, mes;
    private String tipo = "";     // "" ou RECEITA / DESPESA

    @Override
    public boolean isRoot() {
        return true;
    }

    @Override
    public String title() {
        return "Agenda de vencimentos";
    }

    @Override
    public Set<String> syncEntities() {
        return SyncManager.set("receivable", "tax");
    }

    @Override
    protected void load() {
        // Padrão = o mês corrente. Mudar de tipo NÃO recarrega com o mês de hoje.
        if (ano == 0) {
            Calendar c = Calendar.getInstance();
            ano = c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so 1 is added to match the 1..12 range used by
            // mudarMes and Fmt.mes.
            mes = c.get(Calendar.MONTH) + 1;
        }
        // An empty tipo is sent as null rather than as an empty string. Failures go to loadFailed
        // and the parsed response goes to render.
        Api.get("agenda/").q("ano", ano).q("mes", mes)
                .q("tipo", tipo.isEmpty() ? null : tipo)
                .err(this::loadFailed).go(this, this::render);
    }

    /**
     * Wraps across year boundaries for the ±1 steps sent by the chevrons. For example, mes 1 with
     * delta -1 becomes 0, so it is set to 12 and ano drops by one. Likewise, mes 12 with +1
     * becomes 1 of the next year.
     */
    private void mudarMes(int delta) {
        mes += delta;
        if (mes < 1) {
            mes = 12;
            ano--;
        }
        if (mes > 12) {
            mes = 1;
            ano++;
        }
        load();
    }

    private void render(JsonObject d) {
        loaded();
        Context ctx = requireContext();
        // Every load ends here, so the previous content is cleared before the cards are built
        // again.
        body.removeAllViews();

        // Navegação de mês + totais
        UI.Card nav = UI.card(ctx);
        LinearLayout linha = UI.hbox(ctx);
        linha.setGravity(Gravity.CENTER_VERTICAL);
        MaterialButton ant = UI.outline(ctx, "", Icons.CHEVRON_LEFT);
        ant.setOnClickListener(v -> mudarMes(-1));
        linha.addView(ant, UI.fixed(ctx, 52, 48));
        TextView titulo = UI.text(ctx,
                capitalizar(Fmt.mes(mes)) + " de " + ano, UI.H2);
        titulo.setGravity(Gravity.CENTER);
        linha.addView(titulo, UI.weight(1));
        MaterialButton prox = UI.outline(ctx, "", Icons.CHEVRON_RIGHT);
        prox.setOnClickListener(v -> mudarMes(1));
        linha.addView(prox, UI.fixed(ctx, 52, 48));
        nav.add(linha);

        // Filtro por tipo
        ChipGroup filtros = new ChipGroup(ctx);
        filtros.setSingleSelection(true);
        String[][] ops = {{"", "Todos"}, {"RECEITA", "A receber"}, {"DESPESA", "A pagar"}};
        for (String[] o : ops) {
            Chip ch = UI.chip(ctx, o[1], true);
            ch.setChecked(tipo.equals(o[0]));
            // Only tipo changes here; ano and mes are kept, so the same month reloads with the new
            // filter.
            ch.setOnClickListener(v -> {
                tipo = o[0];
                load();
            });
            filtros.addView(ch);
        }
        nav.add(filtros);

        JsonObject t = Json.obj(d, "totais");
        nav.add(UI.infoRow(ctx, "A receber no mês", Fmt.money(Json.str(t, "receber"))));
        nav.add(UI.infoRow(ctx, "A pagar no mês", Fmt.money(Json.str(t, "pagar"))));
        // The overdue row appears only when the parsed amount is above zero; a zero or negative
        // total hides it.
        if (Fmt.parse(Json.str(t, "atrasado")).signum() > 0)
            nav.add(UI.infoRow(ctx, "Em atraso neste mês", Fmt.money(Json.str(t, "atrasado"))));
        body.addView(nav.view);

        List<JsonObject> dias = Json.list(d, "dias");
        // The totals card is still added when there are no days; only the per-day cards are
        // replaced by the empty state.
        if (dias.isEmpty()) {
            body.addView(UI.empty(ctx, Icons.CALENDAR, "Nada vence neste mês."));
            return;
        }
        // The server's "hoje" is compared as a plain string with each day's "data". The matching
        // day gets the " · hoje" suffix and the primary color.
        String hoje = Json.str(d, "hoje");

        for (JsonObject dia : dias) {
            UI.Card card = UI.card(ctx);
            String data = Json.str(dia, "data");
            LinearLayout cab = UI.hbox(ctx);
            cab.setGravity(Gravity.CENTER_VERTICAL);
            TextView dt = UI.text(ctx, Fmt.date(data) + (data.equals(hoje) ? " · hoje" : ""), UI.H3);
            if (data.equals(hoje)) dt.setTextColor(UI.color(ctx, R.color.primary));
            cab.addView(dt, UI.weight(1));
            // A missing "atrasados" counts as 0, so no badge is shown.
            if (Json.integer(dia, "atrasados", 0) > 0)
                cab.addView(UI.badge(ctx,
                        Json.integer(dia, "atrasados", 0) + " em atraso",
                        R.color.danger_dark, R.color.danger_light));
            card.add(cab);

            // Taxes are listed before ordinary items within a day. Passing this::load lets the tax
            // row refresh the agenda after acting on a tax.
            for (JsonObject imp : Json.list(dia, "impostos"))
                card.add(ImpostosFragment.linha(this, ctx, imp, this::load));
            for (JsonObject it : Json.list(dia, "itens"))
                card.add(itemRow(ctx, it));
            body.addView(card.view);
        }
    }

    private View itemRow(Context ctx, JsonObject it) {
        // Any tipo other than exactly "RECEITA" is handled as an expense.
        boolean receita = "RECEITA".equals(Json.str(it, "tipo"));
        boolean pago = Json.bool(it, "pago");
        LinearLayout row = UI.hbox(ctx);
        row.setPadding(0, UI.dp(ctx, 8), 0, UI.dp(ctx, 4));
        row.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout col = UI.vbox(ctx);
        col.addView(UI.ellipsize(UI.text(ctx,
                Json.str(it, "descricao")
                        + (Json.has(it, "parcela") ? " (" + Json.str(it, "parcela") + ")" : ""),
                UI.BODY), 2));
        // Paid takes precedence over overdue. An unpaid, overdue receivable for "Ana" reads "Ana ·
        // em atraso" in the danger color, while a paid one reads "Ana · recebido".
        TextView sub = UI.text(ctx, (Json.str(it, "pessoa").isEmpty() ? "" : Json.str(it, "pessoa") + " · ")
                + (pago ? (receita ? "recebido" : "pago")
                        : Json.bool(it, "atrasado") ? "em atraso" : (receita ? "a receber" : "a pagar")), UI.SMALL);
        if (!pago && Json.bool(it, "atrasado"))
            sub.setTextColor(UI.color(ctx, R.color.danger_dark));
        col.addView(sub);
        row.addView(col, UI.weight(1));

        // Receipts get "+" and expenses get the "−" minus sign.
        TextView v = UI.text(ctx, (receita ? "+" : "−") + Fmt.money(Json.str(it, "valor")), UI.BODY);
        // Cinza e riscado para o que está quitado.
        v.setTextColor(UI.color(ctx, pago ? R.color.text_muted
                : receita ? R.color.success_dark : R.color.danger_dark));
        if (pago) v.setPaintFlags(v.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
        row.addView(v);

        // Toque: despesa abre o lançamento; receita oferece cobrar pelo WhatsApp
        // ou abrir o lançamento.
        row.setOnClickListener(x -> {
            if (receita) {
                List<Opt> a = new ArrayList<>();
                a.add(new Opt("whatsapp", WhatsAppCobranca.rotulo(pago)));
                a.add(new Opt("editar", "Abrir lançamento"));
                Dialogs.actions(requireActivity(), Json.str(it, "descricao"), a, o -> {
                    if ("whatsapp".equals(o.value))
                        WhatsAppCobranca.abrir(this, Json.str(it, "id"), pago, null);
                    else
                        open(LancamentoFormFragment.editar(Json.str(it, "id")));
                });
            } else {
                open(LancamentoFormFragment.editar(Json.str(it, "id")));
            }
        });
        return row;
    }

    /**
     * Capitalizes the month name from Fmt.mes. Null or empty input yields "".
     */
    private static String capitalizar(String s) {
        return s == null || s.isEmpty() ? "" : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
