/*
 * Fetches a purchase suggestion from the server and shows it as one card per supplier, with
 * summary counts for the chosen analysis window on top. Tapping a period chip stores the new
 * window and reloads, and render rebuilds the whole screen from the response. Each item's
 * JsonObject from the response holds the screen state: "marcado" and "qtd" are written into it,
 * and every row of a card shares one redraw action that rebuilds the rows and the marked total.
 * Creating an order keeps only marked items with positive quantity, asks for a supplier when the
 * group has none, posts the order and opens the created one.
 */
package br.com.norrivel.ui.compras;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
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
import br.com.norrivel.ui.base.Opt;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Sugestão de compra agrupada por fornecedor. O usuário marca e ajusta os
 * produtos e cria os pedidos a partir dos itens marcados.
 */
public class SugestaoCompraFragment extends BaseFragment {

    /**
     * Zero means no window is known yet, as before the first response. After each load it holds
     * the value the server reports, or 90 when the response has none.
     */
    private int periodo = 0;
    /**
     * Supplier options, replaced on every render and offered in criarPedido only for groups that
     * have no supplier.
     */
    private List<Opt> fornecedores = new ArrayList<>();

    @Override public String title() { return "Sugestão de compra"; }
    @Override public boolean isRoot() { return true; }
    @Override public Set<String> syncEntities() {
        return SyncManager.set("product", "stock_movement", "purchase_order");
    }

