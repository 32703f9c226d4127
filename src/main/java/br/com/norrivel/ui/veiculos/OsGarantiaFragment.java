/*
 * Shows one warranty service order and drives its actions. load() makes sure the shared static
 * Veiculos.meta is fetched first, then fetches the order at base(). Every change is a POST to
 * base() + "acao/" carrying an "acao" field: add item, remove item, conclude, cancel or reopen.
 * The server's reply is the updated order, which mostrar() stores in o and renders again. Which
 * buttons appear depends on the status. ABERTA allows adding items, removing them, concluding and
 * cancelling. CONCLUIDA allows reopening. Any other status only shows that the order was
 * cancelled.
 */
package br.com.norrivel.ui.veiculos;

import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.Form;
import br.com.norrivel.ui.base.Opt;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * OS de garantia de um veiculo: itens internos (so custo) e itens de
 * terceiro (com conta a pagar). Aberta, aceita itens, conclusao (vira
 * despesa de garantia) e cancelamento; concluida, da pra reabrir.
 */
public class OsGarantiaFragment extends BaseFragment {

    /**
     * Holds the latest order JSON. It is replaced by each successful load or action and read by
     * both title() and render().
     */
    private JsonObject o = new JsonObject();

    public static OsGarantiaFragment of(String id) {
        OsGarantiaFragment f = new OsGarantiaFragment();
        Bundle b = new Bundle(); b.putString("id", id); f.setArguments(b);
        return f;
    }

    /**
     * The trailing slash lets action calls append "acao/" directly. For id "7" this gives
     * "veiculos/os/7/acao/".
     */
    private String base() { return "veiculos/os/" + requireArguments().getString("id") + "/"; }

    @Override public String title() {
        return Json.has(o, "numero") ? "OS de garantia nº " + Json.str(o, "numero") : "OS de garantia";
    }

    @Override protected void load() {
        Runnable buscar = () -> Api.get(base()).err(this::loadFailed).go(this, this::mostrar);
        // When the meta cache is empty, the order fetch is chained inside the meta callback, so it
        // starts only after Veiculos.meta is set. A failure in either request goes to loadFailed.
        if (Veiculos.meta == null) Api.get("veiculos/meta/").err(this::loadFailed)
                .go(this, m -> { Veiculos.meta = m; buscar.run(); });
        else buscar.run();
    }

    /**
     * Serves both the first load and every action reply, since each reply is the full updated
     * order.
     */
    private void mostrar(JsonObject d) {
        o = d; render(); loaded();
        if (isResumed()) main().onFragmentShown(this);
    }

    /**
     * A null message skips the toast, as item removal does. The reply always replaces the order
     * and re-renders.
     */
    private void acao(JsonObject corpo, String ok) {
        Api.post(base() + "acao/").body(corpo).go(this, d -> {
            if (ok != null) toast(ok); mostrar(d);
        });
    }

