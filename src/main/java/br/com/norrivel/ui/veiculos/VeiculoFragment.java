/*
 * Shows one vehicle record: a header with the plate view, name, summary line and status badge,
 * then one photo per angle, then a card with prices, identifiers and linked leads. The id travels
 * in the fragment arguments set by of. load fetches the record, keeps it in v and rebuilds the
 * whole body, and each toolbar action opens another vehicle screen for the same id.
 */
package br.com.norrivel.ui.veiculos;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.UI;

import com.google.gson.JsonObject;

/**
 * Ficha do veículo: placa, fotos, status e preços. As ações abrem as telas do veículo
 * (editar a ficha, vida do veículo, simulador e entrega).
 */
public class VeiculoFragment extends BaseFragment {

    /** Empty until the first load, so title() falls back to "Veículo". */
    private JsonObject v = new JsonObject();

    public static VeiculoFragment of(String id) {
        VeiculoFragment f = new VeiculoFragment();
        // Keeping the id in the arguments lets it survive fragment recreation.
        Bundle b = new Bundle(); b.putString("id", id); f.setArguments(b);
        return f;
    }

    private String id() { return requireArguments().getString("id"); }

    @Override public String title() {
        return Json.has(v, "placa") ? "Veículo · " + Json.str(v, "placa") : "Veículo";
    }

    @Override protected void load() {
        // title() depends on the loaded plate, so after the data arrives the shell is told about
        // this screen again, but only while it is resumed.
        Api.get("veiculos/" + id() + "/").err(this::loadFailed)
                .go(this, d -> { v = d; render(); loaded(); if (isResumed()) main().onFragmentShown(this); });
    }

    private void render() {
        Context c = requireContext();
        body.removeAllViews();
        // Actions are cleared before being added again, so a reload does not duplicate them.
        clearActions();
        action(Icons.PENCIL, "Editar ficha", () -> open(VeiculoFormFragment.editar(id())));
        action(Icons.CALENDAR, "Vida do veículo", () -> open(HistoricoVeiculoFragment.of(id())));
        action(Icons.CHART_BAR, "Simular e propor", () -> open(SimuladorFragment.of(id(), null)));
        action(Icons.CHECK, "Registrar entrega", () -> open(EntregaFragment.of(id())));

        UI.Card head = UI.card(c);
        LinearLayout pl = UI.hbox(c);
        pl.setGravity(Gravity.CENTER_HORIZONTAL);
        pl.addView(PlacaView.de(c, v, PlacaView.MEDIA));
        head.add(pl);
        head.add(UI.space(c, 8));
        head.add(UI.text(c, Json.str(v, "nome"), UI.H2));
        head.add(UI.text(c, Veiculos.linhaSemPlaca(v), UI.SMALL));
        LinearLayout badges = UI.hbox(c);
        badges.setPadding(0, UI.dp(c, 6), 0, 0);
        String st = Json.str(v, "status");
        // corStatus is asked twice for the same status: false gives the badge's text color and
        // true its background.
        badges.addView(UI.badge(c, Json.str(v, "status_nome"), Veiculos.corStatus(st, false), Veiculos.corStatus(st, true)));
        head.add(badges);
        body.addView(head.view);

        // Fotos inteiras (fitCenter), uma por ângulo.
        for (JsonObject f : Json.list(v, "fotos")) {
            ImageView iv = new ImageView(c);
            // A photo record without "versao" is passed version 0.
            Veiculos.foto(c, iv, id(), Json.str(f, "angulo"), Json.integer(f, "versao", 0), false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(c, 200));
            lp.bottomMargin = UI.dp(c, 8);
            body.addView(iv, lp);
        }

        UI.Card dados = UI.card(c);
        // Without a sale price the row reads "Sem preço"; the resale price row appears only when
        // that field is present.
        dados.add(UI.infoRow(c, "Preço de venda", Json.has(v, "preco") ? Fmt.money(Json.str(v, "preco")) : "Sem preço"));
        if (Json.has(v, "preco_repasse")) dados.add(UI.infoRow(c, "Preço de repasse", Fmt.money(Json.str(v, "preco_repasse"))));
        // Pairs of JSON key and label; a row appears only for keys the record has, and always in
        // this order.
        String[][] campos = {{"cor", "Cor"}, {"chassi", "Chassi"}, {"renavam", "RENAVAM"}, {"fipe", "Código FIPE"}, {"obs", "Observações"}};
        for (String[] k : campos) if (Json.has(v, k[0])) dados.add(UI.infoRow(c, k[1], Json.str(v, k[0])));
        // Each linked lead is shown as its number with the lead's name and stage, such as "Lead nº
        // 12".
        for (JsonObject l : Json.list(v, "leads"))
            dados.add(UI.infoRow(c, "Lead nº " + Json.str(l, "numero"), Json.str(l, "nome") + " (" + Json.str(l, "etapa_nome") + ")"));
        body.addView(dados.view);
    }
}
