/*
 * Shows the account's license status and the plans from the "licencas/" endpoint, and lets the
 * user pick a billing period and subscribe. load stores the payload in dados, and render rebuilds
 * the whole body from it. A period chip only changes periodo and re-renders, with no new request,
 * and each plan card reads its price for that period through preco. Subscribing opens a form that
 * asks the API for a preview whenever the coupon changes. A zero total with a valid coupon
 * activates the plan at once; any other case sends the user to a web payment page.
 */
package br.com.norrivel.ui.conta;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.core.SyncManager;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.Form;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.gson.JsonObject;

import java.util.Set;

/** Gerenciar Licença — escolher período com descontos, assinar, cupom. */
public class LicencasFragment extends BaseFragment {

    /**
     * The last payload from "licencas/", read by render and plano. It stays null until the first
     * load succeeds, so render must only run after one.
     */
    private JsonObject dados;
    /**
     * The selected period code, matched against each period's "value" and each price's "codigo".
     * It keeps its value across re-renders and reloads.
     */
    private String periodo = "MENSAL";

    @Override public String title() { return "Licenças"; }
    @Override public boolean isRoot() { return true; }
    @Override public Set<String> syncEntities() {
        return SyncManager.set("license", "partner", "license_order");
    }

    @Override
    protected void load() {
        // The payload is stored before render runs, because render reads it from dados. A failure
        // goes to loadFailed and leaves dados as it was.
        Api.get("licencas/").err(this::loadFailed).go(this, d -> { dados = d; render(); });
    }

    private void render() {
        loaded();
        Context c = requireContext();
        // Every chip click calls render again, so the body is cleared first to keep cards from
        // piling up.
        body.removeAllViews();
        JsonObject partner = Json.obj(dados, "partner");
        boolean ativa = Json.bool(partner, "licenca_ativa");

        // status atual
        UI.Card status = UI.card(c);
        LinearLayout row = UI.hbox(c);
        row.addView(UI.iconBox(c, ativa ? Icons.CIRCLE_CHECK : Icons.ALERT_TRIANGLE, ativa ? R.color.success_dark : R.color.warning_dark,
                ativa ? R.color.success_light : R.color.warning_light, 44));
        LinearLayout col = UI.vbox(c);
        col.setPadding(UI.dp(c, 12), 0, 0, 0);
        col.addView(UI.text(c, ativa
                ? "Licença " + Json.str(partner, "par_plano") + " ativa" : "Escolha uma licença para começar", UI.H3));
        col.addView(UI.text(c, ativa
                ? "Válida até " + Fmt.date(Json.str(partner, "par_expiration_date")) + ". Renovar soma ao período atual."
                : "Seu cadastro está pronto. Ative um plano para usar o NOVA ERP.", UI.SMALL));
        row.addView(col, UI.weight(1f));
        status.add(row);
        body.addView(status.view);

        // escolha do período
        ChipGroup periodos = new ChipGroup(c);
        periodos.setSingleSelection(true);
        for (JsonObject p : Json.list(dados, "periodos")) {
            String v = Json.str(p, "value");
            // The discount suffix is a fixed label chosen by period code, not computed from the
            // prices: "TRIMESTRAL" gets " · −5%", "ANUAL" gets " · −10%", and "MENSAL" or any
            // other code gets nothing.
            String label = Json.str(p, "label")
                    + ("TRIMESTRAL".equals(v) ? " · −5%" : "ANUAL".equals(v) ? " · −10%" : "");
            Chip ch = UI.chip(c, label, true);
            // Only the chip whose value equals periodo starts checked, and single selection keeps
            // the group at one checked chip at most.
            ch.setChecked(v.equals(periodo));
            // Rebuilding the whole screen makes every plan card show prices for the new period.
            ch.setOnClickListener(x -> { periodo = v; render(); });
            periodos.addView(ch);
        }
        body.addView(UI.chipScroller(c, periodos));
        body.addView(UI.space(c, 8));

        for (JsonObject lic : Json.list(dados, "licencas")) body.addView(plano(c, lic, partner));

        // With payments off, this notice appears and plano also disables every subscribe button.
        if (!Json.bool(dados, "mercadopago_ativo")) {
            TextView aviso = UI.text(c, "Pagamentos indisponíveis no momento. Tente novamente mais tarde.", UI.SMALL);
            aviso.setGravity(android.view.Gravity.CENTER);
            body.addView(aviso);
        }
    }