    private void render() {
        Context c = requireContext();
        body.removeAllViews();
        String st = Json.str(o, "status");
        boolean aberta = "ABERTA".equals(st);
        JsonObject v = Json.obj(o, "veiculo");

        UI.Card head = UI.card(c);
        LinearLayout r = UI.hbox(c);
        r.addView(UI.text(c, Json.str(v, "nome"), UI.H2), UI.weight(1));
        // ABERTA uses warning colours and CONCLUIDA uses success colours. Every other status falls
        // to muted text on the background colour.
        int fg = aberta ? R.color.warning_dark : "CONCLUIDA".equals(st) ? R.color.success_dark : R.color.text_muted;
        int bg = aberta ? R.color.warning_light : "CONCLUIDA".equals(st) ? R.color.success_light : R.color.background;
        r.addView(UI.badge(c, Json.str(o, "status_nome"), fg, bg));
        head.add(r);
        head.add(UI.infoRow(c, "Cliente", Json.str(o, "cliente")));
        head.add(UI.infoRow(c, "Abertura", Fmt.date(Json.str(o, "abertura"))
                + (Json.str(o, "km").isEmpty() ? "" : " · " + Json.str(o, "km") + " km")));
        head.add(UI.infoRow(c, "Garantia", Json.str(o, "situacao_garantia")
                + (Json.str(o, "garantia_ate").isEmpty() ? "" : " (até " + Fmt.date(Json.str(o, "garantia_ate")) + ")")));
        if (!Json.str(o, "cobertura").isEmpty())
            head.add(UI.infoRow(c, "Cobertura", Json.str(o, "cobertura")));
        if (Json.bool(o, "cortesia"))
            head.add(UI.badge(c, "Cortesia (fora da garantia)", R.color.warning_dark, R.color.warning_light));
        head.add(UI.infoRow(c, "Relato do cliente", Json.str(o, "relato")));
        if (!Json.str(o, "diagnostico").isEmpty())
            head.add(UI.infoRow(c, "Diagnóstico / serviço", Json.str(o, "diagnostico")));
        if (!Json.str(o, "concluida_em").isEmpty())
            head.add(UI.infoRow(c, "Concluída em", Fmt.date(Json.str(o, "concluida_em"))));
        body.addView(head.view);

        // Itens
        UI.Card it = UI.card(c);
        it.add(UI.sectionTitle(c, "Itens"));
        List<JsonObject> itens = Json.list(o, "itens");
        if (itens.isEmpty()) it.add(UI.text(c, "Nenhum item ainda.", UI.SMALL));
        for (JsonObject i : itens) {
            LinearLayout l = UI.hbox(c);
            l.setPadding(0, UI.dp(c, 4), 0, UI.dp(c, 4));
            LinearLayout col = UI.vbox(c);
            col.addView(UI.text(c, Json.str(i, "descricao"), UI.BODY));
            boolean terceiro = "TERCEIRO".equals(Json.str(i, "tipo"));
            // A third-party item paid from a bank account reads like "Supplier · venc. <date> · já
            // paga (Bank)". Internal items show only a fixed label.
            String sub = terceiro
                    ? Json.str(i, "fornecedor") + " · venc. " + Fmt.date(Json.str(i, "vencimento"))
                      + (Json.bool(i, "paga") ? " · já paga (" + Json.str(i, "banco") + ")" : "")
                    : "Interno (só custo)";
            col.addView(UI.text(c, sub, UI.SMALL));
            l.addView(col, UI.weight(1));
            l.addView(UI.text(c, Fmt.money(Json.str(i, "valor")), UI.BODY));
            // Delete buttons exist only while the order is open. Each one sends the item's id with
            // acao "remover_item" after confirmation.
            if (aberta) {
                MaterialButton del = UI.flat(c, "", Icons.TRASH, R.color.danger_dark);
                del.setOnClickListener(x -> Dialogs.confirm(c, "Remover item", "Remover \"" + Json.str(i, "descricao") + "\"?",
                        "Remover", () -> acao(Json.of("acao", "remover_item", "item", Json.str(i, "id")), null)));
                l.addView(del);
            }
            it.add(l);
        }
        // A concluded order shows the server's "total" field; open and cancelled orders show
        // "total_itens".
        it.add(UI.infoRow(c, "Total", Fmt.money(Json.str(o, "CONCLUIDA".equals(st) ? "total" : "total_itens"))));
        body.addView(it.view);

        // Ações
        UI.Card ac = UI.card(c);
        if (aberta) {
            MaterialButton add = UI.button(c, "Adicionar item", Icons.PLUS);
            add.setOnClickListener(x -> novoItem());
            ac.add(add);
            ac.add(UI.space(c, 8));
            MaterialButton concluir = UI.button(c, "Concluir OS", Icons.CHECK);
            concluir.setOnClickListener(x -> concluir());
            ac.add(concluir);
            ac.add(UI.space(c, 8));
            MaterialButton cancelar = UI.flat(c, "Cancelar OS", Icons.X, R.color.danger_dark);
            cancelar.setOnClickListener(x -> Dialogs.confirm(c, "Cancelar OS", "Cancelar esta OS de garantia?",
                    "Cancelar OS", () -> acao(Json.of("acao", "cancelar"), "OS cancelada.")));
            ac.add(cancelar);
        } else if ("CONCLUIDA".equals(st)) {
            ac.add(UI.text(c, "Concluída: os itens viraram despesa de garantia do veículo"
                    + " (e contas a pagar dos de terceiro).", UI.SMALL));
            MaterialButton reabrir = UI.button(c, "Reabrir OS", Icons.ARROW_BACK_UP);
            reabrir.setOnClickListener(x -> Dialogs.confirm(c, "Reabrir OS",
                    "As despesas e as contas a pagar desta OS serão excluídas"
                    + " (só é possível se nenhuma foi paga).",
                    "Reabrir", () -> acao(Json.of("acao", "reabrir"), "OS reaberta.")));
            ac.add(UI.space(c, 8));
            ac.add(reabrir);
        } else {
            ac.add(UI.text(c, "OS cancelada.", UI.SMALL));
        }
        body.addView(ac.view);
    }

