/*
 * Lists service orders with a search field, a row of status filter chips and a summary of the open
 * amount still to be billed, and opens a detail screen for the tapped order. The detail screen
 * loads one order by id and rebuilds its whole view from that JSON in render. Which controls
 * render shows depends on the order's status and on the server's permission flags. Every action
 * posts to the order's action endpoint and re-renders from the order returned in the response. The
 * descricoes map and the obs field are filled during render and read by corpoSalvar, so that
 * method only sees the fields of the most recent editable render.
 */
package br.com.norrivel.ui.servicos;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import br.com.norrivel.ui.base.Files;
import br.com.norrivel.ui.base.Form;
import br.com.norrivel.ui.base.ListFragment;
import br.com.norrivel.ui.base.Opt;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;

public class OrdensServicoFragment extends ListFragment {

    /**
     * Filter code sent as the status query parameter, starting at "ABERTAS". "ABERTAS" and "TODAS"
     * are filter-only codes from the chip list, not order statuses.
     */
    private String status = "ABERTAS";
    private TextView resumo;

    @Override public String title() { return "Ordens de Serviço"; }
    @Override public boolean isRoot() { return true; }
    @Override public Set<String> syncEntities() { return SyncManager.set("service_order"); }

    /**
     * Returns a {dark, light} colour pair for a status code, used for both row icons and badges.
     * For example, "FATURADA" gives primary/primary_light, while "ABERTA" and any unlisted code
     * fall to the accent pair.
     */
    static int[] cores(String st) {
        switch (st) {
            case "EXECUCAO":  return new int[]{R.color.warning_dark, R.color.warning_light};
            case "EXECUTADA": return new int[]{R.color.success_dark, R.color.success_light};
            case "FATURADA":  return new int[]{R.color.primary, R.color.primary_light};
            case "CANCELADA": return new int[]{R.color.danger_dark, R.color.danger_light};
            default:          return new int[]{R.color.accent, R.color.accent_light};   // ABERTA
        }
    }

    @Override
    protected void buildHeader(LinearLayout h) {
        Context c = requireContext();
        // Kept in a field so onData can update it once the list response arrives; onData checks it
        // for null before writing.
        resumo = UI.text(c, "", UI.SMALL);
        h.addView(resumo);
        h.addView(searchField("Nº, cliente ou serviço"));

        ChipGroup chips = new ChipGroup(c);
        chips.setSingleSelection(true);
        String[][] ops = {
                {"ABERTAS", "Em aberto"}, {"ABERTA", "Abertas"}, {"EXECUCAO", "Em execução"},
                {"EXECUTADA", "Executadas"}, {"FATURADA", "Faturadas"}, {"CANCELADA", "Canceladas"},
                {"TODAS", "Todas"},
        };
        // Each chip captures its own code. A tap stores that code in status and reloads the list,
        // and the group's single selection keeps one chip checked.
        for (String[] o : ops) {
            Chip ch = UI.chip(c, o[1], true);
            // The initial check state mirrors the current status, so a rebuilt header shows the
            // filter that is still in effect.
            ch.setChecked(status.equals(o[0]));
            ch.setOnClickListener(v -> { status = o[0]; load(); });
            chips.addView(ch);
        }
        h.addView(UI.chipScroller(c, chips));
    }

    @Override
    protected Api.Req request(int page) {
        // Each page request carries the page number, the current search text and the selected
        // status code.
        return Api.get("ordens-servico/").q("page", page).q("busca", busca).q("status", status);
    }

    @Override
    protected void onData(JsonObject d) {
        // a_faturar comes from the response as a string and is formatted through Fmt.money.
        if (resumo != null) resumo.setText("A faturar (em aberto): " + Fmt.money(Json.str(d, "a_faturar")));
    }

    @Override protected View createRow(ViewGroup parent) { return standardRow(parent); }

    @Override
    protected void bindRow(View v, JsonObject o, int position) {
        Row r = row(v);
        // Icon and badge colours both come from the same status pair, so a row and its badge
        // always match.
        int[] k = cores(Json.str(o, "status"));
        String resp = Json.str(o, "responsavel");
        // The title falls back to "Consumidor" when there is no cliente, giving e.g. "OS nº 12 ·
        // Consumidor". The subtitle appends the responsible person only when that field is
        // non-empty.
        fillRow(r, Icons.CLIPBOARD_LIST, k[0], k[1],
                "OS nº " + Json.str(o, "numero") + " · " + Json.str(o, "cliente", "Consumidor"),
                Fmt.dateTime(Json.str(o, "criada_em")) + (resp.isEmpty() ? "" : " · " + resp),
                Fmt.money(Json.str(o, "liquido")), Json.str(o, "doc_nome"));
        addBadge(r, Json.str(o, "status_nome"), k[0], k[1]);
    }

