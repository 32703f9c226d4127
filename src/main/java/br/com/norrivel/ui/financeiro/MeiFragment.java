/*
 * Shows the yearly MEI limit summary, a month and year picker, and that month's report lines, with
 * a button that downloads the same report as a PDF. load chains two requests: the report request
 * for ano/mes is sent only after the summary succeeds, and render runs only when both have
 * arrived, while either failure goes to loadFailed. The ano and mes fields are the shared state:
 * load fills them once, the pickers change them and call load again, and the PDF button reads them
 * at click time. Every render rebuilds body from scratch.
 */
package br.com.norrivel.ui.financeiro;

import android.content.Context;
import android.widget.TextView;

import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.core.SyncManager;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.Files;
import br.com.norrivel.ui.base.Form;
import br.com.norrivel.ui.base.Opt;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

/** Relatório MEI: acompanha o limite anual + gera o PDF da apuração do mês. */
public class MeiFragment extends BaseFragment {

    private static final String[] MESES = {"Janeiro", "Fevereiro", "Março", "Abril", "Maio",
            "Junho", "Julho", "Agosto", "Setembro", "Outubro", "Novembro", "Dezembro"};

    private int ano, mes;

    @Override
    public String title() { return "Relatório do MEI"; }

    @Override
    public Set<String> syncEntities() { return SyncManager.set("receivable"); } // recebimentos

    @Override
    protected void load() {
        // Zero means no period chosen yet, so the default is the previous month: in January the
        // add of -1 rolls the calendar back to December of the year before, giving mes 12 and the
        // previous ano. Calendar.MONTH is zero-based, hence the +1.
        if (ano == 0) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.MONTH, -1);
            ano = c.get(Calendar.YEAR);
            mes = c.get(Calendar.MONTH) + 1;
        }
        // The report request is nested inside the summary callback so that render receives both
        // objects together.
        Api.get("mei/resumo/").err(this::loadFailed).go(this, resumo ->
                Api.get("mei/relatorio/").q("ano", String.valueOf(ano)).q("mes", String.valueOf(mes))
                        .err(this::loadFailed).go(this, rel -> render(resumo, rel)));
    }

    private void render(JsonObject resumo, JsonObject rel) {
        loaded();
        Context c = requireContext();
        // Cleared first because every picker change reruns load and render into the same body.
        body.removeAllViews();

        // ---- Limite anual ----
        UI.Card lim = UI.card(c);
        lim.add(UI.sectionTitle(c, "Limite do MEI em " + Json.str(resumo, "ano")));
        lim.add(UI.infoRow(c, "Recebido no ano", Fmt.money(Json.str(resumo, "faturado"))));
        lim.add(UI.infoRow(c, "Limite" + (Json.bool(resumo, "proporcional") ? " (proporcional)" : ""),
                Fmt.money(Json.str(resumo, "limite"))));
        // The percentage arrives with a decimal point and is shown with a comma, so "81.5"
        // displays as "81,5%".
        lim.add(UI.infoRow(c, "Usado", Json.str(resumo, "pct").replace('.', ',') + "%"));
        lim.add(UI.infoRow(c, "Projeção do ano", Fmt.money(Json.str(resumo, "projecao"))));
        body.addView(lim.view);

        // ---- Período ----
        UI.Card per = UI.card(c);
        Form f = new Form(requireActivity());
        List<Opt> meses = new ArrayList<>();
        for (int i = 0; i < 12; i++) meses.add(new Opt(String.valueOf(i + 1), MESES[i]));
        List<Opt> anos = new ArrayList<>();
        int atual = Calendar.getInstance().get(Calendar.YEAR);
        // Six year options, from the current year down to five years before it, newest first.
        for (int y = atual; y > atual - 6; y--) anos.add(new Opt(String.valueOf(y), String.valueOf(y)));
        Form.Field fMes = f.select("mes", "Mês", meses);
        Form.Field fAno = f.select("ano", "Ano", anos);
        // The pickers start on the period that was just loaded, which keeps them in step with the
        // rendered report.
        f.set("mes", String.valueOf(mes));
        f.set("ano", String.valueOf(ano));
        // Empty values are ignored, and the guard against the current value means picking the same
        // month again does not trigger another reload.
        fMes.onChange(v -> { if (!v.isEmpty() && Integer.parseInt(v) != mes) { mes = Integer.parseInt(v); load(); } });
        fAno.onChange(v -> { if (!v.isEmpty() && Integer.parseInt(v) != ano) { ano = Integer.parseInt(v); load(); } });
        per.add(f.view);
        body.addView(per.view);

        // ---- Apuração do mês ----
        UI.Card tab = UI.card(c);
        // mes is 1 to 12 while MESES is indexed from 0.
        tab.add(UI.sectionTitle(c, MESES[mes - 1] + " de " + ano));
        // Each report line becomes a heading with its without-invoice, with-invoice and total
        // amounts.
        for (JsonObject l : Json.list(rel, "linhas")) {
            TextView nome = UI.text(c, Json.str(l, "nome"), UI.H3);
            nome.setPadding(0, UI.dp(c, 8), 0, 0);
            tab.add(nome);
            tab.add(UI.infoRow(c, "Sem nota fiscal", Fmt.money(Json.str(l, "sem_nota"))));
            tab.add(UI.infoRow(c, "Com nota fiscal", Fmt.money(Json.str(l, "com_nota"))));
            tab.add(UI.infoRow(c, "Total", Fmt.money(Json.str(l, "total"))));
        }
        tab.add(UI.divider(c));
        tab.add(UI.infoRow(c, "Total geral do mês", Fmt.money(Json.str(rel, "total"))));
        TextView obs = UI.text(c, "Valores = receitas recebidas no mês. Marque \"Com nota fiscal\" "
                + "nas receitas para separar as linhas; a atividade de cada categoria é definida na web.", UI.SMALL);
        obs.setPadding(0, UI.dp(c, 8), 0, UI.dp(c, 8));
        tab.add(obs);

        MaterialButton pdf = UI.button(c, "Gerar PDF do relatório", Icons.FILE_TEXT);
        pdf.setOnClickListener(v -> {
            // Disabled while the download runs so repeated taps don't start parallel requests;
            // both the error and success callbacks enable it again.
            pdf.setEnabled(false);
            // Same endpoint and parameters as load plus pdf=1, sent silently and saved as a file
            // whose month is zero-padded, so month 3 becomes "-03", then opened as a PDF.
            Api.get("mei/relatorio/").q("ano", String.valueOf(ano)).q("mes", String.valueOf(mes))
                    .q("pdf", "1").err(e -> { pdf.setEnabled(true);
                        // The dialog is shown only if the fragment is still attached when the
                        // error arrives.
                        if (isAdded()) Dialogs.alert(requireContext(), "Não foi possível gerar", e.detail); })
                    .silent().download(this, String.format("relatorio-mei-%d-%02d.pdf", ano, mes),
                            (file, ct) -> { pdf.setEnabled(true);
                                Files.open(requireActivity(), file, "application/pdf"); });
        });
        tab.add(pdf);
        body.addView(tab.view);
    }
}
