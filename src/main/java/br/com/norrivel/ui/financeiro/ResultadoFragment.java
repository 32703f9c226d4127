/*
 * Shows one month's financial result from financeiro/resultado/: the accrual result with profit or
 * loss and margin, the month's income, expenses and open amounts, the cash flow by payment date,
 * and a card per group listing its categories. load fetches the data for ano/mes, and render
 * rebuilds body and then marks loading as done. The arrow buttons call mover, which shifts the
 * month and reloads, so ano and mes are the state shared by all three.
 */
package br.com.norrivel.ui.financeiro;

import android.content.Context;
import android.view.Gravity;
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

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Set;

/** Resultado do mês: competência vs caixa. */
public class ResultadoFragment extends BaseFragment {

    /**
     * Starts on the current month; Calendar.MONTH is zero-based, so mes holds 1 to 12.
     */
    private int ano = Calendar.getInstance().get(Calendar.YEAR);
    private int mes = Calendar.getInstance().get(Calendar.MONTH) + 1;

    @Override
    public String title() { return "Resultado do mês"; }

    @Override
    public boolean isRoot() { return true; }

    @Override
    public Set<String> syncEntities() { return SyncManager.set("receivable"); }

    @Override
    protected void load() {
        // render runs before loaded, so the rebuilt views are in place when loading is marked
        // done.
        Api.get("financeiro/resultado/").q("ano", ano).q("mes", mes)
                .err(this::loadFailed).go(this, d -> { render(d); loaded(); });
    }

    /**
     * Called with -1 or +1 from the arrows and wraps across years: mes 1 minus 1 gives 0, which
     * becomes 12 with ano one lower; mes 12 plus 1 gives 13, which becomes 1 with ano one higher.
     */
    private void mover(int delta) {
        mes += delta;
        if (mes < 1) { mes = 12; ano--; }
        if (mes > 12) { mes = 1; ano++; }
        load();
    }

    private void render(JsonObject d) {
        Context c = requireContext();
        body.removeAllViews();

        // ---- seletor de mês ----
        LinearLayout nav = UI.hbox(c);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        TextView ant = UI.iconBox(c, Icons.CHEVRON_LEFT, R.color.text_dark, R.color.surface, 40);
        ant.setOnClickListener(v -> mover(-1));
        TextView prox = UI.iconBox(c, Icons.CHEVRON_RIGHT, R.color.text_dark, R.color.surface, 40);
        prox.setOnClickListener(v -> mover(1));
        // The month name comes from the response, while the year comes from the local field.
        TextView t = UI.text(c, Json.str(d, "nome_mes") + " de " + ano, UI.H2);
        t.setGravity(Gravity.CENTER);
        nav.addView(ant); nav.addView(t, UI.weight(1)); nav.addView(prox);
        body.addView(nav);
        body.addView(UI.space(c, 8));

        // ---- resultado do mês ----
        BigDecimal res = Json.dec(d, "resultado");
        UI.Card rc = UI.card(c);
        rc.add(UI.text(c, "Resultado por competência", UI.SMALL));
        TextView rv = UI.text(c, Fmt.money(res.toPlainString()), UI.H1);
        // Only a negative result is shown as a loss in red; zero counts as profit and is shown in
        // green.
        rv.setTextColor(UI.color(c, res.signum() < 0 ? R.color.danger_dark : R.color.success_dark));
        rc.add(rv);
        // An empty margin drops the suffix; "12.5" shows as " · margem 12,5%".
        String margem = Json.str(d, "margem");
        rc.add(UI.text(c, (res.signum() < 0 ? "Prejuízo" : "Lucro")
                + (margem.isEmpty() ? "" : " · margem " + margem.replace('.', ',') + "%"), UI.SMALL));
        rc.add(UI.space(c, 8));
        rc.add(UI.infoRow(c, "Receitas do mês", Fmt.money(Json.str(d, "receitas"))));
        rc.add(UI.infoRow(c, "Despesas do mês", Fmt.money(Json.str(d, "despesas"))));
        rc.add(UI.infoRow(c, "Ainda a receber", Fmt.money(Json.str(d, "receitas_em_aberto"))));
        rc.add(UI.infoRow(c, "Ainda a pagar", Fmt.money(Json.str(d, "despesas_em_aberto"))));
        body.addView(rc.view);

        // ---- caixa ----
        JsonObject cx = Json.obj(d, "caixa");
        UI.Card cc = UI.card(c);
        cc.add(UI.text(c, "Caixa do mês (pelo dia do pagamento)", UI.H3));
        cc.add(UI.infoRow(c, "Recebido", Fmt.money(Json.str(cx, "recebido"))));
        cc.add(UI.infoRow(c, "Pago", Fmt.money(Json.str(cx, "pago"))));
        cc.add(UI.infoRow(c, "Saldo do caixa", Fmt.money(Json.str(cx, "saldo"))));
        body.addView(cc.view);

        // ---- de onde vem / para onde vai ----
        for (JsonObject g : Json.list(d, "grupos")) {
            UI.Card gc = UI.card(c);
            LinearLayout h = UI.hbox(c);
            h.addView(UI.text(c, Json.str(g, "nome"), UI.H3), UI.weight(1));
            TextView tv = UI.text(c, Fmt.money(Json.str(g, "total")), UI.H3);
            tv.setTextColor(UI.color(c, "RECEITA".equals(Json.str(g, "rec_pay"))
                    ? R.color.success_dark : R.color.danger_dark));
            h.addView(tv);
            gc.add(h);
            for (JsonObject cat : Json.list(g, "categorias")) {
                gc.add(UI.infoRow(c, Json.str(cat, "nome") + " (" + Json.str(cat, "qtd") + ")",
                        Fmt.money(Json.str(cat, "valor"))));
            }
            body.addView(gc.view);
        }

        TextView nota = UI.text(c, "Competência: mês a que a receita/despesa pertence. "
                + "Caixa: o que entrou e saiu da conta no mês.", UI.SMALL);
        nota.setPadding(0, UI.dp(c, 8), 0, 0);
        body.addView(nota);
    }
}
