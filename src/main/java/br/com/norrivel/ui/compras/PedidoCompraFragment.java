/*
 * Shows one purchase order, fetched by id, and rebuilds the whole screen from the returned JSON in
 * build. The order status decides which cards appear. Open orders get the WhatsApp, receive,
 * complete-without-entry and cancel actions. Orders received with stock entry get a label-printing
 * shortcut. Each action posts to a sub-path of the same order URL. Receive, complete-without-entry
 * and cancel responses carry the updated order under "pedido" and are redrawn with build directly,
 * while a WhatsApp send calls load again to refetch. Action buttons are disabled while their
 * request runs and are re-enabled only on error.
 */
package br.com.norrivel.ui.compras;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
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
import br.com.norrivel.ui.estoque.EtiquetasFragment;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Set;

/**
 * Um pedido de compra: dados, mensagem de WhatsApp e recebimento.
 * Receber entra no estoque item a item;
 * “sem entrada” só conclui o pedido, para mercadoria já lançada pela NF‑e.
 */
public class PedidoCompraFragment extends BaseFragment {

    /**
     * The id travels in the arguments bundle under "id"; id() reads it back through
     * requireArguments, which throws if the fragment was created without arguments.
     */
    public static PedidoCompraFragment of(String id) {
        PedidoCompraFragment f = new PedidoCompraFragment();
        Bundle b = new Bundle();
        b.putString("id", id);
        f.setArguments(b);
        return f;
    }

    private String id() {
        return requireArguments().getString("id");
    }

    @Override
    public String title() {
        return "Pedido de compra";
    }

    @Override
    public Set<String> syncEntities() {
        return SyncManager.set("purchase_order");
    }

    @Override
    protected void load() {
        // Success goes to build with the order object; failure goes to loadFailed.
        Api.get("estoque/compras/pedidos/" + id() + "/")
                .err(this::loadFailed)
                .go(this, this::build);
    }

