/*
 * Fetches one vehicle's history from the API and rebuilds the screen as four cards:
 * identification, sales path, event timeline, and costs with margin. load() builds the endpoint
 * from the "id" argument and, on success, calls render(), then loaded(), then
 * main().onFragmentShown(this) only if the fragment is resumed. render() stores the response's
 * "veiculo" object in v, which title() reads to add the plate. The toolbar action that opens
 * VeiculoFragment is also re-added on each render.
 */
package br.com.norrivel.ui.veiculos;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.UI;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * Historia completa de um veiculo: dados basicos, onde esta na jornada,
 * linha do tempo de eventos e custos.
 */
public class HistoricoVeiculoFragment extends BaseFragment {

    /**
     * Starts as an empty object rather than null, so title() can run before the first load
     * finishes.
     */
    private JsonObject v = new JsonObject();

    /**
     * The id is stored in the arguments bundle under "id", which id() reads back. An instance not
     * made through this factory has no arguments, so requireArguments() throws.
     */
    public static HistoricoVeiculoFragment of(String id) {
        HistoricoVeiculoFragment f = new HistoricoVeiculoFragment();
        Bundle b = new Bundle(); b.putString("id", id); f.setArguments(b);
        return f;
    }

    private String id() { return requireArguments().getString("id"); }

    /**
     * Until a response sets v, or when the vehicle has no plate, this falls back to the bare
     * title.
     */
    @Override public String title() {
        String placa = Json.str(v, "placa");
        return placa.isEmpty() ? "Vida do veículo" : "Vida do veículo · " + placa;
    }

    @Override protected void load() {
        // For id "42" the request goes to "veiculos/42/historico/". Failures go to loadFailed
        // instead of render.
        Api.get("veiculos/" + id() + "/historico/").err(this::loadFailed)
                .go(this, d -> { render(d); loaded(); if (isResumed()) main().onFragmentShown(this); });
    }

    private void render(JsonObject d) {
        Context c = requireContext();
        v = Json.obj(d, "veiculo");
        // Clearing the body and the actions first means a second render replaces the cards and the
        // action button rather than duplicating them.
        body.removeAllViews();
        clearActions();
        action(Icons.TRUCK_DELIVERY, "Abrir a ficha", () -> open(VeiculoFragment.of(id())));

        // Cabeçalho: identificação
        UI.Card head = UI.card(c);
        LinearLayout pl = UI.hbox(c);
        pl.setGravity(Gravity.CENTER_HORIZONTAL);
        pl.addView(PlacaView.de(c, v, PlacaView.GRANDE));
        head.add(pl);
        head.add(UI.space(c, 10));
        TextView nome = UI.text(c, Json.str(v, "nome"), UI.H2);
        nome.setGravity(Gravity.CENTER);
        head.add(nome);
        StringBuilder sb = new StringBuilder(Json.str(v, "categoria_nome"));
        // With ano_fab "2019" and ano_mod "2020" this gives "2019/2020". With only ano_fab "2019"
        // it gives "2019". With both empty it gives "", which the next check skips.
        String ano = Json.str(v, "ano_fab") + (Json.str(v, "ano_mod").isEmpty() ? "" : "/" + Json.str(v, "ano_mod"));
        if (!ano.isEmpty() && !ano.equals("/")) sb.append(" · ").append(ano);
        if (!Json.str(v, "cor").isEmpty()) sb.append(" · ").append(Json.str(v, "cor"));
        // The regex strips a trailing ",00" from the formatted number, so a result of "45.000,00"
        // shows as "45.000 km".
        if (!Json.str(v, "km").isEmpty()) sb.append(" · ").append(Fmt.number(Json.str(v, "km")).replaceAll(",00$", "")).append(" km");
        TextView sub = UI.text(c, sb.toString(), UI.SMALL);
        sub.setGravity(Gravity.CENTER);
        head.add(sub);
        LinearLayout badges = UI.hbox(c);
        badges.setGravity(Gravity.CENTER_HORIZONTAL);
        badges.setPadding(0, UI.dp(c, 8), 0, 0);
        String st = Json.str(v, "status");
        // corStatus is called twice with the same status; the boolean picks which of the two
        // colour arguments of badge it supplies.
        badges.addView(UI.badge(c, Json.str(v, "status_nome"), Veiculos.corStatus(st, false), Veiculos.corStatus(st, true)));
        badges.addView(UI.space(c, 6));
        badges.addView(UI.badge(c, Json.str(v, "origem_nome"), R.color.text_muted, R.color.background));
        head.add(badges);
        if (!Json.str(v, "captador").isEmpty()) {
            TextView cap = UI.text(c, "Captado por " + Json.str(v, "captador"), UI.SMALL);
            cap.setGravity(Gravity.CENTER);
            head.add(cap);
        }
        body.addView(head.view);

        // Jornada
        JsonObject cam = Json.obj(d, "caminho");
        UI.Card ck = UI.card(c);
        ck.add(UI.text(c, "Caminho da venda", UI.H3));
        JsonObject lead = Json.obj(cam, "lead");
        // The text shows the linked lead only when the lead object carries an "id"; otherwise it
        // says the path starts at the yard. Either way the current stage name is appended.
        ck.add(UI.text(c, (Json.has(lead, "id")
                ? "Desde o lead nº " + Json.str(lead, "numero") + " (" + Json.str(lead, "nome") + ")"
                : "Sem lead ligado: desde o pátio")
                + " · etapa atual: " + Json.str(cam, "atual_nome"), UI.SMALL));
        ck.add(UI.space(c, 8));
        ck.add(Veiculos.caminho(c, cam));
        body.addView(ck.view);

        // Linha do tempo
        UI.Card tl = UI.card(c);
        tl.add(UI.text(c, "Vida do veículo", UI.H3));
        tl.add(UI.space(c, 6));
        List<JsonObject> ev = Json.list(d, "eventos");
        if (ev.isEmpty()) tl.add(UI.text(c, "Sem registros.", UI.SMALL));
        // Only the last event gets true, so its connector line below the dot is hidden.
        for (int i = 0; i < ev.size(); i++) tl.add(evento(c, ev.get(i), i == ev.size() - 1));
        body.addView(tl.view);

        // Custos e margem
        JsonObject cu = Json.obj(d, "custos");
        UI.Card mk = UI.card(c);
        mk.add(UI.text(c, "Custos e margem", UI.H3));
        mk.add(UI.infoRow(c, Json.str(cu, "aquisicao_nome"), Fmt.money(Json.str(cu, "aquisicao"))));
        for (JsonObject g : Json.list(cu, "grupos"))
            mk.add(UI.infoRow(c, Json.str(g, "nome"), Fmt.money(Json.str(g, "total"))));
        mk.add(UI.infoRow(c, "Custo total", Fmt.money(Json.str(cu, "total"))));
        boolean vendido = Json.bool(cu, "vendido");
        mk.add(UI.infoRow(c, vendido ? "Vendido por" : "Preço anunciado", Fmt.money(Json.str(cu, "receita"))));
        String pct = Json.str(cu, "margem_pct");
        // With vendido false and margem_pct "12.5" the label reads "Margem prevista (12,5%)". The
        // decimal point becomes a comma, and the parentheses are dropped when the percentage is
        // empty.
        LinearLayout m = UI.infoRow(c, "Margem" + (vendido ? "" : " prevista") + (pct.isEmpty() ? "" : " (" + pct.replace('.', ',') + "%)"), Fmt.money(Json.str(cu, "margem")));
        // The value TextView is taken as the row's last child. This cast depends on infoRow
        // putting the value view last.
        TextView mv = (TextView) m.getChildAt(m.getChildCount() - 1);
        // Only a negative margin turns red; zero and positive margins use the success colour.
        mv.setTextColor(UI.color(c, Json.dec(cu, "margem").signum() < 0 ? R.color.danger_dark : R.color.success_dark));
        mv.setTypeface(UI.font(c, 600));
        mk.add(m);
        body.addView(mk.view);
    }

