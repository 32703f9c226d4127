/*
 * Lists the account-plan categories grouped by type in scrollable tabs and lets the user create,
 * edit, add subcategories to and delete them through dialogs. load fetches the metadata types and
 * then the categories, render builds the tabs with per-type counts, and renderLista fills the list
 * for the selected tab. The tab index in aba is shared state: it picks which type is listed, which
 * root categories are offered as parents, and the type_id sent on save. Every successful save or
 * delete calls load again, so the screen is rebuilt from fresh server data.
 */
package br.com.norrivel.ui.financeiro;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.core.Meta;
import br.com.norrivel.core.SyncManager;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.Form;
import br.com.norrivel.ui.base.Opt;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PlanoContasFragment extends BaseFragment {

    /**
     * tipos comes from the metadata "tipos" list and planos from the "results" of the categories
     * request; both are replaced on every load.
     */
    private List<JsonObject> tipos = new ArrayList<>();
    private List<JsonObject> planos = new ArrayList<>();
    /**
     * Selected tab index, kept across reloads; every read clamps it to the last type, because a
     * reload can return fewer types.
     */
    private int aba = 0;
    private LinearLayout lista;

    @Override public String title() { return "Plano de Contas"; }
    @Override public boolean isRoot() { return true; }

    @Override public Set<String> syncEntities() { return SyncManager.set("account_plan", "type"); }

    @Override public void onViewCreated(View view, @Nullable Bundle state) {
        super.onViewCreated(view, state);
        // Passing null for both the category and the parent opens the form for a new main
        // category.
        fab("Nova categoria", Icons.PLUS, v -> editar(null, null));
    }

    @Override protected void load() {
        Meta.invalidate();
        Meta.get(this, m -> {
            tipos = Json.list(m, "tipos");
            // Categories are requested only after the metadata callback has set tipos, so render
            // always has the types it builds tabs from; a failure goes to loadFailed.
            Api.get("plano-contas/").err(this::loadFailed).go(this, data -> {
                planos = Json.list(data, "results");
                render();
            });
        });
    }

    private String typeId() {
        // With no types this returns "".
        if (tipos.isEmpty()) return "";
        // Clamping example: if aba is 4 but only 3 types came back, index 2 is used.
        return Json.str(tipos.get(Math.min(aba, tipos.size() - 1)), "id");
    }

    private void render() {
        loaded();
        Context c = requireContext();
        body.removeAllViews();

        TextView intro = UI.text(c, "Organize as categorias usadas nos lançamentos. Toque numa categoria para editar.", UI.SMALL);
        intro.setPadding(UI.dp(c, 2), 0, 0, UI.dp(c, 10));
        body.addView(intro);

        TabLayout tabs = new TabLayout(c);
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabs.setBackground(UI.round(c, UI.color(c, R.color.surface), 10));
        tabs.setSelectedTabIndicatorColor(UI.color(c, R.color.primary));
        tabs.setTabTextColors(UI.color(c, R.color.text_body), UI.color(c, R.color.primary));
        for (JsonObject t : tipos) {
            int n = 0;
            // Counts this type's categories for the tab label, e.g. a type with four categories
            // reads "Name (4)".
            for (JsonObject p : planos) if (Json.str(p, "type_id").equals(Json.str(t, "id"))) n++;
            // Tabs are added unselected; the one matching aba is selected explicitly below.
            tabs.addTab(tabs.newTab().setText(Json.str(t, "type_name") + " (" + n + ")"), false);
        }
        // Selection happens before the listener is attached, so it does not trigger renderLista;
        // the list is drawn once by the explicit call at the end of render.
        if (!tipos.isEmpty()) tabs.selectTab(tabs.getTabAt(Math.min(aba, tipos.size() - 1)));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) { aba = tab.getPosition(); renderLista(); }
            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });
        body.addView(tabs, UI.match());

        lista = UI.vbox(c);
        lista.setPadding(0, UI.dp(c, 10), 0, 0);
        body.addView(lista);
        renderLista();
    }

    private void renderLista() {
        Context c = requireContext();
        lista.removeAllViews();
        List<JsonObject> doTipo = new ArrayList<>();
        // Keeps only categories whose type_id equals the selected tab's type id, in server order.
        for (JsonObject p : planos) if (Json.str(p, "type_id").equals(typeId())) doTipo.add(p);

        if (doTipo.isEmpty()) {
            lista.addView(UI.empty(c, Icons.LIST, "Nenhuma categoria neste tipo.\nToque em \"Nova categoria\"."));
            return;
        }
        UI.Card card = UI.card(c);
        for (int i = 0; i < doTipo.size(); i++) {
            JsonObject p = doTipo.get(i);
            // A nivel above 0 marks a subcategory, drawn indented by 28dp with a smaller point
            // icon and body text instead of a heading.
            boolean sub = Json.integer(p, "nivel", 0) > 0;
            LinearLayout row = UI.hbox(c);
            row.setMinimumHeight(UI.dp(c, 48));
            row.setPadding(UI.dp(c, sub ? 28 : 0), UI.dp(c, 6), 0, UI.dp(c, 6));
            row.addView(UI.icon(c, sub ? Icons.POINT : Icons.FOLDER, sub ? 14 : 18,
                    UI.color(c, sub ? R.color.text_muted : R.color.primary)));
            TextView t = UI.text(c, Json.str(p, "ap_description"), sub ? UI.BODY : UI.H3);
            t.setPadding(UI.dp(c, 10), 0, 0, 0);
            row.addView(t, UI.weight(1));
            TextView mais = UI.icon(c, Icons.DOTS_VERTICAL, 20, UI.color(c, R.color.text_muted));
            // Gives the overflow icon a 44dp touch target.
            mais.setMinWidth(UI.dp(c, 44)); mais.setMinHeight(UI.dp(c, 44));
            // The overflow menu gets the sub flag so it can hide the subcategory action for
            // subcategories.
            mais.setOnClickListener(v -> acoes(p, sub));
            row.addView(mais);
            row.setOnClickListener(v -> editar(p, null));
            card.add(row);
            // Dividers go only between rows, not after the last one.
            if (i < doTipo.size() - 1) card.add(UI.divider(c));
        }
        lista.addView(card.view);
    }

    private void acoes(JsonObject p, boolean sub) {
        List<Opt> a = new ArrayList<>();
        a.add(new Opt("editar", "Editar"));
        // Only level-0 rows can receive subcategories from this menu.
        if (!sub) a.add(new Opt("sub", "Adicionar subcategoria"));
        a.add(new Opt("excluir", "Excluir"));
        Dialogs.actions(requireActivity(), Json.str(p, "ap_description"), a, o -> {
            // Adding a subcategory opens a new-category form with this category preset as parent.
            if ("editar".equals(o.value)) editar(p, null);
            else if ("sub".equals(o.value)) editar(null, Json.str(p, "id"));
            else
                Dialogs.confirm(requireContext(), "Excluir", "Excluir a categoria \""
                        + Json.str(p, "ap_description") + "\"?", "Excluir",
                        () -> Api.delete("plano-contas/" + Json.str(p, "id") + "/").go(this, d -> { toast("Categoria excluída."); load(); }));
        });
    }

    /**
     * Parent options are the selected type's categories that have no parent_id, excluding the id
     * passed in so a category being edited cannot become its own parent.
     */
    private List<Opt> raizes(@Nullable String exceto) {
        List<Opt> l = new ArrayList<>();
        for (JsonObject p : planos) {
            if (Json.str(p, "type_id").equals(typeId()) && !Json.has(p, "parent_id") && !Json.str(p, "id").equals(exceto))
                l.add(new Opt(Json.str(p, "id"), Json.str(p, "ap_description")));
        }
        return l;
    }

    private void editar(@Nullable JsonObject p, @Nullable String parentId) {
        boolean novo = p == null;
        Form f = new Form(requireActivity());
        f.text("ap_description", "Descrição").required();
        // For a new category nothing is excluded; when editing, the category's own id is left out
        // of the parent list.
        f.select("parent_id", "Categoria pai (opcional)", raizes(novo ? null : Json.str(p, "id")))
                .helper("Deixe vazio para uma categoria principal");
        if (!novo) {
            f.set("ap_description", Json.str(p, "ap_description"));
            f.set("parent_id", Json.str(p, "parent_id"));
        } else if (parentId != null) {
            f.set("parent_id", parentId);
        }
        // The dialog title uses the clamped tab's type name, or nothing when there are no types.
        String tipo = tipos.isEmpty() ? "" : Json.str(tipos.get(Math.min(aba, tipos.size() - 1)), "type_name");
        Dialogs.form(requireActivity(), (novo ? "Nova categoria · " : "Editar · ") + tipo, f, "Salvar", (vals, d) -> {
            // type_id is read from the current tab when Salvar is pressed and added to the
            // submitted values.
            vals.addProperty("type_id", typeId());
            // A new category is POSTed to the collection; an existing one is PUT to its own id
            // path.
            Api.Req r = novo ? Api.post("plano-contas/") : Api.put("plano-contas/" + Json.str(p, "id") + "/");
            r.body(vals).go(this, res -> { d.dismiss(); toast(novo ? "Categoria cadastrada." : "Categoria atualizada."); load(); });
        });
    }
}