    /**
     * Called from load and again after each action response, so it clears body first; without
     * removeAllViews every call would append a second copy of all cards.
     */
    private void build(JsonObject p) {
        loaded();
        Context c = requireContext();
        body.removeAllViews();
        String st = Json.str(p, "po_status");
        // Needs an exact "ABERTO" match, and it gates both the WhatsApp button and the actions
        // card.
        boolean aberto = "ABERTO".equals(st);
        JsonObject forn = Json.obj(p, "fornecedor");

        UI.Card cab = UI.card(c);
        LinearLayout t = UI.hbox(c);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.addView(UI.text(c, "Pedido nº " + Json.str(p, "po_number"), UI.H2),
                UI.weight(1));
        // Any status other than RECEBIDO or CANCELADO, including an empty one, gets the "Aberto"
        // badge, even though the actions below still require aberto.
        t.addView(("RECEBIDO".equals(st)) ? UI.badge(c, "Recebido", R.color.success_dark, R.color.success_light)
                : ("CANCELADO".equals(st)) ? UI.badge(c, "Cancelado", R.color.danger_dark, R.color.danger_light)
                : UI.badge(c, "Aberto", R.color.primary, R.color.primary_light));
        cab.add(t);
        cab.add(UI.text(c, Json.str(forn, "nome") + " · criado em "
                + Fmt.date(Json.str(p, "po_created_at")) + " por "
                + Json.str(Json.obj(p, "created_by"), "nome"), UI.SMALL));
        cab.add(UI.space(c, 6));
        // The contact row is added only when the supplier has a non-empty whatsapp value.
        if (!Json.str(forn, "whatsapp").isEmpty()) {
            cab.add(UI.infoRow(c, "Contato", Json.str(forn, "whatsapp")));
        }
        cab.add(UI.infoRow(c, "Previsão de entrega",
                Json.has(p, "po_expected_date") ? Fmt.date(Json.str(p, "po_expected_date")) : "—"));
        // The same po_sent_at field also picks the WhatsApp button label further down ("Enviar de
        // novo" once it is set).
        cab.add(UI.infoRow(c, "Enviado pelo WhatsApp",
                Json.has(p, "po_sent_at") ? Fmt.dateTime(Json.str(p, "po_sent_at")) : "ainda não"));
        if (Json.has(p, "po_notes")) {
            cab.add(UI.infoRow(c, "Observações", Json.str(p, "po_notes")));
        }
        cab.add(UI.infoRow(c, "Total estimado", Fmt.money(Json.str(p, "po_total"))));
        // The NF suffix appears only when an invoice number exists, and the closing sentence
        // depends on po_received_without_entry.
        if ("RECEBIDO".equals(st)) {
            TextView aviso = UI.text(c,
                    "Recebido em " + Fmt.dateTime(Json.str(p, "po_received_at"))
                            + " por " + Json.str(Json.obj(p, "received_by"), "nome")
                            + (Json.has(p, "po_invoice_number")
                            ? " · NF " + Json.str(p, "po_invoice_number") : "")
                            + (Json.bool(p, "po_received_without_entry")
                            ? ". Concluído sem entrada no estoque." : ". Entrada no estoque registrada."),
                    UI.SMALL);
            aviso.setTextColor(UI.color(c, R.color.success_dark));
            aviso.setPadding(0, UI.dp(c, 8), 0, 0);
            cab.add(aviso);
        } else if ("CANCELADO".equals(st)) {
            TextView aviso = UI.text(c,
                    "Cancelado em " + Fmt.dateTime(Json.str(p, "po_cancelled_at"))
                            + " por " + Json.str(Json.obj(p, "cancelled_by"), "nome") + ".",
                    UI.SMALL);
            aviso.setTextColor(UI.color(c, R.color.danger_dark));
            aviso.setPadding(0, UI.dp(c, 8), 0, 0);
            cab.add(aviso);
        }
        if (aberto) {
            cab.add(UI.space(c, 10));
            MaterialButton wa = UI.tinted(c,
                    Json.has(p, "po_sent_at") ? "Enviar de novo pelo WhatsApp" : "Enviar pelo WhatsApp",
                    Icons.BRAND_WHATSAPP, android.R.color.white, R.color.success_dark);
            wa.setOnClickListener(v -> whatsapp());
            cab.add(wa);
        }
        body.addView(cab.view);

        List<JsonObject> itens = Json.list(p, "itens");
        // True only for orders received with stock entry; an order completed without entry shows
        // no received quantities and no label card.
        boolean comRecebido = "RECEBIDO".equals(st) && !Json.bool(p, "po_received_without_entry");
        UI.Card ci = UI.card(c);
        ci.add(UI.sectionTitle(c, "Itens"));
        for (JsonObject i : itens) {
            LinearLayout row = UI.hbox(c);
            row.setPadding(0, UI.dp(c, 6), 0, UI.dp(c, 6));
            LinearLayout col = UI.vbox(c);
            col.addView(UI.ellipsize(UI.text(c, Json.str(i, "product_name"), UI.H3), 2));
            String un = Json.str(i, "unidade");
            String sub = "Pedido " + Fmt.number(Json.str(i, "quantidade")) + " " + un
                    + " × " + Fmt.money(Json.str(i, "custo"));
            if (comRecebido) {
                sub += "\nRecebido " + Fmt.number(Json.str(i, "quantidade_recebida")) + " " + un
                        + " × " + Fmt.money(Json.str(i, "custo_recebido"));
            }
            col.addView(UI.text(c, sub, UI.SMALL));
            row.addView(col, UI.weight(1));
            ci.add(row);
        }
        body.addView(ci.view);

        if (comRecebido) {
            // Etiquetas dos itens recebidos: pré-preenche a Impressão de etiquetas.
            UI.Card et = UI.card(c);
            et.add(UI.text(c, "Imprima as etiquetas com código de barras dos itens "
                    + "recebidos (a quantidade já vem preenchida).", UI.SMALL));
            et.add(UI.space(c, 8));
            MaterialButton b = UI.button(c, "Imprimir etiquetas", Icons.BARCODE);
            b.setOnClickListener(v -> {
                // Builds a list of {id, q} pairs, one per received product, and hands it to the
                // label printing screen.
                JsonArray preset = new JsonArray();
                for (JsonObject i : itens) {
                    BigDecimal q = Fmt.parse(Json.str(i, "quantidade_recebida"));
                    // Items whose received quantity is zero or negative get no label entry.
                    if (q.signum() <= 0) {
                        continue;
                    }
                    // Unidades fracionadas (peso, volume, comprimento) levam uma etiqueta;
                    // as demais, uma por unidade arredondada para cima, até 500.
                    String un = Json.str(i, "unidade");
                    // Worked examples: 0.75 in KG gives 1 label; 2.3 in any unit outside the five
                    // listed rounds up to 3; 1200 is capped at 500.
                    int n = ("KG".equals(un) || "G".equals(un) || "L".equals(un)
                            || "ML".equals(un) || "M".equals(un)) ? 1
                            : Math.min(500, q.setScale(0, RoundingMode.CEILING).intValue());
                    preset.add(Json.of("id", Json.str(i, "product_id"), "q", n));
                }
                open(EtiquetasFragment.com(preset));
            });
            et.add(b);
            body.addView(et.view);
        }

        if (aberto) {
            UI.Card acoes = UI.card(c);
            acoes.add(UI.sectionTitle(c, "Receber a mercadoria"));
            acoes.add(UI.text(c, "Confira as quantidades e os custos que chegaram: "
                    + "cada item entra no estoque (motivo Compra, com este fornecedor)"
                    + " e o pedido é concluído.", UI.SMALL));
            acoes.add(UI.space(c, 8));
            MaterialButton receber = UI.button(c, "Receber e dar entrada", Icons.PACKAGE);
            // Passes the item list captured by this build, so the form always matches the items
            // currently shown.
            receber.setOnClickListener(v -> receber(itens, receber));
            acoes.add(receber);

            MaterialButton sem = UI.flat(c, "Concluir sem dar entrada", Icons.CHECK, R.color.primary);
            sem.setOnClickListener(v -> Dialogs.confirm(c, "Concluir sem dar entrada",
                    "Use quando a mercadoria já entrou no estoque por fora do pedido "
                            + "(por exemplo, pela importação da NF-e). O pedido é marcado "
                            + "como recebido e o estoque não muda.",
                    "Concluir", () -> {
                        // This body carries only the flag, with no items or invoice number, and
                        // goes to the same receive endpoint as the full form.
                        JsonObject b = Json.of("sem_entrada", "true");
                        enviarRecebimento(b, sem);
                    }));
            acoes.add(sem);
            MaterialButton canc = UI.flat(c, "Cancelar pedido", Icons.CIRCLE_X, R.color.danger_dark);
            canc.setOnClickListener(v -> Dialogs.confirm(c, "Cancelar pedido",
                    "Cancelar o pedido nº " + Json.str(p, "po_number") + "? Os itens "
                            + "voltam para a sugestão de compra. Avise o fornecedor, "
                            + "se o pedido já foi enviado.",
                    "Sim, cancelar", () -> {
                        // Disabled before posting and re-enabled only on error, because success
                        // replaces every view through build.
                        canc.setEnabled(false);
                        Api.post("estoque/compras/pedidos/" + id() + "/cancelar/")
                                .err(e -> {
                                    canc.setEnabled(true);
                                    // requireContext throws once the fragment is detached, so the
                                    // alert is shown only while it is still added.
                                    if (isAdded()) {
                                        Dialogs.alert(requireContext(),
                                                "Não foi possível cancelar", e.detail);
                                    }
                                }).silent().go(this, d -> {
                            toast(Json.str(d, "message"));
                            // The response already holds the updated order, so the screen is
                            // redrawn without another GET.
                            build(Json.obj(d, "pedido"));
                        });
                    }));
            acoes.add(canc);
            body.addView(acoes.view);
        }
    }