    @Override protected String emptyMessage() { return "Nenhuma ordem de serviço."; }

    /**
     * Only the id is passed; the detail screen fetches the full order itself.
     */
    @Override protected void onItemClick(JsonObject o) { open(Detalhe.of(Json.str(o, "id"))); }

    // =================================================================== Detalhe

    public static class Detalhe extends BaseFragment {

        /**
         * Starts empty so title() works before the first load: Json.has fails and the generic
         * "Ordem de Serviço" is shown.
         */
        private JsonObject o = new JsonObject();
        /** Campos de descrição executada, por id do item. */
        private final java.util.Map<String, EditText> descricoes = new java.util.HashMap<>();
        /**
         * Assigned only when render builds editable fields; corpoSalvar includes "obs" in the body
         * only while this is non-null.
         */
        private EditText obs;

        /**
         * The id is stored in the fragment arguments, where the platform keeps it across
         * recreation, and id() reads it back from there.
         */
        public static Detalhe of(String id) {
            Detalhe f = new Detalhe();
            Bundle b = new Bundle();
            b.putString("id", id);
            f.setArguments(b);
            return f;
        }

        private String id() { return requireArguments().getString("id"); }

        @Override public String title() {
            return Json.has(o, "numero") ? "OS nº " + Json.str(o, "numero") : "Ordem de Serviço";
        }

        @Override public Set<String> syncEntities() { return SyncManager.set("service_order"); }

        @Override
        protected void load() {
            // On failure, control goes to loadFailed. On success, the order is stored and rendered
            // before loaded(). main().onFragmentShown is called only while resumed, after o is
            // set, so title() reflects the loaded number.
            Api.get("ordens-servico/" + id() + "/").err(this::loadFailed)
                    .go(this, d -> {
                        o = d;
                        render();
                        loaded();
                        if (isResumed()) main().onFragmentShown(this);
                    });
        }

