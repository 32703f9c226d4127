/*
 * Reads and edits the Mercado Pago credentials at admin/mercadopago/. load fetches them with a
 * GET, and render draws a card with the current status and a form. Saving sends the form with a
 * PUT and passes the response straight to render, without a second GET.
 */
package br.com.norrivel.ui.admin;

import android.content.Context;

import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.Form;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonObject;

/** Credenciais do Mercado Pago. */
public class MercadoPagoFragment extends BaseFragment {

    @Override public String title() { return "Mercado Pago"; }

    @Override
    protected void load() {
        // Pull-to-refresh is turned off for this screen before loading.
        swipe.setEnabled(false);
        Api.get("admin/mercadopago/").err(this::loadFailed).go(this, this::render);
    }

    private void render(JsonObject d) {
        loaded();
        Context ctx = requireContext();
        body.removeAllViews();
        UI.Card card = UI.card(ctx);
        card.add(UI.text(ctx, "Credenciais", UI.H2));
        // The update time is appended only when mpc_updated_at is present in the response;
        // otherwise the line ends after the masked token.
        card.add(UI.text(ctx, Json.bool(d, "esta_configurado")
                ? "Configurado · token " + Json.str(d, "token_mascarado")
                    + (Json.has(d, "mpc_updated_at") ? " · atualizado em " + Fmt.dateTime(Json.str(d, "mpc_updated_at")) : "")
                : "Ainda não configurado: pagamentos indisponíveis.", UI.SMALL));
        card.add(UI.space(ctx, 10));

        Form f = new Form(requireActivity());
        // The access token field is never filled from the response, so the card above shows only
        // the masked token.
        f.password("mpc_access_token", "Novo Access Token").helper("Deixe em branco para manter o atual");
        f.text("mpc_public_key", "Public Key");
        // The toggle stores the strings "true" and "false", which is why the boolean from the
        // response is mapped to them below.
        f.toggle("mpc_sandbox", "Modo de testes (sandbox)", "true", "false");
        f.set("mpc_public_key", Json.str(d, "mpc_public_key"));
        f.set("mpc_sandbox", Json.bool(d, "mpc_sandbox") ? "true" : "false");
        card.add(f.view);

        MaterialButton salvar = UI.button(ctx, "Salvar", Icons.CHECK);
        // The form is sent without validation, and render reads the PUT response with the same
        // keys it uses after the GET.
        salvar.setOnClickListener(v -> Api.put("admin/mercadopago/").body(f.values())
                .go(this, r -> { toast("Configuração do Mercado Pago atualizada com sucesso."); render(r); }));
        card.add(salvar);
        body.addView(card.view);
    }
}
