/*
 * Lists issued service, product and consumer invoices in one paged list, filtered by search text,
 * type and status. The base ListFragment drives paging through request() and draws rows through
 * createRow() and bindRow(). The type and status chips update their fields and reload. Tapping a
 * row opens actions only for invoices the server marks as shareable: view or share the PDF, share
 * the XML for product invoices, send by WhatsApp, or send by e-mail through a form.
 */
package br.com.norrivel.ui.notas;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.Files;
import br.com.norrivel.ui.base.Form;
import br.com.norrivel.ui.base.ListFragment;
import br.com.norrivel.ui.base.Opt;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Notas fiscais emitidas.
 *
 * NFS-e (serviços), NF-e (produtos) e NFC-e (consumidor) em um único
 * histórico, com PDF compartilhável e XML quando existe. Emissão,
 * cancelamento e carta de correção seguem exclusivas do site.
 */
public class NotasFiscaisFragment extends ListFragment {

    // TODAS = todos os tipos; 55/65 = NF-e/NFC-e produtos
    private String status = "", tipo = "TODAS";

    @Override public String title() { return "Notas fiscais"; }

    @Override
    protected void buildHeader(LinearLayout h) {
        h.addView(searchField("Buscar por cliente, número ou chave"));
        // Single selection keeps one type chip checked, matching the one value held in tipo.
        ChipGroup tipos = new ChipGroup(requireContext()); tipos.setSingleSelection(true);
        for (String[] o : new String[][]{{"TODAS", "Todos os tipos"}, {"NFSE", "NFS-e"},
                {"55", "NF-e"}, {"65", "NFC-e"}}) {
            Chip ch = UI.chip(requireContext(), o[1], true);
            ch.setChecked(tipo.equals(o[0]));
            ch.setOnClickListener(v -> { tipo = o[0]; load(); });
            tipos.addView(ch);
        }
        h.addView(UI.chipScroller(requireContext(), tipos));
        ChipGroup chips = new ChipGroup(requireContext()); chips.setSingleSelection(true);
        for (String[] o : new String[][]{{"", "Todas"}, {"AUTORIZADA", "Autorizadas"},
                {"CANCELADA", "Canceladas"}, {"RASCUNHO", "Rascunhos"},
                {"REJEITADA", "Rejeitadas"}, {"CONTINGENCIA", "Contingência"}}) {
            Chip ch = UI.chip(requireContext(), o[1], true);
            ch.setChecked(status.equals(o[0]));
            ch.setOnClickListener(v -> { status = o[0]; load(); });
            chips.addView(ch);
        }
        h.addView(UI.chipScroller(requireContext(), chips));
        h.addView(UI.text(requireContext(), "Emissão, cancelamento e carta de correção: " +
                "pelo site, em Minha Empresa → Notas fiscais.", UI.SMALL));
    }

    @Override
    protected Api.Req request(int page) {
        // tipo is always sent, "TODAS" included; status is omitted when empty, which means every
        // status.
        return Api.get("notas-fiscais/").q("page", page).q("tipo", tipo).q("busca", busca)
                .q("status", status.isEmpty() ? null : status);
    }

    @Override protected View createRow(ViewGroup parent) { return standardRow(parent); }

    @Override
    protected void bindRow(View v, JsonObject n, int position) {
        String st = Json.str(n, "status");
        // Foreground colour by status: AUTORIZADA success, CANCELADA or REJEITADA danger, ANALISE
        // warning, and every other status muted.
        int fg = "AUTORIZADA".equals(st) ? R.color.success_dark
                : ("CANCELADA".equals(st) || "REJEITADA".equals(st)) ? R.color.danger_dark
                : "ANALISE".equals(st) ? R.color.warning_dark : R.color.text_muted;
        // The background follows the same mapping, with primary_light for the remaining statuses.
        int bg = "AUTORIZADA".equals(st) ? R.color.success_light
                : ("CANCELADA".equals(st) || "REJEITADA".equals(st)) ? R.color.danger_light
                : "ANALISE".equals(st) ? R.color.warning_light : R.color.primary_light;
        // CONTINGENCIA uses warning colours instead of the muted default.
        if ("CONTINGENCIA".equals(st)) { fg = R.color.warning_dark; bg = R.color.warning_light; }
        boolean produto = produto(n);
        // The issue date wins when present; otherwise products show no date and services show
        // "comp. " plus the competence date.
        String quando = Json.has(n, "emissao") ? Fmt.date(Json.str(n, "emissao"))
                : (produto ? "" : "comp. " + Fmt.date(Json.str(n, "competencia")));
        // Products show ICMS; services show ISS, with "(retido)" appended when it was withheld.
        String extra = produto
                ? "ICMS " + Fmt.money(Json.str(n, "valor_icms"))
                : "ISS " + Fmt.money(Json.str(n, "valor_iss"))
                        + (Json.bool(n, "iss_retido") ? " (retido)" : "");
        ListFragment.Row r = row(v);
        // When no tomador is given, the subtitle uses a consumer or customer fallback, chosen by
        // invoice kind.
        fillRow(r, produto ? Icons.RECEIPT : Icons.FILE_INVOICE, fg, bg, titulo(n),
                Json.str(n, "tomador", produto ? "Consumidor não identificado"
                        : "Tomador não identificado") + (!quando.isEmpty() ? " · " + quando : ""),
                Fmt.money(Json.str(n, "valor")), extra);
        addBadge(r, Json.str(n, "status_nome"), fg, bg);
        // Test invoices get a badge, worded "Homologação" for products and "Teste" for services.
        if (Json.bool(n, "teste"))
            addBadge(r, produto ? "Homologação" : "Teste", R.color.warning_dark, R.color.warning_light);
    }