        private void render() {
            Context c = requireContext();
            // Clearing the body, the actions and descricoes first lets render run again after each
            // action without duplicating views or keeping fields from the previous order state.
            body.removeAllViews();
            clearActions();
            descricoes.clear();

            // Downloads the PDF under the name "os-<numero>.pdf" and hands the file to the system
            // viewer as application/pdf.
            action(Icons.PRINTER, "PDF da OS", () ->
                    Api.get("ordens-servico/" + id() + "/pdf/").download(this, "os-" + Json.str(o, "numero") + ".pdf",
                            (f, ct) -> Files.open(requireActivity(), f, "application/pdf")));

            String st = Json.str(o, "status");
            // OS ainda em andamento (nem faturada nem cancelada).
            boolean aberta = st.equals("ABERTA") || st.equals("EXECUCAO") || st.equals("EXECUTADA");
            // Server-side permission flags; this code reads executar, faturar and cancelar from
            // it.
            JsonObject pode = Json.obj(o, "pode");

            UI.Card head = UI.card(c);
            LinearLayout r = UI.hbox(c);
            r.addView(UI.text(c, Json.str(o, "cliente", "Consumidor"), UI.H2), UI.weight(1));
            int[] k = cores(st);
            r.addView(UI.badge(c, Json.str(o, "status_nome"), k[0], k[1]));
            head.add(r);
            // The discount suffix appears only when desconto has a positive sign, so a zero
            // discount leaves just the total.
            head.add(UI.infoRow(c, "Total", Fmt.money(Json.str(o, "liquido"))
                    + (Json.dec(o, "desconto").signum() > 0 ? " (desconto " + Fmt.money(Json.str(o, "desconto")) + ")" : "")));
            head.add(UI.infoRow(c, "Documento", Json.str(o, "doc_nome", "—")));
            // Optional rows appear only when the server sends a non-empty value for that field.
            if (!Json.str(o, "venda_numero").isEmpty())
                head.add(UI.infoRow(c, "Venda", "nº " + Json.str(o, "venda_numero")));
            head.add(UI.infoRow(c, "Aberta", Fmt.dateTime(Json.str(o, "criada_em")) + " · " + Json.str(o, "criada_por")));
            if (!Json.str(o, "responsavel").isEmpty()) head.add(UI.infoRow(c, "Responsável", Json.str(o, "responsavel")));
            if (!Json.str(o, "iniciada_em").isEmpty())
                head.add(UI.infoRow(c, "Iniciada", Fmt.dateTime(Json.str(o, "iniciada_em"))));
            if (!Json.str(o, "executada_em").isEmpty())
                head.add(UI.infoRow(c, "Executada", Fmt.dateTime(Json.str(o, "executada_em")) + " · "
                        + Json.str(o, "executada_por")));
            if (!Json.str(o, "faturada_em").isEmpty())
                head.add(UI.infoRow(c, "Faturada", Fmt.dateTime(Json.str(o, "faturada_em")) + " · "
                        + Json.str(o, "faturada_por")));
            if (!Json.str(o, "cancelada_em").isEmpty())
                head.add(UI.infoRow(c, "Cancelada", Fmt.dateTime(Json.str(o, "cancelada_em")) + " · "
                        + Json.str(o, "cancelada_por")
                        + (Json.str(o, "motivo_cancelamento").isEmpty() ? "" : "\n" + Json.str(o, "motivo_cancelamento"))));
            // Adds one NFS-e row per note, showing "sem número" when the note has no number yet.
            for (JsonObject n : Json.list(o, "notas")) {
                head.add(UI.infoRow(c, "NFS-e", (Json.str(n, "numero").isEmpty() ? "sem número" : "nº " + Json.str(n, "numero"))
                        + " · " + Json.str(n, "status_nome")));
            }
            body.addView(head.view);

            // Serviços: editáveis enquanto a OS está aberta e o usuário pode executar.
            boolean editar = aberta && Json.bool(pode, "executar");
            UI.Card itens = UI.card(c);
            itens.add(UI.text(c, "Serviços", UI.H3));
            // For each item, editable mode registers a text field in descricoes under the item's
            // id. Otherwise any existing description is shown as plain text, and an empty one is
            // omitted.
            for (JsonObject it : Json.list(o, "itens")) {
                LinearLayout l = UI.vbox(c);
                l.setPadding(0, UI.dp(c, 6), 0, UI.dp(c, 6));
                LinearLayout top = UI.hbox(c);
                top.addView(UI.text(c, Json.str(it, "servico", "Serviço") + " · " + Json.str(it, "quantidade")
                        + " × " + Fmt.money(Json.str(it, "preco")), UI.BODY), UI.weight(1));
                top.addView(UI.text(c, Fmt.money(Json.str(it, "total")), UI.H3));
                l.addView(top);
                if (editar) {
                    // Um campo por serviço: cada um descreve o que foi feito naquela linha da OS.
                    com.google.android.material.textfield.TextInputLayout til =
                            new com.google.android.material.textfield.TextInputLayout(c);
                    til.setHint("Descrição do serviço executado");
                    com.google.android.material.textfield.TextInputEditText e =
                            new com.google.android.material.textfield.TextInputEditText(til.getContext());
                    e.setText(Json.str(it, "descricao"));
                    til.addView(e);
                    l.addView(til);
                    descricoes.put(Json.str(it, "id"), e);
                } else if (!Json.str(it, "descricao").isEmpty()) {
                    l.addView(UI.text(c, Json.str(it, "descricao"), UI.SMALL));
                }
                itens.add(l);
            }
            // The observations field and the save button exist only in editable mode. The save
            // button sends every description together with obs.
            if (editar) {
                com.google.android.material.textfield.TextInputLayout til =
                        new com.google.android.material.textfield.TextInputLayout(c);
                til.setHint("Observações");
                com.google.android.material.textfield.TextInputEditText e =
                        new com.google.android.material.textfield.TextInputEditText(til.getContext());
                e.setText(Json.str(o, "obs"));
                til.addView(e);
                obs = e;
                itens.add(til);
                MaterialButton salvar = UI.outline(c, "Salvar descrições", Icons.CHECK);
                salvar.setOnClickListener(v -> acao("salvar", corpoSalvar()));
                itens.add(salvar);
            } else if (!Json.str(o, "obs").isEmpty()) {
                itens.add(UI.infoRow(c, "Observações", Json.str(o, "obs")));
            }
            body.addView(itens.view);

            // Faturada and cancelada orders end here, so the Ações card is never built for them.
            if (!aberta) return;           // faturada/cancelada: sem botões de ação
            UI.Card ac = UI.card(c);
            ac.add(UI.text(c, "Ações", UI.H3));

            // Starting execution is offered only from ABERTA.
            if (Json.bool(pode, "executar") && st.equals("ABERTA")) {
                ac.add(botao(c, "Iniciar execução", Icons.PLAYER_PLAY, R.color.warning_dark, this::iniciar));
            }
            // Offered for ABERTA and EXECUCAO. The body includes the current descriptions and obs,
            // so text typed but not yet saved is sent along with "executar".
            if (Json.bool(pode, "executar") && !st.equals("EXECUTADA")) {
                ac.add(botao(c, "Marcar como executada", Icons.CIRCLE_CHECK, R.color.success_dark, () -> {
                    JsonObject b = corpoSalvar();
                    b.addProperty("acao", "executar");
                    Api.post("ordens-servico/" + id() + "/acao/").body(b).go(this, this::atualizar);
                }));
            }
            if (Json.bool(pode, "faturar")) {
                // The top-level pode_faturar_app flag decides whether billing can be done here.
                // When it is false, an instruction text is shown instead of a button.
                if (Json.bool(o, "pode_faturar_app")) {
                    ac.add(botao(c, "Faturar", Icons.RECEIPT, R.color.primary, () ->
                            Dialogs.confirm(c, "Faturar OS", "Faturar a OS nº " + Json.str(o, "numero")
                                    + "? Ela fica concluída.", "Faturar", () -> acao("faturar", new JsonObject()))));
                } else {
                    // Sem faturamento pelo app: orienta a faturar pelo site.
                    TextView t = UI.text(c, "Esta OS emite NFS-e ao faturar: fature pelo site "
                            + "(Ordens de Serviço → Faturar).", UI.SMALL);
                    t.setPadding(0, UI.dp(c, 6), 0, UI.dp(c, 6));
                    ac.add(t);
                }
            }
            if (Json.bool(pode, "cancelar")) {
                ac.add(botao(c, "Cancelar OS", Icons.X, R.color.danger_dark, this::cancelar));
            }
            body.addView(ac.view);
        }

