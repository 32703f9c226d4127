/*
 * Creates and edits financial entries. load starts five parallel fetches (six when editing):
 * metadata, chart of accounts, bank accounts, people, projects and the entry itself. Each
 * successful fetch calls pronto, and the last one to arrive runs build. build assembles the form
 * and links the type field to the category list, the transfer fields and the repetition fields. It
 * then fills the form from the record or from the creation arguments. salvar sends the values as
 * JSON, or as a multipart request when a PDF is pending. The quick-create dialogs post new people,
 * projects or categories and select them in the open form.
 */
package br.com.norrivel.ui.financeiro;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.core.Meta;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.Files;
import br.com.norrivel.ui.base.Form;
import br.com.norrivel.ui.base.Opt;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Cadastro e edição de lançamentos financeiros:
 *  • o "Tipo" define o recPay (Receita/Despesa), filtra o plano de contas e indica
 *    se é transferência entre contas (mostra a conta de destino);
 *  • repetição/parcelamento mostra frequência, nº de parcelas e "data para acabar";
 *  • toggle "Pago", classificação (`classificacoes`), comprovante PDF;
 *  • na edição, lançamento já parcelado fica travado (ja_parcelado).
 */
public class LancamentoFormFragment extends BaseFragment {

    /**
     * Metadata from Meta.get. build reads its "tipos", "classificacoes", "competencias",
     * "frequencias" and "metodos_pagamento" lists, and transferencia reads "tipos" again on every
     * call.
     */
    private JsonObject meta;
    /**
     * Raw chart-of-accounts rows for every type. planosDoTipo and raizes filter them by type_id,
     * and novaCategoria replaces the list with a fresh fetch.
     */
    private List<JsonObject> planos = new ArrayList<>();
    private List<Opt> contas = new ArrayList<>(), pessoas = new ArrayList<>(),
            projetos = new ArrayList<>();
    private Form form;
    private MaterialButton salvar;
    private TextView comprovanteInfo;

    /**
     * Stays null in create mode. When set, build shows the status row and fills the fields, and
     * salvar uses PUT and may keep the stored rp_rec_pay.
     */
    private JsonObject registro;          // edição
    /**
     * PDF copied to the cache and waiting to be uploaded by salvar. It is cleared when the user
     * asks to remove the receipt.
     */
    private File comprovante;
    /**
     * Makes salvar send remover_comprovante=1. Picking a new PDF resets it to false.
     */
    private boolean removerComprovante;
    /**
     * Countdown of outstanding load requests. pronto builds the screen when it reaches zero.
     */
    private int pendentes;
    /**
     * Set once all data has arrived, so a recreated view is rebuilt from the fields already held
     * instead of fetching again.
     */
    private boolean construido;

