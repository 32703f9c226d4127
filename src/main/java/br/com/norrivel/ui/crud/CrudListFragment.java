/*
 * Lists the records of one CRUD screen, driven by the config resolved lazily from the "key"
 * argument. Paged requests go to the config endpoint with an optional search term, and each row's
 * title, subtitle and value come from the config's Text lambdas. Tapping opens the edit form and a
 * long press offers edit, move and delete according to the config flags. Delete and move call the
 * API and then reload the list so it matches the server.
 */
package br.com.norrivel.ui.crud;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.core.Meta;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.ListFragment;
import br.com.norrivel.ui.base.Opt;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Lista genérica de um cadastro, configurada por {@link CrudConfig}. */
public class CrudListFragment extends ListFragment {

    /**
     * Only the key is passed; the config is rebuilt from it when first needed.
     */
    public static CrudListFragment of(String key) {
        CrudListFragment f = new CrudListFragment();
        Bundle b = new Bundle();
        b.putString("key", key);
        f.setArguments(b);
        return f;
    }

    private CrudConfig cfg;

    public String configKey() {
        return requireArguments().getString("key");
    }

    private CrudConfig cfg() {
        if (cfg == null) cfg = Configs.get(configKey());
        return cfg;
    }

    @Override
    public String title() {
        return cfg().title;
    }

    @Override
    public Set<String> syncEntities() {
        // The list reports these entity names to its base class for syncing.
        return cfg().sync;
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        // Opens the form with a null id, which the form treats as create mode.
        if (cfg().canCreate) {
            fab("Novo", Icons.PLUS, v -> open(CrudFormFragment.of(configKey(), null)));
        }
    }

    @Override
    protected void buildHeader(LinearLayout h) {
        // Non-searchable screens get no header at all, so no search term is entered.
        if (cfg().searchable) super.buildHeader(h);
    }

    @Override
    protected Api.Req request(int page) {
        // Adds "busca" only when a search term is set, so an empty search lists everything.
        Api.Req r = Api.get(cfg().endpoint).q("page", page);
        if (!busca.isEmpty()) r.q("busca", busca);
        return r;
    }

    @Override
    protected View createRow(ViewGroup parent) {
        return standardRow(parent);
    }

    @Override
    protected void bindRow(View v, JsonObject item, int position) {
        CrudConfig c = cfg();
        // Falls back to the item's "id" when the config declares no title.
        String t = c.titleText != null ? c.titleText.of(item) : Json.str(item, "id");
        String s = c.subtitleText != null ? c.subtitleText.of(item) : null;
        String val = c.valueText != null ? c.valueText.of(item) : null;
        fillRow(row(v), c.glyph, R.color.primary, R.color.primary_light,
                t, s, val, null);
    }

    @Override
    protected String emptyMessage() {
        return "Nenhum registro em " + cfg().title + ".";
    }

    @Override
    protected void onItemClick(JsonObject item) {
        // Editing reopens the form by the item's "id" and the same config key.
        if (cfg().canEdit) open(CrudFormFragment.of(configKey(), Json.str(item, "id")));
    }

    @Override
    protected void onItemLongClick(JsonObject item) {
        // Actions are built from the config flags, so a screen without edit, move or delete gets a
        // dialog with fewer or no entries.
        List<Opt> acoes = new ArrayList<>();
        if (cfg().canEdit) acoes.add(new Opt("edit", "Editar"));
        if (cfg().reorderable) {
            acoes.add(new Opt("up", "Mover para cima"));
            acoes.add(new Opt("down", "Mover para baixo"));
        }
        if (cfg().canDelete) acoes.add(new Opt("delete", "Excluir"));
        // The dialog title uses the row title when one is configured, otherwise the screen's
        // singular name.
        String titulo = cfg().titleText != null ? cfg().titleText.of(item) : cfg().singular;
        Dialogs.actions(requireActivity(), titulo, acoes, opt -> {
            switch (opt.value) {
                case "edit":
                    onItemClick(item);
                    break;
                case "up":
                    mover(item, -1);
                    break;
                case "down":
                    mover(item, 1);
                    break;
                case "delete":
                    excluir(item);
                    break;
            }
        });
    }

    private void excluir(JsonObject item) {
        // Deletes only after confirmation; the toast shows the response's "message" or a default
        // text, then the list reloads.
        Dialogs.confirm(requireContext(), "Excluir", cfg().deleteMessage, "Excluir",
                () -> Api.delete(cfg().detail(Json.str(item, "id")))
                        .go(this, d -> {
                            toast(Json.str(d, "message", "Registro excluído com sucesso."));
                            load();
                        }));
    }

    private void mover(JsonObject item, int delta) {
        // Moving beyond either end is ignored, e.g. "up" on the first item gives j = -1 and
        // returns without changes.
        int i = items.indexOf(item);
        int j = i + delta;
        if (i < 0 || j < 0 || j >= items.size()) return;
        // Otimista: atualiza a ordem na tela e depois salva no servidor.
        items.remove(i);
        items.add(j, item);
        refreshList();
        JsonArray ids = new JsonArray();
        // Sends the ids of all loaded items in their new order; an item without "id" contributes
        // 0.
        for (JsonObject o : items) ids.add(Json.integer(o, "id", 0));
        JsonObject body = new JsonObject();
        body.add("ids", ids);
        // The path is fixed regardless of the config endpoint, matching the only reorderable
        // screen.
        Api.post("tipos/reordenar/").body(body)
                .go(this, d -> {
                    Meta.invalidate();
                    load(); // alinha com a ordem persistida no servidor
                });
    }
}
