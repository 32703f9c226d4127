/*
 * Shows a finance screen driven by the financeiro/controle/ response: load sends the filter fields
 * as query parameters and stores the reply in dados, render rebuilds the whole body from it, and
 * renderLista redraws only the card list of the selected tab. The filters ano, mes, contaId and
 * vencido live in fields across loads, and every filter change clears the selection before
 * reloading. The selection is a set of record ids shared by the cards, the bottom bar and the
 * batch actions. Batch and single actions call lancamentos endpoints and then reload, or open
 * DocumentoActivity with the ids joined by commas.
 */
package br.com.norrivel.ui.financeiro;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.core.SyncManager;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.Files;
import br.com.norrivel.ui.base.Opt;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Despesas e Receitas ({@code financeiro/controle/}). Filtros (conta, ano, mes, vencidos), resumo
 * realizado vs previsto e lista por aba com acoes em lote (marcar pago, recibo/autorizacao, excluir).
 */
public class ControleFragment extends BaseFragment {

    /**
     * Ids of selected records, kept as strings. The LinkedHashSet keeps tap order, so
     * idsSelecionados and documento send ids in the order they were chosen, and a repeated add
     * cannot create a duplicate. Because it is a field, the selection survives renderLista
     * redraws; filter changes, tab switches and finished actions empty it.
     */
    private final Set<String> selecionados = new LinkedHashSet<>();
    /**
     * Last response from financeiro/controle/. It is the single source read by render, abaAtual,
     * contasOpts, marcarPago, acoes and novo, and is replaced on each successful load.
     */
    private JsonObject dados;
    private Integer ano, mes;
    private String contaId;          // null = padrao do servidor; "" = todas; senao id da conta
    /**
     * Toggled by the Vencidos chip. It is sent as vencido=1 only when true; otherwise the
     * parameter value is null.
     */
    private boolean vencido;
    /**
     * Index of the selected tab. It is kept across reloads so the same tab stays open, and render
     * resets it to 0 when the new data has fewer tabs.
     */
    private int abaSelecionada;

    /**
     * listaContainer and tabs are recreated on every render; barraSelecao and barraTitulo are
     * created once in criarBarraSelecao.
     */
    private LinearLayout listaContainer;
    private TabLayout tabs;
    private LinearLayout barraSelecao;
    private TextView barraTitulo;

    @Override
    public String title() {
        return "Despesas e Receitas";
    }

    @Override
    public boolean isRoot() {
        return true;
    }

    @Override
    public Set<String> syncEntities() {
        return SyncManager.set("receivable", "bank_account", "account_plan", "type", "person", "project");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fab("Novo", Icons.PLUS, v -> novo());
        // Runs once per view creation rather than in render, because the bar is added to root and
        // building it on each load would stack copies.
        criarBarraSelecao();
    }

    @Override
    protected void load() {
        Api.Req r = Api.get("financeiro/controle/")
                .q("ano", ano)
                .q("mes", mes)
                .q("vencido", vencido ? "1" : null);
        // O filtro de conta so e enviado depois que o usuario escolhe uma conta.
        if (contaId != null) {
            r.q("conta_id", contaId.isEmpty() ? "todas" : contaId);
        }
        // On success the response replaces dados and the full screen is rebuilt; on failure
        // loadFailed handles the error.
        r.err(this::loadFailed).go(this, d -> {
            dados = d;
            render();
        });
    }