    /**
     * The server returns both the link ("url") and the message text ("mensagem"); the link is
     * opened with ACTION_VIEW.
     */
    private void whatsapp() {
        Api.post("estoque/compras/pedidos/" + id() + "/whatsapp/")
                .err(e -> {
                    if (isAdded()) {
                        Dialogs.alert(requireContext(), "WhatsApp", e.detail);
                    }
                })
                .silent().go(this, d -> {
            Context c = requireContext();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(Json.str(d, "url"))));
            } catch (ActivityNotFoundException nao) {
                // Sem WhatsApp instalado: copia a mensagem para a área de transferência.
                ClipboardManager cm = (ClipboardManager)
                        c.getSystemService(Context.CLIPBOARD_SERVICE);
                // getSystemService can return null, in which case nothing is copied, but the alert
                // is still shown.
                if (cm != null) {
                    cm.setPrimaryClip(ClipData.newPlainText(
                            "Pedido", Json.str(d, "mensagem")));
                }
                Dialogs.alert(c, "WhatsApp não encontrado", "A mensagem do pedido foi "
                        + "copiada. Cole no aplicativo que preferir.");
            }
            // Runs after both the launch and the clipboard path, so the sent-at row and the button
            // label reflect the server's new state.
            load(); // o aviso “ainda não enviado” some
        });
    }

    /**
     * Form keys are "q_" or "c_" followed by the item id, which lets the submit callback read each
     * item's values back from the same list.
     */
    private void receber(List<JsonObject> itens, MaterialButton botao) {
        Form f = new Form(requireActivity());
        for (JsonObject i : itens) {
            String iid = Json.str(i, "id");
            f.section(Json.str(i, "product_name"));
            f.decimal("q_" + iid, "Quantidade recebida (" + Json.str(i, "unidade") + ")")
                    .required()
                    .helper("Pedido: " + Fmt.number(Json.str(i, "quantidade")) + " · 0 se não veio");
            f.decimal("c_" + iid, "Custo unitário (R$)").required();
            // The ordered quantity is prefilled without trailing zeros: "10.000" becomes 1E+1
            // after stripTrailingZeros, and toPlainString turns that into "10".
            f.set("q_" + iid, Fmt.parse(Json.str(i, "quantidade")).stripTrailingZeros().toPlainString());
            f.set("c_" + iid, Json.str(i, "custo"));
        }
        f.section("Nota fiscal");
        f.text("numero_nf", "Nº da NF (opcional)");
        // The submit callback sends one {id, quantidade, custo} entry per item, in list order,
        // plus the NF number.
        Dialogs.form(requireActivity(), "Receber a mercadoria", f, "Dar entrada", (v, dlg) -> {
            JsonArray arr = new JsonArray();
            for (JsonObject i : itens) {
                String iid = Json.str(i, "id");
                arr.add(Json.of("id", iid,
                        "quantidade", Json.str(v, "q_" + iid),
                        "custo", Json.str(v, "c_" + iid)));
            }
            JsonObject b = Json.of("numero_nf", Json.str(v, "numero_nf"));
            b.add("itens", arr);
            // The form closes before the request, so after an error alert the values have to be
            // entered again.
            dlg.dismiss();
            enviarRecebimento(b, botao);
        });
    }

    /**
     * Shared by the full receive and by complete-without-entry; the button passed in is the one
     * locked during the request.
     */
    private void enviarRecebimento(JsonObject b, MaterialButton botao) {
        botao.setEnabled(false);
        Api.post("estoque/compras/pedidos/" + id() + "/receber/")
                .body(b)
                .err(e -> {
                    botao.setEnabled(true);
                    if (isAdded()) {
                        Dialogs.alert(requireContext(), "Não foi possível receber", e.detail);
                    }
                })
                .silent().go(this, d -> {
            toast(Json.str(d, "message"));
            build(Json.obj(d, "pedido"));
        });
    }
}
