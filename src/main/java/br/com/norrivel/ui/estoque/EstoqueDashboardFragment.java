/*
 * Builds the stock dashboard from one GET of the dashboard endpoint: load() sends the request and
 * render() rebuilds the whole body from the returned JSON object. render lays out counter cards,
 * the total cost value, Entrada/Saída buttons that open MovimentoFragment, a per-category value
 * list with proportional bars, two product lists through lista(), and the latest movements. mini()
 * and lista() only build views from the data they are given and append to the shared body, so the
 * order of calls in render is the on-screen order.
 */
package br.com.norrivel.ui.estoque;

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

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Set;

public class EstoqueDashboardFragment extends BaseFragment {

    @Override
    public String title() {
        return "Dashboard do Estoque";
    }

    @Override
    public boolean isRoot() {
        return true;
    }

    @Override
    public Set<String> syncEntities() {
        return SyncManager.set("product", "stock_movement", "stock_category");
    }

    @Override
    protected void load() {
        // Failures go to loadFailed; a successful response is handed to render as a parsed
        // JsonObject.
        Api.get("estoque/dashboard/").err(this::loadFailed).go(this, this::render);
    }

    private void render(JsonObject d) {
        loaded();
        Context c = requireContext();
        // Clearing first means each reload rebuilds the screen instead of appending a second copy
        // of every card.
        body.removeAllViews();

        // Both cards get weight 1 with a 10-unit space between them, so each row splits its width
        // into two equal columns.
        LinearLayout l1 = UI.hbox(c);
        l1.addView(mini(c, Icons.PACKAGE, R.color.primary, R.color.primary_light,
                "Produtos", Json.str(d, "total_produtos")), UI.weight(1));
        l1.addView(UI.space(c, 10));
        l1.addView(mini(c, Icons.ALERT_TRIANGLE, R.color.warning_dark, R.color.warning_light,
                "Críticos", Json.str(d, "total_criticos")), UI.weight(1));
        body.addView(l1);

        LinearLayout l2 = UI.hbox(c);
        l2.addView(mini(c, Icons.CIRCLE_X, R.color.danger_dark, R.color.danger_light,
                "Vencidos", Json.str(d, "total_vencidos")), UI.weight(1));
        l2.addView(UI.space(c, 10));
        l2.addView(mini(c, Icons.HOURGLASS, R.color.info, R.color.info_light,
                "Vencem em 30 dias", Json.str(d, "total_a_vencer")), UI.weight(1));
        body.addView(l2);

        UI.Card valor = UI.statCard(c, Icons.CURRENCY_DOLLAR, R.color.success_dark,
                R.color.success_light, "Valor total em estoque (custo)",
                Fmt.money(Json.str(d, "valor_total_estoque")));
        body.addView(valor.view);

        LinearLayout acoes = UI.hbox(c);
        MaterialButton ent = UI.tinted(c, "Entrada", Icons.ARROW_DOWN, R.color.success_dark, R.color.success_light);
        // The first argument is true for the Entrada button and false for the Saída button below;
        // both pass null as the second.
        ent.setOnClickListener(v -> open(MovimentoFragment.of(true, null)));
        MaterialButton sai = UI.tinted(c, "Saída", Icons.ARROW_UP, R.color.danger_dark, R.color.danger_light);
        sai.setOnClickListener(v -> open(MovimentoFragment.of(false, null)));
        acoes.addView(ent, UI.weight(1));
        acoes.addView(UI.space(c, 10));
        acoes.addView(sai, UI.weight(1));
        body.addView(acoes);

        body.addView(UI.space(c, 12));

        UI.Card cat = UI.card(c);
        cat.add(UI.text(c, "Valor por categoria", UI.H2));
        List<JsonObject> cats = Json.list(d, "valor_por_categoria");
        // Starting at ONE keeps the divisor non-zero. If every category value is zero or below 1,
        // bars are scaled against 1 rather than against the largest value.
        BigDecimal max = BigDecimal.ONE;
        for (JsonObject o : cats) max = max.max(Json.dec(o, "valor"));
        // An empty list gets only the placeholder text; the loop below then adds nothing.
        if (cats.isEmpty()) cat.add(UI.text(c, "Sem produtos cadastrados.", UI.SMALL));
        for (JsonObject o : cats) {
            LinearLayout row = UI.hbox(c);
            row.setPadding(0, UI.dp(c, 8), 0, 2);
            row.addView(UI.text(c, Json.str(o, "categoria"), UI.BODY), UI.weight(1));
            row.addView(UI.text(c, Fmt.money(Json.str(o, "valor")), UI.H3));
            cat.add(row);
            // Each bar is the value as a percentage of the largest one, rounded half-up to a whole
            // number. For example, values 1000 and 333.33 give max 1000, so the bars are 100 and
            // 33333/1000 = 33.333, which rounds to 33.
            int pct = Json.dec(o, "valor").multiply(BigDecimal.valueOf(100))
                    .divide(max, 0, RoundingMode.HALF_UP).intValue();
            cat.add(UI.progress(c, pct, R.color.primary));
        }
        body.addView(cat.view);

        // The last argument picks the right-hand badge. true shows current versus minimum stock,
        // and false shows the expiry badge.
        lista(c, "Estoque crítico", Json.list(d, "produtos_criticos"), "Nenhum produto abaixo do mínimo.", true);
        lista(c, "Vencimentos", Json.list(d, "produtos_vencimento"), "Nenhum produto vencido ou a vencer em 30 dias.", false);

        UI.Card mov = UI.card(c);
        mov.add(UI.text(c, "Últimas movimentações", UI.H2));
        List<JsonObject> movs = Json.list(d, "ultimas_movimentacoes");
        if (movs.isEmpty()) mov.add(UI.text(c, "Nenhuma movimentação.", UI.SMALL));
        for (int i = 0; i < movs.size(); i++) {
            mov.add(MovimentoFragment.movRow(c, movs.get(i), true));
            // A divider goes only between items, so none follows the last row.
            if (i < movs.size() - 1) mov.add(UI.divider(c));
        }
        body.addView(mov.view);
    }

