/*
 * Offers the actions for one tax-calendar entry and carries them out. abrir picks the menu entries
 * from the entry's open flag, status and linked expense, then dispatches the choice. Launching
 * goes through lancar's form, opening the expense pushes the edit screen, and every other choice
 * posts to an endpoint named after the action. After a successful post, both paths show the
 * server's message and run the caller's depois callback so the list can reload.
 */
package br.com.norrivel.ui.financeiro;

import androidx.fragment.app.Fragment;

import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Json;
import br.com.norrivel.ui.MainActivity;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.Form;
import br.com.norrivel.ui.base.Opt;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Ações sobre uma linha do calendário de impostos (toque). */
public final class ImpostoAcoes {

    private ImpostoAcoes() {}

    /** Menu de ações da obrigação/vencimento. Recarrega via {@code depois}. */
    public static void abrir(Fragment f, JsonObject it, Runnable depois) {
        String titulo = Json.str(it, "nome") + " · " + Json.str(it, "referencia");
        List<Opt> a = new ArrayList<>();
        // Open entries offer launch, mark as paid or dismiss. Closed ones offer the linked expense
        // when there is one, and reopening unless the status is LANCADA.
        if (Json.bool(it, "aberta")) {
            a.add(new Opt("lancar", "Lançar despesa (com o valor da guia)"));
            a.add(new Opt("pagar", "Já paguei (sem lançar despesa)"));
            a.add(new Opt("dispensar", "Não se aplica neste mês"));
        } else {
            if (Json.has(it, "despesa_id")) a.add(new Opt("despesa", "Abrir a despesa"));
            if (!"LANCADA".equals(Json.str(it, "status"))) a.add(new Opt("reabrir", "Reabrir"));
        }
        // A closed LANCADA entry without despesa_id has no actions, so no dialog is shown.
        if (a.isEmpty()) return;
        Dialogs.actions(f.requireActivity(), titulo, a, o -> {
            switch (o.value) {
                case "lancar":
                    lancar(f, it, depois);
                    break;
                // The cast requires the hosting activity to be MainActivity.
                case "despesa":
                    ((MainActivity) f.requireActivity())
                            .push(LancamentoFormFragment.editar(Json.str(it, "despesa_id")));
                    break;
                default:
                    // The option value doubles as the path segment; for example, choosing pagar on
                    // id 7 posts to impostos/7/pagar/.
                    Api.post("impostos/" + Json.str(it, "id") + "/" + o.value + "/")
                            .go(f, d -> { Dialogs.toast(f.requireActivity(), Json.str(d, "message")); if (depois != null) depois.run(); });
                    break;
            }
        });
    }

    private static void lancar(Fragment f, JsonObject it, Runnable depois) {
        // Fetches the tax screen data again to fill the account-plan and bank-account selects
        // before the form is built.
        Api.get("impostos/").go(f, meta -> {
            Form form = new Form(f.requireActivity());
            form.decimal("valor", "Valor da guia (R$)").required()
                    .helper("Vencimento " + Fmt.date(Json.str(it, "vencimento")));
            form.select("account_plan_id", "Plano de contas",
                    Opt.from(Json.list(meta, "planos"), "id", "nome")).required();
            form.toggle("ja_paga", "Já está paga", "true", "false");
            form.select("bank_account_id", "Conta bancária do pagamento",
                    Opt.from(Json.list(meta, "contas"), "id", "nome"))
                    .helper("Obrigatória se já estiver paga");
            // Preselects the entry's own plan when it has one, and ja_paga starts as false.
            if (Json.has(it, "plano_id")) form.set("account_plan_id", Json.str(it, "plano_id"));
            form.set("ja_paga", "false");
            Dialogs.form(f.requireActivity(), Json.str(it, "nome") + " · " + Json.str(it, "referencia"),
                    form, "Lançar", (v, dlg) -> {
                        // A paid entry needs a bank account. Returning here leaves the dialog open
                        // with the field error instead of posting.
                        if ("true".equals(Json.str(v, "ja_paga")) && Json.str(v, "bank_account_id").isEmpty()) {
                            form.field("bank_account_id").error("Escolha a conta");
                            return;
                        }
                        Api.post("impostos/" + Json.str(it, "id") + "/lancar/").body(v)
                                .go(f, d -> {
                                    // The dialog is dismissed only inside the success callback,
                                    // after the server has answered.
                                    dlg.dismiss();
                                    Dialogs.toast(f.requireActivity(), Json.str(d, "message"));
                                    if (depois != null) depois.run();
                                });
                    });
        });
    }
}
