/*
 * Shows the company's licensed users, fetched from empresa/usuarios/, as cards for active and
 * deleted users plus a history card, and lets the account holder act on them. load stores the
 * whole response in d, and render rebuilds the body from it. Each change posts to
 * empresa/usuarios/<id>/ with an "acao" field and reloads on success; delegation recreates the
 * main activity instead, and additions post to the list endpoint. The nested Permissoes screen
 * gets d and the user as JSON strings in its arguments, builds one switch per catalogue entry, and
 * posts the checked codes with the chosen profile.
 */
package br.com.norrivel.ui.conta;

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
import br.com.norrivel.core.SyncManager;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.Form;
import br.com.norrivel.ui.base.Opt;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Usuários da empresa (/empresa/usuarios/). Lista ativos, excluídos e o histórico recente de ações.
 * Ações: adicionar (nome/CPF/e-mail/telefone/cargo), editar dados, ajustar permissões
 * (selecionando um perfil ou Personalizado), excluir/reativar, enviar link de senha
 * e delegar a conta.
 */
public class UsuariosEmpresaFragment extends BaseFragment {

    /**
     * Holds the latest list response; render, acoes and Permissoes.of all read it, so it is
     * replaced before render runs on each load.
     */
    private JsonObject d = new JsonObject();

    @Override public String title() { return "Usuários da empresa"; }
    @Override public boolean isRoot() { return true; }
    @Override public Set<String> syncEntities() { return SyncManager.set("profile"); }

    @Override
    protected void load() {
        // On success the response replaces d, the screen is rebuilt, and only then is loaded()
        // called; failures go to loadFailed.
        Api.get("empresa/usuarios/")
                .err(this::loadFailed)
                .go(this, r -> { d = r; render(); loaded(); });
    }

    private void render() {
        // Clearing the body first keeps repeated loads from stacking a second copy of every card.
        Context c = requireContext(); body.removeAllViews();

        // Free seats drive both the header and the add button; for example, 3 active users, limit
        // 5 and vagas 2 read "3 de 5 usuários da licença · 2 vaga(s)", while vagas 0 reads "· sem
        // vagas". The first number is the size of "ativos", not a server count.
        int vagas = Json.integer(d, "vagas", 0);
        TextView cab = UI.text(c, Json.list(d, "ativos").size() + " de " + Json.str(d, "limite")
                + " usuários da licença" + (vagas > 0 ? " · " + vagas + " vaga(s)" : " · sem vagas"), UI.SMALL);
        body.addView(cab);

        // With no free seats, a button left from an earlier render is hidden, so using the last
        // seat removes the add entry on reload.
        if (vagas > 0) fab("Adicionar usuário", Icons.USER_PLUS, v -> adicionar());
        else if (fab != null) fab.setVisibility(View.GONE);

        body.addView(UI.space(c, 8));
        // Active users come first; deleted ones get a section title only when that list is not
        // empty.
        for (JsonObject u : Json.list(d, "ativos")) body.addView(cartao(c, u));

        List<JsonObject> exc = Json.list(d, "excluidos");
        if (!exc.isEmpty()) {
            body.addView(UI.sectionTitle(c, "Excluídos"));
            for (JsonObject u : exc) body.addView(cartao(c, u));
        }

        List<JsonObject> hist = Json.list(d, "historico");
        if (!hist.isEmpty()) {
            UI.Card h = UI.card(c);
            h.add(UI.text(c, "Histórico", UI.H3));
            // Each entry shows "acao · alvo", then the formatted time; " · por X" and the detail
            // line are appended only when those strings are non-empty.
            for (JsonObject it : hist) {
                LinearLayout l = UI.vbox(c);
                l.setPadding(0, UI.dp(c, 6), 0, UI.dp(c, 6));
                l.addView(UI.text(c, Json.str(it, "acao") + " · " + Json.str(it, "alvo"), UI.BODY));
                String det = Json.str(it, "detalhe"), por = Json.str(it, "por");
                l.addView(UI.text(c, Fmt.dateTime(Json.str(it, "quando"))
                        + (por.isEmpty() ? "" : " · por " + por) + (det.isEmpty() ? "" : "\n" + det), UI.SMALL));
                h.add(l);
            }
            body.addView(h.view);
        }
    }

