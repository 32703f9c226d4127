/*
 * Builds a new sale from an appointment, shows it for confirmation and posts it. deAgendamento
 * copies the appointment's client, professional and services into a JSON sale with one item per
 * service at quantity 1, adds up the total, and stores the sale as a string argument. load parses
 * that string back, renders it without any request, and sends the same object to vendas/ when the
 * user saves.
 */
package br.com.norrivel.ui.vendas;

import android.content.Context;
import android.os.Bundle;

import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;

/** Venda nova, preenchida a partir de um agendamento: cliente, serviços, total e profissional. */
public class VendaFragment extends BaseFragment {

    public static VendaFragment deAgendamento(JsonObject ag) {
        JsonObject v = new JsonObject();
        v.addProperty("agendamento_id", Json.str(ag, "id"));
        v.addProperty("cliente_id", Json.str(ag, "cliente_id"));
        v.addProperty("cliente", Json.str(ag, "cliente"));
        v.addProperty("profissional_id", Json.str(ag, "profissional_id"));
        v.addProperty("profissional", Json.str(ag, "profissional"));
        JsonArray itens = new JsonArray();
        BigDecimal total = BigDecimal.ZERO;
        for (JsonObject s : Json.list(ag, "servicos")) {
            // Prices are written with toPlainString so the API receives canonical text like
            // "50.00" and never exponent form.
            itens.add(Json.of("servico_id", Json.str(s, "id"), "nome", Json.str(s, "nome"),
                    "quantidade", "1", "preco", Json.dec(s, "preco").toPlainString()));
            // The total is the sum of the service prices; 50.00 plus 30 gives 80.00, since
            // BigDecimal addition keeps the larger scale.
            total = total.add(Json.dec(s, "preco"));
        }
        v.add("itens", itens);
        v.addProperty("total", total.toPlainString());
        VendaFragment f = new VendaFragment();
        Bundle b = new Bundle();
        // The sale is kept as JSON text in the arguments, which also carries it across fragment
        // recreation.
        b.putString("venda", v.toString());
        f.setArguments(b);
        return f;
    }

    @Override public String title() { return "Nova venda"; }

    @Override protected void load() {
        // No request is needed, so the screen is marked loaded at once and pull-to-refresh is
        // turned off.
        loaded();
        swipe.setEnabled(false);
        Context c = requireContext();
        JsonObject v = Json.parse(requireArguments().getString("venda"));
        body.removeAllViews();
        UI.Card card = UI.card(c);
        card.add(UI.infoRow(c, "Cliente", Json.str(v, "cliente")));
        // A dash stands in when the sale has no professional.
        card.add(UI.infoRow(c, "Profissional", Json.has(v, "profissional") ? Json.str(v, "profissional") : "—"));
        card.add(UI.text(c, "Serviços", UI.H3));
        for (JsonObject it : Json.list(v, "itens"))
            card.add(UI.infoRow(c, Json.str(it, "nome"), Fmt.money(Json.str(it, "preco"))));
        card.add(UI.infoRow(c, "Total", Fmt.money(Json.str(v, "total"))));
        body.addView(card.view);
        MaterialButton salvar = UI.button(c, "Salvar venda", Icons.CHECK);
        salvar.setOnClickListener(b -> {
            // The button is disabled while the request runs, so a second tap cannot post the sale
            // twice; it is enabled again only on error, because success leaves the screen.
            salvar.setEnabled(false);
            Api.post("vendas/").body(v).err(e -> salvar.setEnabled(true)).go(this, d -> {
                toast(Json.str(d, "message"));
                back();
            });
        });
        body.addView(salvar);
    }
}
