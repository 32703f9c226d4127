/*
 * Loads the CRM configuration from crm/configuracao/, builds an editing screen from it and posts
 * the edited values back to the same endpoint. load stores the response in cfg and calls build,
 * which clears the body and rebuilds every card: the distribution and response-time form, the
 * rotation list, the WhatsApp message form and the save button. The rotation order and ticks live
 * in two parallel lists, vendedores and marcados, which build fills from cfg and trocar swaps
 * together. salvar reads both forms and these lists, and on success replaces cfg with the response
 * and calls build again.
 */
package br.com.norrivel.ui.crm;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.Form;
import br.com.norrivel.ui.base.Opt;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** CRM → Configuração: distribuição, SLA e mensagens do WhatsApp. */
public class ConfigFragment extends BaseFragment {

    private JsonObject cfg;
    private Form form;
    private Form mensagens;
    private MaterialButton salvar;
    private UI.Card cardRodizio;
    private LinearLayout listaRodizio;
    /**
     * Parallel to vendedores: index i of both lists describes the same seller, so any reorder must
     * move both entries together, as trocar does.
     */
    private final List<JsonObject> vendedores = new ArrayList<>();
    private final List<Boolean> marcados = new ArrayList<>();

    @Override public String title() { return "CRM · Configuração"; }

    @Override
    protected void load() {
        Api.get("crm/configuracao/").err(this::loadFailed).go(this, d -> {
            cfg = d;
            build();
            loaded();
        });
    }

    private void build() {
        Context c = requireContext();
        body.removeAllViews();
        // Cleared before refilling because build runs again after each save; without this every
        // seller would be listed twice.
        vendedores.clear();
        marcados.clear();
        for (JsonObject v : Json.list(cfg, "vendedores")) {
            vendedores.add(v);
            marcados.add(Json.bool(v, "no_rodizio"));
        }

        // Distribuição e SLA --------------------------------------------------
        form = new Form(requireActivity());
        form.section("Distribuição dos leads");
        form.select("crc_distribuicao", "Como os leads chegam aos vendedores",
                Opt.choices(cfg, "distribuicoes")).required()
            .onChange(v -> mostrarRodizio());
        form.section("Regra da primeira resposta");
        form.integer("crc_sla_min", "Prazo para responder (minutos)").required()
            .helper("De 1 a 120 minutos (padrão: 5)");
        form.integer("crc_escalar_min", "Avisar o gerente depois de (minutos)").required()
            .helper("Igual ou maior que o prazo; até 24 h");
        // Saved values are applied only after the fields are declared, and all three go through
        // Json.str, including the two integer fields.
        form.set("crc_distribuicao", Json.str(cfg, "crc_distribuicao"));
        form.set("crc_sla_min", Json.str(cfg, "crc_sla_min"));
        form.set("crc_escalar_min", Json.str(cfg, "crc_escalar_min"));
        UI.Card card = UI.card(c);
        card.add(form.view);
        body.addView(card.view);

        // Rodízio (só aparece na opção "Rodízio") ------------------------------
        cardRodizio = UI.card(c);
        cardRodizio.add(UI.sectionTitle(c, "Rodízio"));
        cardRodizio.add(UI.text(c, "Marque quem recebe leads e ajuste a ordem com as setas.", UI.SMALL));
        listaRodizio = UI.vbox(c);
        cardRodizio.add(listaRodizio);
        body.addView(cardRodizio.view);
        desenharRodizio();
        // Runs after the card exists so it starts hidden unless the saved distribution is RODIZIO;
        // the null check in mostrarRodizio covers any call made before the card is created.
        mostrarRodizio();

        // Mensagens prontas -----------------------------------------------------
        UI.Card msg = UI.card(c);
        msg.add(UI.sectionTitle(c, "Mensagens prontas do WhatsApp"));
        StringBuilder vars = new StringBuilder();
        // Joins the variable names with single spaces, e.g. ["A", "B"] gives "A B"; without
        // variaveis the hint is built with nothing between the words.
        if (cfg.has("variaveis")) for (JsonElement e : cfg.getAsJsonArray("variaveis")) vars.append(vars.length() > 0 ? " " : "").append(e.getAsString());
        msg.add(UI.text(c, "Use " + vars + " no texto.", UI.SMALL));
        Form fm = new Form(requireActivity());
        for (JsonObject m : Json.list(cfg, "mensagens")) {
            // The key is crc_msg_ plus the message code, and salvar copies these keys unchanged
            // into the request body.
            String chave = "crc_msg_" + Json.str(m, "codigo");
            fm.multiline(chave, Json.str(m, "nome"))
                    .action("Restaurar padrão", () -> fm.set(chave, Json.str(m, "padrao")));
            fm.set(chave, Json.str(m, "texto"));
        }
        msg.add(fm.view);
        body.addView(msg.view);
        // Kept so salvar can read the message texts later; the lambdas above use the local fm.
        mensagens = fm;

        salvar = UI.button(c, "Salvar configuração", Icons.CHECK);
        salvar.setOnClickListener(x -> salvar());
        UI.Card fim = UI.card(c);
        fim.add(salvar);
        body.addView(fim.view);
    }

