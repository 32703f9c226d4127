/*
 * Builds the form for recording a stock movement, either an entrada (inbound) or a saída
 * (outbound) as set by the boolean argument from of(), and also renders a single movement row for
 * lists elsewhere. load() chains the requests: metadata, then up to 200 products, and for an
 * entrada also up to 200 people, before build() assembles the form from them. The product list is
 * kept in a field so the selector's change handler can show that product's stock and average cost.
 * salvar() posts the form values to the entrada or saída endpoint and can resend them with a
 * forcar flag when stock is insufficient.
 */
package br.com.norrivel.ui.estoque;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.core.Meta;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.Form;
import br.com.norrivel.ui.base.Opt;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Formulário de lançamento — modo "entrada" ou "saída" via argumento. */
public class MovimentoFragment extends BaseFragment {

    /**
     * Holds the products from the last load and is read by build() and the selector's change
     * handler. It is cleared before being refilled, so a repeated load does not duplicate entries.
     */
    private final List<JsonObject> produtos = new ArrayList<>();
    private Form form;
    private TextView estoqueInfo;
    private MaterialButton salvar;

    /**
     * Only the product id is stored, and build() preselects it in the product selector. A null
     * product leaves product_id absent, so nothing is preselected.
     */
    public static MovimentoFragment of(boolean entrada, JsonObject produto) {
        MovimentoFragment f = new MovimentoFragment();
        Bundle a = new Bundle();
        a.putBoolean("entrada", entrada);
        if (produto != null) a.putString("product_id", Json.str(produto, "id"));
        f.setArguments(a);
        return f;
    }

    /**
     * Read from the arguments on every call, which of() always sets; requireArguments() throws if
     * the fragment is created any other way.
     */
    private boolean entrada() { return requireArguments().getBoolean("entrada"); }

    @Override public String title() { return entrada() ? "Registrar entrada" : "Registrar saída"; }

    @Override
    protected void load() {
        // Pull-to-refresh is off because a reload would run build() again, which clears body and
        // creates a new Form, dropping anything the user typed.
        swipe.setEnabled(false);
        // Metadata comes first, then products, then people for an entrada only, so build() runs
        // once with all data in place. A failure in either API step goes to loadFailed. Only the
        // first 200 products or people can appear in the selectors.
        Meta.get(this, meta -> Api.get("estoque/produtos/").q("page_size", 200)
                .err(this::loadFailed)
                .go(this, d -> {
                    produtos.clear();
                    produtos.addAll(Json.list(d, "results"));
                    if (entrada()) {
                        Api.get("pessoas/").q("page_size", 200).err(this::loadFailed)
                                .go(this, p -> build(meta, Json.list(p, "results")));
                    } else {
                        // A saída has no supplier field, so people are not fetched and an empty
                        // list is passed instead.
                        build(meta, new ArrayList<>());
                    }
                }));
    }

    private void build(JsonObject meta, List<JsonObject> pessoas) {
        loaded();
        Context c = requireContext();
        // Clearing body first keeps a repeated build from stacking a second form under the first.
        body.removeAllViews();
        form = new Form(requireActivity());

        List<Opt> prods = new ArrayList<>();
        // Each option's subtitle reads "Estoque: <stock> <unit>", followed by " · <barcode>" only
        // when the product has one.
        for (JsonObject p : produtos)
            prods.add(new Opt(Json.str(p, "id"), Json.str(p, "prod_name"))
                    .sub("Estoque: " + Fmt.number(Json.str(p, "prod_current_stock"))
                            + " " + Json.str(p, "prod_unit_of_measure")
                            + (Json.has(p, "prod_barcode") ? " · " + Json.str(p, "prod_barcode") : "")));
        Form.Field prod = form.select("product_fk", "Produto", prods).required();
        estoqueInfo = UI.text(c, "", UI.SMALL);
        estoqueInfo.setPadding(UI.dp(c, 4), 0, 0, UI.dp(c, 8));
        form.addView(estoqueInfo);
        // Finds the chosen id by a linear search of produtos. If no product matches, the previous
        // text stays.
        prod.onChange(v -> {
            for (JsonObject p : produtos)
                if (Json.str(p, "id").equals(v))
                    estoqueInfo.setText("Estoque atual: " + Fmt.number(Json.str(p, "prod_current_stock"))
                            + " " + Json.str(p, "prod_unit_of_measure")
                            + " · Custo médio " + Fmt.money(Json.str(p, "prod_cost_price")));
        });

        form.decimal("mov_quantity", "Quantidade").required();
        form.select("mov_reason", "Motivo",
                Opt.choices(meta, entrada() ? "motivos_entrada" : "motivos_saida")).required();
        // Unit cost, invoice number and supplier exist only for an entrada, so the values of a
        // saída never carry them.
        if (entrada()) {
            form.decimal("mov_unit_cost", "Custo unitário (R$)")
                    .helper("Se informado, recalcula o custo médio do produto");
            form.text("mov_invoice_number", "Nº da NF");
            List<Opt> forn = new ArrayList<>();
            for (JsonObject p : pessoas)
                forn.add(new Opt(Json.str(p, "id"), Json.str(p, "pc_name"))
                        .sub(Json.str(p, "classification_name")));
            form.select("supplier_fk", "Fornecedor", forn);
        }
        form.text("mov_notes", "Observações");
        // Preselects COMPRA for an entrada or VENDA for a saída, and the user can change it.
        form.set("mov_reason", entrada() ? "COMPRA" : "VENDA");
        String pid = requireArguments().getString("product_id");
        // Set only when of() received a product.
        if (pid != null) form.set("product_fk", pid);

        UI.Card card = UI.card(c);
        card.add(form.view);
        // An entrada uses the down arrow with success colours and a saída the up arrow with danger
        // colours, the same pairing movRow() uses.
        salvar = entrada() ? UI.tinted(c, "Registrar entrada", Icons.ARROW_DOWN, android.R.color.white, R.color.success_dark)
                : UI.tinted(c, "Registrar saída", Icons.ARROW_UP, android.R.color.white, R.color.danger_dark);
        salvar.setOnClickListener(v -> salvar(false));
        card.add(salvar);
        body.addView(card.view);
    }

