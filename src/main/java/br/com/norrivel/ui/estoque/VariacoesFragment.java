/*
 * Shows one product's variations with the stock of each. load reads the product id from the
 * fragment arguments, fetches that product and passes the JSON object to render, which rebuilds
 * the body from scratch. A header card shows the name, attribute grid and total stock, and a list
 * card gets one tappable row per entry of "variacoes", each opening that variation in the product
 * form.
 */
package br.com.norrivel.ui.estoque;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Json;
import br.com.norrivel.core.SyncManager;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.UI;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;

/** Lista as variações de um produto com o estoque de cada uma. Incluir ou tirar variações
 *  é feito na web; tocar numa variação abre a edição dela. */
public class VariacoesFragment extends BaseFragment {
    /**
     * Keeps the id in the arguments bundle so load can read it back after Android recreates the
     * fragment.
     */
    public static VariacoesFragment of(String id) {
        VariacoesFragment f = new VariacoesFragment(); Bundle b = new Bundle(); b.putString("id", id); f.setArguments(b); return f;
    }
    @Override public String title() { return "Variações"; }

    @Override public Set<String> syncEntities() { return SyncManager.set("product"); }

    @Override protected void load() {
        String id = requireArguments().getString("id");
        // Failures go to loadFailed; on success the response object is handed to render.
        Api.get("estoque/produtos/" + id + "/").err(e -> loadFailed(e)).go(this, this::render);
    }

    private void render(JsonObject p) {
        loaded();
        Context c = requireContext();
        // Clears earlier views so a repeated load does not stack duplicate cards.
        body.removeAllViews();

        UI.Card cab = UI.card(c);
        cab.add(UI.text(c, Json.str(p, "prod_name"), UI.H2));
        // The second attribute is optional: atributo1 "Cor" with an empty atributo2 gives "Cor",
        // and with "Tamanho" it gives "Cor × Tamanho".
        String grade = Json.str(p, "prod_atributo1") + (Json.str(p, "prod_atributo2").isEmpty() ? "" : " × " + Json.str(p, "prod_atributo2"));
        cab.add(UI.text(c, grade + " · estoque total " + Fmt.number(Json.str(p, "prod_current_stock")) + " " +
                Json.str(p, "prod_unit_of_measure"), UI.SMALL));
        TextView dica = UI.text(c, "Para incluir ou tirar variações, edite a grade na web (Estoque → Produtos).", UI.SMALL);
        dica.setPadding(0, UI.dp(c, 6), 0, 0);
        cab.add(dica);
        body.addView(cab.view);

        UI.Card lista = UI.card(c);
        List<JsonObject> vs = Json.list(p, "variacoes");
        // An empty list gets a placeholder line, and the loop below then adds nothing.
        if (vs.isEmpty()) lista.add(UI.text(c, "Nenhuma variação.", UI.SMALL));
        for (int i = 0; i < vs.size(); i++) {
            JsonObject v = vs.get(i);
            LinearLayout row = UI.hbox(c); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, UI.dp(c, 8), 0, UI.dp(c, 8));
            LinearLayout col = UI.vbox(c);
            String nome = Json.str(v, "valor1") + (Json.str(v, "valor2").isEmpty() ? "" : " / " + Json.str(v, "valor2"));
            col.addView(UI.text(c, nome, UI.H3));
            // An empty code is shown as "sem código".
            col.addView(UI.text(c, (Json.str(v, "codigo").isEmpty() ? "sem código" : Json.str(v, "codigo")) +
                    " · " + Fmt.money(Json.str(v, "preco")), UI.SMALL));
            row.addView(col, UI.weight(1));
            // Rows flagged critico get the warning colours and others the primary ones; both show
            // the stock figure.
            row.addView(Json.bool(v, "critico")
                    ? UI.badge(c, Fmt.number(Json.str(v, "estoque")), R.color.warning_dark, R.color.warning_light)
                    : UI.badge(c, Fmt.number(Json.str(v, "estoque")), R.color.primary, R.color.primary_light));
            String vid = Json.str(v, "id");
            row.setOnClickListener(x -> open(ProdutoFormFragment.editar(vid)));
            lista.add(row);
            // Dividers go only between rows: with three variations, after rows 0 and 1 but not
            // after row 2.
            if (i < vs.size() - 1) lista.add(UI.divider(c));
        }
        body.addView(lista.view);
    }
}