    private void render() {
        loaded();
        Context c = requireContext();
        // The body is cleared on every render, so every view and click handler below is created
        // again from dados.
        body.removeAllViews();

        // Keeps ano in step with the server's choice. For example, on a first load with ano null
        // the server picks a year and that year's chip comes out checked; without a value the
        // current year is used.
        ano = Json.integer(dados, "ano_selecionado", Fmt.currentYear());

        // ---- seletor de conta ----
        UI.Card contaCard = UI.card(c);
        LinearLayout row = UI.hbox(c);
        row.addView(UI.iconBox(c, Icons.BUILDING_BANK, R.color.primary, R.color.primary_light, 44));
        LinearLayout col = UI.vbox(c);
        col.setPadding(UI.dp(c, 12), 0, 0, 0);
        JsonObject conta = Json.obj(dados, "conta_selecionada");
        // Presence of conta_selecionada decides between the account name with its balance and the
        // "Todas as contas" label; conta is only read when it exists.
        boolean temConta = Json.isObj(dados, "conta_selecionada");
        col.addView(UI.text(c, temConta ? Json.str(conta, "ba_name") : "Todas as contas", UI.H3));
        if (temConta) {
            BigDecimal saldo = Json.dec(dados, "saldo");
            TextView sv = UI.text(c, "Saldo: " + Fmt.money(saldo), UI.BODY);
            // The sign of the balance picks the color: a saldo of -10.00 has signum -1 and is
            // shown in the danger color, while zero or positive is shown in the success color.
            sv.setTextColor(UI.color(c, saldo.signum() < 0 ? R.color.danger_dark : R.color.success_dark));
            sv.setTypeface(UI.font(c, 700));
            col.addView(sv);
        } else {
            col.addView(UI.text(c, "Selecione uma conta para ver o saldo", UI.SMALL));
        }
        row.addView(col, UI.weight(1));
        row.addView(UI.icon(c, Icons.CHEVRON_DOWN, 20, UI.color(c, R.color.text_muted)));
        // Tapping anywhere on the account row opens the account picker, which reloads with the
        // chosen conta_id.
        row.setOnClickListener(v -> escolherConta());
        contaCard.add(row);
        body.addView(contaCard.view);

        // ---- filtros: anos, vencidos, meses ----
        ChipGroup anos = new ChipGroup(c);
        // Each chip's lambda captures its own anoOpcao string, which is parsed to an int when
        // tapped.
        for (String anoOpcao : Json.strings(dados, "anos_disponiveis")) {
            Chip ch = UI.chip(c, anoOpcao, true);
            // Compares text, so the chip "2024" is checked when ano is 2024.
            ch.setChecked(anoOpcao.equals(String.valueOf(ano)));
            ch.setOnClickListener(v -> {
                ano = Integer.parseInt(anoOpcao);
                limparSelecao();
                load();
            });
            anos.addView(ch);
        }
        int total = Json.integer(dados, "total_vencidos", 0);
        // The overdue count is only appended when positive: total 3 gives "Vencidos (3)", total 0
        // gives "Vencidos".
        Chip venc = UI.chip(c, "Vencidos" + (total > 0 ? " (" + total + ")" : ""), true);
        venc.setChecked(vencido);
        venc.setOnClickListener(v -> {
            vencido = !vencido;
            limparSelecao();
            load();
        });
        anos.addView(venc);
        body.addView(UI.chipScroller(c, anos));

        ChipGroup meses = new ChipGroup(c);
        // Only the month group is single-selection. Every chip's checked state is rebuilt from mes
        // and ano anyway on the reload that each tap triggers.
        meses.setSingleSelection(true);
        Chip todos = UI.chip(c, "Ano todo", true);
        todos.setChecked(mes == null);
        todos.setOnClickListener(v -> {
            mes = null;
            limparSelecao();
            load();
        });
        meses.addView(todos);
        for (int m = 1; m <= 12; m++) {
            // A final copy is needed because the lambda cannot capture the changing loop variable
            // m.
            final int mm = m;
            Chip ch = UI.chip(c, Fmt.mesCurto(m), true);
            // The null check comes first because mes == m unboxes the Integer, and unboxing a null
            // mes would throw.
            ch.setChecked(mes != null && mes == m);
            ch.setOnClickListener(v -> {
                mes = mm;
                limparSelecao();
                load();
            });
            meses.addView(ch);
        }
        body.addView(UI.chipScroller(c, meses));

        body.addView(UI.space(c, 8));

        // ---- cards-resumo realizado vs previsto ----
        UI.Card resumo = UI.card(c);
        // Amounts come as strings and are formatted by Fmt.money; the percentage defaults to 0
        // when missing and drives both the label and the progress bar.
        resumo.add(resumoLinha(c, "Receitas", Json.str(dados, "receitas_realizadas"), Json.str(dados, "receitas_previstas"),
                Json.integer(dados, "pct_receitas", 0), R.color.success));
        resumo.add(UI.space(c, 12));
        resumo.add(resumoLinha(c, "Despesas", Json.str(dados, "despesas_realizadas"), Json.str(dados, "despesas_previstas"),
                Json.integer(dados, "pct_despesas", 0), R.color.danger));
        body.addView(resumo.view);

        // ---- abas por tipo ----
        tabs = new TabLayout(c);
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabs.setBackground(UI.round(c, UI.color(c, R.color.surface), 10));
        tabs.setSelectedTabIndicatorColor(UI.color(c, R.color.primary));
        tabs.setTabTextColors(UI.color(c, R.color.text_body), UI.color(c, R.color.primary));
        List<JsonObject> abas = Json.list(dados, "tabs");
        for (JsonObject t : abas) {
            TabLayout.Tab tab = tabs.newTab().setText(Json.str(t, "type_name") + " (" + Json.integer(t, "qtd", 0) + ")");
            // Tabs are added without selecting them. The listener is attached only after the
            // initial selectTab, so restoring the saved tab neither clears the selection nor
            // renders the list twice; renderLista at the end does that once.
            tabs.addTab(tab, false);
            int qv = Json.integer(t, "qtd_vencidos", 0);
            // The red count badge only appears when the tab has at least one overdue record.
            if (qv > 0) {
                BadgeDrawable b = tab.getOrCreateBadge();
                b.setNumber(qv);
                b.setBackgroundColor(UI.color(c, R.color.danger_dark));
            }
        }
        // Clamps a stale index. For example, with abaSelecionada 3 and only 2 tabs in the new
        // data, it falls back to 0.
        if (abaSelecionada >= abas.size()) {
            abaSelecionada = 0;
        }
        if (!abas.isEmpty()) {
            tabs.selectTab(tabs.getTabAt(abaSelecionada));
        }
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Switching tabs only clears the selection and redraws the list from the data
                // already loaded; no request is made.
                abaSelecionada = tab.getPosition();
                limparSelecao();
                renderLista();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        body.addView(tabs, UI.match());

        listaContainer = UI.vbox(c);
        listaContainer.setPadding(0, UI.dp(c, 10), 0, 0);
        body.addView(listaContainer, UI.match());
        renderLista();
    }