    /** Item da linha do tempo: bolinha + linha do tempo à esquerda, conteúdo. */
    private View evento(Context c, JsonObject e, boolean ultimo) {
        // Each row has a 16dp-wide rail matching the row's height. Inside it sits a 12dp dot, then
        // a 2dp line with zero height and weight 1, so the line stretches to the bottom of the
        // content.
        LinearLayout row = UI.hbox(c);
        // Trilho
        LinearLayout trilho = UI.vbox(c);
        trilho.setGravity(Gravity.CENTER_HORIZONTAL);
        View bola = new View(c);
        bola.setBackground(UI.round(c, UI.color(c, cor(Json.str(e, "cor"))), 6));
        trilho.addView(bola, UI.fixed(c, 12, 12));
        View linha = new View(c);
        linha.setBackgroundColor(UI.color(c, R.color.border));
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(UI.dp(c, 2), 0, 1f);
        // INVISIBLE rather than GONE keeps the rail's layout the same on the last item while
        // hiding its line.
        if (ultimo) linha.setVisibility(View.INVISIBLE);
        trilho.addView(linha, ll);
        trilho.setPadding(0, UI.dp(c, 4), 0, 0);
        row.addView(trilho, new LinearLayout.LayoutParams(UI.dp(c, 16), ViewGroup.LayoutParams.MATCH_PARENT));
        // Conteúdo
        LinearLayout col = UI.vbox(c);
        col.setPadding(UI.dp(c, 10), 0, 0, UI.dp(c, 14));
        col.addView(UI.text(c, Json.str(e, "titulo"), UI.BODY));
        col.addView(UI.text(c, Fmt.dateTime(Json.str(e, "quando")), UI.SMALL));
        if (!Json.str(e, "texto").isEmpty()) col.addView(UI.text(c, Json.str(e, "texto"), UI.SMALL));
        row.addView(col, UI.weight(1));
        return row;
    }

    /**
     * Maps the colour name sent by the server to a colour resource. Any unknown or empty name
     * falls back to the primary colour.
     */
    private static int cor(String nome) {
        switch (nome) {
            case "success": return R.color.success;
            case "warning": return R.color.warning_dark;
            case "danger": return R.color.danger_dark;
            case "info": return R.color.info;
            case "secondary": return R.color.secondary;
            default: return R.color.primary;
        }
    }
}