    /**
     * Builds one user card; deleted users get the muted off icon and a line with when and by whom,
     * and others show last access or "nunca".
     */
    private View cartao(Context c, JsonObject u) {
        UI.Card card = UI.card(c);
        LinearLayout row = UI.hbox(c);
        boolean exc = Json.bool(u, "excluido"), resp = Json.bool(u, "responsavel");
        row.addView(UI.iconBox(c, exc ? Icons.USER_OFF : Icons.USER,
                exc ? R.color.text_muted : R.color.primary,
                exc ? R.color.background : R.color.primary_light, 40));
        LinearLayout col = UI.vbox(c);
        col.setPadding(UI.dp(c, 12), 0, 0, 0);
        col.addView(UI.text(c, Json.str(u, "nome"), UI.H3));
        String cargo = Json.str(u, "cargo"), email = Json.str(u, "email");
        // E-mail and role are joined with " · " when both exist; otherwise whichever exists is
        // used, and the line is skipped when both are empty. For example, "a@x" with an empty role
        // gives "a@x".
        String linha = email.isEmpty() ? cargo : (cargo.isEmpty() ? email : email + " · " + cargo);
        if (!linha.isEmpty()) col.addView(UI.text(c, linha, UI.SMALL));
        String ult = Json.str(u, "ultimo_acesso");
        col.addView(UI.text(c, exc
                ? "Excluído em " + Fmt.dateTime(Json.str(u, "excluido_em")) + " por " + Json.str(u, "excluido_por")
                : "Último acesso: " + (ult.isEmpty() ? "nunca" : Fmt.dateTime(ult)), UI.SMALL));
        row.addView(col, UI.weight(1));
        // The responsible user shows a "Responsável" badge instead of the profile name.
        row.addView(resp
                ? UI.badge(c, "Responsável", R.color.success_dark, R.color.success_light)
                : UI.badge(c, Json.str(u, "perfil_nome"), R.color.primary, R.color.primary_light));
        card.add(row);
        // The listener captures this render's u, so the menu acts on the data shown on the card.
        card.view.setOnClickListener(v -> acoes(u));
        return card.view;
    }

    /**
     * A deleted user only gets Reativar; the responsible user can only be edited and sent a
     * password link; every other user also gets permissions, delegation and deletion.
     */
    private void acoes(JsonObject u) {
        boolean exc = Json.bool(u, "excluido"), resp = Json.bool(u, "responsavel");
        List<Opt> a = new ArrayList<>();
        if (exc) a.add(new Opt("reativar", "Reativar"));
        else {
            a.add(new Opt("editar", "Editar dados"));
            if (!resp) a.add(new Opt("permissoes", "Permissões"));
            a.add(new Opt("senha", "Enviar link de senha"));
            if (!resp) { a.add(new Opt("delegar", "Tornar responsável pela conta")); a.add(new Opt("excluir", "Excluir")); }
        }
        Dialogs.actions(requireActivity(), Json.str(u, "nome"), a, o -> {
            String nome = Json.str(u, "nome");
            // editar and permissoes open their own screens, and excluir and delegar confirm first;
            // any other value, such as reativar or senha, is posted directly, so option values
            // double as the server's action names.
            switch (o.value) {
                case "editar": editar(u); break;
                case "permissoes": open(Permissoes.of(d, u)); break;
                case "excluir":
                    Dialogs.confirm(requireContext(), "Excluir usuário",
                            nome + " não vai mais conseguir entrar. Os registros dele continuam. Você pode reativar depois.",
                            "Excluir", () -> acao(u, Json.of("acao", "excluir")));
                    break;
                case "delegar":
                    Dialogs.confirm(requireContext(), "Delegar a conta",
                            nome + " passa a ser o responsável pela conta da empresa e você deixa de gerenciar os usuários.",
                            "Delegar", () -> acao(u, Json.of("acao", "delegar")));
                    break;
                default: acao(u, Json.of("acao", o.value));
            }
        });
    }