    /**
     * Builds one summary block. For example, pct 75 produces the label "75%" and a progress bar at
     * 75 in the given color, under a "realizado de previsto" amount line.
     */
    private View resumoLinha(Context c, String nome, String realizado, String previsto, int pct, int colorRes) {
        LinearLayout l = UI.vbox(c);
        LinearLayout top = UI.hbox(c);
        top.addView(UI.text(c, nome, UI.H3), UI.weight(1));
        top.addView(UI.text(c, pct + "%", UI.SMALL));
        l.addView(top);
        TextView v = UI.text(c, Fmt.money(realizado) + " de " + Fmt.money(previsto), UI.BODY);
        v.setPadding(0, UI.dp(c, 2), 0, UI.dp(c, 6));
        l.addView(v);
        l.addView(UI.progress(c, pct, colorRes), UI.match());
        return l;
    }

    private JsonObject abaAtual() {
        List<JsonObject> abas = Json.list(dados, "tabs");
        // With no tabs it returns an empty object, so callers get empty lists and default strings.
        // Math.min guards an index beyond the last tab.
        return abas.isEmpty() ? new JsonObject() : abas.get(Math.min(abaSelecionada, abas.size() - 1));
    }

    /**
     * Draws a header with the record count and the tab total, then either one card per record or
     * an empty-state message.
     */
    private void renderLista() {
        Context c = requireContext();
        listaContainer.removeAllViews();
        JsonObject aba = abaAtual();
        List<JsonObject> regs = Json.list(aba, "registros");

        LinearLayout info = UI.hbox(c);
        info.setPadding(UI.dp(c, 2), 0, UI.dp(c, 2), UI.dp(c, 8));
        info.addView(UI.text(c, regs.size() + " lançamento(s)", UI.SMALL), UI.weight(1));
        TextView tot = UI.text(c, "Total " + Fmt.money(Json.str(aba, "total")), UI.H3);
        info.addView(tot);
        listaContainer.addView(info);

        if (regs.isEmpty()) {
            listaContainer.addView(UI.empty(c, Icons.RECEIPT, "Nenhum lançamento em "
                    + Json.str(aba, "type_name") + " neste período.\nToque em \"Novo\" para lançar."));
            // Stops here so an empty tab shows only the header and the empty-state message.
            return;
        }
        for (JsonObject r : regs) {
            listaContainer.addView(card(c, r));
        }
    }

