/*
 * Lists bank accounts from one unpaged request and lets the user create, edit or delete them. The
 * floating button opens the shared edit form in create mode, and tapping a row opens it in edit
 * mode. A long press asks for confirmation before deleting. After each successful save or delete,
 * the list is reloaded from the server. Each row shows the name, an agency/account subtitle, the
 * opening balance, and a badge when the account is marked as the main one.
 */
package br.com.norrivel.ui.financeiro;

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
import br.com.norrivel.ui.base.Form;
import br.com.norrivel.ui.base.ListFragment;

import com.google.gson.JsonObject;

import java.util.Set;

/** CRUD de contas bancárias, usadas para dar baixa nos lançamentos. */
public class ContasBancariasFragment extends ListFragment {
    @Override public String title() { return "Contas Bancárias"; }
    @Override public boolean isRoot() { return true; }
    @Override public Set<String> syncEntities() { return SyncManager.set("bank_account"); }
    @Override protected boolean paginated() { return false; }

    @Override public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        fab("Nova conta", Icons.PLUS, v -> editar(null));
    }

    @Override protected void buildHeader(LinearLayout h) {}

    @Override protected Api.Req request(int page) { return Api.get("contas-bancarias/"); }
    @Override protected View createRow(ViewGroup parent) { return standardRow(parent); }

    /**
     * The subtitle joins only the parts present. Agency 0001 with account 123 gives "Ag. 0001 ·
     * Conta 123", account alone gives "Conta 123", and neither gives an empty string, which is
     * passed as null.
     */
    @Override protected void bindRow(View v, JsonObject c, int position) {
        String ag = Json.str(c, "ba_agency"), ct = Json.str(c, "ba_account");
        String sub = (ag.isEmpty() ? "" : "Ag. " + ag)
                + (ct.isEmpty() ? "" : (ag.isEmpty() ? "" : " · ") + "Conta " + ct);
        Row r = row(v);
        fillRow(r, Icons.BUILDING_BANK, R.color.primary, R.color.primary_light,
                Json.str(c, "ba_name"), sub.isEmpty() ? null : sub,
                Fmt.money(Json.str(c, "ba_opening_balance", "0")), "Saldo inicial");
        // Matches exactly the toggle's on value set in editar, so any other stored value shows no
        // badge.
        if ("SIM".equals(Json.str(c, "ba_main_account")))
            addBadge(r, "Principal", R.color.success_dark, R.color.success_light);
    }

    @Override protected String emptyMessage() {
        return "Nenhuma conta bancária cadastrada.\nCadastre uma conta para poder dar baixa nos lançamentos.";
    }
    @Override protected String emptyIcon() { return Icons.BUILDING_BANK; }

    @Override protected void onItemClick(JsonObject item) { editar(item); }
    @Override protected void onItemLongClick(JsonObject item) {
        Dialogs.confirm(requireContext(), "Excluir",
                "Excluir a conta \"" + Json.str(item, "ba_name") + "\"?", "Excluir",
                () -> Api.delete("contas-bancarias/" + Json.str(item, "id") + "/").go(this, d -> {
                    toast("Conta excluída."); load();
                }));
    }

    /**
     * A null argument means create. Otherwise the form is prefilled from the row, and the row's id
     * selects the record to update.
     */
    private void editar(JsonObject c) {
        boolean novo = (c == null);
        Form f = new Form(requireActivity());
        f.text("ba_name", "Nome").required();
        f.text("ba_agency", "Agência");
        f.text("ba_account", "Conta");
        f.decimal("ba_opening_balance", "Saldo inicial (R$)");
        f.toggle("ba_main_account", "Conta principal", "SIM", "NÃO");
        if (!novo) f.fill(c);

        Dialogs.form(requireActivity(), novo ? "Nova conta bancária" : "Editar conta", f, "Salvar",
            (vals, d) -> {
                // New accounts are POSTed to the collection, while existing ones are PUT to their
                // own id path.
                Api.Req r = novo ? Api.post("contas-bancarias/")
                                 : Api.put("contas-bancarias/" + Json.str(c, "id") + "/");
                r.body(vals).go(this, res -> {
                    // The dialog closes only in the success callback, after which the list is
                    // refetched to show the saved values.
                    d.dismiss();
                    toast(novo ? "Conta cadastrada." : "Conta atualizada.");
                    load();
                });
            });
    }
}