    /**
     * Returns the first entry of the plan's "precos" whose "codigo" equals periodo. If none
     * matches, an empty object is returned, so the price fields read from it come from Json.str on
     * a missing key.
     */
    private JsonObject preco(JsonObject lic) {
        for (JsonObject p : Json.list(lic, "precos")) {
            if (periodo.equals(Json.str(p, "codigo"))) return p;
        }
        return new JsonObject();
    }

    private View plano(Context c, JsonObject lic, JsonObject partner) {
        UI.Card card = UI.card(c);
        boolean destaque = Json.bool(lic, "lic_highlight");
        if (destaque) {
            card.view.setStrokeColor(UI.color(c, R.color.primary));
            card.view.setStrokeWidth(UI.dp(c, 2));
            LinearLayout b = UI.hbox(c);
            b.addView(UI.badge(c, "Mais popular", R.color.primary, R.color.primary_light));
            card.add(b);
            card.add(UI.space(c, 8));
        }
        LinearLayout top = UI.hbox(c);
        top.addView(UI.iconBox(c, Icons.byCss(Json.str(lic, "lic_icon"), Icons.MEDAL), R.color.primary,
                R.color.primary_light, 44));
        LinearLayout col = UI.vbox(c); col.setPadding(UI.dp(c, 12), 0, 0, 0);
        col.addView(UI.text(c, Json.str(lic, "lic_name"), UI.H2));
        col.addView(UI.text(c, "Até " + Json.str(lic, "lic_max_users") + " usuário(s)", UI.SMALL));
        top.addView(col, UI.weight(1f));
        card.add(top);

        TextView desc = UI.text(c, Json.str(lic, "lic_description"), UI.BODY);
        desc.setPadding(0, UI.dp(c, 10), 0, UI.dp(c, 6));
        card.add(desc);

        JsonObject p = preco(lic);
        // The headline always shows the per-month price. For any period other than "MENSAL", the
        // period total is added below it.
        TextView valor = UI.text(c, Fmt.money(Json.str(p, "preco_mensal")) + "/mês", UI.H1);
        valor.setTextColor(UI.color(c, R.color.primary));
        card.add(valor);
        if (!"MENSAL".equals(periodo)) {
            card.add(UI.text(c, "Total no período: " + Fmt.money(Json.str(p, "preco_total")), UI.SMALL));
        }
        card.add(UI.space(c, 8));
        for (JsonObject f : Json.list(lic, "lic_features")) {
            boolean inc = Json.bool(f, "incluido");
            LinearLayout fr = UI.hbox(c);
            fr.setPadding(0, UI.dp(c, 3), 0, UI.dp(c, 3));
            fr.addView(UI.icon(c, inc ? Icons.CHECK : Icons.X, 16,
                    UI.color(c, inc ? R.color.success_dark : R.color.text_muted)));
            TextView t = UI.text(c, Json.str(f, "texto"), UI.BODY);
            t.setPadding(UI.dp(c, 8), 0, 0, 0);
            if (!inc) t.setTextColor(UI.color(c, R.color.text_muted));
            fr.addView(t, UI.weight(1f));
            card.add(fr);
        }
        card.add(UI.space(c, 10));
        boolean permitido = Json.bool(lic, "permitido");
        MaterialButton assinar = destaque
                ? UI.button(c, "Assinar " + Json.str(lic, "lic_name"), Icons.ARROW_RIGHT)
                : UI.outline(c, "Assinar " + Json.str(lic, "lic_name"), Icons.ARROW_RIGHT);
        // Enabling the button needs both the plan being allowed for this partner and payments
        // being active. The note below explains only the first case.
        assinar.setEnabled(permitido && Json.bool(dados, "mercadopago_ativo"));
        assinar.setOnClickListener(v -> checkout(lic));
        card.add(assinar);
        if (!permitido) card.add(UI.text(c, "Cadastros por CPF só podem utilizar o plano Prata.", UI.SMALL));
        return card.view;
    }

