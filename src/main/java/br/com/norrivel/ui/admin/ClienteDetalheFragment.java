/*
 * Shows one client's record from admin/clientes/{id}/ for an admin, and rebuilds the whole screen
 * in render each time a response arrives. The client id travels in the fragment arguments set by
 * of. render stacks three cards: a header with a status badge and navigation links, an edit form
 * with save and status-toggle buttons, and the client's user list, where tapping a row toggles
 * that user. Every successful change calls load again, so the screen is redrawn from fresh server
 * data rather than patched locally.
 */
package br.com.norrivel.ui.admin;

import android.content.Context;
import android.os.Bundle;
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
import br.com.norrivel.ui.crud.Configs;
import br.com.norrivel.ui.crud.CrudListFragment;
import br.com.norrivel.ui.dashboard.DashboardFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;

/** Detalhe do cliente: dados editáveis, gestão de usuários e links. */
public class ClienteDetalheFragment extends BaseFragment {

    /**
     * Factory that stores the id under the key "id", the same key that id() reads back.
     */
    public static ClienteDetalheFragment of(String id) {
        ClienteDetalheFragment f = new ClienteDetalheFragment();
        Bundle b = new Bundle();
        b.putString("id", id);
        f.setArguments(b);
        return f;
    }

    /**
     * requireArguments throws when the fragment has no arguments, so instances should be created
     * through of.
     */
    private String id() { return requireArguments().getString("id"); }
    @Override public String title() { return "Cliente"; }
    @Override public Set<String> syncEntities() { return SyncManager.set("partner", "profile"); }

    /**
     * Replaced on every render; the save handler reads whichever form the latest render built.
     */
    private Form form;

    @Override protected void load() {
        // On failure the request goes to loadFailed; on success the JSON object is passed to
        // render.
        Api.get("admin/clientes/" + id() + "/").err(this::loadFailed).go(this, this::render);
    }

    private void render(JsonObject c) {
        loaded();
        Context ctx = requireContext();
        // Clearing is required because render runs again after every save or toggle; without it,
        // the cards would pile up below the old ones.
        body.removeAllViews();
        String nome = Json.str(c, "par_name");
        // The flag is compared as the string "1"; any other string counts as not deactivated.
        boolean desativado = "1".equals(Json.str(c, "par_deleted"));

        UI.Card head = UI.card(ctx);
        head.add(UI.text(ctx, nome, UI.H1));
        // Only "PJ" gives "Pessoa Jurídica"; every other value, including an empty one, falls
        // through to "Pessoa Física".
        head.add(UI.text(ctx, Json.str(c, "par_cpf_cnpj") + " · " + ("PJ".equals(Json.str(c, "par_pf_pj")) ? "Pessoa Jurídica" : "Pessoa Física"), UI.SMALL));

        LinearLayout badges = UI.hbox(ctx);
        badges.setPadding(0, UI.dp(ctx, 8), 0, UI.dp(ctx, 4));
        // Deactivation wins over licence state: with par_deleted "1" and licenca_ativa true, only
        // "Desativado" is shown.
        if (desativado) badges.addView(UI.badge(ctx, "Desativado", R.color.danger_dark, R.color.danger_light));
        else if (Json.bool(c, "licenca_ativa")) badges.addView(UI.badge(ctx, "Licença ativa", R.color.success_dark, R.color.success_light));
        else badges.addView(UI.badge(ctx, "Sem licença ativa", R.color.warning_dark, R.color.warning_light));
        head.add(badges);
        head.add(UI.infoRow(ctx, "Cliente desde", Fmt.date(Json.str(c, "par_created_at"))));
        head.add(UI.infoRow(ctx, "Usuários ativos", Json.str(c, "qtd_usuarios")));

        LinearLayout nav = UI.vbox(ctx);
        // The name is captured at render time and passed along with the id, so child screens show
        // the name from this response.
        nav.addView(link(ctx, Icons.CHART_BAR, "Financeiro", () -> open(DashboardFragment.forCliente(id(), nome))));
        nav.addView(link(ctx, Icons.RECEIPT, "Lançamentos", () -> open(AdminLancamentosFragment.of(id(), nome))));
        // The projects list is addressed by appending the client id to the CLIENTE_PROJETOS
        // string.
        nav.addView(link(ctx, Icons.BRIEFCASE, "Projetos", () -> open(CrudListFragment.of(Configs.CLIENTE_PROJETOS + id()))));
        nav.addView(link(ctx, Icons.FILE_INVOICE, "Pedidos de licença", this::pedidos));
        head.add(nav);
        body.addView(head.view);

        // Dados editáveis
        UI.Card dados = UI.card(ctx);
        dados.add(UI.text(ctx, "Dados e licença", UI.H2));
        dados.add(UI.space(ctx, 8));
        form = new Form(requireActivity());
        form.text("par_name", "Nome").required();
        form.email("par_email", "E-mail");
        form.phone("par_phone", "Telefone");
        // The plan and period options come from the same response, read through their "value" and
        // "label" keys.
        List<Opt> planos = Opt.from(Json.list(c, "planos"), "value", "label");
        form.select("par_plano", "Plano", planos);
        form.select("par_billing_period", "Periodicidade",
                Opt.from(Json.list(c, "periodos"), "value", "label"));
        form.integer("par_num_licenses", "Número de licenças (usuários)");
        form.dateTime("par_expiration_date", "Data de vencimento").required();
        // fill runs after every field is declared, so each declared key can take its value from
        // the response.
        form.fill(c);
        dados.add(form.view);

        MaterialButton salvar = UI.button(ctx, "Salvar alterações", Icons.CHECK);
        salvar.setOnClickListener(v -> {
            // When validation fails, nothing is sent and the screen stays as it is.
            if (!form.validate()) return;
            // PATCH sends the current form values; on success it shows a toast and reloads, so the
            // badges and header reflect the saved data.
            Api.patch("admin/clientes/" + id() + "/").body(form.values())
                    .go(this, d -> { toast("Dados do cliente atualizados com sucesso."); load(); });
        });
        dados.add(salvar);

        // Status do cliente
        MaterialButton status = UI.flat(ctx,
                desativado ? "Reativar cliente" : "Desativar cliente", desativado ? Icons.CIRCLE_CHECK : Icons.CIRCLE_X,
                desativado ? R.color.success_dark : R.color.danger_dark);
        // The button label, the dialog text and the endpoint all use the desativado value captured
        // at this render; the same endpoint serves both directions, and the server's "message" is
        // shown afterwards.
        status.setOnClickListener(v -> Dialogs.confirm(ctx,
                desativado ? "Reativar" : "Desativar",
                (desativado ? "Reativar" : "Desativar") + " o cliente " + nome + "?",
                "Confirmar",
                () -> Api.post("admin/clientes/" + id() + "/alternar-status/")
                        .go(this, d -> { toast(Json.str(d, "message")); load(); })));
        dados.add(status);
        body.addView(dados.view);

        // Usuários do cliente
        UI.Card us = UI.card(ctx);
        us.add(UI.text(ctx, "Usuários", UI.H2));
        List<JsonObject> usuarios = Json.list(c, "usuarios");
        if (usuarios.isEmpty()) us.add(UI.text(ctx, "Nenhum usuário.", UI.SMALL));
        // Each entry is a profile wrapping a nested "user" object: the active flag comes from the
        // profile, while the name, username and e-mail come from the user.
        for (JsonObject p : usuarios) {
            JsonObject u = Json.obj(p, "user");
            boolean inativo = "1".equals(Json.str(p, "pro_deleted"));
            LinearLayout row = UI.hbox(ctx);
            row.setPadding(0, UI.dp(ctx, 8), 0, UI.dp(ctx, 8));
            row.addView(UI.avatar(ctx, Fmt.initials(Json.str(u, "nome")), 36));
            LinearLayout col = UI.vbox(ctx);
            col.setPadding(UI.dp(ctx, 10), 0, 0, 0);
            col.addView(UI.text(ctx, Json.str(u, "nome"), UI.H3));
            col.addView(UI.text(ctx, Json.str(u, "username") + " · " + Json.str(u, "email"), UI.SMALL));
            row.addView(col, UI.weight(1));
            TextView st = inativo
                    ? UI.badge(ctx, "Inativo", R.color.danger_dark, R.color.danger_light)
                    : UI.badge(ctx, "Ativo", R.color.success_dark, R.color.success_light);
            st.setGravity(android.view.Gravity.CENTER);
            row.addView(st);
            // The toggle is addressed by the profile's "id", not the nested user's, and it reloads
            // the whole screen on success.
            row.setOnClickListener(v -> Dialogs.confirm(ctx, inativo ? "Ativar usuário" : "Desativar usuário",
                    (inativo ? "Ativar " : "Desativar ") + Json.str(u, "nome") + "?", "Confirmar",
                    () -> Api.post("admin/clientes/" + id() + "/usuarios/" + Json.str(p, "id") + "/alternar-status/")
                            .go(this, d -> { toast(Json.str(d, "message")); load(); })));
            us.add(row);
        }
        body.addView(us.view);
    }