    private void mostrarRodizio() {
        // Only the exact code RODIZIO shows the card; any other value or none hides it.
        if (cardRodizio != null)
            cardRodizio.view.setVisibility("RODIZIO".equals(form.value("crc_distribuicao"))
                    ? View.VISIBLE : View.GONE);
    }

    private void desenharRodizio() {
        Context c = requireContext();
        // Redrawn from scratch after every swap; the rows keep no state of their own, since
        // checkbox changes are written to marcados at once.
        listaRodizio.removeAllViews();
        if (vendedores.isEmpty())
            listaRodizio.addView(UI.text(c, "Nenhum usuário com a permissão de atender leads.", UI.SMALL));
        for (int i = 0; i < vendedores.size(); i++) {
            final int idx = i;
            LinearLayout r = UI.hbox(c);
            MaterialCheckBox cb = new MaterialCheckBox(c);
            cb.setText(Json.str(vendedores.get(i), "nome"));
            cb.setChecked(marcados.get(i));
            cb.setOnCheckedChangeListener((button, on) -> marcados.set(idx, on));
            r.addView(cb, UI.weight(1));
            MaterialButton up = UI.flat(c, "", Icons.ARROW_UP, R.color.primary);
            // Up is disabled on the first row and down on the last, so trocar always gets indexes
            // inside the list; with one seller both arrows are off.
            up.setEnabled(i > 0);
            up.setOnClickListener(x -> trocar(idx, idx - 1));
            MaterialButton down = UI.flat(c, "", Icons.ARROW_DOWN, R.color.primary);
            down.setEnabled(i < vendedores.size() - 1);
            down.setOnClickListener(x -> trocar(idx, idx + 1));
            r.addView(up); r.addView(down);
            listaRodizio.addView(r);
        }
    }

    /**
     * Swaps positions a and b in both lists, then redraws; e.g. trocar(2, 1) moves the third
     * seller to second place with its tick.
     */
    private void trocar(int a, int b) {
        JsonObject v = vendedores.get(a);
        vendedores.set(a, vendedores.get(b));
        vendedores.set(b, v);
        Boolean marcado = marcados.get(a);
        marcados.set(a, marcados.get(b));
        marcados.set(b, marcado);
        desenharRodizio();
    }

    private void salvar() {
        // Stops before building the request when the main form fails validation.
        if (!form.validate()) return;
        JsonObject dados = form.values();
        // Only ticked sellers go into crc_rodizio, in on-screen order, so the array keeps the
        // order set with the arrows.
        JsonArray rod = new JsonArray();
        for (int i = 0; i < vendedores.size(); i++)
            if (marcados.get(i)) rod.add(Json.str(vendedores.get(i), "id"));
        dados.add("crc_rodizio", rod);
        JsonObject msgs = mensagens.values();
        // Message values are merged into the same object; a message key equal to a main form key
        // would overwrite that value.
        for (String chave : msgs.keySet()) dados.add(chave, msgs.get(chave));

        // Disabled while the request runs so it can't be sent twice; both the error and success
        // paths enable it again.
        salvar.setEnabled(false);
        Api.post("crm/configuracao/").body(dados)
                .err(e -> salvar.setEnabled(true))
                .go(this, d -> {
                    salvar.setEnabled(true);
                    // Drops the summary cached in FunilFragment, which its static helpers read, so
                    // they return empty results until the funnel loads again.
                    FunilFragment.resumo = null;
                    toast("Configuração do CRM salva.");
                    // The server's response replaces cfg and the whole screen is rebuilt from it.
                    cfg = d;
                    build();
                });
    }
}