    private static boolean produto(JsonObject n) {
        // A missing tipo defaults to "NFSE", so such rows are treated as service invoices.
        String t = Json.str(n, "tipo", "NFSE");
        return "55".equals(t) || "65".equals(t);
    }

    private static String titulo(JsonObject n) {
        String numero = Json.str(n, "numero"), nome = Json.str(n, "tipo_nome", "NFS-e");
        // For example numero "123" with tipo_nome "NF-e" gives "NF-e nº 123"; an empty numero and
        // no tipo_nome give "NFS-e (rascunho)".
        return numero.isEmpty() ? nome + " (rascunho)" : nome + " nº " + numero;
    }

    @Override
    protected String emptyMessage() {
        return "Nenhuma nota fiscal aqui. As notas são emitidas pelo site, em " +
                "Minha Empresa → Notas fiscais.";
    }

    @Override protected String emptyIcon() { return Icons.FILE_INVOICE; }

    @Override
    protected void onItemClick(JsonObject n) {
        String id = Json.str(n, "id"), titulo = titulo(n);
        boolean produto = produto(n);
        // Product invoices live under a separate path; every action below appends its own suffix
        // to this base.
        String base = produto ? "notas-fiscais/produtos/" + id + "/" : "notas-fiscais/" + id + "/";
        // For example tipo "65" with numero "10" gives "nfce-10"; without a numero the invoice id
        // is used.
        String arquivo = (produto ? ("65".equals(Json.str(n, "tipo")) ? "nfce-" : "nfe-") : "nfse-")
                + Json.str(n, "numero", id);
        // Invoices not marked shareable get only an explanatory alert and no action menu.
        if (!Json.bool(n, "compartilhavel")) {
            Dialogs.alert(requireContext(), titulo,
                    "Esta nota ainda não foi autorizada. Veja e emita pelo site, em " +
                    "Minha Empresa → Notas fiscais.");
            return;
        }
        List<Opt> a = new ArrayList<>();
        a.add(new Opt("pdf", "Ver PDF"));
        a.add(new Opt("compartilhar", "Compartilhar PDF"));
        // Only product invoices offer the XML option.
        if (produto) a.add(new Opt("xml", "Compartilhar XML"));
        a.add(new Opt("whatsapp", "Enviar pelo WhatsApp"));
        a.add(new Opt("email", "Enviar por e-mail"));
        Dialogs.actions(requireActivity(), titulo, a, o -> {
            switch (o.value) {
                case "pdf":
                case "compartilhar":
                    // Viewing and sharing download the same file and differ only in the callback:
                    // open or share.
                    Api.get(base + "pdf/").download(this, arquivo + ".pdf", (f, ct) -> {
                        if ("pdf".equals(o.value)) Files.open(requireActivity(), f, "application/pdf");
                        else Files.share(requireActivity(), f, "application/pdf");
                    });
                    break;
                case "xml":
                    // The XML name prefers the access key and falls back to the PDF base name.
                    Api.get(base + "xml/").download(this,
                            Json.str(n, "chave", arquivo) + "-procNFe.xml",
                            (f, ct) -> Files.share(requireActivity(), f, "application/xml"));
                    break;
                case "whatsapp":
                    // a API entrega telefone e mensagem; o app só abre o wa.me
                    Api.get(base + "compartilhar/").go(this, d -> {
                        // The message is URL-encoded with Uri.encode; the phone number is inserted
                        // as received.
                        String url = "https://wa.me/" + Json.str(d, "telefone") + "?text=" +
                                Uri.encode(Json.str(d, "mensagem"));
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    });
                    break;
                case "email":
                    Form f = new Form(requireActivity());
                    // The field is required and prefilled with the customer's e-mail from the row.
                    f.text("email", produto ? "E-mail do cliente" : "E-mail do tomador").required();
                    f.set("email", Json.str(n, "tomador_email"));
                    Dialogs.form(requireActivity(), "Enviar por e-mail", f, "Enviar",
                            (vals, dialog) -> Api.post(base + "compartilhar/").body(vals)
                                    .go(this, d -> {
                                        // The dialog closes only after success, so the user can
                                        // correct the address if the request fails.
                                        dialog.dismiss();
                                        toast(Json.str(d, "message", "Nota enviada por e-mail."));
                                    }));
                    break;
            }
        });
    }
}
