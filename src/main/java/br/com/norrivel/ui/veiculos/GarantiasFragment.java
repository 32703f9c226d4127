/*
 * Root, unpaginated list of vehicles by warranty and delivery situation, queried with the selected
 * situation and the search text. The header holds a search field and single-selection chips. The
 * situation chips, with their counts, come from the response, so onData rebuilds the header once,
 * when the first data arrives. Each row gets a plate view inserted before its title in createRow.
 * bindRow fills that plate and colors the icon and badges by situation code, and tapping a row
 * opens the vehicle.
 */
package br.com.norrivel.ui.veiculos;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.ui.base.ListFragment;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.gson.JsonObject;

/** Lista de garantias e entregas de veiculos, filtravel por situacao. */
public class GarantiasFragment extends ListFragment {

    private String situacao = "";
    private JsonObject ultimo;

    @Override
    public String title() {
        return "Garantias e entregas";
    }

    @Override
    public boolean isRoot() {
        return true;
    }

    @Override
    protected boolean paginated() {
        return false;
    }

    @Override
    protected void buildHeader(LinearLayout h) {
        h.addView(searchField("Placa, veículo ou cliente"));

        ChipGroup chips = new ChipGroup(requireContext());
        chips.setSingleSelection(true);
        addChip(chips, "", "Todos");
        if (ultimo != null) {
            // Each situation supplies value, label and qtd, shown as "label (qtd)", for example
            // "label (3)".
            for (JsonObject s : Json.list(ultimo, "situacoes")) {
                addChip(chips, Json.str(s, "value"),
                        Json.str(s, "label") + " (" + Json.str(s, "qtd") + ")");
            }
        }
        h.addView(UI.chipScroller(requireContext(), chips));
    }

    private void addChip(ChipGroup g, String codigo, String nome) {
        Chip ch = UI.chip(requireContext(), nome, true);
        // The checked state comes from situacao, so a rebuilt header keeps the current selection.
        ch.setChecked(situacao.equals(codigo));
        ch.setOnClickListener(v -> {
            situacao = codigo;
            // Reloads the list with the new filter; the header is not rebuilt, because ultimo is
            // already set.
            super.load();
        });
        g.addView(ch);
    }

    @Override
    protected Api.Req request(int page) {
        // The page number is unused, as paginated() is false.
        return Api.get("veiculos/garantias/")
                .q("situacao", situacao).q("q", busca);
    }

    @Override
    protected void onData(JsonObject data) {
        // Read before ultimo is overwritten; only the very first response triggers the header
        // rebuild.
        boolean primeira = ultimo == null;
        ultimo = data;
        // Totais de quantidade usados nos filtros. Chips sao construídos uma
        // vez, entao so os desenha na carga inicial.
        if (primeira && header != null) {
            // Views are removed first so the search field and chips are not added twice.
            header.removeAllViews();
            buildHeader(header);
        }
    }

    @Override
    protected String emptyMessage() {
        return "Nenhum veículo nesta situação.";
    }

    @Override
    protected View createRow(ViewGroup parent) {
        View v = standardRow(parent);
        Context c = parent.getContext();
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        pl.bottomMargin = UI.dp(c, 4);
        ((ViewGroup) row(v).title.getParent()).addView(new PlacaView(c, PlacaView.PEQUENA), 0, pl);
        return v;
    }

    @Override
    protected void bindRow(View v, JsonObject l, int position) {
        Row r = row(v);
        JsonObject vei = Json.obj(l, "veiculo");
        View primeiro = ((ViewGroup) r.title.getParent()).getChildAt(0);
        // The type check leaves rows without a plate view untouched.
        if (primeiro instanceof PlacaView) {
            ((PlacaView) primeiro).set(Json.obj(vei, "placa_info"), Json.str(vei, "placa"));
        }

        String sit = Json.str(l, "situacao");
        int fg, bg;
        // Unknown situation codes fall back to muted text on the background color.
        switch (sit) {
            case "VENCENDO":
                fg = R.color.warning_dark;
                bg = R.color.warning_light;
                break;
            case "EM":
                fg = R.color.success_dark;
                bg = R.color.success_light;
                break;
            case "AGUARDANDO":
                fg = R.color.primary;
                bg = R.color.primary_light;
                break;
            default:
                fg = R.color.text_muted;
                bg = R.color.background;
        }

        String sub = Json.str(l, "cliente");
        // Produces "cliente · entregue date", with the separator only when a client name is
        // present.
        if (!Json.str(l, "entregue_em").isEmpty()) {
            sub += (sub.isEmpty() ? "" : " · ")
                    + "entregue " + Fmt.date(Json.str(l, "entregue_em"));
        }
        String direita = Json.str(l, "garantia_ate").isEmpty()
                ? "" : "até " + Fmt.date(Json.str(l, "garantia_ate"));
        String resta = Json.str(l, "resta_dias");

        // AGUARDANDO gets the delivery-truck icon, all others the check icon; remaining days show
        // only for EM and VENCENDO.
        fillRow(r, "AGUARDANDO".equals(sit) ? Icons.TRUCK_DELIVERY : Icons.CIRCLE_CHECK,
                fg, bg, Json.str(vei, "nome"), sub, direita,
                "EM".equals(sit) || "VENCENDO".equals(sit) ? resta + " dias" : "");
        addBadge(r, Json.str(l, "situacao_nome"), fg, bg);
        // A missing os count is read as 0, so the badge appears only for a positive count.
        if (Json.integer(l, "os", 0) > 0) {
            addBadge(r, Json.str(l, "os") + " OS", R.color.primary, R.color.primary_light);
        }
    }

    @Override
    protected void onItemClick(JsonObject item) {
        // The vehicle id is nested under "veiculo" in each item.
        open(VeiculoFragment.of(Json.str(Json.obj(item, "veiculo"), "id")));
    }
}
