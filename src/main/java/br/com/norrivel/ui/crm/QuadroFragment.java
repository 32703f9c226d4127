/*
 * Shows CRM leads as a sideways-scrolling board with one column per stage, taking the stages from
 * the funnel summary kept in the static FunilFragment.resumo. load fetches that summary only when
 * no screen has cached it yet, then fetches the leads; render puts each lead into the column whose
 * "codigo" equals the lead's "etapa". Tapping a card opens that lead.
 */
package br.com.norrivel.ui.crm;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.norrivel.core.Api;
import br.com.norrivel.core.Json;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.UI;

import com.google.gson.JsonObject;

import java.util.List;

/** CRM · Quadro: os leads em colunas, uma por etapa do resumo; o toque abre o lead. */
public class QuadroFragment extends BaseFragment {

    @Override public String title() { return "CRM · Quadro"; }

    @Override protected void load() {
        // Leads are requested only after the summary is present, because render reads the stage
        // list from it.
        Runnable buscar = () -> Api.get("crm/leads/").err(this::loadFailed)
                .go(this, d -> { render(Json.list(d, "results")); loaded(); });
        if (FunilFragment.resumo == null) {
            Api.get("crm/resumo/").err(this::loadFailed)
                    .go(this, r -> { FunilFragment.resumo = r; buscar.run(); });
        } else buscar.run();
    }

    private void render(List<JsonObject> leads) {
        Context c = requireContext();
        body.removeAllViews();
        LinearLayout colunas = UI.hbox(c);
        for (JsonObject e : Json.list(FunilFragment.resumo, "etapas")) {
            LinearLayout col = UI.vbox(c);
            TextView titulo = UI.text(c, "", UI.H3);
            col.addView(titulo);
            // The count is gathered while the cards are added, and the title is set after the
            // loop, so the header reads as the stage name with its count, such as "Novo (3)". A
            // lead whose stage is not in the summary appears in no column.
            int n = 0;
            for (JsonObject l : leads) {
                if (!Json.str(l, "etapa").equals(Json.str(e, "codigo"))) continue;
                n++;
                String nome = Json.str(l, "nome");
                JsonObject vend = Json.obj(l, "vendedor");
                UI.Card k = UI.card(c);
                // A lead with no name is labelled with its formatted phone, or "Sem nome" when
                // that is missing too.
                k.add(UI.text(c, nome.isEmpty() ? Json.str(l, "telefone_fmt", "Sem nome") : nome, UI.BODY));
                // A lead with no assigned seller is shown as "Fila".
                k.add(UI.text(c, Json.has(vend, "nome") ? Json.str(vend, "nome") : "Fila", UI.SMALL));
                k.view.setOnClickListener(v -> open(LeadFragment.of(Json.str(l, "id"))));
                col.addView(k.view);
            }
            titulo.setText(Json.str(e, "nome") + " (" + n + ")");
            // Columns have a fixed width of 240dp with a 12dp gap; the horizontal box sits inside
            // a HorizontalScrollView so the board can be wider than the screen.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UI.dp(c, 240), ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = UI.dp(c, 12);
            colunas.addView(col, lp);
        }
        HorizontalScrollView hs = new HorizontalScrollView(c);
        hs.addView(colunas);
        body.addView(hs);
    }
}