    /**
     * Builds one record card. Its look depends on whether the id is in selecionados, which is why
     * every toggle redraws the whole list.
     */
    private View card(Context c, JsonObject r) {
        String id = Json.str(r, "id");
        UI.Card card = UI.card(c);
        card.body.setPadding(UI.dp(c, 14), UI.dp(c, 12), UI.dp(c, 6), UI.dp(c, 12));
        LinearLayout row = UI.hbox(c);

        boolean rec = Lanc.receita(r);
        // The transfer flag comes from the current tab, not from the record, so every card in a
        // transfer tab is drawn as a transfer.
        boolean transf = Json.bool(abaAtual(), "is_transferencia");
        boolean sel = selecionados.contains(id);
        TextView lead;
        // A selected card shows a check in place of the direction icon. Otherwise receitas get a
        // down-left arrow in success colors and the rest an up-right arrow in danger colors;
        // transfers use the exchange icon but keep those colors.
        if (sel) {
            lead = UI.iconBox(c, Icons.CHECK, android.R.color.white, R.color.primary, 40);
        } else {
            lead = UI.iconBox(c, transf ? Icons.ARROWS_EXCHANGE : (rec ? Icons.ARROW_DOWN_LEFT : Icons.ARROW_UP_RIGHT),
                    rec ? R.color.success_dark : R.color.danger_dark,
                    rec ? R.color.success_light : R.color.danger_light, 40);
        }
        row.addView(lead);

        LinearLayout col = UI.vbox(c);
        col.setPadding(UI.dp(c, 12), 0, UI.dp(c, 4), 0);
        col.addView(UI.ellipsize(UI.text(c, Lanc.descricao(r), UI.H3), 2));
        col.addView(UI.ellipsize(UI.text(c, Lanc.detalhe(r), UI.SMALL), 2));
        // The origin → destination line is shown only in a transfer tab and only when the record
        // has a destination account name.
        if (transf && Json.has(r, "bank_account_destiny_name")) {
            col.addView(UI.text(c, Json.str(r, "bank_account_name") + " \u2192 "
                    + Json.str(r, "bank_account_destiny_name"), UI.SMALL));
        }
        LinearLayout badges = UI.hbox(c);
        badges.setPadding(0, UI.dp(c, 6), 0, 0);
        badges.addView(Lanc.badge(c, r));
        if (Json.bool(r, "tem_comprovante")) {
            TextView clip = UI.badge(c, "Comprovante", R.color.info, R.color.info_light);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = UI.dp(c, 6);
            badges.addView(clip, lp);
        }
        col.addView(badges);
        row.addView(col, UI.weight(1));

        LinearLayout right = UI.vbox(c);
        right.setGravity(Gravity.END);
        TextView valor = UI.text(c, Fmt.money(Json.str(r, "rp_amount")), UI.H3);
        valor.setTextColor(UI.color(c, rec ? R.color.success_dark : R.color.danger_dark));
        right.addView(valor);
        TextView mais = UI.icon(c, Icons.DOTS_VERTICAL, 22, UI.color(c, R.color.text_muted));
        mais.setMinWidth(UI.dp(c, 44));
        mais.setMinHeight(UI.dp(c, 40));
        // The three-dots button opens the per-record action menu without affecting the selection.
        mais.setOnClickListener(v -> acoes(r));
        right.addView(mais);
        row.addView(right);
        card.add(row);

        MaterialCardView view = card.view;
        if (sel) {
            view.setStrokeColor(UI.color(c, R.color.primary));
        }
        // While any record is selected, a tap toggles this card; with an empty selection it opens
        // the edit form.
        view.setOnClickListener(v -> {
            if (!selecionados.isEmpty()) {
                alternar(id);
            } else {
                open(LancamentoFormFragment.editar(id));
            }
        });
        // A long press always toggles the card, which is how selection mode starts. Returning true
        // consumes the event so the normal click does not also fire.
        view.setOnLongClickListener(v -> {
            alternar(id);
            return true;
        });
        LinearLayout.LayoutParams mp = UI.match();
        mp.bottomMargin = UI.dp(c, 8);
        view.setLayoutParams(mp);
        return view;
    }

