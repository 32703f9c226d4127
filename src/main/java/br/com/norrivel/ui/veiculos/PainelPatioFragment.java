/*
 * Loads one JSON object from veiculos/painel/ and rebuilds the whole body from it. The body holds
 * a plate search row and a results container, summary cards, a 12-month sales chart, sales in
 * progress with their paths, today's sales, monthly rankings, yard counts by status and the
 * workshop grid. The search calls the same endpoint with a placa parameter. A single match opens
 * that vehicle's history, and anything else fills the results container that render created.
 * render replaces the search field and the results container on every load, so buscar relies on
 * render having run, and typed text or shown results do not survive a reload.
 */
package br.com.norrivel.ui.veiculos;

import android.content.Context;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.core.SyncManager;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.IconDrawable;
import br.com.norrivel.ui.base.UI;
import br.com.norrivel.ui.dashboard.BarChartView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Painel do pátio: vendas em andamento com a placa no centro e a linha
 * lead ⟶ … ⟶ entrega (Veiculos#caminho). A busca fica no topo da tela e o
 * resultado aparece logo abaixo dela.
 */
public class PainelPatioFragment extends BaseFragment {

    /**
     * Created anew by each render, directly below the search row. buscar puts its result card
     * here, and that card's close button empties it again.
     */
    private LinearLayout resultados;
    /**
     * Assigned inside busca, so it points at the field of the latest render.
     */
    private TextInputEditText campoPlaca;

    @Override public String title() { return "Painel do pátio"; }
    @Override public boolean isRoot() { return true; }
    @Override public Set<String> syncEntities() { return SyncManager.set("sale", "product"); }

    @Override
    protected void load() {
        // render runs before loaded(). Failures go to loadFailed instead, and neither of them
        // runs.
        Api.get("veiculos/painel/").err(this::loadFailed).go(this, d -> {
            render(d);
            loaded();
        });
    }

    private void render(JsonObject d) {
        Context c = requireContext();
        // Clears the previous render so that a reload replaces the sections instead of appending a
        // second copy.
        body.removeAllViews();

        body.addView(busca(c));
        resultados = UI.vbox(c);
        body.addView(resultados);

        // Vendas
        LinearLayout l1 = UI.hbox(c);
        LinearLayout l2 = UI.hbox(c);
        // Each period object carries total and qtd, which total() reads with defaults of "0" and
        // 0.
        l1.addView(total(c, "Vendas hoje", Json.obj(d, "dia")), peso());
        l1.addView(total(c, "No mês", Json.obj(d, "mes")), peso());
        l2.addView(total(c, "No ano", Json.obj(d, "ano")), peso());
        l2.addView(numero(c, "No pátio", Json.integer(d, "patio_total", 0), "veículo(s)"), peso());
        body.addView(l1);
        body.addView(l2);

        LinearLayout l3 = UI.hbox(c);
        l3.addView(numero(c, "Oficina / preparação", Json.integer(d, "oficina_qtd", 0),
                "em manutenção"), peso());
        l3.addView(numero(c, "OS de garantia", Json.integer(d, "os_garantia_abertas", 0), "abertas"),
                peso());
        body.addView(l3);

        // Gráfico: vendas fechadas por mês, em valor e em contagem de veículos.
        UI.Card g = UI.card(c);
        g.add(UI.text(c, "Vendas fechadas por mês", UI.H3));
        g.add(UI.text(c, "Últimos 12 meses · toque numa barra para ver os valores", UI.SMALL));
        BarChartView chart = new BarChartView(c);
        chart.setColors(R.color.info, R.color.success);
        chart.setContagemB(true);
        List<String> cats = new ArrayList<>();
        List<BigDecimal> val = new ArrayList<>();
        List<BigDecimal> qtd = new ArrayList<>();
        for (JsonObject m : Json.list(d, "grafico")) {
            String r = Json.str(m, "rotulo");
            // Keeps at most three characters per month label, so "Janeiro" becomes "Jan", while
            // "Jan" or shorter stays as it is.
            cats.add(r.length() > 3 ? r.substring(0, 3) : r);
            val.add(Json.dec(m, "total"));
            // The count is wrapped as BigDecimal so both series have the same type. The three
            // lists stay index-aligned, one entry per month.
            qtd.add(BigDecimal.valueOf(Json.integer(m, "qtd", 0)));
        }
        chart.setData(cats, val, qtd, "Vendido", "Veículos");
        g.add(chart);
        body.addView(g.view);

        // Em andamento — o caminho de cada venda.
        UI.Card and = UI.card(c);
        and.add(UI.text(c, "Vendas em andamento", UI.H3));
        and.add(UI.text(c, "Do lead (se houver) ou do pátio até a entrega", UI.SMALL));
        List<JsonObject> andamento = Json.list(d, "em_andamento");
        // With an empty list only the message is added, because the loop below does not run.
        if (andamento.isEmpty()) and.add(vazio(c, "Nenhuma venda em andamento."));
        for (int i = 0; i < andamento.size(); i++) {
            JsonObject x = andamento.get(i);
            JsonObject v = Json.obj(x, "veiculo");
            // Dividers go only between entries, never above the first one.
            if (i > 0) and.add(UI.divider(c));
            and.add(UI.space(c, 8));

            LinearLayout topo = UI.hbox(c);
            topo.setGravity(Gravity.CENTER_VERTICAL);
            topo.addView(placa(c, v, PlacaView.PEQUENA));
            LinearLayout col = UI.vbox(c);
            col.setPadding(UI.dp(c, 10), 0, 0, 0);
            col.addView(UI.ellipsize(UI.text(c, Json.str(v, "nome"), UI.BODY), 1));
            JsonObject lead = Json.obj(x, "lead");
            // A lead counts as linked only when its object has an id.
            col.addView(UI.text(c, Json.has(lead, "id")
                    ? "Lead nº " + Json.str(lead, "numero") + " · " + Json.str(lead, "nome")
                    : "Sem lead ligado", UI.SMALL));
            topo.addView(col, UI.weight(1));
            and.add(topo);
            and.add(UI.space(c, 6));
            // Receives the whole sale object, not only the vehicle, to draw the path.
            and.add(Veiculos.caminho(c, x));
            and.add(UI.space(c, 6));
        }
        body.addView(and.view);

        // Últimas vendas do dia
        UI.Card ult = UI.card(c);
        ult.add(UI.text(c, "Últimas vendas do dia", UI.H3));
        List<JsonObject> ultimas = Json.list(d, "ultimas_do_dia");
        if (ultimas.isEmpty()) ult.add(vazio(c, "Nenhuma venda fechada hoje."));
        for (JsonObject x : ultimas) {
            JsonObject v = Json.obj(x, "veiculo");
            LinearLayout r = UI.hbox(c);
            r.setGravity(Gravity.CENTER_VERTICAL);
            r.setPadding(0, UI.dp(c, 6), 0, UI.dp(c, 6));
            r.addView(placa(c, v, PlacaView.PEQUENA));
            LinearLayout col = UI.vbox(c);
            col.setPadding(UI.dp(c, 10), 0, UI.dp(c, 6), 0);
            col.addView(UI.ellipsize(UI.text(c, Json.str(x, "cliente", "—"), UI.BODY), 1));
            col.addView(UI.ellipsize(UI.text(c, "Vendedor: " + Json.str(x, "vendedor", "—"), UI.SMALL), 1));
            r.addView(col, UI.weight(1));
            r.addView(UI.text(c, Fmt.money(Json.str(x, "valor")), UI.H3));
            ult.add(r);
        }
        // The total row appears only when there is at least one sale today. It uses the same dia
        // object as the "Vendas hoje" card, so both show the same figure.
        if (!ultimas.isEmpty())
            ult.add(UI.infoRow(c, "Total do dia",
                    Fmt.money(Json.str(Json.obj(d, "dia"), "total"))));
        body.addView(ult.view);

        // Rankings (no mês)
        UI.Card rk = UI.card(c);
        rk.add(UI.text(c, "Quem mais vendeu · no mês", UI.H3));
        List<JsonObject> rv = Json.list(d, "ranking_vendas");
        if (rv.isEmpty()) rk.add(vazio(c, "Sem vendas no mês."));
        // Post-increment numbering starts at 1 ("1. name"), and n is reset before each ranking.
        int n = 1;
        for (JsonObject x : rv)
            rk.add(UI.infoRow(c, n++ + ". " + Json.str(x, "nome"),
                    Json.str(x, "qtd") + " · " + Fmt.money(Json.str(x, "total"))));

        rk.add(UI.space(c, 8));
        rk.add(UI.text(c, "Quem mais captou · no mês", UI.H3));
        rk.add(UI.text(c, "Clientes (leads cadastrados)", UI.SMALL));
        List<JsonObject> cc = Json.list(d, "captacao_clientes");
        if (cc.isEmpty()) rk.add(vazio(c, "Nenhum lead no mês."));
        n = 1;
        for (JsonObject x : cc) {
            // The won part appears only when it is positive: qtd 5 with ganhos 2 gives "5 lead(s)
            // · 2 ganho(s)", and with ganhos 0 it gives "5 lead(s)".
            int ganhos = Json.integer(x, "ganhos", 0);
            rk.add(UI.infoRow(c, n++ + ". " + Json.str(x, "nome"),
                    Json.str(x, "qtd") + " lead(s)"
                            + (ganhos > 0 ? " · " + ganhos + " ganho(s)" : "")));
        }
        rk.add(UI.text(c, "Veículos (captador)", UI.SMALL));
        List<JsonObject> cv = Json.list(d, "captacao_veiculos");
        if (cv.isEmpty()) rk.add(vazio(c, "Nenhum veículo captado no mês."));
        n = 1;
        for (JsonObject x : cv)
            rk.add(UI.infoRow(c, n++ + ". " + Json.str(x, "nome"), Json.str(x, "qtd") + " veículo(s)"));
        body.addView(rk.view);

        // Pátio por status
        UI.Card st = UI.card(c);
        st.add(UI.text(c, "Pátio por status", UI.H3));
        for (JsonObject s : Json.list(d, "status"))
            st.add(UI.infoRow(c, Json.str(s, "nome"), Json.str(s, "qtd")));
        // Unlike the other cards there is no empty message, and the total row is always added,
        // here read as a string.
        st.add(UI.infoRow(c, "Total no pátio", Json.str(d, "patio_total")));
        body.addView(st.view);

        // Oficina
        UI.Card of = UI.card(c);
        of.add(UI.text(c, "Na oficina / em preparação", UI.H3));
        List<JsonObject> oficina = Json.list(d, "oficina");
        if (oficina.isEmpty()) of.add(vazio(c, "Nenhum veículo na oficina."));
        else of.add(grade(c, oficina));
        body.addView(of.view);
    }

    // ----- Busca (topo) --------------------------------------------------

    private View busca(Context c) {
        // Besides building the row, this assigns the campoPlaca field that buscar reads.
        LinearLayout row = UI.hbox(c);
        row.setGravity(Gravity.CENTER_VERTICAL);

        TextInputLayout til = new TextInputLayout(c, null,
                com.google.android.material.R.attr.textInputOutlinedStyle);
        til.setHint("Buscar pela placa");
        til.setStartIconDrawable(new IconDrawable(c, Icons.SEARCH, 18, UI.color(c, R.color.text_muted)));
        til.setBoxBackgroundColor(UI.color(c, R.color.surface));
        campoPlaca = new TextInputEditText(til.getContext());
        campoPlaca.setSingleLine(true);
        // Input is upper-cased and cut to 8 characters, separators included.
        campoPlaca.setFilters(new InputFilter[]{
                new InputFilter.AllCaps(), new InputFilter.LengthFilter(8)});
        campoPlaca.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Handles both the keyboard search action and a hardware Enter. The event is null for IME
        // actions, hence the check. A hardware Enter arrives as key-down and key-up: both are
        // consumed, and only the key-down searches.
        campoPlaca.setOnEditorActionListener((v, actionId, e) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (e != null && e.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                if (e == null || e.getAction() == KeyEvent.ACTION_DOWN) buscar();
                return true;
            }
            return false;
        });
        til.addView(campoPlaca);
        row.addView(til, UI.weight(1));

        MaterialButton b = UI.button(c, "Buscar", Icons.SEARCH);
        b.setOnClickListener(v -> buscar());
        LinearLayout.LayoutParams lp = UI.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = UI.dp(c, 8);
        row.addView(b, lp);

        // The row carries its own layout params because render adds it without any.
        LinearLayout.LayoutParams rl = UI.match();
        rl.bottomMargin = UI.dp(c, 12);
        row.setLayoutParams(rl);
        return row;
    }

    private void buscar() {
        String q = campoPlaca.getText() == null ? ""
                : campoPlaca.getText().toString().trim();
        // The cleaned string is used only for the length check, and the request sends the trimmed
        // text with separators kept. "AB-1" cleans to "AB1" and passes, while "A-" cleans to "A"
        // and is rejected.
        String norm = q.replaceAll("[^A-Za-z0-9]", "");
        if (norm.length() < 2) {
            campoPlaca.setError("Digite ao menos 2 letras ou números da placa.");
            return;
        }
        // Fecha o teclado.
        InputMethodManager imm = (InputMethodManager) requireContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(campoPlaca.getWindowToken(), 0);

        // Errors only show their message (the global Snackbar), so a failed search leaves the
        // loaded panel in place.
        Api.get("veiculos/painel/").q("placa", q).go(this, d -> {
            List<JsonObject> r = Json.list(d, "results");
            if (r.size() == 1) {   // achou um → abre direto o histórico
                // Uses the id of the only result, skipping the list card.
                open(HistoricoVeiculoFragment.of(Json.str(r.get(0), "id")));
                return;
            }
            Context c = requireContext();
            // Earlier results are cleared first, so repeated searches replace each other instead
            // of stacking.
            resultados.removeAllViews();
            UI.Card k = UI.card(c);
            k.add(UI.text(c, r.isEmpty()
                    ? "Nenhum veículo com a placa “" + q + "”."
                    : r.size() + " veículo(s) para “" + q + "”", UI.H3));
            if (!r.isEmpty()) k.add(grade(c, r));
            MaterialButton fechar = UI.flat(c, "Fechar", Icons.X, R.color.text_muted);
            fechar.setOnClickListener(x -> resultados.removeAllViews());
            k.add(fechar);
            resultados.addView(k.view);
        });
    }

    // ----- auxiliares ------------------------------------------------------

    private View placa(Context c, JsonObject v, int tamanho) {
        // Every plate built here is a tap target that opens the history of that vehicle's id, with
        // the touch feedback from Veiculos.toque.
        PlacaView p = PlacaView.de(c, v, tamanho);
        p.setClickable(true);
        p.setFocusable(true);
        p.setForeground(ContextCompat.getDrawable(c, Veiculos.toque(c)));
        p.setOnClickListener(x -> open(HistoricoVeiculoFragment.of(Json.str(v, "id"))));
        return p;
    }

    /** Grade de veículos para a oficina e para o resultado da busca. */
    private View grade(Context c, List<JsonObject> veiculos) {
        // Lays vehicles out three per row, each item with weight 1.
        LinearLayout col = UI.vbox(c);
        LinearLayout linha = null;
        for (int i = 0; i < veiculos.size(); i++) {
            if (i % 3 == 0) {
                linha = UI.hbox(c);
                linha.setPadding(0, UI.dp(c, 6), 0, UI.dp(c, 6));
                col.addView(linha);
            }
            JsonObject v = veiculos.get(i);
            LinearLayout item = UI.vbox(c);
            item.setGravity(Gravity.CENTER_HORIZONTAL);
            item.addView(placa(c, v, PlacaView.PEQUENA));
            TextView t = UI.ellipsize(UI.text(c,
                    (Json.str(v, "marca") + " " + Json.str(v, "modelo")).trim(), UI.SMALL), 1);
            t.setGravity(Gravity.CENTER);
            item.addView(t);
            // linha is never null here, because index 0 always opens a row.
            linha.addView(item, UI.weight(1));
        }
        // Fills the last row with spacers so that its items keep one-third width. With 4 vehicles,
        // 4 % 3 = 1, so k takes the values 1 and 2 and two spacers are added. With 6 vehicles k
        // starts at 0 and nothing is added, and an empty list leaves linha null.
        if (linha != null)
            for (int k = veiculos.size() % 3; k > 0 && k < 3; k++)
                linha.addView(new View(c), UI.weight(1));
        return col;
    }

    private View total(Context c, String rotulo, JsonObject t) {
        UI.Card k = UI.card(c);
        k.add(UI.text(c, rotulo, UI.SMALL));
        k.add(UI.ellipsize(UI.text(c, Fmt.money(Json.str(t, "total", "0")), UI.H3), 1));
        k.add(UI.text(c, Json.integer(t, "qtd", 0) + " veículo(s)", UI.SMALL));
        return k.view;
    }

    private View numero(Context c, String rotulo, int valor, String sub) {
        UI.Card k = UI.card(c);
        k.add(UI.text(c, rotulo, UI.SMALL));
        k.add(UI.text(c, String.valueOf(valor), UI.H3));
        k.add(UI.text(c, sub, UI.SMALL));
        return k.view;
    }

    /**
     * Returns a fresh params object on each call, so every card gets its own. The cards share the
     * row equally, with 4dp on each side.
     */
    private LinearLayout.LayoutParams peso() {
        LinearLayout.LayoutParams p = UI.weight(1);
        p.leftMargin = UI.dp(requireContext(), 4);
        p.rightMargin = UI.dp(requireContext(), 4);
        return p;
    }

    /**
     * Shared empty-state text, with vertical padding so it lines up with filled rows.
     */
    private TextView vazio(Context c, String msg) {
        TextView t = UI.text(c, msg, UI.SMALL);
        t.setPadding(0, UI.dp(c, 6), 0, UI.dp(c, 6));
        return t;
    }
}