    /** Adicionar item: o de terceiro pede fornecedor, vencimento e, se ja
     *  foi paga, a conta bancaria. */
    private void novoItem() {
        // Builds the add-item form, defaulting the type to TERCEIRO and the due date to today.
        Form f = new Form(requireActivity());
        f.select("goi_tipo", "Tipo", Opt.choices(o, "tipos")).required();
        f.text("goi_descricao", "Descrição (peça ou serviço)").required();
        f.decimal("goi_valor", "Valor (R$)").required();
        Form.Field forn = f.select("goi_fornecedor", "Fornecedor / oficina", Veiculos.opcoes("contatos"));
        Form.Field venc = f.date("goi_vencimento", "Vencimento");
        Form.Field paga = f.toggle("goi_paga", "Já paga", "1", "");
        Form.Field banco = f.select("goi_banco", "Conta bancária", Veiculos.opcoes("contas"));
        f.set("goi_tipo", "TERCEIRO");
        f.set("goi_vencimento", Fmt.today());
        // Supplier, due date and paid toggle appear only for TERCEIRO items. The bank field also
        // requires the paid toggle to be on.
        Runnable mostrarCampos = () -> {
            boolean terc = "TERCEIRO".equals(f.value("goi_tipo"));
            forn.visible(terc); venc.visible(terc); paga.visible(terc);
            banco.visible(terc && paga.checked());
        };
        f.field("goi_tipo").onChange(x -> mostrarCampos.run());
        paga.onChange(x -> mostrarCampos.run());
        // Runs once after the defaults are set, so the initial visibility matches the preselected
        // TERCEIRO type. After that, changes to the type or the paid toggle re-run it.
        mostrarCampos.run();
        Dialogs.form(requireActivity(), "Adicionar item", f, "Adicionar", (vals, dialog) -> {
            // The form values go out as the request body, with acao "item" added. The dialog is
            // dismissed only inside the success callback, and the reply then re-renders the order.
            vals.addProperty("acao", "item");
            Api.post(base() + "acao/").body(vals).go(this, d -> { dialog.dismiss(); mostrar(d); });
        });
    }

    /** Concluir: informa diagnostico e data; o total vira despesa de garantia. */
    private void concluir() {
        // Asks for an optional diagnosis and a required completion date, defaulting to today.
        Form f = new Form(requireActivity());
        f.multiline("diagnostico", "Diagnóstico / serviço feito");
        f.date("data", "Data da conclusão").required();
        f.set("data", Fmt.today());
        Dialogs.form(requireActivity(), "Concluir OS", f, "Concluir", (vals, dialog) -> {
            vals.addProperty("acao", "concluir");
            Api.post(base() + "acao/").body(vals).go(this, d -> {
                dialog.dismiss();
                // The toast reports the "total" from the reply, which is the amount the server
                // recorded as warranty expense.
                toast("OS concluída: " + Fmt.money(Json.str(d, "total")) + " em despesa de garantia.");
                mostrar(d);
            });
        });
    }
}
