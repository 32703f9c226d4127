/*
 * Shows one partner's paginated financial entries in admin mode, filtered by a description search
 * and a revenue/expense chip. The partner id and display name come from the fragment arguments set
 * by of(). A chip tap changes recPay and reloads, and request sends the page, the search text and
 * the filter on every load. Rows are cards whose contents are rebuilt on each bind.
 */
package br.com.norrivel.ui.admin;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import br.com.norrivel.core.Api;
import br.com.norrivel.ui.base.ListFragment;
import br.com.norrivel.ui.base.UI;
import br.com.norrivel.ui.financeiro.Lanc;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.gson.JsonObject;

/** Lançamentos de um parceiro (admin/clientes/<id>/lancamentos/). */
public class AdminLancamentosFragment extends ListFragment {

    private String recPay = "";

    /**
     * Factory to use: title and request read "id" and "nome" through requireArguments, which
     * throws when no arguments were set.
     */
    public static AdminLancamentosFragment of(String id, String nome) {
        AdminLancamentosFragment f = new AdminLancamentosFragment();
        Bundle b = new Bundle();
        b.putString("id", id);
        b.putString("nome", nome);
        f.setArguments(b);
        return f;
    }

    @Override public String title() {
        return "Lançamentos · " + requireArguments().getString("nome");
    }

    @Override
    protected void buildHeader(LinearLayout h) {
        h.addView(searchField("Buscar pela descrição"));
        ChipGroup g = new ChipGroup(requireContext());
        g.setSingleSelection(true);
        String[][] ops = {{"", "Todos"}, {"RECEITA", "Receitas"}, {"DESPESA", "Despesas"}};
        for (String[] o : ops) {
            Chip ch = UI.chip(requireContext(), o[1], true);
            // The checked chip follows the current recPay, so a rebuilt header shows the active
            // filter.
            ch.setChecked(o[0].equals(recPay));
            // Stores the chip's filter value and reloads the list with it.
            ch.setOnClickListener(v -> { recPay = o[0]; load(); });
            g.addView(ch);
        }
        h.addView(UI.chipScroller(requireContext(), g));
    }

    @Override
    protected Api.Req request(int page) {
        // The partner id is placed in the path. busca and recPay are sent as query parameters next
        // to the page number.
        return Api.get("admin/clientes/" + requireArguments().getString("id")
                        + "/lancamentos/")
                .q("page", page).q("busca", busca).q("rp_rec_pay", recPay);
    }

    @Override
    protected View createRow(ViewGroup parent) {
        // Row shell only: a card with 14dp side padding, 4dp vertical padding and an 8dp gap
        // below. bindRow fills it for each position.
        UI.Card card = UI.card(parent.getContext());
        card.body.setPadding(UI.dp(parent.getContext(), 14), UI.dp(parent.getContext(), 4),
                UI.dp(parent.getContext(), 14), UI.dp(parent.getContext(), 4));
        LinearLayout.LayoutParams lp = UI.match();
        lp.bottomMargin = UI.dp(parent.getContext(), 8);
        card.view.setLayoutParams(lp);
        return card.view;
    }

    @Override
    protected void bindRow(View v, JsonObject r, int position) {
        // Expects the body layout as the card view's first child, as created in createRow. It is
        // cleared first because a recycled row still holds the previous entry's view.
        LinearLayout body = (LinearLayout) ((ViewGroup) v).getChildAt(0);
        body.removeAllViews();
        body.addView(Lanc.compactRow(v.getContext(), r));
    }
}