    /**
     * Builds a clickable row with a 48dp minimum height: a primary-coloured icon, a label that
     * takes the remaining width, and a chevron.
     */
    private LinearLayout link(Context ctx, String glyph, String label, Runnable r) {
        LinearLayout row = UI.hbox(ctx);
        row.setMinimumHeight(UI.dp(ctx, 48));
        row.addView(UI.icon(ctx, glyph, 20, UI.color(ctx, R.color.primary)));
        TextView t = UI.text(ctx, label, UI.H3);
        t.setPadding(UI.dp(ctx, 12), 0, 0, 0);
        row.addView(t, UI.weight(1));
        row.addView(UI.icon(ctx, Icons.CHEVRON_RIGHT, 18, UI.color(ctx, R.color.text_muted)));
        row.setOnClickListener(v -> r.run());
        return row;
    }

    /**
     * The orders are fetched on every tap rather than kept with the client response.
     */
    private void pedidos() {
        Api.get("admin/clientes/" + id() + "/pedidos/").go(this, d -> {
            StringBuilder sb = new StringBuilder();
            for (JsonObject o : Json.list(d, "results")) {
                // Each order takes three lines (id, licence and period; amount, payment method and
                // status; creation time), followed by a blank line.
                sb.append("#").append(Json.str(o, "id")).append(" · ").append(Json.str(o, "license_name"))
                        .append(" · ").append(Json.str(o, "ord_billing_period_label")).append("\n")
                        .append(Fmt.money(Json.str(o, "ord_amount"))).append(" · ").append(Json.str(o, "ord_payment_method_label"))
                        .append(" · ").append(Json.str(o, "ord_status_label")).append("\n")
                        .append(Fmt.dateTime(Json.str(o, "ord_created_at"))).append("\n\n");
            }
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle("Pedidos de licença")
                    .setMessage(sb.length() == 0 ? "Nenhum pedido." : sb.toString().trim())
                    .setPositiveButton("Fechar", null).show();
        });
    }
}