    /**
     * Stacks an icon box, the value in VALUE style and the label inside a padded card. The card is
     * wrapped in a vertical box, and render adds that box with weight layout params.
     */
    private LinearLayout mini(Context c, String glyph, int fg, int bg, String label, String valor) {
        UI.Card card = UI.card(c);
        card.body.setPadding(UI.dp(c, 14), UI.dp(c, 14), UI.dp(c, 14), UI.dp(c, 14));
        card.add(UI.iconBox(c, glyph, fg, bg, 36));
        TextView v = UI.text(c, valor, UI.VALUE);
        v.setPadding(0, UI.dp(c, 8), 0, 0);
        card.add(v);
        card.add(UI.text(c, label, UI.SMALL));
        LinearLayout wrap = UI.vbox(c);
        wrap.addView(card.view);
        return wrap;
    }

    /**
     * Appends one card listing products with a shared layout: name and category on the left, a
     * badge on the right. Tapping a row opens the product edit form for that product's id. With no
     * items, only the title and the vazio text are shown.
     */
    private void lista(Context c, String titulo, List<JsonObject> itens, String vazio, boolean critico) {
        UI.Card card = UI.card(c);
        card.add(UI.text(c, titulo, UI.H2));
        if (itens.isEmpty()) card.add(UI.text(c, vazio, UI.SMALL));
        for (int i = 0; i < itens.size(); i++) {
            JsonObject p = itens.get(i);
            LinearLayout row = UI.hbox(c);
            row.setPadding(0, UI.dp(c, 8), 0, UI.dp(c, 8));
            LinearLayout col = UI.vbox(c);
            col.addView(UI.text(c, Json.str(p, "prod_name"), UI.H3));
            col.addView(UI.text(c, Json.str(p, "category_name"), UI.SMALL));
            row.addView(col, UI.weight(1));
            TextView right;
            if (critico) {
                right = UI.badge(c, Fmt.number(Json.str(p, "prod_current_stock")) + " / mín. "
                        + Fmt.number(Json.str(p, "prod_min_stock")),
                        R.color.warning_dark, R.color.warning_light);
            } else {
                boolean venc = Json.bool(p, "esta_vencido");
                // A missing dias_vencimento becomes 0. For example, esta_vencido true with 3 gives
                // a red "Vencido há 3d", while false with 12 gives an amber "Vence em 12d".
                int dias = Json.integer(p, "dias_vencimento", 0);
                right = UI.badge(c, venc ? "Vencido há " + dias + "d" : "Vence em " + dias + "d",
                        venc ? R.color.danger_dark : R.color.warning_dark,
                        venc ? R.color.danger_light : R.color.warning_light);
            }
            right.setGravity(Gravity.CENTER);
            row.addView(right);
            // The lambda captures this iteration's p, so each row opens its own product.
            row.setOnClickListener(v -> open(ProdutoFormFragment.editar(Json.str(p, "id"))));
            card.add(row);
            if (i < itens.size() - 1) card.add(UI.divider(c));
        }
        body.addView(card.view);
    }
}
