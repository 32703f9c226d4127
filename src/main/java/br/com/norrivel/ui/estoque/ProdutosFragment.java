/*
 * Lists products page by page, with a search field and a chip row that filters by critical stock
 * and by category. It also links to the product form, the movement forms, the kardex and other
 * stock screens. The header builds the chips at once with no categories, and carregarCategorias()
 * rebuilds them when the category list arrives. Each filter change stores its value in a field and
 * calls load(), and request() turns those fields into query parameters. A tap or a long press on a
 * product opens the same action menu.
 */
package br.com.norrivel.ui.estoque;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.core.SyncManager;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.ListFragment;
import br.com.norrivel.ui.base.Opt;
import br.com.norrivel.ui.base.UI;
import br.com.norrivel.ui.crud.Configs;
import br.com.norrivel.ui.crud.CrudListFragment;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Catálogo de produtos com busca, filtro de categoria e de estoque crítico. */
public class ProdutosFragment extends ListFragment {

    private ChipGroup filtros;
    /**
     * An empty string means no category filter.
     */
    private String categoriaId = "";
    /**
     * When true, request() sends critico=1; when false, the value passed is null.
     */
    private boolean critico;

    @Override public String title() { return "Produtos"; }
    @Override public boolean isRoot() { return true; }

    @Override public Set<String> syncEntities() {
        // Names the synced entities this list depends on: products, stock categories and stock
        // movements.
        return SyncManager.set("product", "stock_category", "stock_movement");
    }

    @Override
    public void onViewCreated(View view, Bundle s) {
        super.onViewCreated(view, s);
        fab("Novo produto", Icons.PLUS, v -> open(ProdutoFormFragment.novo()));
        action(Icons.ARROW_DOWN, "Registrar entrada", () -> open(MovimentoFragment.of(true, null)));
        action(Icons.ARROW_UP, "Registrar saída", () -> open(MovimentoFragment.of(false, null)));
        action(Icons.CHART_BAR, "Dashboard do estoque", () -> open(new EstoqueDashboardFragment()));
        action(Icons.CATEGORY, "Categorias", () -> open(CrudListFragment.of(Configs.CATEGORIAS_ESTOQUE)));
        action(Icons.FILE_SPREADSHEET, "Importar planilha", () -> open(new ImportacaoFragment()));
        // The category request is asynchronous, and its result replaces the placeholder chips that
        // buildHeader() built.
        carregarCategorias();
    }

    @Override
    protected void buildHeader(LinearLayout h) {
        h.addView(searchField("Buscar por nome ou código de barras"));
        filtros = new ChipGroup(requireContext());
        h.addView(UI.chipScroller(requireContext(), filtros));
        // Builds the chips immediately with an empty category list, so the filter row shows before
        // categories arrive.
        montarFiltros(new ArrayList<>());
    }

    private void carregarCategorias() {
        // Only the success callback rebuilds the chips. Otherwise the category picker keeps
        // offering an empty list.
        Api.get("estoque/categorias/").silent()
                .go(this, d -> montarFiltros(Json.list(d, "results")));
    }

    private void montarFiltros(List<JsonObject> cats) {
        // Rebuilds both chips from scratch. It runs again after each category pick so the label
        // and checked state match the new choice.
        filtros.removeAllViews();
        Chip crit = UI.chip(requireContext(), "Estoque crítico", true);
        crit.setChecked(critico);
        // The chip toggles itself, and its new checked state becomes the filter before the list
        // reloads.
        crit.setOnClickListener(v -> { critico = crit.isChecked(); load(); });
        filtros.addView(crit);

        // The label is "<category name> ▾" for a selected category, or "Categoria ▾" when the id
        // is not in cats.
        Chip cat = UI.chip(requireContext(),
                categoriaId.isEmpty() ? "Todas as categorias ▾"
                        : nomeCategoria(cats) + " ▾", true);
        cat.setChecked(!categoriaId.isEmpty());
        cat.setOnClickListener(v -> {
            // The checked state tracks only whether a category is selected, not the click itself.
            cat.setChecked(!categoriaId.isEmpty()); // desfaz o toggle interno do chip
            List<Opt> o = Opt.from(cats, "id", "stc_cat_name");
            Dialogs.pick(requireActivity(), "Categoria", o, true, categoriaId, opt -> {
                // A null option clears the filter to an empty id. The same cats list is reused, so
                // no new category request is made.
                categoriaId = opt == null ? "" : opt.value;
                montarFiltros(cats);
                load();
            }, null, null);
        });
        filtros.addView(cat);
    }

