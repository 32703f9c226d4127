/*
 * Shows CRM response-time and conversion indicators for a date range and, for managers, a single
 * seller. load() turns periodo into start and end dates, makes sure the shared
 * FunilFragment.resumo is fetched first, then requests crm/indicadores/ and passes the JSON to
 * render(). render() rebuilds the whole body: filter chips that change periodo or vendedor and
 * call load() again, stat cards, tables by origin and by seller, and loss reasons. periodo and
 * vendedor are fields, so they survive each reload.
 */
package br.com.norrivel.ui.crm;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** CRM · Indicadores — tempo de resposta e conversão no geral, por origem e por vendedor. */
public class IndicadoresFragment extends BaseFragment {

    /**
     * Period key checked in load() and by the chips; any value load() does not list falls to the
     * current month.
     */
    private String periodo = "mes";
    /**
     * Seller id sent as the vendedor query parameter; empty means no seller filter. The picker
     * callback keeps vendedorNome, the chip label, in step with it.
     */
    private String vendedor = "";
    private String vendedorNome = "Todos";

    @Override public String title() { return "CRM · Indicadores"; }

    /**
     * Calendar.MONTH is zero-based, hence the +1: month index 0 is written as 01. Locale.ROOT
     * keeps the digits ASCII whatever the device locale.
     */
    private static String iso(Calendar c) {
        return String.format(Locale.ROOT, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    @Override protected void load() {
        Calendar ini = Calendar.getInstance();
        Calendar fim = Calendar.getInstance();
        // Both calendars start at now, and fim stays today except for passado. There ini goes back
        // one month and then to day 1, while fim goes to day 1 and back one day, the last day of
        // last month. The day ranges subtract one less than their length so today counts: for 7,
        // today being day 10 gives ini on day 4, and days 4 to 10 are seven days.
        switch (periodo) {
            case "passado":
                ini.add(Calendar.MONTH, -1);
                ini.set(Calendar.DAY_OF_MONTH, 1);
                fim.set(Calendar.DAY_OF_MONTH, 1);
                fim.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case "7": ini.add(Calendar.DAY_OF_MONTH, -6); break;
            case "30": ini.add(Calendar.DAY_OF_MONTH, -29); break;
            case "90": ini.add(Calendar.DAY_OF_MONTH, -89); break;
            default: ini.set(Calendar.DAY_OF_MONTH, 1); break;
        }
        // Wrapped in a Runnable so it can run at once or after the summary request; loaded() is
        // called only after render() has filled the body.
        Runnable buscar = () ->
                Api.get("crm/indicadores/")
                        .q("inicio", iso(ini)).q("fim", iso(fim))
                        .q("vendedor", vendedor)
                        .err(this::loadFailed)
                        .go(this, d -> { render(d); loaded(); });
        // The summary is a static cache shared with FunilFragment; it is fetched only while empty,
        // and the indicators request waits until it is stored.
        if (FunilFragment.resumo == null) {
            Api.get("crm/resumo/").err(this::loadFailed)
                    .go(this, r -> { FunilFragment.resumo = r; buscar.run(); });
        } else buscar.run();
    }

    private void render(JsonObject d) {
        Context c = requireContext();
        body.removeAllViews();

        ChipGroup chips = new ChipGroup(c);
        chips.setSingleSelection(true);
        String[][] ps = {{"mes", "Este mês"}, {"passado", "Mês passado"}, {"7", "7 dias"},
                {"30", "30 dias"}, {"90", "90 dias"}};
        for (String[] o : ps) {
            Chip ch = UI.chip(c, o[1], true);
            ch.setChecked(periodo.equals(o[0]));
            // A click stores the new period and reloads; render() then rebuilds the chips with
            // that one checked.
            ch.setOnClickListener(v -> { periodo = o[0]; load(); });
            chips.addView(ch);
        }
        if (FunilFragment.gerente()) {
            Chip ch = UI.chip(c, "Vendedor: " + vendedorNome, true);
            ch.setChecked(!vendedor.isEmpty());
            ch.setOnClickListener(v -> Dialogs.pick(requireActivity(), "Vendedor",
                    FunilFragment.vendedores(), true, vendedor, o -> {
                        vendedor = o == null ? "" : o.value;
                        vendedorNome = o == null ? "Todos" : o.label;
                        load();
                    }, null, null));
            chips.addView(ch);
        }
        body.addView(UI.chipScroller(c, chips));

        body.addView(UI.text(c, Fmt.date(Json.str(d, "inicio")) + " a "
                + Fmt.date(Json.str(d, "fim")) + " · pela data de chegada do lead"
                + (FunilFragment.gerente() ? "" : " · só os seus leads"), UI.SMALL));
        body.addView(UI.space(c, 8));

        JsonObject g = Json.obj(d, "geral");
        String sla = Json.str(d, "sla_min");

        LinearLayout l1 = UI.hbox(c);
        l1.addView(stat(c, Icons.CLOCK, "No prazo (" + sla + " min)",
                Json.str(g, "pct_prazo") + "%", corPrazo(g)), UI.weight(1));
        l1.addView(UI.space(c, 8));
        l1.addView(stat(c, Icons.HOURGLASS, "Tempo médio", Json.str(g, "media"), R.color.primary), UI.weight(1));
        body.addView(l1);

        LinearLayout l2 = UI.hbox(c);
        l2.addView(stat(c, Icons.USERS, "Leads", Json.str(g, "total"), R.color.primary), UI.weight(1));
        l2.addView(UI.space(c, 8));
        l2.addView(stat(c, Icons.TROPHY, "Conversão", Json.str(g, "conversao") + "%",
                R.color.success_dark), UI.weight(1));
        body.addView(l2);

        UI.Card res = UI.card(c);
        res.add(UI.infoRow(c, "Respondidos", Json.str(g, "respondidos")
                + " (" + Json.str(g, "no_prazo") + " no prazo)"));
        res.add(UI.infoRow(c, "Sem resposta", Json.str(g, "sem_resposta")));
        res.add(UI.infoRow(c, "Ganhos · perdidos · abertos", Json.str(g, "ganhos")
                + " · " + Json.str(g, "perdidos") + " · " + Json.str(g, "abertos")));
        body.addView(res.view);

        // The per-seller table is only for managers; tabela() draws nothing for an empty list.
        tabela(c, "Por origem", Json.list(d, "por_origem"));
        if (FunilFragment.gerente()) {
            tabela(c, "Por vendedor", Json.list(d, "por_vendedor"));
        }

        List<JsonObject> perdas = Json.list(d, "perdas");
        if (!perdas.isEmpty()) {
            UI.Card k = UI.card(c);
            k.add(UI.sectionTitle(c, "Motivos de perda"));
            for (JsonObject p : perdas) {
                k.add(UI.infoRow(c, Json.str(p, "nome"), Json.str(p, "qtd")));
            }
            body.addView(k.view);
        }
    }

    /**
     * Colour for an on-time percentage: 80 or more is success, 50 to below 80 is warning, lower is
     * danger. A value that does not parse leaves pct at 0, so it shows as danger; 79.9 gives
     * warning and 80 gives success.
     */
    private static int corPrazo(JsonObject g) {
        double pct = 0;
        try { pct = Double.parseDouble(Json.str(g, "pct_prazo", "0")); }
        catch (NumberFormatException ignored) { }
        return pct >= 80 ? R.color.success_dark : pct >= 50
                ? R.color.warning_dark : R.color.danger_dark;
    }

    /**
     * Card with the icon in the given colour, a small label and the value in large text tinted
     * with that same colour.
     */
    private View stat(Context c, String glyph, String rotulo, String valor, int cor) {
        UI.Card k = UI.card(c);
        k.add(UI.iconBox(c, glyph, cor, R.color.background, 32));
        k.add(UI.text(c, rotulo, UI.SMALL));
        TextView v = UI.text(c, valor, UI.H2);
        v.setTextColor(UI.color(c, cor));
        k.add(v);
        return k.view;
    }

    /**
     * One card with a row per entry: name and on-time percentage, coloured per row by corPrazo(),
     * then total, average time, conversion and wins.
     */
    private void tabela(Context c, String titulo, List<JsonObject> linhas) {
        if (linhas.isEmpty()) {
            return;
        }
        UI.Card k = UI.card(c);
        k.add(UI.sectionTitle(c, titulo));
        for (JsonObject r : linhas) {
            LinearLayout col = UI.vbox(c);
            col.setPadding(0, UI.dp(c, 4), 0, UI.dp(c, 6));
            LinearLayout topo = UI.hbox(c);
            topo.addView(UI.text(c, Json.str(r, "nome"), UI.BODY), UI.weight(1));
            TextView pct = UI.text(c, Json.str(r, "pct_prazo") + "% no prazo", UI.BODY);
            pct.setTextColor(UI.color(c, corPrazo(r)));
            topo.addView(pct);
            col.addView(topo);
            col.addView(UI.text(c, Json.str(r, "total") + " leads · médio "
                    + Json.str(r, "media") + " · conversão " + Json.str(r, "conversao")
                    + "% (" + Json.str(r, "ganhos") + " ganhos)", UI.SMALL));
            k.add(col);
        }
        body.addView(k.view);
    }
}