    private void checkout(JsonObject lic) {
        Context c = requireContext();
        Form f = new Form(requireActivity());
        TextView resumo = UI.text(c, "", UI.BODY);
        resumo.setPadding(0, 0, 0, UI.dp(c, 10));
        f.addView(resumo);
        f.text("cupom", "Cupom de desconto (opcional)");
        TextView previa = UI.text(c, "", UI.H3);
        previa.setPadding(0, UI.dp(c, 4), 0, UI.dp(c, 4));
        f.addView(previa);

        String codigo = Json.str(lic, "lic_code");
        // A one-element array lets the preview callback store its result where the dialog's
        // Continue handler can read it. Null means no preview has arrived yet.
        final JsonObject[] ultimo = {null};
        // Each run sends the plan code, the current period and the coupon text. The last response
        // to arrive overwrites ultimo and both texts.
        Runnable atualizar = () -> Api.get("licencas/previa/").q("codigo", codigo).q("periodo", periodo)
                .q("cupom", f.value("cupom")).silent()
                .go(this, d -> {
                    ultimo[0] = d;
                    resumo.setText(Json.str(lic, "lic_name") + " · "
                            + periodo.charAt(0) + periodo.substring(1).toLowerCase() + "\n"
                            + "Valor: " + Fmt.money(Json.str(d, "preco"))
                            + (Json.dec(d, "desconto").signum() > 0
                                ? "\nDesconto do cupom: −" + Fmt.money(Json.str(d, "desconto")) : ""));
                    String erro = Json.str(d, "erro");
                    // An error from the server takes the place of the total and is shown in the
                    // danger colour.
                    previa.setText(erro.isEmpty() ? "Total a pagar: " + Fmt.money(Json.str(d, "valor_final")) : erro);
                    previa.setTextColor(UI.color(c, erro.isEmpty() ? R.color.primary : R.color.danger_dark));
                });
        // Every coupon change asks for a new preview. The next run fetches the first one, with
        // whatever the coupon field holds at that moment.
        f.field("cupom").onChange(v -> atualizar.run());
        atualizar.run();

        Dialogs.form(requireActivity(), "Assinar licença", f, "Continuar", (vals, dialog) -> {
            JsonObject p = ultimo[0];
            // A preview error returns before dismiss, so the dialog stays open for the user to
            // change the coupon.
            if (p != null && !Json.str(p, "erro").isEmpty()) { toast(Json.str(p, "erro")); return; }
            dialog.dismiss();
            // Direct activation needs the preview's total to be exactly zero and its coupon to be
            // valid. With no preview yet (p null), the flow always goes to web payment.
            if (p != null && Json.dec(p, "valor_final").signum() == 0
                    && Json.bool(p, "cupom_valido")) {
                // valor zerado: ativa direto
                JsonObject body = new JsonObject();
                body.addProperty("codigo", codigo);
                body.addProperty("periodo", periodo);
                body.addProperty("cupom", f.value("cupom"));
                Api.post("licencas/assinar/").body(body).go(this, r -> {
                    Dialogs.alert(c, "Licença ativada", Json.str(r, "message"));
                    main().refreshMe();
                    // After activation, the user data in main is refreshed and this screen
                    // reloads, so the status card shows the new license.
                    load();
                });
                return;
            }
            pagarNaWeb();
        });
    }

    /** Pagamento concluído no navegador, por um link obtido da API. */
    private void pagarNaWeb() {
        // The link is only requested from the positive button; Cancel just closes the dialog.
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
                .setTitle("Pagamento")
                .setMessage("O pagamento (Pix, boleto ou cartão) é concluído na página segura "
                        + "do NOVA ERP, no navegador. Escolha o mesmo plano e período lá. Ao voltar "
                        + "para o app, sua licença é atualizada automaticamente.")
                .setPositiveButton("Abrir página de pagamento", (x, y) -> {
                    JsonObject b = new JsonObject();
                    // The request carries "/licencas/" as next, and the "url" field of the
                    // response is opened through Files.openUrl.
                    b.addProperty("next", "/licencas/");
                    Api.post("auth/web-link/").body(b).go(this, d ->
                            br.com.norrivel.ui.base.Files.openUrl(requireActivity(), Json.str(d, "url")));
                })
                .setNegativeButton("Cancelar", null).show();
    }
}
