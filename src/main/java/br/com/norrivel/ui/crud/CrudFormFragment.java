/*
 * Shows a form for one record of a CRUD screen, creating it when no id was given and editing it
 * otherwise. The config is resolved lazily from the "key" argument, and the form is built once per
 * view from the config's specs, mapping each type code to a form field and starting any remote or
 * /meta/ option loads. load fetches the record, runs the optional onLoad transform and fills the
 * form; saving validates, sends POST or PUT, invalidates /meta/ and goes back.
 */
package br.com.norrivel.ui.crud;

import android.os.Bundle;
import android.view.View;

import br.com.norrivel.core.Api;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.core.Meta;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.Form;
import br.com.norrivel.ui.base.Opt;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonObject;

/** Formulário de um registro do cadastro (POST para criar, PUT para editar). */
public class CrudFormFragment extends BaseFragment {

    /**
     * A null id selects create mode everywhere in this class: title, skipped create-only fields,
     * and POST instead of PUT.
     */
    public static CrudFormFragment of(String key, String id) {
        CrudFormFragment f = new CrudFormFragment();
        Bundle b = new Bundle();
        b.putString("key", key);
        b.putString("id", id);
        f.setArguments(b);
        return f;
    }

    private Form form;
    /**
     * Tracks whether the current view already holds the form, so load does not add a second card
     * on reload.
     */
    private boolean built;
    private CrudConfig cfg;

    private CrudConfig cfg() {
        // Resolved once per fragment instance, so repeated calls reuse the same config and its
        // specs.
        if (cfg == null) cfg = Configs.get(requireArguments().getString("key"));
        return cfg;
    }

    private String id() {
        return requireArguments().getString("id");
    }

    @Override
    public String title() {
        return (id() == null ? "Novo: " : "Editar: ") + cfg().singular;
    }

    @Override
    protected void load() {
        // Building precedes the fetch so form exists before the response callback calls fill.
        if (!built) build();
        // In create mode nothing is fetched and the empty form is marked loaded at once.
        if (id() == null) {
            loaded();
            return;
        }
        Api.get(cfg().detail(id())).err(this::loadFailed)
                .go(this, data -> {
                    // The transform runs before fill so keys it adds, such as the license feature
                    // texts, are present when the fields read the item.
                    if (cfg().onLoad != null) cfg().onLoad.apply(data);
                    form.fill(data);
                    loaded();
                });
    }

    private void build() {
        // Set before building so a reentrant load does not build twice.
        built = true;
        swipe.setEnabled(false); // não há lista para atualizar no formulário
        form = new Form(requireActivity());
        UI.Card card = UI.card(requireContext());
        for (CrudConfig.Spec s : cfg().specs) {
            // Create-only fields are never added in edit mode, so they are not shown there.
            if (s.createOnly && id() != null) continue;
            Form.Field f;
            // Maps each type code to its form field; TEXTO and any unknown code produce a plain
            // text field.
            switch (s.type) {
                case CrudConfig.TEXTO_LONGO:
                    f = form.multiline(s.key, s.label);
                    break;
                case CrudConfig.INTEIRO:
                    f = form.integer(s.key, s.label);
                    break;
                case CrudConfig.VALOR:
                    f = form.decimal(s.key, s.label);
                    break;
                case CrudConfig.DATA:
                    f = form.date(s.key, s.label);
                    break;
                case CrudConfig.DATA_HORA:
                    f = form.dateTime(s.key, s.label);
                    break;
                case CrudConfig.SELECAO:
                    f = form.select(s.key, s.label, s.options);
                    break;
                case CrudConfig.ALTERNAR:
                    f = form.toggle(s.key, s.label, s.on, s.off);
                    break;
                case CrudConfig.EMAIL:
                    f = form.email(s.key, s.label);
                    break;
                case CrudConfig.TELEFONE:
                    f = form.phone(s.key, s.label);
                    break;
                case CrudConfig.TEXTO:
                default:
                    f = form.text(s.key, s.label);
                    break;
            }
            if (s.required) f.required();
            if (s.helper != null) f.helper(s.helper);
            if (s.source != null) f.source(s.source);
            // Remote options arrive asynchronously, after the field is already on the form.
            if (s.remotePath != null) carregarOpcoes(f, s);
            if (s.metaKey != null) {
                // Holds the field for the asynchronous meta callback, which fills its options once
                // the /meta/ data is available.
                Form.Field field = f;
                Meta.get(this, meta -> field.options(Opt.from(
                        Json.list(meta, s.metaKey), s.remoteValue, s.remoteLabel)));
            }
        }
        card.add(form.view);
        MaterialButton salvar = UI.button(requireContext(), "Salvar", Icons.CHECK);
        salvar.setOnClickListener(v -> salvar(salvar));
        card.add(salvar);
        // Form and save button share one card added to the fragment body.
        body.addView(card.view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The form and card belong to the destroyed view, so the next load must build them again.
        built = false; // referências de view ficaram inválidas
    }

    private void carregarOpcoes(Form.Field f, CrudConfig.Spec s) {
        // Options are read from the response's "results" array using the spec's value and label
        // keys.
        Api.get(s.remotePath).go(this,
                data -> f.options(Opt.from(Json.list(data, "results"), s.remoteValue, s.remoteLabel)));
    }

    private void salvar(View b) {
        // Stops here when validation fails, leaving the button enabled.
        if (!form.validate()) return;
        // Disabled while the request runs to block a second submission; it is re-enabled only on
        // error, since success leaves the screen.
        b.setEnabled(false);
        JsonObject body = form.values();
        // No id means POST to the collection endpoint; otherwise PUT to the record path from
        // detail.
        Api.Req req = id() == null ? Api.post(cfg().endpoint) : Api.put(cfg().detail(id()));
        req.body(body).err(e -> b.setEnabled(true)).go(this, data -> {
            toast(cfg().singular + (id() == null ? " cadastrado(a) com sucesso."
                    : " atualizado(a) com sucesso."));
            // Other screens may read lists from /meta/ that this save changed, so the cached data
            // is dropped before going back.
            Meta.invalidate(); // o cadastro pode alterar listas do /meta/
            back();
        });
    }
}