    private void acao(JsonObject u, JsonObject b) {
        // The server's message is shown on success; what follows depends on the acao sent in b.
        Api.post("empresa/usuarios/" + Json.str(u, "id") + "/").body(b).go(this, r -> {
            Dialogs.success(requireActivity(), Json.str(r, "message"));
            // Após delegar, recria a atividade principal em vez de recarregar a lista.
            if ("delegar".equals(Json.str(b, "acao")))
                main().recreate();
            else load();
        });
    }

    /**
     * Only name (required), phone and role are editable, prefilled from u; acao=editar is added to
     * the form values, and the dialog is dismissed only in the success callback.
     */
    private void editar(JsonObject u) {
        Form f = new Form(requireActivity());
        f.text("nome", "Nome completo").required();
        f.phone("telefone", "Telefone");
        f.text("cargo", "Cargo");
        f.set("nome", Json.str(u, "nome")); f.set("telefone", Json.str(u, "telefone")); f.set("cargo", Json.str(u, "cargo"));
        Dialogs.form(requireActivity(), "Editar usuário", f, "Salvar", (vals, dialog) -> {
            vals.addProperty("acao", "editar");
            Api.post("empresa/usuarios/" + Json.str(u, "id") + "/").body(vals).go(this, r -> {
                dialog.dismiss(); toast(Json.str(r, "message")); load();
            });
        });
    }

    /**
     * The new user is posted to the list endpoint without an acao field; CPF and e-mail are
     * required.
     */
    private void adicionar() {
        Form f = new Form(requireActivity());
        f.text("nome", "Nome completo").required();
        f.text("cpf", "CPF").required();
        f.email("email", "E-mail").required().helper("Ele recebe o link para criar a senha.");
        f.phone("telefone", "Telefone");
        f.text("cargo", "Cargo");
        Dialogs.form(requireActivity(), "Adicionar usuário", f, "Adicionar", (vals, dialog) ->
                Api.post("empresa/usuarios/").body(vals).go(this, r -> {
                    dialog.dismiss();
                    Dialogs.success(requireActivity(), Json.str(r, "message"));
                    load();
                }));
    }

    /**
     * Tela de permissões do usuário: escolher um perfil (marca as caixas do perfil)
     * ou Personalizado e ajustar caixa a caixa. Grava ao tocar em salvar.
     */
    public static class Permissoes extends BaseFragment {
        /**
         * Maps each permission code to its switch and is the only source read on save; a code
         * repeated in the catalogue replaces the earlier switch, so only the last one's state is
         * sent.
         */
        private final Map<String, SwitchMaterial> caixas = new HashMap<>();
        private String perfil = "";
        private boolean montado;

        /**
         * Both objects travel as strings in the arguments, so this screen works on a snapshot of d
         * and u taken when it opened.
         */
        static Permissoes of(JsonObject d, JsonObject u) {
            Permissoes f = new Permissoes(); Bundle b = new Bundle();
            b.putString("d", d.toString()); b.putString("u", u.toString()); f.setArguments(b); return f;
        }
        @Override public String title() { return "Permissões"; }

