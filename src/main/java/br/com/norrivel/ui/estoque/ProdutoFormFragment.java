/*
 * Creates or edits a product, and the presence of an id argument selects edit mode. That choice
 * changes the title, the HTTP verb and whether an initial-stock field exists. load() fetches
 * metadata and categories, builds the form, and in edit mode then fetches the product and fills
 * the form with it. The category options live in a field so novaCategoria() can append a newly
 * created category and push the list back into the selector. salvar() sends the form values with
 * POST for a new product or PUT for an existing one.
 */
package br.com.norrivel.ui.estoque;

import android.os.Bundle;

import br.com.norrivel.core.Api;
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

/** Cadastro/edição de produto: nome, categoria, código de barras, preços, estoque, validade, NF, peso. */
public class ProdutoFormFragment extends BaseFragment {

    private Form form;
    private MaterialButton salvar;
    /**
     * Replaced with the fetched categories on each load and appended to by novaCategoria().
     */
    private List<Opt> categorias = new ArrayList<>();

    public static ProdutoFormFragment novo() {
        ProdutoFormFragment f = new ProdutoFormFragment();
        // The empty Bundle makes id() return null, so the fragment runs in create mode; without
        // arguments requireArguments() would throw.
        f.setArguments(new Bundle());
        return f;
    }

    public static ProdutoFormFragment editar(String id) {
        ProdutoFormFragment f = new ProdutoFormFragment();
        Bundle b = new Bundle();
        b.putString("id", id);
        f.setArguments(b);
        return f;
    }

    private String id() { return requireArguments().getString("id"); }

    @Override public String title() { return id() == null ? "Novo produto" : "Editar produto"; }

    @Override
    protected void load() {
        swipe.setEnabled(false);
        // build() waits for the categories, so the selector starts with its options. In edit mode
        // loaded() is called only after the product has been filled in.
        Meta.get(this, meta -> Api.get("estoque/categorias/").err(this::loadFailed).go(this, cats -> {
            categorias = Opt.from(Json.list(cats, "results"), "id", "stc_cat_name");
            build(meta);
            if (id() == null) { loaded(); return; }
            Api.get("estoque/produtos/" + id() + "/").err(this::loadFailed).go(this, p -> {
                // Runs after build(), which created the fields being filled, so it can replace the
                // UN default set there.
                form.fill(p);
                loaded();
            });
        }));
    }

    private void build(JsonObject meta) {
        body.removeAllViews();
        form = new Form(requireActivity());
        form.section("Identificação");
        form.text("prod_name", "Nome").required();
        form.select("category_fk", "Categoria", categorias).required()
                .source("category_id")
                .action("+ Nova categoria", this::novaCategoria);
        form.text("prod_barcode", "Código de barras");
        form.multiline("prod_description", "Descrição");

        form.section("Preços e estoque");
        form.select("prod_unit_of_measure", "Unidade de medida", Opt.choices(meta, "unidades")).required();
        form.decimal("prod_cost_price", "Preço de custo (R$)");
        form.decimal("prod_sale_price", "Preço de venda (R$)");
        // Initial stock is offered only when creating. In edit mode the field does not exist, so a
        // PUT never sends it.
        if (id() == null)
            form.decimal("prod_current_stock", "Estoque atual")
                    .helper("Depois do cadastro, o estoque muda só por entradas e saídas");
        form.decimal("prod_min_stock", "Estoque mínimo");

        form.section("Outros");
        form.date("prod_expiration_date", "Data de validade");
        form.text("prod_nf_referencia", "NF de aquisição (referência)");
        form.decimal("prod_weight", "Peso");
        form.select("prod_weight_unit", "Unidade do peso", Opt.choices(meta, "unidades_peso"));
        form.set("prod_unit_of_measure", "UN");

        UI.Card card = UI.card(requireContext());
        card.add(form.view);
        salvar = UI.button(requireContext(), "Salvar", Icons.CHECK);
        salvar.setOnClickListener(v -> salvar());
        card.add(salvar);
        body.addView(card.view);
    }

    private void novaCategoria() {
        Form f = new Form(requireActivity());
        f.text("stc_cat_name", "Nome da categoria").required();
        // The dialog is dismissed only in the success callback, so it stays open if the request
        // does not succeed.
        Dialogs.form(requireActivity(), "Nova categoria", f, "Cadastrar", (vals, d) ->
                Api.post("estoque/categorias/").body(vals).go(this, cat -> {
                    d.dismiss();
                    // The new category is appended to the shared list, the select's options are
                    // replaced with it, and it is selected so the user need not pick it again.
                    categorias.add(new Opt(Json.str(cat, "id"), Json.str(cat, "stc_cat_name")));
                    form.field("category_fk").options(categorias);
                    form.set("category_fk", Json.str(cat, "id"));
                }));
    }

    private void salvar() {
        if (!form.validate()) return;
        // Re-enabled only on error, because success leaves the screen.
        salvar.setEnabled(false);
        // Create posts to the collection URL, and edit puts to the item URL ending in "/".
        Api.Req r = id() == null ? Api.post("estoque/produtos/")
                : Api.put("estoque/produtos/" + id() + "/");
        r.body(form.values()).err(e -> salvar.setEnabled(true)).go(this, d -> {
            toast(id() == null ? "Produto cadastrado com sucesso." : "Produto atualizado com sucesso.");
            back();
        });
    }
}