    /**
     * forcar is false on a normal tap. It is true only from the insufficient-stock dialog, and
     * then forcar=true is added to the body.
     */
    private void salvar(boolean forcar) {
        if (!form.validate()) return;
        // Disabled to block a double submit. It is re-enabled only on error, because on success
        // the screen is left.
        salvar.setEnabled(false);
        JsonObject v = form.values();
        if (forcar) v.addProperty("forcar", true);
        Api.post(entrada() ? "estoque/entradas/" : "estoque/saidas/").body(v)
                .err(e -> {
                    salvar.setEnabled(true);
                    // Only the insufficient_stock code gets a dialog, whose confirm calls
                    // salvar(true); this validates again and resends with forcar. Any other error
                    // shows its detail as a toast.
                    if ("insufficient_stock".equals(e.code)) {
                        Dialogs.confirm(requireContext(), "Estoque insuficiente", e.detail,
                                "Dar baixa mesmo assim", () -> salvar(true));
                    } else toast(e.detail);
                })
                .silent().go(this, d -> {
                    // Shows the server's message field, then leaves the screen.
                    toast(Json.str(d, "message"));
                    back();
                });
    }

    // ---- linha de movimentação ----

    public static View movRow(Context c, JsonObject m, boolean mostrarProduto) {
        // Lays out an icon, a middle text column and a right column with the signed quantity and
        // the resulting balance. With mostrarProduto the title is the product name; otherwise the
        // title is the reason.
        LinearLayout row = UI.hbox(c);
        row.setPadding(0, UI.dp(c, 8), 0, UI.dp(c, 8));
        // Any mov_type other than ENTRADA, including a missing one, is drawn as outbound.
        boolean ent = "ENTRADA".equals(Json.str(m, "mov_type"));
        row.addView(UI.iconBox(c, ent ? Icons.ARROW_DOWN : Icons.ARROW_UP,
                ent ? R.color.success_dark : R.color.danger_dark,
                ent ? R.color.success_light : R.color.danger_light, 36));

        LinearLayout col = UI.vbox(c);
        col.setPadding(UI.dp(c, 10), 0, UI.dp(c, 8), 0);
        col.addView(UI.ellipsize(UI.text(c,
                mostrarProduto ? Json.str(m, "product_name") : Json.str(m, "mov_reason_label"),
                UI.H3), 1));
        // With mostrarProduto the subtitle is "<reason> · <date/time> · <creator nome>". Without
        // it the reason is dropped, because it is already the title.
        String sub = (mostrarProduto ? Json.str(m, "mov_reason_label") + " · " : "")
                + Fmt.dateTime(Json.str(m, "mov_created_at")) + " · "
                + Json.str(Json.obj(m, "created_by"), "nome");
        col.addView(UI.ellipsize(UI.text(c, sub, UI.SMALL), 2));
        // The extra line appears only if the supplier, the invoice or the notes is present. trim()
        // drops the trailing space left after the supplier or invoice when the notes text is
        // empty.
        if (Json.has(m, "supplier_name") || Json.has(m, "mov_invoice_number")
                || Json.has(m, "mov_notes")) {
            String extra = (Json.has(m, "supplier_name") ? Json.str(m, "supplier_name") + " " : "")
                    + (Json.has(m, "mov_invoice_number") ? "NF " + Json.str(m, "mov_invoice_number") + " " : "")
                    + Json.str(m, "mov_notes");
            col.addView(UI.ellipsize(UI.text(c, extra.trim(), UI.SMALL), 2));
        }
        // The middle column takes UI.weight(1), so the quantity column sits at the end of the row.
        row.addView(col, UI.weight(1));

        LinearLayout right = UI.vbox(c);
        right.setGravity(android.view.Gravity.END);
        // The sign comes from mov_type, not from the quantity's value. For example, an ENTRADA of
        // 5 gets a "+" before the formatted 5 and any other type gets the Unicode minus.
        TextView q = UI.text(c, (ent ? "+" : "−") + Fmt.number(Json.str(m, "mov_quantity")), UI.H3);
        q.setTextColor(UI.color(c, ent ? R.color.success_dark : R.color.danger_dark));
        right.addView(q);
        right.addView(UI.text(c, "Saldo " + Fmt.number(Json.str(m, "mov_resulting_balance")), UI.SMALL));
        row.addView(right);
        return row;
    }
}