    /**
     * Linear search by id, falling back to the generic "Categoria" when the selected id is not in
     * the list.
     */
    private String nomeCategoria(List<JsonObject> cats) {
        for (JsonObject c : cats)
            if (Json.str(c, "id").equals(categoriaId)) return Json.str(c, "stc_cat_name");
        return "Categoria";
    }

    @Override
    protected Api.Req request(int page) {
        // The fields are read when each page is requested, so load() after a change applies the
        // new filters. critico is passed as null when it is off.
        return Api.get("estoque/produtos/").q("page", page).q("busca", busca)
                .q("categoria_id", categoriaId)
                .q("critico", critico ? "1" : null);
    }

    @Override protected View createRow(ViewGroup parent) { return standardRow(parent); }

    @Override
    protected void bindRow(View v, JsonObject p, int position) {
        // Critical products get warning colours and a badge showing their minimum stock, while
        // others use the primary colours.
        boolean crit = Json.bool(p, "prod_estoque_critico");
        String sub = Json.str(p, "category_name")
                + (Json.has(p, "prod_barcode") ? " · " + Json.str(p, "prod_barcode") : "");
        Row r = row(v);
        fillRow(r, Icons.PACKAGE, crit ? R.color.warning_dark : R.color.primary,
                crit ? R.color.warning_light : R.color.primary_light,
                Json.str(p, "prod_name"), sub,
                Fmt.number(Json.str(p, "prod_current_stock"))
                        + " " + Json.str(p, "prod_unit_of_measure"),
                Fmt.money(Json.str(p, "prod_sale_price")));
        if (crit) addBadge(r, "Crítico (mín. " + Fmt.number(Json.str(p, "prod_min_stock")) + ")",
                R.color.warning_dark, R.color.warning_light);
    }

    @Override protected String emptyMessage() { return "Nenhum produto encontrado."; }
    @Override protected String emptyIcon()    { return Icons.PACKAGE; }

    @Override
    protected void onItemClick(JsonObject p) {
        String id = Json.str(p, "id");
        // The option values must match the switch cases below. Entrada and saída pass the whole
        // product so MovimentoFragment preselects it.
        List<Opt> a = new ArrayList<>();
        a.add(new Opt("editar", "Editar"));
        a.add(new Opt("entrada", "Registrar entrada"));
        a.add(new Opt("saida", "Registrar saída"));
        a.add(new Opt("kardex", "Kardex (movimentações)"));
        a.add(new Opt("excluir", "Excluir"));
        Dialogs.actions(requireActivity(), Json.str(p, "prod_name"), a, o -> {
            switch (o.value) {
                case "editar": open(ProdutoFormFragment.editar(id)); break;
                case "entrada": open(MovimentoFragment.of(true, p)); break;
                case "saida": open(MovimentoFragment.of(false, p)); break;
                case "kardex": open(KardexFragment.of(id, Json.str(p, "prod_name"))); break;
                case "excluir": Dialogs.confirm(requireContext(), "Excluir",
                        "Excluir o produto \"" + Json.str(p, "prod_name") + "\"?", "Excluir",
                        () -> Api.delete("estoque/produtos/" + id + "/").go(this, d -> {
                            toast("Produto excluído com sucesso.");
                            load();
                        }));
                    break;
            }
        });
    }

    /**
     * A long press offers the same menu as a tap.
     */
    @Override protected void onItemLongClick(JsonObject item) { onItemClick(item); }
}
