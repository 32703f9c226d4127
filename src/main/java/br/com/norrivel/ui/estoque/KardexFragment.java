/*
 * Shows the paged movement history (kardex) of one product. of() stores the product id and name as
 * arguments: title() reads the name and request() reads the id plus the page number. The header
 * container built in buildHeader is refilled by onData with the product's current stock, average
 * cost and minimum stock. createRow makes an empty card for each row, and bindRow fills it with a
 * movement line from MovimentoFragment.movRow.
 */
package br.com.norrivel.ui.estoque;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.core.SyncManager;
import br.com.norrivel.ui.base.ListFragment;
import br.com.norrivel.ui.base.UI;

import com.google.gson.JsonObject;

import java.util.Set;

public class KardexFragment extends ListFragment {

    private LinearLayout resumo;

    /**
     * Create instances through this method: title() and request() call requireArguments, which
     * throws when no arguments were set.
     */
    public static KardexFragment of(String id, String nome) {
        KardexFragment f = new KardexFragment();
        Bundle b = new Bundle();
        b.putString("id", id);
        b.putString("nome", nome);
        f.setArguments(b);
        return f;
    }

    @Override
    public String title() {
        return "Kardex · " + requireArguments().getString("nome");
    }

    @Override
    public Set<String> syncEntities() {
        return SyncManager.set("stock_movement", "product");
    }

    @Override
    protected void buildHeader(LinearLayout h) {
        resumo = UI.vbox(requireContext());
        h.addView(resumo);
    }

    @Override
    protected void onData(JsonObject data) {
        JsonObject p = Json.obj(data, "produto");
        // Clearing first leaves a single summary card however many times data arrives.
        resumo.removeAllViews();
        UI.Card card = UI.statCard(requireContext(), Icons.PACKAGE,
                R.color.primary, R.color.primary_light,
                "Estoque atual · " + Json.str(p, "category_name"),
                Fmt.number(Json.str(p, "prod_current_stock")) + " "
                        + Json.str(p, "prod_unit_of_measure"));
        card.add(UI.infoRow(requireContext(), "Custo médio",
                Fmt.money(Json.str(p, "prod_cost_price"))));
        card.add(UI.infoRow(requireContext(), "Estoque mínimo",
                Fmt.number(Json.str(p, "prod_min_stock"))));
        resumo.addView(card.view);
    }

    @Override
    protected Api.Req request(int page) {
        // The page index is sent as the "page" query parameter of the product's kardex endpoint.
        return Api.get("estoque/produtos/" + requireArguments().getString("id") + "/kardex/").q("page", page);
    }

    @Override
    protected View createRow(ViewGroup parent) {
        UI.Card card = UI.card(parent.getContext());
        card.body.setPadding(UI.dp(parent.getContext(), 14), UI.dp(parent.getContext(), 4),
                UI.dp(parent.getContext(), 14), UI.dp(parent.getContext(), 4));
        LinearLayout.LayoutParams lp = UI.match();
        lp.bottomMargin = UI.dp(parent.getContext(), 8);
        card.view.setLayoutParams(lp);
        return card.view;
    }

    @Override
    protected void bindRow(View v, JsonObject m, int position) {
        // The row's first child is the card body created in createRow. Clearing it makes a rebind
        // of the same view replace the movement line instead of adding a second one.
        LinearLayout body = (LinearLayout) ((ViewGroup) v).getChildAt(0);
        body.removeAllViews();
        body.addView(MovimentoFragment.movRow(v.getContext(), m, false));
    }

    @Override
    protected String emptyMessage() {
        return "Nenhuma movimentação registrada para este produto.";
    }
}