    // ---------- selecao em lote ----------

    private void criarBarraSelecao() {
        Context c = requireContext();
        // The bar stays hidden until atualizarBarra sees a non-empty selection; its title text is
        // filled in there.
        barraSelecao = UI.hbox(c);
        barraSelecao.setBackgroundColor(UI.color(c, R.color.text_dark));
        barraSelecao.setPadding(UI.dp(c, 12), UI.dp(c, 6), UI.dp(c, 6), UI.dp(c, 6));
        barraSelecao.setElevation(UI.dp(c, 8));
        barraTitulo = UI.text(c, "", UI.H3);
        barraTitulo.setTextColor(Color.WHITE);
        barraSelecao.addView(barraTitulo, UI.weight(1));
        barraSelecao.addView(botaoBarra(c, Icons.CIRCLE_CHECK, "Pagar", this::marcarPago));
        barraSelecao.addView(botaoBarra(c, Icons.RECEIPT, "Recibo", () -> documento("recibo")));
        barraSelecao.addView(botaoBarra(c, Icons.FILE_CERTIFICATE, "Autoriz.", () -> documento("autorizacao")));
        barraSelecao.addView(botaoBarra(c, Icons.TRASH, "Excluir", this::excluirSelecionados));
        // The icon-only close button empties the selection and redraws the cards so their check
        // marks disappear.
        barraSelecao.addView(botaoBarra(c, Icons.X, "", this::limparSelecaoERender));
        // A barra fica presa na parte inferior da tela, oculta ate haver selecao.
        CoordinatorLayout.LayoutParams p = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.BOTTOM;
        barraSelecao.setVisibility(View.GONE);
        // Added to root rather than body, so the bar is not removed when render clears body.
        root.addView(barraSelecao, p);
    }

    /**
     * An empty label produces an icon-only button; the Runnable runs on tap.
     */
    private View botaoBarra(Context c, String glyph, String label, Runnable r) {
        LinearLayout b = UI.vbox(c);
        b.setGravity(Gravity.CENTER);
        b.setMinimumWidth(UI.dp(c, 52));
        b.setMinimumHeight(UI.dp(c, 48));
        b.addView(UI.icon(c, glyph, 20, Color.WHITE));
        if (!label.isEmpty()) {
            TextView t = UI.text(c, label, UI.SMALL);
            t.setTextColor(0xFFDDE3EC);
            t.setTextSize(10);
            b.addView(t);
        }
        b.setOnClickListener(v -> r.run());
        return b;
    }

    private void alternar(String id) {
        // remove returns false when the id was absent, so the call toggles membership. For
        // example, with {"5"} selected, alternar("5") empties the set and the bar hides.
        if (!selecionados.remove(id)) {
            selecionados.add(id);
        }
        atualizarBarra();
        renderLista();
    }

    /**
     * The bar and the FAB are mutually exclusive: with a selection the bar shows and the FAB
     * hides, and the reverse with none. The title shows the current count.
     */
    private void atualizarBarra() {
        boolean on = !selecionados.isEmpty();
        barraSelecao.setVisibility(on ? View.VISIBLE : View.GONE);
        if (fab != null) {
            fab.setVisibility(on ? View.GONE : View.VISIBLE);
        }
        barraTitulo.setText(selecionados.size() + " selecionado(s)");
    }

    /**
     * Only clears the set and updates the bar; the bar update is skipped if the bar does not exist
     * yet. The cards are not redrawn, so callers either reload or call renderLista afterwards.
     */
    private void limparSelecao() {
        selecionados.clear();
        if (barraSelecao != null) {
            atualizarBarra();
        }
    }

    private void limparSelecaoERender() {
        limparSelecao();
        renderLista();
    }

