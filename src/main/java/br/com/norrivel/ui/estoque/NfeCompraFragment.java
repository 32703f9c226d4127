/*
 * Lists the purchase NF-e records uploaded so far, paging through estoque/nfe/, and lets the user
 * send a new XML file chosen with the system document picker. The chosen file is copied to the
 * cache, posted, and the note returned by the server is opened in Nota. Nota loads one note by id
 * and rebuilds its whole body from that response. A note whose status is RASCUNHO gets the review
 * form; any other status gets the read-only summary. In review, each item's choice lives in a
 * mutable object in escolhas, and the payables settings live in the Form fin. importar posts both,
 * then reloads the note so the screen follows the new status.
 */
package br.com.norrivel.ui.estoque;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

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
import br.com.norrivel.ui.financeiro.Lanc;
import br.com.norrivel.ui.financeiro.LancamentoFormFragment;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Importação de NF-e de compra: lista as notas enviadas e abre cada uma para revisão.
 *
 * A nota nasce como RASCUNHO: cada item é ligado a um produto existente, vira um produto novo
 * ou fica sem entrada, e as contas a pagar são configuradas antes de importar.
 */
public class NfeCompraFragment extends ListFragment {

    /**
     * The launcher is created in a field initializer because androidx requires result launchers to
     * be registered before the fragment is started. Its callback, xmlEscolhido, receives null when
     * the picker is dismissed.
     */
    private final ActivityResultLauncher<String[]> escolher =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::xmlEscolhido);

    @Override public String title() { return "Importar NF-e de compra"; }
    @Override public boolean isRoot() { return true; }
    @Override public Set<String> syncEntities() { return SyncManager.set("nfe_import"); }

    @Override protected void buildHeader(LinearLayout h) {
        Context c = requireContext();
        h.addView(UI.text(c, "Envie o XML que o fornecedor mandou junto com a nota (não o "
                + "PDF/DANFE). O sistema cadastra o fornecedor, dá entrada no estoque e lança "
                + "as contas a pagar.", UI.SMALL));
        MaterialButton b = UI.button(c, "Enviar XML da NF-e", Icons.FILE_UPLOAD);
        b.setOnClickListener(v -> escolher.launch(
                new String[] { "text/xml", "application/xml", "application/octet-stream", "*/*" }));
        h.addView(b);
    }

    @Override protected Api.Req request(int page) { return Api.get("estoque/nfe/").q("page", page); }
    @Override protected View createRow(ViewGroup parent) { return standardRow(parent); }

    @Override protected void bindRow(View v, JsonObject n, int position) {
        Row r = row(v);
        // Only the status IMPORTADA gets the success colors. Every other status, RASCUNHO
        // included, is drawn with the warning colors in both the icon and the badge.
        boolean imp = "IMPORTADA".equals(Json.str(n, "status"));
        fillRow(r, Icons.FILE_INVOICE,
                imp ? R.color.success_dark : R.color.warning_dark,
                imp ? R.color.success_light : R.color.warning_light,
                "NF-e " + Json.str(n, "numero") + " · " + Json.str(n, "fornecedor"),
                "Emissão " + Fmt.date(Json.str(n, "emissao")),
                Fmt.money(Json.str(n, "valor")), "");
        addBadge(r, Json.str(n, "status_nome"),
                imp ? R.color.success_dark : R.color.warning_dark,
                imp ? R.color.success_light : R.color.warning_light);
    }

    @Override protected String emptyMessage() { return "Nenhuma nota importada ainda."; }
    @Override protected void onItemClick(JsonObject n) { open(Nota.of(Json.str(n, "id"))); }

    /** {@code POST estoque/nfe/} com o XML escolhido; em seguida abre a nota retornada. */
    private void xmlEscolhido(Uri uri) {
        // A null Uri means the picker was closed without a choice, so nothing is uploaded.
        if (uri == null) return;
        try {
            // The content Uri is first copied into a cache file named nfe.xml, because the
            // multipart upload takes a File rather than a Uri.
            File f = Files.copyToCache(requireContext(), uri, "nfe.xml");
            AlertDialog p = Dialogs.progress(requireActivity(), "Lendo a nota…");
            // The progress dialog is dismissed on both paths: by the err handler on failure and as
            // the first step of the success callback.
            Api.post("estoque/nfe/").file("xml", f, "text/xml")
                    .err(err -> p.dismiss())
                    .go(this, d -> {
                        p.dismiss();
                        // A note that was already imported is still opened after the alert, so the
                        // user lands on the existing record instead of a new draft.
                        if (Json.bool(d, "ja_importada")) {
                            Dialogs.alert(requireContext(), "Nota já importada", Json.str(d, "message"));
                        }
                        open(Nota.of(Json.str(Json.obj(d, "nota"), "id")));
                    });
        } catch (Exception e) {
            toast("Não foi possível ler o arquivo: " + e.getMessage());
        }
    }

    /* ─────────────────────────── Tela da nota ─────────────────────────── */

    public static class Nota extends BaseFragment {
        /**
         * The id travels in the arguments Bundle, which the FragmentManager restores when the
         * fragment is recreated, so id() can still read it after a configuration change.
         */
        static Nota of(String id) {
            Nota f = new Nota(); Bundle b = new Bundle(); b.putString("id", id);
            f.setArguments(b); return f;
        }
        private String id() { return requireArguments().getString("id"); }

        /**
         * n starts as an empty object so that title() has something to read before the first
         * response arrives.
         */
        private JsonObject n = new JsonObject();

        // Uma escolha por item da nota, na mesma ordem da resposta.
        private final List<JsonObject> escolhas = new ArrayList<>();
        /**
         * fin is created only in revisao. importar reads it, and importar is reachable only
         * through the button that revisao adds.
         */
        private Form fin;

        @Override public String title() {
            return Json.has(n, "numero") ? "NF-e " + Json.str(n, "numero") : "NF-e de compra";
        }

        @Override protected void load() {
            Api.get("estoque/nfe/" + id() + "/").err(this::loadFailed).go(this, d -> {
                n = d;
                boolean rascunho = "RASCUNHO".equals(Json.str(d, "status"));
                if (rascunho) revisao(); else importada();
                // loaded() runs before onFragmentShown so the host refreshes the title and actions
                // from the new n, for example switching from the generic title to "NF-e 123".
                loaded();
                if (isResumed()) main().onFragmentShown(this); // título e ações mudam com o estado
            });
        }

        /**
         * cabecalho only appends a card to body. Both callers clear body first, so the header
         * always ends up at the top.
         */
        private void cabecalho(Context c) {
            UI.Card h = UI.card(c);
            h.add(UI.text(c, Json.str(n, "fornecedor"), UI.H2));
            h.add(UI.infoRow(c, "CNPJ", Json.str(n, "cnpj")));
            h.add(UI.infoRow(c, "Nota", Json.str(n, "numero") + " série " + Json.str(n, "serie")
                    + " · " + Fmt.date(Json.str(n, "emissao"))));
            h.add(UI.infoRow(c, "Valor da nota", Fmt.money(Json.str(n, "valor"))));
            h.add(UI.infoRow(c, "Situação", Json.str(n, "status_nome")));
            body.addView(h.view);
        }

        /** NF-e já importada: só leitura, com o que entrou no estoque e as contas lançadas. */
        private void importada() {
            Context c = requireContext();
            // body and the actions are cleared because load runs again after a successful import.
            // Without this, the read-only view would be stacked under the old review form.
            body.removeAllViews();
            clearActions();
            cabecalho(c);
            UI.Card m = UI.card(c); m.add(UI.text(c, "Entradas no estoque", UI.H3));
            for (JsonObject mv : Json.list(n, "movimentos")) {
                // Remove só os zeros da parte decimal ("10.500" → "10.5", "10.000" → "10").
                m.add(UI.infoRow(c, Json.str(mv, "produto") + (Json.bool(mv, "novo") ? " (novo)" : ""),
                        Json.str(mv, "quantidade").replaceAll("(\\.\\d*?)0+$", "$1").replaceAll("\\.$", "")
                        + " × " + Fmt.money(Json.str(mv, "custo"))));
            }
            // When the movements list is empty, a single "Nenhuma entrada." line is shown instead
            // of leaving the card blank.
            if (Json.list(n, "movimentos").isEmpty()) m.add(UI.text(c, "Nenhuma entrada.", UI.SMALL));
            body.addView(m.view);

            List<JsonObject> contas = Json.list(n, "contas");
            // The payables card is added only when the response lists accounts. Each row opens
            // that entry's edit form by its id.
            if (!contas.isEmpty()) {
                UI.Card k = UI.card(c); k.add(UI.text(c, "Contas a pagar", UI.H3));
                for (JsonObject r : contas) {
                    View row = Lanc.compactRow(c, r);
                    row.setOnClickListener(v -> open(LancamentoFormFragment.editar(Json.str(r, "id"))));
                    k.add(row);
                }
                body.addView(k.view);
            }
        }

        /** Revisão: o que fazer com cada item + financeiro antes de importar. */
        private void revisao() {
            Context c = requireContext();
            body.removeAllViews();
            clearActions();
            // Discarding asks for confirmation first. On success it shows the server's message and
            // leaves the screen.
            action(Icons.TRASH, "Descartar rascunho", () ->
                    Dialogs.confirm(c, "Descartar", "Descartar esta nota? Nada foi lançado ainda.",
                            "Descartar", () -> Api.delete("estoque/nfe/" + id() + "/").go(this, d -> {
                                toast(Json.str(d, "message")); back(); })));
            cabecalho(c);

            // Warnings from the server are listed first, in warning color, and the
            // recipient-mismatch flag adds one more of the same kind.
            for (String a : Json.strings(n, "avisos")) {
                TextView t = UI.text(c, "⚠ " + a, UI.SMALL);
                t.setTextColor(UI.color(c, R.color.warning_dark));
                body.addView(t);
            }
            if (Json.bool(n, "destinatario_diferente")) {
                TextView t = UI.text(c, "⚠ O destinatário da nota não é o CNPJ da sua empresa.", UI.SMALL);
                t.setTextColor(UI.color(c, R.color.warning_dark));
                body.addView(t);
            }

            // These option lists are built once per render. Every item's description and edit
            // dialog share them to turn ids into labels.
            List<Opt> produtos = Opt.from(Json.list(n, "produtos"), "id", "nome");
            List<Opt> categorias = Opt.from(Json.list(n, "categorias"), "id", "nome");

            UI.Card ic = UI.card(c); ic.add(UI.text(c, "Itens da nota", UI.H3));
            ic.add(UI.text(c, "Toque em um item para ligar a um produto, criar um produto novo "
                    + "ou não dar entrada.", UI.SMALL));
            // escolhas is emptied because revisao can run again. Stale entries would otherwise
            // stay in front and no longer line up with the items by position.
            escolhas.clear();
            for (JsonObject it : Json.list(n, "itens")) {
                JsonObject sug = Json.obj(it, "sugestao");
                // The starting choice comes from the server's suggestion, with "criar" and factor
                // "1" as the fallbacks passed to Json.str. The category defaults to the first
                // option, or "" when there are none, and the sale price starts empty.
                JsonObject e = Json.of("acao", Json.str(sug, "acao", "criar"),
                        "product_id", Json.str(sug, "product_id"),
                        "fator", Json.str(sug, "fator", "1"),
                        "categoria_id", categorias.isEmpty() ? "" : categorias.get(0).value,
                        "preco_venda", "");
                escolhas.add(e);

                LinearLayout row = UI.vbox(c); row.setPadding(0, UI.dp(c, 8), 0, UI.dp(c, 8));
                row.addView(UI.text(c, Json.str(it, "descricao"), UI.H3));
                row.addView(UI.text(c, "Cód. " + Json.str(it, "codigo") + " · "
                        + Json.str(it, "quantidade") + " " + Json.str(it, "unidade")
                        + " × " + Fmt.money(Json.str(it, "valor_unitario"))
                        + " · custo " + Fmt.money(Json.str(it, "custo_total")), UI.SMALL));
                TextView st = UI.text(c, "", UI.BODY);
                st.setTextColor(UI.color(c, R.color.primary)); row.addView(st);
                // mostrar redraws this row's status line from e. It is handed to editarItem so
                // that confirming the dialog refreshes only this row.
                Runnable mostrar = () -> st.setText(descreve(e, produtos, categorias));
                mostrar.run();
                // e is the same object that was stored in escolhas. The dialog changes it in
                // place, and that is how importar sees the user's edits without any lookup.
                row.setOnClickListener(v -> editarItem(it, e, produtos, categorias, mostrar));
                ic.add(row);
                ic.add(UI.divider(c));
            }
            body.addView(ic.view);

            UI.Card fc = UI.card(c); fc.add(UI.text(c, "Contas a pagar", UI.H3));
            fin = new Form(requireActivity());
            fin.toggle("incluir_encargos", "Somar frete, IPI e outras despesas ao custo", "1", "0");
            fin.toggle("gerar", "Lançar as contas a pagar", "1", "0");

            // Plano de contas indentado pelo nível.
            List<Opt> planos = new ArrayList<>();
            // The label is indented by a string of nivel NUL characters, each turned into two
            // spaces: nivel 2 gives four leading spaces. Math.max keeps a negative nivel from
            // reaching the char-array size, which would throw.
            for (JsonObject p : Json.list(n, "planos"))
                planos.add(new Opt(Json.str(p, "id"),
                        new String(new char[Math.max(0, Json.integer(p, "nivel", 0))]).replace("\0", "  ")
                                + Json.str(p, "nome")));
            fin.select("account_plan_id", "Categoria (plano de contas)", planos);
            fin.select("project_id", "Projeto", Opt.from(Json.list(n, "projetos"), "id", "nome"));
            fin.select("payment_method_id", "Forma de pagamento",
                    Opt.from(Json.list(n, "metodos"), "id", "nome"));
            fin.select("bank_account_id", "Conta bancária",
                    Opt.from(Json.list(n, "contas"), "id", "nome"));
            fin.toggle("paga", "Já está paga (baixar hoje)", "1", "0");
            // Including charges and generating payables start switched on. "paga" is left unset,
            // so marking the note as already paid is an explicit choice.
            fin.set("incluir_encargos", "1"); fin.set("gerar", "1");

            fc.add(fin.view);
            // The parcels are shown only as text and cannot be edited here. trim removes the last
            // newline, and with no parcels just the heading remains.
            StringBuilder ps = new StringBuilder();
            for (JsonObject p : Json.list(n, "parcelas"))
                ps.append(Json.str(p, "numero")).append(": ").append(Fmt.date(Json.str(p, "vencimento")))
                        .append(" · ").append(Fmt.money(Json.str(p, "valor"))).append("\n");
            fc.add(UI.text(c, "Parcelas (duplicatas da nota):\n" + ps.toString().trim(), UI.SMALL));
            body.addView(fc.view);

            MaterialButton imp = UI.button(c, "Importar nota", Icons.CHECK);
            imp.setOnClickListener(v -> importar(imp));
            body.addView(imp);
        }

        /**
         * Any acao other than "ignorar" or "vincular", including an empty one, is described as
         * creating a new product.
         */
        private String descreve(JsonObject e, List<Opt> produtos, List<Opt> cats) {
            String a = Json.str(e, "acao");
            if ("ignorar".equals(a)) return "Não dar entrada no estoque";
            if ("vincular".equals(a))
                return "Entrada em: " + Opt.label(produtos, Json.str(e, "product_id"))
                        + " (fator " + Json.str(e, "fator") + ")";
            return "Criar produto novo"
                    + (Json.str(e, "categoria_id").isEmpty() ? ""
                        : " em " + Opt.label(cats, Json.str(e, "categoria_id")))
                    + (Json.str(e, "preco_venda").isEmpty() ? ""
                        : " · venda " + Fmt.money(Json.str(e, "preco_venda")));
        }

        private void editarItem(JsonObject it, JsonObject e, List<Opt> produtos,
                                List<Opt> cats, Runnable mostrar) {
            // The form offers every field whatever the action. Values that don't apply to the
            // chosen action are still kept in e and sent.
            Form f = new Form(requireActivity());
            List<Opt> acoes = new ArrayList<>();
            acoes.add(new Opt("vincular", "Ligar a um produto existente"));
            acoes.add(new Opt("criar", "Criar produto novo"));
            acoes.add(new Opt("ignorar", "Não dar entrada"));
            f.select("acao", "O que fazer", acoes);
            f.select("product_id", "Produto", produtos);
            f.decimal("fator", "Fator (unidades por item da nota)");
            f.select("categoria_id", "Categoria do produto novo", cats);
            f.decimal("preco_venda", "Preço de venda (produto novo)");
            f.set("acao", Json.str(e, "acao")); f.set("product_id", Json.str(e, "product_id"));
            f.set("fator", Json.str(e, "fator")); f.set("categoria_id", Json.str(e, "categoria_id"));
            f.set("preco_venda", Json.str(e, "preco_venda"));
            // On OK all five keys are copied back from the form values. A field the user cleared
            // therefore becomes an empty string in e rather than keeping its old value.
            Dialogs.form(requireActivity(), Json.str(it, "descricao"), f, "OK", (vals, dialog) -> {
                for (String k : new String[] { "acao", "product_id", "fator", "categoria_id", "preco_venda" })
                    e.addProperty(k, Json.str(vals, k));
                mostrar.run(); dialog.dismiss();
            });
        }

        /** Envia as escolhas dos itens e o financeiro; recarrega a nota ao concluir. */
        private void importar(MaterialButton b) {
            // This body is a local request object that hides the fragment's view container of the
            // same name inside this method.
            JsonObject body = new JsonObject();
            JsonObject v = fin.values();
            // The toggles store "1" or "0". They are sent as JSON booleans, so anything other than
            // "1" counts as false.
            body.addProperty("incluir_encargos", "1".equals(fin.value("incluir_encargos")));
            JsonArray its = new JsonArray();
            for (JsonObject e : escolhas) its.add(e);
            body.add("itens", its);
            JsonObject f = new JsonObject();
            f.addProperty("gerar", "1".equals(fin.value("gerar")));
            f.addProperty("paga", "1".equals(fin.value("paga")));
            // Optional ids left empty are left out of the request instead of being sent as empty
            // strings.
            for (String k : new String[] { "account_plan_id", "project_id", "payment_method_id", "bank_account_id" }) {
                String val = Json.str(v, k);
                if (!val.isEmpty()) f.addProperty(k, val);
            }
            // The parcels are sent back exactly as the server returned them in n.
            f.add("parcelas", Json.arr(n, "parcelas"));
            body.add("financeiro", f);

            // The button is disabled to block a second submit while the request runs. It is
            // enabled again only on error, because success calls load(), which rebuilds the body
            // and, for an imported note, no longer shows the button.
            b.setEnabled(false);
            Api.post("estoque/nfe/" + id() + "/importar/").body(body)
                    .err(err -> b.setEnabled(true))
                    .go(this, d -> { Dialogs.success(requireActivity(), Json.str(d, "message")); load(); });
        }
    }
}