        @Override
        protected void load() {
            // Conteúdo é montado uma vez; re-montar dobraria as caixas.
            loaded(); swipe.setEnabled(false);
            if (montado) return;
            montado = true;

            Context c = requireContext();
            JsonObject d = Json.parse(requireArguments().getString("d"));
            JsonObject u = Json.parse(requireArguments().getString("u"));
            // Starts from the user's saved profile; this value is sent on save unless another
            // profile is picked or a switch is turned.
            perfil = Json.str(u, "perfil");

            body.addView(UI.text(c, Json.str(u, "nome"), UI.H2));
            body.addView(UI.text(c, "Escolha um perfil e ajuste as permissões se precisar (vira \"Personalizado\").", UI.SMALL));

            List<JsonObject> perfis = Json.list(d, "perfis");
            List<Opt> ops = new ArrayList<>();
            for (JsonObject p : perfis) ops.add(new Opt(Json.str(p, "codigo"), Json.str(p, "nome")));
            // The label is resolved by Opt.label from the profile options and the current code.
            MaterialButton bp = UI.outline(c, "Perfil: " + Opt.label(ops, perfil), Icons.ID_BADGE);
            body.addView(bp);
            TextView desc = UI.text(c, "", UI.SMALL); body.addView(desc);
            // Atualiza a descrição e o rótulo do perfil escolhido.
            Runnable descrever = () -> {
                // If no profile matches the current code, the description keeps its previous text
                // and only the button label changes.
                for (JsonObject p : perfis)
                    if (Json.str(p, "codigo").equals(perfil)) desc.setText(Json.str(p, "descricao"));
                bp.setText("Perfil: " + Opt.label(ops, perfil));
            };
            descrever.run();

            // Each switch starts checked when its code is among the user's saved permissions.
            Set<String> marcadas = new HashSet<>(Json.strings(u, "permissoes"));
            String modulo = ""; UI.Card card = null;
            for (JsonObject it : Json.list(d, "catalogo")) {
                String m = Json.str(it, "modulo");
                // Cards follow consecutive runs of the same module, and card == null forces a
                // first card even for an empty module name; modules A, A, B, A give three cards:
                // A, B, A.
                if (!m.equals(modulo) || card == null) {
                    modulo = m; card = UI.card(c);
                    card.add(UI.text(c, m, UI.H3)); body.addView(card.view);
                }
                SwitchMaterial sw = new SwitchMaterial(c);
                sw.setText(Json.str(it, "descricao"));
                sw.setChecked(marcadas.contains(Json.str(it, "codigo")));
                caixas.put(Json.str(it, "codigo"), sw);
                // A switch turned by hand makes the profile "Personalizado"; a profile's own
                // setChecked calls don't click, so they keep the chosen profile.
                sw.setOnClickListener(v -> { perfil = "PERSONALIZADO"; descrever.run(); });
                card.add(sw);
            }

            // Picking a profile sets every switch to whether that profile lists its code, so codes
            // outside it are unchecked. Picking PERSONALIZADO, or a code not found in perfis,
            // leaves the switches as they are.
            bp.setOnClickListener(v -> Dialogs.pick(requireActivity(), "Perfil", ops, false, perfil, opt -> {
                perfil = opt.value;
                for (JsonObject p : perfis) {
                    if (!Json.str(p, "codigo").equals(perfil)) continue;
                    Set<String> doPerfil = new HashSet<>(Json.strings(p, "permissoes"));
                    if (!"PERSONALIZADO".equals(perfil))
                        for (Map.Entry<String, SwitchMaterial> e : caixas.entrySet())
                            e.getValue().setChecked(doPerfil.contains(e.getKey()));
                }
                descrever.run();
            }, null, null));

            MaterialButton salvar = UI.button(c, "Salvar permissões", Icons.CHECK);
            salvar.setOnClickListener(v -> {
                // Checked codes come from HashMap iteration, so the array order does not follow
                // the catalogue.
                JsonArray arr = new JsonArray();
                for (Map.Entry<String, SwitchMaterial> e : caixas.entrySet())
                    if (e.getValue().isChecked()) arr.add(e.getKey());
                JsonObject b = Json.of("acao", "permissoes", "perfil", perfil);
                b.add("permissoes", arr);
                Api.post("empresa/usuarios/" + Json.str(u, "id") + "/").body(b).go(this, r -> {
                    // On success the message is shown and the screen closes; the list refreshes
                    // only if its own load runs again.
                    toast(Json.str(r, "message")); back();
                });
            });
            // Added after every module card, so the save button sits at the end of the body.
            body.addView(salvar);
        }
    }
}