    /**
     * Converts the string ids to JSON numbers for the request bodies; an id that is not numeric
     * makes Integer.parseInt throw NumberFormatException.
     */
    private JsonArray idsSelecionados() {
        JsonArray ids = new JsonArray();
        for (String s : selecionados) {
            ids.add(Integer.parseInt(s));
        }
        return ids;
    }

    /** Opcoes de conta a partir dos dados carregados. */
    private List<Opt> contasOpts() {
        // One option per bank account in dados, labelled with the account name. The subtitle
        // "Conta principal" appears only when ba_main_account equals "SIM"; otherwise it is null.
        List<Opt> l = new ArrayList<>();
        for (JsonObject ct : Json.list(dados, "contas_bancarias")) {
            l.add(new Opt(Json.str(ct, "id"), Json.str(ct, "ba_name"))
                    .sub("SIM".equals(Json.str(ct, "ba_main_account")) ? "Conta principal" : null));
        }
        return l;
    }

    private void escolherConta() {
        List<Opt> l = new ArrayList<>();
        l.add(new Opt("todas", "— Todas as contas —"));
        l.addAll(contasOpts());
        // The preselected value comes from the server's chosen account while contaId is null;
        // after that it is contaId, with "" shown as the "todas" option.
        Dialogs.pick(requireActivity(), "Conta bancária", l, false,
                contaId == null ? Json.str(Json.obj(dados, "conta_selecionada"), "id") : contaId.isEmpty() ? "todas" : contaId,
                opt -> {
                    // Choosing "todas" stores "", which load sends as conta_id=todas. Once the
                    // user has picked here, contaId is never null again, so the server default
                    // no longer applies.
                    contaId = opt == null || "todas".equals(opt.value) ? "" : opt.value;
                    limparSelecao();
                    load();
                }, null, null);
    }

    private void marcarPago() {
        marcarPago(idsSelecionados());
    }

    /**
     * Shared by the batch bar and the single-record menu. It refuses with an alert when dados
     * lists no bank accounts. Otherwise it asks for the paying account, preselecting the currently
     * selected one, and posts the ids with bank_account_fk.
     */
    private void marcarPago(JsonArray ids) {
        List<Opt> contas = contasOpts();
        if (contas.isEmpty()) {
            Dialogs.alert(requireContext(), "Marcar como pago",
                    "Não é possível marcar como pago: não há nenhuma conta bancária cadastrada. "
                            + "Cadastre uma conta bancária primeiro.");
            return;
        }
        String padrao = Json.str(Json.obj(dados, "conta_selecionada"), "id");
        Dialogs.pick(requireActivity(), "Conta usada para pagar/receber", contas, false, padrao, opt -> {
            // Dismissing the picker leaves everything as it was.
            if (opt == null) {
                return;
            }
            JsonObject body = new JsonObject();
            body.add("ids", ids);
            body.addProperty("bank_account_fk", opt.value);
            Api.post("lancamentos/marcar-pago/").body(body).go(this, d -> {
                // The count comes from the response's updated field, defaulting to 0. The
                // selection is cleared and the data reloaded so the new payment states appear.
                toast(Json.integer(d, "updated", 0) + " lançamento(s) marcado(s) como pago.");
                limparSelecao();
                load();
            });
        }, null, null);
    }

    private void excluirSelecionados() {
        // The confirm text uses the selection size, while the ids are read again inside the
        // callback, at the moment the user confirms.
        Dialogs.confirm(requireContext(), "Excluir", "Excluir " + selecionados.size()
                + " lançamento(s) selecionado(s)?", "Excluir", () -> {
            JsonObject body = new JsonObject();
            body.add("ids", idsSelecionados());
            Api.post("lancamentos/excluir/").body(body).go(this, d -> {
                toast(Json.integer(d, "removed", 0) + " lançamento(s) excluído(s).");
                limparSelecao();
                load();
            });
        });
    }