        /** Corpo com as descrições dos serviços — compartilhado por "salvar" e "executar". */
        private JsonObject corpoSalvar() {
            // Builds a body such as {"descricoes":{"7":"texto"},"obs":""}, with one key per
            // registered item id. A null editor text is sent as an empty string.
            JsonObject d = new JsonObject();
            for (java.util.Map.Entry<String, EditText> e : descricoes.entrySet())
                d.addProperty(e.getKey(), e.getValue().getText() == null
                        ? "" : e.getValue().getText().toString());
            JsonObject b = new JsonObject();
            b.add("descricoes", d);
            if (obs != null)
                b.addProperty("obs", obs.getText() == null ? "" : obs.getText().toString());
            return b;
        }

        /**
         * Creates a full-width flat button that runs the given action on click.
         */
        private MaterialButton botao(Context c, String t, String g, int cor, Runnable r) {
            MaterialButton b = UI.flat(c, t, g, cor);
            b.setLayoutParams(UI.match());
            b.setOnClickListener(v -> r.run());
            return b;
        }

        private void iniciar() {
            // With no candidates, starting goes ahead without asking. Otherwise a pick dialog
            // opens, and a null choice sends an empty responsavel_id.
            List<Opt> resp = Opt.from(Json.list(o, "responsaveis"), "id", "nome");
            if (resp.isEmpty()) { acao("iniciar", new JsonObject()); return; }
            Dialogs.pick(requireActivity(), "Responsável pela execução", resp, true, null,
                    op -> acao("iniciar", Json.of("responsavel_id", op == null ? "" : op.value)), null, null);
        }

        /** Motivo obrigatório. */
        private void cancelar() {
            // The motivo field is marked required. The dialog is dismissed before the cancel
            // request is posted.
            Form f = new Form(requireActivity());
            f.text("motivo", "Motivo").required();
            Dialogs.form(requireActivity(), "Cancelar OS", f, "Cancelar OS", (vals, dialog) -> {
                dialog.dismiss();
                acao("cancelar", Json.of("motivo", Json.str(vals, "motivo")));
            });
        }

        /**
         * Writes "acao" into the given object, so each caller passes a freshly built body.
         */
        private void acao(String acao, JsonObject b) {
            b.addProperty("acao", acao);
            Api.post("ordens-servico/" + id() + "/acao/").body(b).go(this, this::atualizar);
        }

        /**
         * Shows the server message, then replaces o with the returned "ordem" and re-renders, so
         * buttons and fields follow the new status.
         */
        private void atualizar(JsonObject d) {
            toast(Json.str(d, "message"));
            o = Json.obj(d, "ordem");
            render();
        }
    }
}
