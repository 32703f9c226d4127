/*
 * Loads the current figures of one entry from its partial-payment endpoint and builds a form for
 * registering part of the payment. When the supplied bank account list is empty, it shows an alert
 * and builds nothing. While the user types, a preview estimates the new title: the remaining
 * balance plus interest and fine. Submitting opens a second confirmation, and only then are the
 * form values posted to the same endpoint. On success it closes the form, shows the amounts the
 * server returned and runs the done callback.
 */
package br.com.norrivel.ui.financeiro;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Json;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.Form;
import br.com.norrivel.ui.base.Opt;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/** Baixa parcial: juros por mês (dias/30), multa %, gera um NOVO título com o saldo. */
public final class BaixaParcialDialog {
    private BaixaParcialDialog() {}

    public static void show(Fragment owner, String lancId, List<JsonObject> contas, Runnable done) {
        Api.get("lancamentos/" + lancId + "/baixa-parcial/").go(owner, info -> {
            FragmentActivity act = owner.requireActivity();
            // The account check runs inside the GET callback, so the request is still made when
            // the list is empty.
            if (contas.isEmpty()) {
                Dialogs.alert(act, "Baixa parcial", "Não é possível registrar a baixa: não há "
                        + "nenhuma conta bancária cadastrada. Cadastre uma conta bancária primeiro.");
                return;
            }
            BigDecimal valor = Json.dec(info, "valor");
            int dias = Json.integer(info, "dias_atraso", 0);

            Form form = new Form(act);
            TextView cab = UI.text(act, Json.str(info, "descricao") + "\nValor do título: "
                    + Fmt.money(valor) + " · Venc. " + Fmt.date(Json.str(info, "vencimento"))
                    + (dias > 0 ? " · " + dias + " dia(s) em atraso" : ""), UI.BODY);
            cab.setPadding(0, 0, 0, UI.dp(act, 12f));
            form.addView(cab);
            form.decimal("valor_pago", "Valor pago agora (R$)").required();
            form.select("bank_account_fk", "Conta bancária usada", Opt.from(contas, "id", "ba_name")).required();
            form.date("nova_data_vencimento", "Nova data de vencimento do saldo").required();
            // Prefilled with the server's days-late count, or 0 when absent, so the preview starts
            // from that figure but the user can change it.
            form.integer("dias_atraso", "Dias em atraso").set(String.valueOf(dias));
            form.decimal("juros_pct", "Juros (% ao mês)");
            form.decimal("multa_pct", "Multa (%)");
            form.text("obs", "Observações");

            TextView previa = UI.text(act, "", UI.H3);
            previa.setPadding(0, UI.dp(act, 4f), 0, UI.dp(act, 4f));
            form.addView(previa);

            // Example: value 1000, paid 400 gives balance 600. With 2% per month over 15 days:
            // 600×2/100 = 12, ×15 = 180, /30 = 6.00 interest. With a 2% fine: 12.00. Preview shows
            // 618.00.
            Runnable calc = () -> {
                BigDecimal pago = Fmt.parse(form.value("valor_pago"));
                BigDecimal saldo = valor.subtract(pago);
                // Clears the preview when nothing is paid or the payment covers the whole value,
                // since then there is no remaining title to show.
                if (pago.signum() <= 0 || saldo.signum() <= 0) { previa.setText(""); return; }
                int d = parseInt(form.value("dias_atraso"));
                // The first division keeps 6 decimals so the daily proration is not skewed by
                // early rounding, and only the final result is rounded to cents.
                BigDecimal juros = saldo.multiply(Fmt.parse(form.value("juros_pct")))
                        .divide(BigDecimal.valueOf(100), 6, RoundingMode.HALF_UP)
                        .multiply(BigDecimal.valueOf(d))
                        .divide(BigDecimal.valueOf(30), 2, RoundingMode.HALF_UP);
                BigDecimal multa = saldo.multiply(Fmt.parse(form.value("multa_pct")))
                        .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
                // Marked approximate because the figures shown after registering come from the
                // server response, not from this calculation.
                previa.setText("Novo título (saldo): ≈ " + Fmt.money(saldo.add(juros).add(multa)));
                previa.setTextColor(UI.color(act, R.color.primary));
            };
            // Only these fields feed the calculation. The preview stays empty until one of them
            // changes, because calc is not run on open.
            for (String k : new String[]{"valor_pago", "dias_atraso", "juros_pct", "multa_pct"}) {
                form.field(k).onChange(v -> calc.run());
            }

            Dialogs.form(act, "Baixa parcial", form, "Registrar", (vals, dialog) ->
                new MaterialAlertDialogBuilder(act)
                    .setTitle("Confirmar baixa parcial")
                    .setMessage("Será gerado um novo título com o saldo. Esta separação não pode ser desfeita. Confirmar?")
                    .setPositiveButton("Confirmar", (d, w) ->
                        Api.post("lancamentos/" + lancId + "/baixa-parcial/").body(vals).go(owner, r -> {
                            // The form is dismissed only inside the POST success callback.
                            dialog.dismiss();
                            Dialogs.alert(act, "Baixa parcial registrada",
                                    "Pago: " + Fmt.money(Json.str(r, "valor_pago")) + "\n"
                                    + "Juros: " + Fmt.money(Json.str(r, "juros_valor")) + "\n"
                                    + "Multa: " + Fmt.money(Json.str(r, "multa_valor")) + "\n"
                                    + "Novo título (saldo): " + Fmt.money(Json.str(r, "novo_valor")));
                            done.run();
                        }))
                    .setNegativeButton("Voltar", null).show());
        });
    }

    /**
     * Returns 0 for empty, non-numeric, overflowing or null input, because the catch also covers
     * the null pointer from trim.
     */
    private static int parseInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }
}
