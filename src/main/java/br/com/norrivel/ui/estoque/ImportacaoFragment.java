/*
 * Imports products from an .xlsx sheet and drives the batch processing of an import. load()
 * fetches the imports endpoint, and render shows instructions, template download and upload
 * buttons, an active-import card when the response has an "ativa" object, and the history.
 * Choosing a file copies it to cache and POSTs it, then processar sends one batch request at a
 * time and calls itself again while the status stays PENDENTE. The processando flag is shared by
 * load, renderAtiva and processar: it stops reloads from wiping the screen and keeps the Processar
 * button disabled during a loop. barra and status hold the active card's views so each batch
 * response updates them in place.
 */
package br.com.norrivel.ui.estoque;

import android.content.Context;
import android.net.Uri;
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
import br.com.norrivel.ui.base.UI;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;
import java.util.Set;

public class ImportacaoFragment extends BaseFragment {

    /**
     * The same MIME type is used for the uploaded part, for sharing downloaded sheets and as the
     * first picker filter.
     */
    private static final String XLSX =
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    /**
     * Activity result launchers must be registered before the fragment is created, hence the field
     * initializer. The callback receives null when the picker is dismissed.
     */
    private final ActivityResultLauncher<String[]> escolher =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(),
                    this::planilhaEscolhida);

    private LinearProgressIndicator barra;
    private TextView status;
    private boolean processando;

    @Override
    public String title() {
        return "Importar produtos";
    }

    @Override
    public boolean isRoot() {
        return true;
    }

    @Override
    public Set<String> syncEntities() {
        return SyncManager.set("product_import");
    }

    @Override
    protected void load() {
        if (processando) {
            // Não recarrega a tela durante o processamento em lotes (apagaria a barra).
            loaded();
            return;
        }
        Api.get("estoque/importacoes/").err(this::loadFailed).go(this, this::render);
    }

    private void render(JsonObject d) {
        loaded();
        Context c = requireContext();
        body.removeAllViews();

        UI.Card info = UI.card(c);
        info.add(UI.text(c, "Como funciona", UI.H2));
        info.add(UI.text(c,
                "1. Baixe a planilha modelo e preencha um produto por linha "
                        + "(Nome e Categoria são obrigatórios).\n"
                        + "2. Envie a planilha (.xlsx, até 2 MB, máximo de "
                        + Json.str(d, "max_linhas") + " produtos).\n"
                        + "3. O ACME GESTÃO importa em lotes; linhas com erro ficam numa planilha "
                        + "para corrigir e reenviar.", UI.BODY));
        info.add(UI.space(c, 10));
        LinearLayout bts = UI.hbox(c);
        MaterialButton modelo = UI.outline(c, "Modelo", Icons.DOWNLOAD);
        // The template is downloaded under a fixed file name and then offered to other apps
        // through the share sheet.
        modelo.setOnClickListener(v -> Api.get("estoque/importacoes/modelo/")
                .download(this, "modelo_importacao_produtos.xlsx",
                        (f, ct) -> Files.share(requireActivity(), f, XLSX)));
        MaterialButton enviar = UI.button(c, "Enviar planilha", Icons.UPLOAD);
        // application/octet-stream is also accepted, so sheets reported with a generic binary type
        // can still be picked.
        enviar.setOnClickListener(v -> escolher.launch(new String[]{XLSX, "application/octet-stream"}));
        bts.addView(modelo, UI.weight(1));
        bts.addView(UI.space(c, 10));
        bts.addView(enviar, UI.weight(1));
        info.add(bts);
        body.addView(info.view);

        // renderAtiva inserts its card at index 1, between the instructions card and the history
        // card built below.
        if (Json.isObj(d, "ativa")) renderAtiva(Json.obj(d, "ativa"));

        List<JsonObject> hist = Json.list(d, "historico");
        UI.Card h = UI.card(c);
        h.add(UI.text(c, "Últimas importações", UI.H2));
        if (hist.isEmpty()) h.add(UI.text(c, "Nenhuma importação ainda.", UI.SMALL));
        for (int i = 0; i < hist.size(); i++) {
            JsonObject imp = hist.get(i);
            LinearLayout row = UI.hbox(c);
            row.setPadding(0, UI.dp(c, 8), 0, UI.dp(c, 8));
            LinearLayout col = UI.vbox(c);
            col.addView(UI.ellipsize(UI.text(c, Json.str(imp, "pim_filename"), UI.H3), 1));
            col.addView(UI.text(c, Fmt.dateTime(Json.str(imp, "pim_created_at"))
                    + " · " + Json.str(imp, "importadas") + " importado(s), "
                    + Json.str(imp, "erros") + " com erro", UI.SMALL));
            row.addView(col, UI.weight(1));
            String st = Json.str(imp, "status");
            TextView tag;
            // Any status other than CONCLUIDO or CANCELADO, including a missing one, is shown as
            // in progress.
            if ("CONCLUIDO".equals(st)) {
                tag = UI.badge(c, "Concluída", R.color.success_dark, R.color.success_light);
            } else if ("CANCELADO".equals(st)) {
                tag = UI.badge(c, "Cancelada", R.color.danger_dark, R.color.danger_light);
            } else {
                tag = UI.badge(c, "Em andamento", R.color.warning_dark, R.color.warning_light);
            }
            row.addView(tag);
            // Only imports with at least one error row are tappable, and a tap downloads the error
            // sheet.
            if (Json.integer(imp, "erros", 0) > 0) {
                row.setOnClickListener(v -> baixarErros(Json.str(imp, "id")));
            }
            h.add(row);
            if (i < hist.size() - 1) h.add(UI.divider(c));
        }
        body.addView(h.view);
    }

    private void renderAtiva(JsonObject imp) {
        Context c = requireContext();
        UI.Card card = UI.card(c);
        card.add(UI.text(c, "Importação em andamento", UI.H2));
        card.add(UI.text(c, Json.str(imp, "pim_filename"), UI.SMALL));
        card.add(UI.space(c, 8));
        // A missing percentual draws an empty bar.
        barra = UI.progress(c, Json.integer(imp, "percentual", 0), R.color.primary);
        card.add(barra);
        status = UI.text(c, resumo(imp), UI.BODY);
        status.setPadding(0, UI.dp(c, 6), 0, UI.dp(c, 8));
        card.add(status);
        LinearLayout bts = UI.hbox(c);
        MaterialButton cont = UI.button(c, "Processar", Icons.PLAYER_PLAY);
        // Disabled on tap, and drawn disabled while a loop runs (a reload that answers mid-loop),
        // so a second tap doesn't start a parallel batch loop.
        cont.setEnabled(!processando);
        cont.setOnClickListener(v -> {
            cont.setEnabled(false);
            processar(Json.str(imp, "id"));
        });
        MaterialButton cancelar = UI.flat(c, "Cancelar", Icons.PLAYER_STOP, R.color.danger_dark);
        // After confirmation, the cancel POST clears processando and reloads. The reload therefore
        // goes through instead of being skipped by load().
        cancelar.setOnClickListener(v -> Dialogs.confirm(c, "Cancelar importação",
                "As linhas já importadas permanecem. Cancelar o restante?", "Cancelar importação",
                () -> Api.post("estoque/importacoes/" + Json.str(imp, "id") + "/cancelar/")
                        .go(this, r -> { processando = false; load(); })));
        bts.addView(cont, UI.weight(1));
        bts.addView(cancelar);
        card.add(bts);
        // Index 1 places this card right after the instructions card, because render adds this
        // card before the history.
        body.addView(card.view, 1);
    }

    private String resumo(JsonObject imp) {
        // For example, percentual 40, importadas 80, erros 2 and pendentes 118 give "40% · 80
        // importado(s), 2 com erro, 118 pendente(s)".
        return Json.str(imp, "percentual") + "% · " + Json.str(imp, "importadas")
                + " importado(s), " + Json.str(imp, "erros") + " com erro, "
                + Json.str(imp, "pendentes") + " pendente(s)";
    }

    private void planilhaEscolhida(Uri uri) {
        if (uri == null) return;
        try {
            // The content URI is copied to a cache file so it can be attached as a File to the
            // multipart request.
            File f = Files.copyToCache(requireContext(), uri, "planilha.xlsx");
            AlertDialog p = Dialogs.progress(requireActivity(), "Enviando planilha…");
            // The progress dialog is dismissed on both the error and the success paths.
            Api.post("estoque/importacoes/")
                    .file("planilha", f, XLSX).field("origem", "app")
                    .err(e -> p.dismiss())
                    .go(this, imp -> {
                        p.dismiss();
                        body.removeAllViews();
                        // load() runs before processar sets the flag, so the list request still
                        // goes out. When it answers mid-loop, renderAtiva sees processando and
                        // draws the button disabled.
                        load();
                        processar(Json.str(imp, "id"));
                    });
        } catch (Exception e) {
            // Failures from copying the file or opening the dialog end here with a toast; nothing
            // is sent.
            toast("Não foi possível ler o arquivo: " + e.getMessage());
        }
    }

    /**
     * Each POST processes one batch. A PENDENTE status triggers the next call. Any other status
     * ends the loop, and all but CANCELADO show a summary. A failed request only clears the flag,
     * which stops the loop.
     */
    private void processar(String id) {
        // The flag is set before the request, so a reload that arrives while it is in flight skips
        // rebuilding the screen.
        processando = true;
        Api.post("estoque/importacoes/" + id + "/processar/")
                .err(e -> processando = false)
                .go(this, r -> {
                    // These views exist only after renderAtiva has run; until then a batch
                    // response updates nothing on screen.
                    if (barra != null)
                        barra.setProgressCompat(Json.integer(r, "percentual", 0), true);
                    if (status != null) status.setText(resumo(r));
                    if ("PENDENTE".equals(Json.str(r, "status"))) {
                        // The next batch is requested only after this response arrives, so batches
                        // for one import run one after another.
                        processar(id);
                    } else {
                        processando = false;
                        // A cancelled import ends the loop without the completion summary.
                        if ("CANCELADO".equals(Json.str(r, "status"))) { load(); return; }
                        int erros = Json.integer(r, "erros", 0);
                        // For example, importadas 95 with erros 5 gives "Importação concluída: 95
                        // produto(s) importado(s) e 5 linha(s) com erro." and a dialog that offers
                        // the error sheet. With erros 0 the text ends at a period and a plain
                        // alert is shown.
                        String msg = "Importação concluída: " + Json.str(r, "importadas")
                                + " produto(s) importado(s)"
                                + (erros > 0 ? " e " + erros + " linha(s) com erro." : ".");
                        if (erros > 0) {
                            new MaterialAlertDialogBuilder(requireContext())
                                    .setTitle("Importação concluída").setMessage(msg)
                                    .setPositiveButton("Baixar planilha de erros",
                                            (x, y) -> baixarErros(id))
                                    .setNegativeButton("Fechar", null).show();
                        } else {
                            Dialogs.alert(requireContext(), "Importação concluída", msg);
                        }
                        // The reload runs after the flag is cleared, so it rebuilds the screen
                        // with the updated history.
                        load();
                    }
                });
    }

    /**
     * The import id goes into both the endpoint and the saved file name, so sheets from different
     * imports get different names.
     */
    private void baixarErros(String id) {
        Api.get("estoque/importacoes/" + id + "/erros/")
                .download(this, "erros_importacao_" + id + ".xlsx",
                        (f, ct) -> Files.share(requireActivity(), f, XLSX));
    }
}