    /**
     * Joins the selected ids in selection order; for example {"5","9"} becomes "5,9".
     * DocumentoActivity receives the document type and that string.
     */
    private void documento(String tipo) {
        StringBuilder ids = new StringBuilder();
        for (String s : selecionados) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(s);
        }
        Intent intent = new Intent(requireContext(), DocumentoActivity.class);
        intent.putExtra(DocumentoActivity.EXTRA_TIPO, tipo);
        intent.putExtra(DocumentoActivity.EXTRA_IDS, ids.toString());
        startActivity(intent);
    }

    /** Acoes de um lancamento. */
    private void acoes(JsonObject r) {
        // Builds the menu from the record itself: "Marcar como pago" and "Baixa parcial" only when
        // situacao_pagamento is PENDENTE, and "Ver comprovante" only when tem_comprovante is true.
        String id = Json.str(r, "id");
        String sit = Json.str(r, "situacao_pagamento");
        List<Opt> opcoes = new ArrayList<>();
        opcoes.add(new Opt("editar", "Editar"));
        if ("PENDENTE".equals(sit)) {
            opcoes.add(new Opt("pagar", "Marcar como pago"));
            opcoes.add(new Opt("parcial", "Baixa parcial"));
        }
        if (Json.bool(r, "tem_comprovante")) {
            opcoes.add(new Opt("comprovante", "Ver comprovante"));
        }
        opcoes.add(new Opt("recibo", "Emitir recibo"));
        opcoes.add(new Opt("autorizacao", "Emitir autorização"));
        opcoes.add(new Opt("selecionar", "Selecionar"));
        opcoes.add(new Opt("excluir", "Excluir"));
        Dialogs.actions(requireActivity(), Lanc.descricao(r), opcoes, opt -> {
            switch (opt.value) {
                case "editar":
                    open(LancamentoFormFragment.editar(id));
                    break;
                case "pagar":
                    JsonArray ids = new JsonArray();
                    // Wraps the single id in its own array, so the shared payment flow runs
                    // without touching the batch selection.
                    ids.add(Integer.parseInt(id));
                    marcarPago(ids);
                    break;
                case "parcial":
                    // The partial-payment dialog receives the bank account list and calls load
                    // when it finishes.
                    BaixaParcialDialog.show(this, id, Json.list(dados, "contas_bancarias"), this::load);
                    break;
                case "comprovante":
                    // When the record has no receipt filename, "comprovante.pdf" is used.
                    comprovante(id, Json.str(r, "rp_receipt_filename", "comprovante.pdf"));
                    break;
                case "recibo":
                case "autorizacao":
                    // documento reads only from selecionados, so the selection temporarily holds
                    // just this id. It is emptied afterwards, bar and cards included, which means
                    // any earlier batch selection is discarded, not restored.
                    selecionados.clear();
                    selecionados.add(id);
                    documento(opt.value);
                    limparSelecaoERender();
                    break;
                case "selecionar":
                    alternar(id);
                    break;
                case "excluir":
                    // Single deletion uses a DELETE on the record's URL instead of the batch
                    // endpoint, and it leaves the current selection unchanged.
                    Dialogs.confirm(requireContext(), "Excluir", "Excluir \"" + Lanc.descricao(r) + "\"?",
                            "Excluir", () -> Api.delete("lancamentos/" + id + "/").go(this, d -> {
                                toast("Registro excluído com sucesso.");
                                load();
                            }));
                    break;
                default:
                    break;
            }
        });
    }

    private void comprovante(String id, String nome) {
        // Forces a .pdf name: "nota" becomes "nota.pdf" while "nota.pdf" stays as it is. The
        // downloaded file is then opened as application/pdf.
        Api.get("lancamentos/" + id + "/comprovante/").download(this,
                nome.endsWith(".pdf") ? nome : nome + ".pdf",
                (f, ct) -> Files.open(requireActivity(), f, "application/pdf"));
    }

    private void novo() {
        // Prefills the new-record form from the current tab: its type id, its label (default
        // "Lançamento"), RECEITA when tipo_rd is "receita" and DESPESA otherwise, the tab's
        // transfer flag, and the id of the selected account.
        JsonObject aba = abaAtual();
        String conta = Json.str(Json.obj(dados, "conta_selecionada"), "id");
        open(LancamentoFormFragment.novo(Json.str(aba, "type_id"),
                Json.str(aba, "tipo_label", "Lançamento"),
                "receita".equals(Json.str(aba, "tipo_rd")) ? "RECEITA" : "DESPESA",
                Json.bool(aba, "is_transferencia"), conta));
    }
}