    @Override public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        action(Icons.CLIPBOARD_LIST, "Pedidos de compra", () -> open(new PedidosCompraFragment()));
    }

    /**
     * Before the first response periodo is 0, so null is given for the "periodo" parameter instead
     * of a number.
     */
    @Override protected void load() {
        Api.get("estoque/compras/sugestao/").q("periodo", periodo > 0 ? periodo : null)
                .err(this::loadFailed).go(this, this::render);
    }

    private void render(JsonObject d) {
        // loaded() is called before anything else in render.
        loaded();
        Context c = requireContext();
        // The whole body is rebuilt, so a reload makes new item objects and drops any marks or
        // quantities edited on the old ones.
        body.removeAllViews();
        periodo = Json.integer(d, "periodo", 90);
        fornecedores = Opt.from(Json.list(d, "fornecedores"), "id", "nome");
        JsonObject r = Json.obj(d, "resumo");

        // Janela de análise ---------------------------------------------------
        UI.Card topo = UI.card(c);
        topo.add(UI.text(c,
                "Consumo médio dos últimos " + periodo + " dias (vendas, perdas e avarias), "
                        + "prazo de entrega e estoque mínimo de cada produto.", UI.SMALL));
        ChipGroup chips = new ChipGroup(c);
        chips.setSingleSelection(true);
        // If the response has no "periodos" array, no chips are shown.
        JsonArray periodos = d.has("periodos") ? d.getAsJsonArray("periodos") : new JsonArray();
        for (int i = 0; i < periodos.size(); i++) {
            int p = periodos.get(i).getAsInt();
            Chip ch = UI.chip(c, p + " dias", true);
            // Only the chip matching the period reported by the server starts checked, and the
            // group allows one selection at a time.
            ch.setChecked(p == periodo);
            // The chip sets the new window locally, and the next render overwrites it with the
            // value in the response.
            ch.setOnClickListener(v -> { periodo = p; load(); });
            chips.addView(ch);
        }
        topo.add(UI.chipScroller(c, chips));

        topo.add(UI.infoRow(c, "Acabou", Json.integer(r, "acabou", 0) + " produto(s)"));
        topo.add(UI.infoRow(c, "Urgente (acaba antes de chegar)", Json.integer(r, "urgente", 0) + " produto(s)"));
        topo.add(UI.infoRow(c, "Hora de comprar", Json.integer(r, "comprar", 0) + " produto(s)"));
        topo.add(UI.infoRow(c, "Valor estimado", Fmt.money(Json.str(r, "valor"))));
        body.addView(topo.view);

        List<JsonObject> grupos = Json.list(d, "grupos");
        // The summary card stays visible even when no group is returned.
        if (grupos.isEmpty()) {
            body.addView(UI.empty(c, Icons.CIRCLE_CHECK,
                    "Nenhum produto precisa de compra agora. O estoque cobre o prazo de entrega, "
                            + "considerando o consumo médio e os pedidos em aberto."));
            return;
        }
        for (JsonObject g : grupos) body.addView(grupo(c, g));
    }

    /** Pedido sugerido para um fornecedor. */
    private View grupo(Context c, JsonObject g) {
        UI.Card card = UI.card(c);
        JsonObject f = Json.obj(g, "fornecedor");
        // A group counts as having no supplier when the object is missing or has no "id". Its
        // order is then sent with a null id, and the supplier is picked in the order dialog.
        boolean semFornecedor = f == null || !Json.has(f, "id");
        card.add(UI.text(c, semFornecedor
                ? "Sem fornecedor definido" : Json.str(f, "nome"), UI.H2));
        if (semFornecedor)
            card.add(UI.text(c, "Produtos sem compra registrada com fornecedor. Você escolhe o "
                    + "fornecedor ao criar o pedido.", UI.SMALL));
        else if (!Json.str(f, "whatsapp").isEmpty())
            card.add(UI.text(c, "WhatsApp: " + Json.str(f, "whatsapp"), UI.SMALL));
        else card.add(UI.text(c, "Sem WhatsApp no cadastro do fornecedor", UI.SMALL));

        List<JsonObject> itens = Json.list(g, "itens");
        LinearLayout lista = UI.vbox(c);
        TextView total = UI.text(c, "", UI.H3);
        // A one-element array lets the lambda reference itself, so each row it builds can redraw
        // the whole group after a toggle or edit.
        Runnable[] redesenhar = new Runnable[1];
        redesenhar[0] = () -> {
            lista.removeAllViews();
            // Only marked items count toward the total. For example, qtd 3 at custo 2.50 adds
            // 7.50, while an unmarked item adds nothing.
            BigDecimal soma = BigDecimal.ZERO;
            for (JsonObject it : itens) {
                lista.addView(itemRow(c, it, redesenhar[0]));
                if (Json.bool(it, "marcado"))
                    soma = soma.add(Fmt.parse(Json.str(it, "qtd"))
                            .multiply(Fmt.parse(Json.str(it, "custo"))));
            }
            total.setText("Total marcado: " + Fmt.money(soma));
        };
        // Marks and quantities must be set before the first draw, because the rows and the total
        // read "marcado" and "qtd". A suggestion of "120.00" becomes "120": stripTrailingZeros
        // gives 1.2E+2, and toPlainString writes it without the exponent.
        for (JsonObject it : itens) {
            it.addProperty("marcado", Json.bool(it, "precisa"));
            it.addProperty("qtd", Fmt.parse(Json.str(it, "sugerido")).stripTrailingZeros().toPlainString());
        }
        redesenhar[0].run();
        card.add(lista);
        card.add(UI.divider(c));
        card.add(total);
        card.add(UI.space(c, 8));
        MaterialButton criar = UI.button(c, "Criar pedido", Icons.CLIPBOARD_LIST);
        criar.setOnClickListener(v -> criarPedido(semFornecedor ? null : Json.str(f, "id"),
                itens, criar));
        card.add(criar);
        return card.view;
    }

    private View itemRow(Context c, JsonObject it, Runnable redesenhar) {
        // Read once when the row is built. Any change rebuilds the row through redesenhar, so the
        // icon and colours stay in step with the data.
        boolean marcado = Json.bool(it, "marcado");
        LinearLayout row = UI.hbox(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, UI.dp(c, 8), 0, UI.dp(c, 8));

        TextView box = UI.icon(c, marcado ? Icons.SQUARE_CHECK : Icons.SQUARE, 24,
                UI.color(c, marcado ? R.color.primary : R.color.text_muted));
        box.setPadding(0, 0, UI.dp(c, 12), 0);
        // Flips the flag on the shared item object, then redraws the whole group so the total
        // follows the change.
        box.setOnClickListener(v -> { it.addProperty("marcado", !Json.bool(it, "marcado")); redesenhar.run(); });
        row.addView(box);

        LinearLayout col = UI.vbox(c);
        col.addView(UI.ellipsize(UI.text(c, Json.str(it, "nome"), UI.H3), 2));
        String sit = Json.str(it, "situacao");
        // A missing "dias_estoque" shows "sem consumo" and 0 shows "já acabou". For 1 the text is
        // "acaba em 1 dia", and for 5 it is "acaba em 5 dias".
        Integer dias = Json.has(it, "dias_estoque") ? Json.integer(it, "dias_estoque", 0) : null;
        String quando = dias == null ? "sem consumo"
                : dias == 0 ? "já acabou"
                : "acaba em " + dias + " dia" + (dias == 1 ? "" : "s");
        String un = Json.str(it, "unidade");
        TextView sub = UI.text(c, "Estoque " + Fmt.number(Json.str(it, "estoque")) + " " + un
                + " · " + quando
                + (Fmt.parse(Json.str(it, "ja_pedido")).signum() > 0
                ? " · já pedido " + Fmt.number(Json.str(it, "ja_pedido")) : ""), UI.SMALL);
        if ("ACABOU".equals(sit)) sub.setTextColor(UI.color(c, R.color.danger_dark));
        else if ("URGENTE".equals(sit)) sub.setTextColor(UI.color(c, R.color.warning_dark));
        col.addView(sub);
        LinearLayout badges = UI.hbox(c);
        badges.setPadding(0, UI.dp(c, 4), 0, 0);
        // Any situation other than ACABOU, URGENTE or COMPRAR, including an empty one, gets the
        // "Em dia" badge.
        badges.addView("ACABOU".equals(sit)
                ? UI.badge(c, "Acabou", R.color.danger_dark, R.color.danger_light)
                : "URGENTE".equals(sit)
                ? UI.badge(c, "Urgente", R.color.warning_dark, R.color.warning_light)
                : "COMPRAR".equals(sit)
                ? UI.badge(c, "Comprar", R.color.primary, R.color.primary_light)
                : UI.badge(c, "Em dia", R.color.success_dark, R.color.success_light));
        col.addView(badges);
        row.addView(col, UI.weight(1f));

        LinearLayout dir = UI.vbox(c);
        dir.setGravity(Gravity.END);
        TextView q = UI.text(c, Fmt.number(Json.str(it, "qtd")) + " " + un, UI.H3);
        // Unmarked items show their quantity in the muted colour.
        if (!marcado) q.setTextColor(UI.color(c, R.color.text_muted));
        dir.addView(q);
        dir.addView(UI.text(c, "× " + Fmt.money(Json.str(it, "custo")), UI.SMALL));
        row.addView(dir);
        // Tapping the text or the quantity opens the editor, while the checkbox only toggles.
        col.setOnClickListener(v -> editar(it, redesenhar));
        dir.setOnClickListener(v -> editar(it, redesenhar));
        return row;
    }

    /** Ajusta quantidade (e custo) antes de entrar no pedido. */
    private void editar(JsonObject it, Runnable redesenhar) {
        Form f = new Form(requireActivity());
        f.decimal("qtd", "Quantidade a comprar (" + Json.str(it, "unidade") + ")").required()
                .helper("Sugerido: " + Fmt.number(Json.str(it, "sugerido"))
                        + " · consumo " + Fmt.number(Json.str(it, "consumo_dia")) + "/dia"
                        + " · entrega " + Json.str(it, "prazo") + " dias");
        f.decimal("custo", "Custo unitário estimado (R$)");
        f.set("qtd", Json.str(it, "qtd"));
        f.set("custo", Json.str(it, "custo"));
        Dialogs.form(requireActivity(), Json.str(it, "nome"), f, "Salvar", (v, dlg) -> {
            BigDecimal q = Fmt.parse(Json.str(v, "qtd"));
            // A negative quantity shows an error on the field and returns, which leaves the dialog
            // open.
            if (q.signum() < 0) { f.field("qtd").error("Não pode ser negativa"); return; }
            it.addProperty("qtd", q.toPlainString());
            // If the cost field is blank, the previous cost is kept.
            if (!Json.str(v, "custo").isEmpty())
                it.addProperty("custo", Fmt.parse(Json.str(v, "custo")).toPlainString());
            // Saving 0 unmarks the item and any positive amount marks it, so an edit both sets the
            // quantity and decides whether the item enters the total and the order.
            it.addProperty("marcado", q.signum() > 0);
            dlg.dismiss();
            redesenhar.run();
        });
    }

    /** Confirma e envia o pedido ao servidor. */
    private void criarPedido(String fornecedorId, List<JsonObject> itens, MaterialButton botao) {
        // Items marked but with quantity 0 are left out. This can happen when "precisa" is true
        // and "sugerido" parses to zero. The item list is fixed here, before the dialog opens.
        JsonArray lista = new JsonArray();
        for (JsonObject it : itens) {
            if (Json.bool(it, "marcado") && Fmt.parse(Json.str(it, "qtd")).signum() > 0)
                lista.add(Json.of("product_id", Json.str(it, "product_id"),
                        "quantidade", Json.str(it, "qtd"),
                        "custo", Json.str(it, "custo")));
        }
        // If nothing qualifies, only an alert is shown and no request is made.
        if (lista.size() == 0) {
            Dialogs.alert(requireContext(), "Criar pedido",
                    "Marque ao menos um produto com quantidade maior que zero.");
            return;
        }
        // Quando falta fornecedor, pergunta aqui antes de enviar.
        Form f = new Form(requireActivity());
        // The supplier selector appears only for groups without a supplier, and there it is
        // required.
        if (fornecedorId == null) f.select("fornecedor_id", "Fornecedor", fornecedores).required();
        f.text("observacoes", "Observações para o fornecedor (opcional)");
        Dialogs.form(requireActivity(), "Pedido com " + lista.size() + " produto(s)", f,
                "Criar pedido", (v, dlg) -> {
                    JsonObject body = Json.of(
                            "fornecedor_id", fornecedorId != null ? fornecedorId
                                    : Json.str(v, "fornecedor_id"),
                            "observacoes", Json.str(v, "observacoes"));
                    body.add("itens", lista);
                    // The confirm button is disabled while the request is in flight to prevent
                    // duplicate orders, and the error handler enables it again so the user can
                    // retry.
                    View ok = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                    ok.setEnabled(false);
                    Api.post("estoque/compras/pedidos/").body(body).err(e -> ok.setEnabled(true))
                            .go(this, d -> {
                                dlg.dismiss();
                                toast(Json.str(d, "message"));
                                open(PedidoCompraFragment.of(
                                        Json.str(Json.obj(d, "pedido"), "id")));
                            });
                });
    }
}
