/*
 * Paged list of purchase orders, filtered by search text and by a single status chip. request
 * builds the query from the page number, busca and status. A chip click changes status and calls
 * load. Rows are coloured by status, and a tap opens the order detail.
 */
package br.com.norrivel.ui.compras;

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

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.gson.JsonObject;

import java.util.Set;

/** Pedidos de compra emitidos e seu estado de recebimento. */
public class PedidosCompraFragment extends ListFragment {

    /**
     * The status filter sent to the server; an empty string stands for every status. The default
     * opens the list on open orders.
     */
    private String status = "ABERTO";

    @Override
    public String title() {
        return "Pedidos de compra";
    }

    @Override
    public Set<String> syncEntities() {
        return SyncManager.set("purchase_order");
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        fab("Sugestão de compra", Icons.TRUCK_DELIVERY, v -> open(new SugestaoCompraFragment()));
    }

    @Override
    protected void buildHeader(LinearLayout h) {
        h.addView(searchField("Buscar por nº, fornecedor ou produto"));
        ChipGroup chips = new ChipGroup(requireContext());
        chips.setSingleSelection(true);
        String[][] ops = {{"ABERTO", "Abertos"}, {"RECEBIDO", "Recebidos"},
                {"CANCELADO", "Cancelados"}, {"", "Todos"}};
        for (String[] o : ops) {
            Chip ch = UI.chip(requireContext(), o[1], true);
            // Checked from the current status, so a rebuilt header keeps the chosen filter
            // highlighted.
            ch.setChecked(status.equals(o[0]));
            ch.setOnClickListener(v -> {
                // Each listener captures its own pair o, so clicking "Recebidos" sets status to
                // "RECEBIDO" and reloads.
                status = o[0];
                load();
            });
            chips.addView(ch);
        }
        h.addView(UI.chipScroller(requireContext(), chips));
    }

    @Override
    protected Api.Req request(int page) {
        return Api.get("estoque/compras/pedidos/")
                .q("page", page).q("busca", busca)
                .q("status", status.isEmpty() ? null : status);
    }

    @Override
    protected View createRow(ViewGroup parent) {
        return standardRow(parent);
    }

    @Override
    protected void bindRow(View v, JsonObject p, int position) {
        String st = Json.str(p, "po_status");
        // Same colour mapping as the detail badge; any status other than RECEBIDO or CANCELADO
        // gets the primary colours.
        int fg = "RECEBIDO".equals(st) ? R.color.success_dark
                : "CANCELADO".equals(st) ? R.color.danger_dark : R.color.primary;
        int bg = "RECEBIDO".equals(st) ? R.color.success_light
                : "CANCELADO".equals(st) ? R.color.danger_light : R.color.primary_light;
        String prev = Json.has(p, "po_expected_date")
                ? "previsão " + Fmt.date(Json.str(p, "po_expected_date")) : "";
        ListFragment.Row r = row(v);
        fillRow(r, Icons.TRUCK_DELIVERY, fg, bg,
                "Pedido nº " + Json.str(p, "po_number"),
                Json.str(Json.obj(p, "fornecedor"), "nome")
                        + " · " + Fmt.date(Json.str(p, "po_created_at")),
                Fmt.money(Json.str(p, "po_total")),
                prev);
        // The badge text comes from the server's po_status_label rather than the raw status code.
        addBadge(r, Json.str(p, "po_status_label"), fg, bg);
        // The extra "Enviado" badge appears only on open orders that already have po_sent_at.
        if ("ABERTO".equals(st) && Json.has(p, "po_sent_at")) {
            addBadge(r, "Enviado", R.color.success_dark, R.color.success_light);
        }
    }

    @Override
    protected String emptyMessage() {
        return "Nenhum pedido de compra aqui. Os pedidos são criados na sugestão de compra.";
    }

    @Override
    protected String emptyIcon() {
        return Icons.TRUCK_DELIVERY;
    }

    @Override
    protected void onItemClick(JsonObject p) {
        open(PedidoCompraFragment.of(Json.str(p, "id")));
    }
}