    /**
     * Registered in a field initializer so the launcher exists before the fragment is created, as
     * the Activity Result API requires. pdfEscolhido receives null when the picker is cancelled.
     */
    private final ActivityResultLauncher<String[]> escolherPdf =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::pdfEscolhido);

    /** Argumentos do formulário de criação. */
    public static LancamentoFormFragment novo(String typeId, String tipoLabel, String recPay,
                                              boolean transferencia, String contaId) {
        LancamentoFormFragment f = new LancamentoFormFragment();
        Bundle b = new Bundle();
        b.putString("type_id", typeId);
        b.putString("tipo_label", tipoLabel);
        b.putString("rec_pay", recPay);
        b.putBoolean("transferencia", transferencia);
        b.putString("conta_id", contaId);
        f.setArguments(b);
        return f;
    }

    /**
     * Puts only "id" in the arguments. id() being non-null is what marks edit mode everywhere
     * else.
     */
    public static LancamentoFormFragment editar(String id) {
        LancamentoFormFragment f = new LancamentoFormFragment();
        Bundle b = new Bundle(); b.putString("id", id); f.setArguments(b);
        return f;
    }

    private String id() { return requireArguments().getString("id"); }

    /**
     * In create mode the label is lower-cased in Brazilian Portuguese, so a label of "Receita"
     * gives "Nova receita". A missing label gives "Nova lançamento".
     */
    @Override public String title() {
        if (id() != null) return "Editar lançamento";
        return "Nova " + requireArguments().getString("tipo_label", "lançamento").toLowerCase(new Locale("pt","BR"));
    }

    @Override protected void load() {
        // Já carregado: só reconstrói a tela se a view foi recriada, sem buscar os dados de novo.
        if (construido) { swipe.setEnabled(false); if (body.getChildCount() == 0) build(); loaded(); return; }
        swipe.setEnabled(false);
        // Every success callback below calls pronto exactly once. A failing request goes to
        // loadFailed and never calls pronto, so the counter does not reach zero and the form is
        // not built.
        pendentes = id() != null ? 6 : 5;
        Meta.get(this, m -> { meta = m; pronto(); });
        Api.get("plano-contas/").err(e -> loadFailed(e)).go(this, d -> { planos = Json.list(d, "results"); pronto(); });
        Api.get("contas-bancarias/").err(e -> loadFailed(e)).go(this, d -> {
            contas = Opt.from(Json.list(d, "results"), "id", "ba_name"); pronto(); });
        // Asks for 200 rows per page, and only the "results" of that single response are read.
        Api.get("pessoas/").q("page_size", 200).err(e -> loadFailed(e)).go(this, d -> {
            pessoas = new ArrayList<>();
            for (JsonObject p : Json.list(d, "results"))
                pessoas.add(new Opt(Json.str(p, "id"), Json.str(p, "pc_name"))
                        .sub(Json.str(p, "classification_name")));
            pronto(); });
        Api.get("projetos/").q("page_size", 200).err(e -> loadFailed(e)).go(this, d -> {
            projetos = Opt.from(Json.list(d, "results"), "id", "pro_name"); pronto(); });
        if (id() != null) {
            Api.get("lancamentos/" + id() + "/").err(e -> loadFailed(e))
                    .go(this, d -> { registro = d; pronto(); });
        }
    }

    /**
     * The callbacks may arrive in any order. Only the call that brings the counter to zero builds
     * the form.
     */
    private void pronto() {
        if (--pendentes > 0) return;
        construido = true;
        build();
        loaded();
    }

    /**
     * Before the form exists, the type comes from the arguments. After that, it comes from the
     * current selection. If the id matches a metadata type, the answer is whether that type is
     * named "Transferências". If no type matches, including an empty selection, the answer is the
     * argument flag.
     */
    private boolean transferencia() {
        String typeId = form != null ? form.value("type_id") : requireArguments().getString("type_id");
        for (JsonObject t : Json.list(meta, "tipos"))
            if (Json.str(t, "id").equals(typeId)) return "Transferências".equals(Json.str(t, "type_name"));
        return requireArguments().getBoolean("transferencia");
    }

    /**
     * Sorts by keyword in the lower-cased type name. "Recebimentos" contains "receb" and gives
     * RECEITA. A name with none of the four keywords, such as "Transferências", gives DESPESA.
     */
    private static String recPayDoTipo(String nome) {
        String n = nome.toLowerCase(Locale.ROOT);
        return (n.contains("receb") || n.contains("receita") || n.contains("renda") || n.contains("entrada"))
                ? "RECEITA" : "DESPESA";
    }

    /** Plano de contas do tipo, em árvore achatada (subcategorias indentadas). */
    private List<Opt> planosDoTipo(String typeId) {
        // Keeps the order the API returned the rows in. Any row with nivel above zero gets a
        // single "— " prefix, whatever its depth, so a level-2 row "Luz" shows as "— Luz".
        List<Opt> l = new ArrayList<>();
        for (JsonObject p : planos) {
            if (!Json.str(p, "type_id").equals(typeId)) continue;
            l.add(new Opt(Json.str(p, "id"),
                    (Json.integer(p, "nivel", 0) > 0 ? "— " : "") + Json.str(p, "ap_description")));
        }
        return l;
    }

    // ----------------------------------------------------------- construção

    private void build() {
        Context c = requireContext();
        // build also runs again when the view is recreated, so old children are removed first to
        // avoid a duplicated form.
        body.removeAllViews();
        form = new Form(requireActivity());
        // In create mode an empty object stands in, so every Json lookup on r returns its default.
        JsonObject r = registro != null ? registro : new JsonObject();
        boolean edit = registro != null;

        if (edit) {
            LinearLayout status = UI.hbox(c);
            status.addView(Lanc.badge(c, r));
            String parcela = Json.str(r, "parcela_label");
            if (!parcela.isEmpty()) {
                TextView p = UI.badge(c, "Parcela " + parcela, R.color.primary, R.color.primary_light);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.leftMargin = UI.dp(c, 6);
                status.addView(p, lp);
            }
            if (Json.has(r, "rp_payment_date")) {
                status.addView(UI.text(c, "  Baixa em " + Fmt.dateTime(Json.str(r, "rp_payment_date")), UI.SMALL));
            }
            status.setPadding(0, 0, 0, UI.dp(c, 10));
            body.addView(status);
        }

        UI.Card card = UI.card(c);

        // Tipo e plano de contas (filtram um ao outro).
        form.section("Classificação");
        List<Opt> tipos = Opt.from(Json.list(meta, "tipos"), "id", "type_name");
        Form.Field fTipo = form.select("type_id", "Tipo", tipos).required().exclude();
        // The category list starts empty. It is filled by the type's onChange once a type is set
        // further down.
        Form.Field fPlano = form.select("account_plan_fk", "Categoria (plano de contas)", new ArrayList<>())
                .required()
                .action("+ Nova categoria", this::novaCategoria);
        fTipo.onChange(v -> {
            fPlano.options(planosDoTipo(v));
            // Clears the category when it does not belong to the newly chosen type. This stops a
            // category of another type from being saved.
            if (!planosDoTipo(v).stream().anyMatch(o -> o.value.equals(fPlano.value())))
                fPlano.set("");
            atualizarTransferencia();
        });

        form.text("rp_description", "Descrição");
        form.select("person_company_fk", "Pessoa/Empresa", pessoas)
                .action("+ Nova pessoa", this::novaPessoa);
        form.select("project_fk", "Projeto", projetos)
                .action("+ Novo projeto", this::novoProjeto);
        form.select("classification_fk", "Classificação", Opt.from(Json.list(meta, "classificacoes"), "id", "cla_name"));

        form.section("Valores e datas");
        form.decimal("rp_amount", "Valor (R$)").required();
        form.date("rp_expiration_date", "Data de vencimento").required();
        form.select("rp_comp_date", "Data de competência", Opt.choices(meta, "competencias"));
        form.text("rp_doc_number", "Nº do documento");

        form.section("Pagamento");
        form.select("bank_account_fk", "Conta bancária", contas);
        // Its visibility is controlled by atualizarTransferencia, not by a fixed value.
        form.select("transfer_dest_id", "Conta de destino", contas);   // só em transferências
        form.select("payment_method_fk", "Método de pagamento",
                Opt.from(Json.list(meta, "metodos_pagamento"), "id", "pm_name"));
        Form.Field pago = form.toggle("rp_paid_off", "Pago", "SIM", "NÃO");
        // A partially paid entry keeps its stored paid value, because the toggle is disabled.
        if ("PARCIAL".equals(Json.str(r, "situacao_pagamento"))) pago.enabled(false);

        form.section("Repetição / parcelamento");
        Form.Field repete = form.toggle("rp_repeat", "Repetir / parcelar", "SIM", "NÃO");
        Form.Field freq = form.select("rp_repeat_frequency", "Frequência", Opt.choices(meta, "frequencias"));
        Form.Field parcelas = form.integer("rp_num_installments", "Número de parcelas")
                .helper("Máximo de 120 parcelas");
        Form.Field primeira = form.toggle("rp_first_install_paid_off", "1ª parcela já está paga", "SIM", "NÃO");
        Form.Field temFimCampo = form.toggle("rp_has_exp_date", "Tem data para acabar?", "SIM", "NÃO");
        // The repetition fields are shown only while "SIM" is selected. The first-installment
        // toggle also stays hidden for an entry that is already split into installments.
        repete.onChange(v -> {
            boolean on = "SIM".equals(v);
            freq.visible(on);
            parcelas.visible(on);
            primeira.visible(on && !Json.bool(r, "ja_parcelado"));
            temFimCampo.visible(on);
        });

        form.section("Observações");
        form.multiline("rp_obs", "Observações");
        card.add(form.view);

        // Comprovante.
        LinearLayout comp = UI.hbox(c);
        comp.setPadding(0, UI.dp(c, 4), 0, UI.dp(c, 8));
        comp.addView(UI.iconBox(c, Icons.FILE_TEXT, R.color.info, R.color.info_light, 36));
        comprovanteInfo = UI.text(c, "", UI.BODY);
        comprovanteInfo.setPadding(UI.dp(c, 10), 0, UI.dp(c, 8), 0);
        comp.addView(comprovanteInfo, UI.weight(1));
        MaterialButton anexar = UI.flat(c, "Anexar", Icons.UPLOAD, R.color.primary);
        anexar.setOnClickListener(v -> escolherPdf.launch(new String[]{"application/pdf"}));
        comp.addView(anexar);
        card.add(comp);
        // The view and remove buttons appear only when editing an entry whose receipt already
        // exists on the server.
        if (edit && Json.bool(r, "tem_comprovante")) {
            LinearLayout acoes = UI.hbox(c);
            MaterialButton ver = UI.flat(c, "Ver comprovante", Icons.EYE, R.color.primary);
            // Downloads the PDF to a file named after the entry id, then hands that file to a PDF
            // viewer.
            ver.setOnClickListener(v -> Api.get("lancamentos/" + id() + "/comprovante/")
                    .download(this, "comprovante_" + id() + ".pdf",
                            (f, ct) -> Files.open(requireActivity(), f, "application/pdf")));
            MaterialButton rem = UI.flat(c, "Remover", Icons.TRASH, R.color.danger_dark);
            // Nothing is deleted yet. This only marks the receipt for removal, discards any
            // pending upload, and lets salvar send the flag.
            rem.setOnClickListener(v -> { removerComprovante = true; comprovante = null; atualizarComprovante(); });
            acoes.addView(ver); acoes.addView(rem);
            card.add(acoes);
        }

        salvar = UI.button(c, edit ? "Salvar alterações" : "Cadastrar", Icons.CHECK);
        salvar.setOnClickListener(v -> salvar());
        card.add(salvar);
        if (edit) {
            MaterialButton excluir = UI.flat(c, "Excluir lançamento", Icons.TRASH, R.color.danger_dark);
            // The entry is deleted only after the dialog is confirmed. On success the screen
            // closes.
            excluir.setOnClickListener(v -> Dialogs.confirm(c, "Excluir",
                    "Deseja excluir este lançamento?", "Excluir",
                    () -> Api.delete("lancamentos/" + id() + "/").go(this, d -> {
                        toast("Registro excluído com sucesso."); back();
                    })));
            card.add(excluir);
        }
        body.addView(card.view);

        // Preenche com os dados ou com o tipo pré-escolhido.
        if (edit) {
            // The type is set first so the category options exist before account_plan_fk is set.
            // The record names its keys *_id while the form uses *_fk, so those fields are copied
            // one by one after fill.
            form.set("type_id", Json.str(r, "type_id"));
            form.fill(r);
            form.set("account_plan_fk", Json.str(r, "account_plan_id"));
            form.set("person_company_fk", Json.str(r, "person_company_id"));
            form.set("project_fk", Json.str(r, "project_id"));
            form.set("classification_fk", Json.str(r, "classification_id"));
            form.set("bank_account_fk", Json.str(r, "bank_account_id"));
            form.set("transfer_dest_id", Json.str(r, "bank_account_destiny_id"));
            form.set("payment_method_fk", Json.str(r, "payment_method_id"));
            form.set("rp_num_installments", Json.str(r, "rp_num_installments"));
            // Once split, the repetition settings cannot change, so their toggles and fields are
            // disabled and the reason is shown as helper text.
            if (Json.bool(r, "ja_parcelado")) {
                repete.enabled(false); freq.enabled(false); parcelas.enabled(false); temFimCampo.enabled(false);
                repete.helper("Lançamento já parcelado: a separação não pode ser desfeita.");
            }
        } else {
            // New entries default to today's due date, no repetition and not paid. An empty
            // conta_id leaves the account unselected.
            form.set("type_id", requireArguments().getString("type_id", ""));
            form.set("rp_expiration_date", Fmt.today());
            form.set("rp_repeat", "NÃO");
            form.set("rp_paid_off", "NÃO");
            String conta = requireArguments().getString("conta_id", "");
            if (!conta.isEmpty()) form.set("bank_account_fk", conta);
        }
        // Setting the current value again fires onChange, so the repetition fields start with the
        // right visibility.
        repete.set(repete.value());   // aplica visibilidade
        atualizarTransferencia();
        atualizarComprovante();
    }

    /**
     * Shows the destination account only for transfers. In that case the source account is
     * relabelled "Conta de origem".
     */
    private void atualizarTransferencia() {
        boolean t = transferencia();
        form.field("transfer_dest_id").visible(t);
        form.field("bank_account_fk").hint(t ? "Conta de origem" : "Conta bancária");
    }

    /**
     * Priority order: a pending upload, then a pending removal, then the stored file name, then
     * the empty-state hint.
     */
    private void atualizarComprovante() {
        if (comprovante != null) comprovanteInfo.setText(comprovante.getName() + " (será enviado)");
        else if (removerComprovante) comprovanteInfo.setText("Comprovante será removido");
        else if (registro != null && Json.bool(registro, "tem_comprovante"))
            comprovanteInfo.setText(Json.str(registro, "rp_receipt_filename", "comprovante.pdf"));
        else comprovanteInfo.setText("Comprovante (PDF, até 5 MB)");
    }

    /**
     * A file larger than 5 × 1024 × 1024 = 5,242,880 bytes is rejected with an alert, and any
     * earlier choice is kept. A read failure shows a toast.
     */
    private void pdfEscolhido(Uri uri) {
        if (uri == null) return;
        try {
            File f = Files.copyToCache(requireContext(), uri, "comprovante.pdf");
            if (f.length() > 5 * 1024 * 1024) {
                Dialogs.alert(requireContext(), "Comprovante", "O comprovante deve ter no máximo 5MB.");
                return;
            }
            comprovante = f;
            removerComprovante = false;
            atualizarComprovante();
        } catch (Exception e) { toast("Não foi possível ler o arquivo: " + e.getMessage()); }
    }

    // ------------------------------------------------------------- salvar

    private void salvar() {
        // Stops here when any required or typed field fails validation. The button stays enabled.
        if (!form.validate()) return;
        JsonObject v = form.values();
        String tipoNome = Opt.label(form.field("type_id").options(), form.value("type_id"));
        // When editing and the type is unchanged, the stored rp_rec_pay is kept. Otherwise it is
        // derived from the selected type's label through recPayDoTipo.
        v.addProperty("rp_rec_pay", registro != null && Json.has(registro, "rp_rec_pay")
                && form.value("type_id").equals(Json.str(registro, "type_id"))
                ? Json.str(registro, "rp_rec_pay") : recPayDoTipo(tipoNome));
        // When the entry is not a transfer, the destination is sent empty, even if a value is
        // still held in the hidden field.
        if (!transferencia()) v.addProperty("transfer_dest_id", "");
        // With repetition off, the four repetition fields are sent empty so stale hidden values
        // are not saved.
        if (!"SIM".equals(form.value("rp_repeat"))) {
            v.addProperty("rp_repeat_frequency", "");
            v.addProperty("rp_num_installments", "");
            v.addProperty("rp_first_install_paid_off", "");
            v.addProperty("rp_has_exp_date", "");
        }
        if (removerComprovante) v.addProperty("remover_comprovante", "1");

        // Disabled to prevent a double submit. Only the error path re-enables it, because success
        // leaves the screen.
        salvar.setEnabled(false);
        Api.Req req = registro == null ? Api.post("lancamentos/") : Api.put("lancamentos/" + id() + "/");
        // With a pending PDF, the values go as multipart fields next to the file. Otherwise they
        // go as a plain body.
        if (comprovante != null) req.fields(v).file("rp_receipt_file", comprovante, "application/pdf");
        else req.body(v);
        req.err(e -> salvar.setEnabled(true))
           .go(this, d -> { toast(Json.str(d, "message", "Registro salvo com sucesso.")); back(); });
    }

    // --------------------------------------------- cadastros rápidos

    private void novaCategoria() {
        // A category belongs to a type, so the dialog is refused until a type is selected.
        String typeId = form.value("type_id");
        if (typeId.isEmpty()) { toast("Escolha o tipo antes de criar a categoria."); return; }
        Form f = new Form(requireActivity());
        f.text("ap_description", "Nome da categoria").required();
        // Only top-level categories of the same type are offered as parents.
        f.select("parent_id", "Categoria pai (opcional)", raizes(typeId));
        Dialogs.form(requireActivity(), "Nova categoria", f, "Cadastrar", (vals, d) -> {
            vals.addProperty("type_id", typeId);
            Api.post("plano-contas/").body(vals).go(this, novo -> {
                d.dismiss();
                planos.add(novo);
                // Recarrega o plano de contas e seleciona a categoria recém-criada.
                Api.get("plano-contas/").go(this, all -> {
                    planos = Json.list(all, "results");
                    form.field("account_plan_fk").options(planosDoTipo(typeId));
                    form.set("account_plan_fk", Json.str(novo, "id"));
                });
            });
        });
    }

    /**
     * A root is a row of the given type that has no parent_id.
     */
    private List<Opt> raizes(String typeId) {
        List<Opt> l = new ArrayList<>();
        for (JsonObject p : planos)
            if (Json.str(p, "type_id").equals(typeId) && !Json.has(p, "parent_id"))
                l.add(new Opt(Json.str(p, "id"), Json.str(p, "ap_description")));
        return l;
    }

    /**
     * The new person is added to the local list and selected without reloading the people list.
     * Classification is required here.
     */
    private void novaPessoa() {
        Form f = new Form(requireActivity());
        f.text("pc_name", "Nome").required();
        f.select("classification_fk", "Classificação", Opt.from(Json.list(meta, "classificacoes"), "id", "cla_name")).required();
        f.phone("pc_phone", "Telefone");
        f.email("pc_email", "E-mail");
        Dialogs.form(requireActivity(), "Nova pessoa/empresa", f, "Cadastrar", (vals, d) ->
                Api.post("pessoas/").body(vals).go(this, p -> {
                    d.dismiss();
                    pessoas.add(new Opt(Json.str(p, "id"), Json.str(p, "pc_name"))
                            .sub(Json.str(p, "classification_name")));
                    form.field("person_company_fk").options(pessoas);
                    form.set("person_company_fk", Json.str(p, "id"));
                }));
    }

    /**
     * Works like novaPessoa: the new project is added to the local list and selected right away.
     */
    private void novoProjeto() {
        Form f = new Form(requireActivity());
        f.text("pro_name", "Nome do projeto").required();
        Dialogs.form(requireActivity(), "Novo projeto", f, "Cadastrar", (vals, d) ->
                Api.post("projetos/").body(vals).go(this, p -> {
                    d.dismiss();
                    projetos.add(new Opt(Json.str(p, "id"), Json.str(p, "pro_name")));
                    form.field("project_fk").options(projetos);
                    form.set("project_fk", Json.str(p, "id"));
                }));
    }
}
