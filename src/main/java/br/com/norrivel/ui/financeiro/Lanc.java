/*
 * Static helpers that turn a lancamento JSON object into text and views for display: its kind
 * (income or not), a status badge, a description, a detail line, and a compact list row built from
 * all of them. compactRow uses the other helpers, so changing one of them also changes every
 * compact row.
 */
package br.com.norrivel.ui.financeiro;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.norrivel.R;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.ui.base.UI;

import com.google.gson.JsonObject;

/** Helpers de apresentação de um lançamento. */
public final class Lanc {
    private Lanc() {}

    /**
     * Only the exact value "RECEITA" counts. Anything else, including a missing field, is treated
     * as an outgoing entry.
     */
    public static boolean receita(JsonObject r) { return "RECEITA".equals(Json.str(r, "rp_rec_pay")); }

    /**
     * The checks run in priority order: paid, partial, overdue, pending. An overdue entry that is
     * already paid therefore shows "Pago".
     */
    public static TextView badge(Context c, JsonObject r) {
        String sit = Json.str(r, "situacao_pagamento");
        if ("PAGO".equals(sit)) return UI.badge(c, "Pago", R.color.success_dark, R.color.success_light);
        // The label shows the amount already paid, not the amount still open.
        if ("PARCIAL".equals(sit)) return UI.badge(c, "Parcial · pago " + Fmt.money(Json.str(r, "rp_valor_pago")), R.color.warning_dark, R.color.warning_light);
        if (Json.bool(r, "esta_vencido")) return UI.badge(c, "Vencido", R.color.danger_dark, R.color.danger_light);
        return UI.badge(c, "Pendente", R.color.primary, R.color.primary_light);
    }

    public static String descricao(JsonObject r) {
        String d = Json.str(r, "rp_description");
        // When there is no description, the account plan name is used instead.
        if (d.isEmpty()) d = Json.str(r, "account_plan_name", "Sem descrição");
        String p = Json.str(r, "parcela_label");
        // For example, "Aluguel" with parcela label "2/12" gives "Aluguel (2/12)".
        return p.isEmpty() ? d : d + " (" + p + ")";
    }

    public static String detalhe(JsonObject r) {
        // The due date always comes first. Person and category follow only when not empty, giving
        // for example "Venc. <date> · ACME · Aluguel".
        StringBuilder sb = new StringBuilder("Venc. " + Fmt.date(Json.str(r, "rp_expiration_date")));
        String pessoa = Json.str(r, "person_company_name");
        if (!pessoa.isEmpty()) sb.append(" · ").append(pessoa);
        String cat = Json.str(r, "account_plan_name");
        if (!cat.isEmpty()) sb.append(" · ").append(cat);
        return sb.toString();
    }

    /** Linha compacta de um lançamento. */
    public static View compactRow(Context c, JsonObject r) {
        // Row layout: a direction icon, a text column that grows to fill the width, and a right
        // column with the amount and the status badge.
        LinearLayout row = UI.hbox(c);
        row.setPadding(0, UI.dp(c, 8), 0, UI.dp(c, 8));
        boolean rec = receita(r);
        row.addView(UI.iconBox(c, rec ? Icons.ARROW_DOWN_LEFT : Icons.ARROW_UP_RIGHT,
                rec ? R.color.success_dark : R.color.danger_dark,
                rec ? R.color.success_light : R.color.danger_light, 36));
        LinearLayout col = UI.vbox(c);
        col.setPadding(UI.dp(c, 10), 0, UI.dp(c, 8), 0);
        col.addView(UI.ellipsize(UI.text(c, descricao(r), UI.H3), 1));
        col.addView(UI.ellipsize(UI.text(c, detalhe(r), UI.SMALL), 1));
        // Weight 1 gives the text column the leftover width, so the amount column keeps its
        // natural size.
        row.addView(col, UI.weight(1));
        LinearLayout right = UI.vbox(c);
        right.setGravity(Gravity.END);
        TextView v = UI.text(c, Fmt.money(Json.str(r, "rp_amount")), UI.H3);
        // The amount uses the same green or red as the icon, based on receita.
        v.setTextColor(UI.color(c, rec ? R.color.success_dark : R.color.danger_dark));
        right.addView(v);
        right.addView(badge(c, r));
        row.addView(right);
        return row;
    }
}
