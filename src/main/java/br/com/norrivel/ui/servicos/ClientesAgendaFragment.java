/*
 * Lists, page by page, the clients that have appointments, filtered by the search text, with each
 * row showing the phone, the next appointment, totals and a badge for no-shows. Tapping a row
 * opens the nested Historico screen with that client's id. Historico loads the client, shows three
 * summary counters and contact rows, then draws each appointment using AgendaServicosFragment's
 * row builder.
 */
package br.com.norrivel.ui.servicos;

import android.content.Context;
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
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.ListFragment;
import br.com.norrivel.ui.base.UI;

import com.google.gson.JsonObject;

import java.util.Set;

/** Clientes que já passaram pela agenda. */
public class ClientesAgendaFragment extends ListFragment {

    @Override public String title() { return "Clientes da agenda"; }
    @Override public Set<String> syncEntities() { return SyncManager.set("appointment"); }

    @Override protected void buildHeader(LinearLayout h) { h.addView(searchField("Buscar cliente")); }

    @Override protected Api.Req request(int page) {
        // Both the page number and the current search text go to the server on every request, so
        // paging and filtering happen server-side.
        return Api.get("agendamentos/clientes/").q("page", page).q("busca", busca);
    }
    @Override protected View createRow(ViewGroup parent) { return standardRow(parent); }

    @Override protected void bindRow(View v, JsonObject item, int pos) {
        ListFragment.Row r = row(v);
        // With no next appointment, the subtitle is just the phone; otherwise " · próximo" and the
        // formatted time are appended.
        String prox = Json.str(item, "proximo");
        fillRow(r, Icons.USER, R.color.primary, R.color.primary_light,
                Json.str(item, "nome"),
                Json.str(item, "telefone") + (prox.isEmpty() ? ""
                        : " · próximo " + Fmt.dateTime(prox)),
                Json.str(item, "total") + " agend.",
                Json.str(item, "concluidos") + " concluído(s)");
        // Badge only for a positive count; a missing value counts as zero.
        int faltas = Json.integer(item, "faltas", 0);
        if (faltas > 0)
            addBadge(r, faltas + " falta(s)", R.color.danger_dark, R.color.danger_light);
    }

    @Override protected String emptyMessage() { return "Nenhum cliente com agendamento."; }

    @Override protected void onItemClick(JsonObject item) {
        open(Historico.of(Json.str(item, "id")));
    }

    /** Histórico de um cliente: todos os agendamentos dele. */
    public static class Historico extends BaseFragment {
        /**
         * Shown as the title until the load replaces it with the name from the response.
         */
        private String nome = "Cliente";

        static Historico of(String id) {
            Historico f = new Historico();
            Bundle b = new Bundle();
            b.putString("id", id);
            f.setArguments(b);
            return f;
        }

        @Override public String title() { return nome; }

        @Override protected void load() {
            Api.get("agendamentos/clientes/" + requireArguments().getString("id") + "/")
                    .err(this::loadFailed).go(this, dados -> {
                        // The name is set before rendering so the host shows it when notified
                        // below.
                        nome = Json.str(dados, "nome");
                        // Clearing first allows load() to run again without duplicating content.
                        body.removeAllViews();
                        Context c = requireContext();
                        // resumo
                        JsonObject totais = Json.obj(dados, "totais");
                        LinearLayout linha = UI.hbox(c);
                        // Label and value pairs, with values read from totais by status key, so
                        // one loop builds the three equal-width cards.
                        String[][] it = {
                                {"Concluídos", Json.str(totais, "CONCLUIDO")},
                                {"Faltas", Json.str(totais, "FALTOU")},
                                {"Cancelados", Json.str(totais, "CANCELADO")}};
                        for (int i = 0; i < it.length; i++) {
                            UI.Card k = UI.card(c);
                            k.add(UI.text(c, it[i][0], UI.SMALL));
                            k.add(UI.text(c, it[i][1], UI.H2));
                            LinearLayout.LayoutParams lp = UI.weight(1);
                            // Only cards after the first get a left margin, giving gaps between
                            // cards but none at the edge.
                            if (i > 0) lp.leftMargin = UI.dp(c, 6);
                            linha.addView(k.view, lp);
                        }
                        body.addView(linha);
                        body.addView(UI.space(c, 8));
                        if (!Json.str(dados, "telefone").isEmpty())
                            body.addView(UI.infoRow(c, "Telefone", Json.str(dados, "telefone")));
                        if (!Json.str(dados, "email").isEmpty())
                            body.addView(UI.infoRow(c, "E-mail", Json.str(dados, "email")));
                        body.addView(UI.space(c, 8));
                        // A throwaway instance used only for its row builder, with this screen
                        // passed as the host.
                        AgendaServicosFragment base = new AgendaServicosFragment();
                        for (JsonObject a : Json.list(dados, "agendamentos"))
                            body.addView(base.linhaCom(c, a, this));
                        loaded();
                        if (isResumed()) main().onFragmentShown(this);
                    });
        }
    }
}
