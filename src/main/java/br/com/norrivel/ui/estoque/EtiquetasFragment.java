/*
 * Builds a PDF print job for product labels. load() fetches the label-model metadata and then the
 * products, fills the item list from the optional preset, and builds the views. Items are added by
 * scanning, by picking from the list or by the preset. Each item holds a quantity, and after
 * build() every change redraws the rows and the summary through desenhar(). gerar() posts the form
 * values and items, then prints or shares the returned PDF and refreshes codes the server may have
 * assigned.
 */
package br.com.norrivel.ui.estoque;

import android.content.Context;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.core.Scanner;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.Files;
import br.com.norrivel.ui.base.Form;
import br.com.norrivel.ui.base.Opt;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Etiquetas. A tela pode nascer com uma lista pré-selecionada (argumento {@code preset}).
 */
public class EtiquetasFragment extends BaseFragment {

    /**
     * Products from the API, requested with page_size 200. Used to resolve ids and barcodes, and
     * lerCodigo appends products that the server finds by code.
     */
    private final List<JsonObject> produtos = new ArrayList<>();
    /**
     * Items to print, each holding id, nome, codigo, preco and quantity q. This order is both the
     * display order and the submission order.
     */
    private final List<JsonObject> itens = new ArrayList<>();
    /**
     * Label models from the metadata, each read for id, nome, termica and por_folha by the model
     * select and the sheet count.
     */
    private JsonArray modelos = new JsonArray();
    /**
     * Stays null until build() runs, and load() and mostrarCampos() test it for that.
     */
    private Form form;
    private LinearLayout lista;
    private TextView resumo;
    private MaterialButton imprimir, compartilhar;

    /** Abre a tela com uma lista pré-selecionada. */
    public static EtiquetasFragment com(JsonArray preset) {
        // The preset is stored as a JSON string argument and parsed back by aplicarPreset(). Its
        // elements are objects with id and an optional q.
        EtiquetasFragment f = new EtiquetasFragment();
        Bundle b = new Bundle();
        b.putString("preset", preset.toString());
        f.setArguments(b);
        return f;
    }

    @Override
    public String title() {
        return "Etiquetas";
    }

    @Override
    public boolean isRoot() {
        // A screen opened through com() has arguments, so it is not a root screen.
        return getArguments() == null;
    }

    @Override
    protected void load() {
        // Pull-to-refresh is off, and once the form exists a reload skips the requests and keeps
        // the current items and inputs.
        swipe.setEnabled(false);
        if (form != null) {
            loaded();
            return;
        }
        // Products are requested only after the metadata succeeds, and both results are applied
        // together. A failure in either request goes to loadFailed().
        Api.get("estoque/etiquetas/meta/").err(e -> loadFailed(e)).go(this, meta ->
                Api.get("estoque/produtos/").q("page_size", 200).err(e -> loadFailed(e)).go(this, d -> {
                    produtos.clear();
                    produtos.addAll(Json.list(d, "results"));
                    // Without "modelos" the model select gets no options.
                    modelos = meta.has("modelos") ? meta.getAsJsonArray("modelos") : new JsonArray();
                    aplicarPreset();
                    build(Json.obj(meta, "config"));
                    loaded();
                }));
    }

    /**
     * Runs only when there is a preset and no items yet, so running load again cannot duplicate
     * entries. Preset ids missing from the loaded products are skipped. The quantity defaults to 1
     * and is raised to at least 1, so q 0 or -3 becomes 1.
     */
    private void aplicarPreset() {
        String json = getArguments() == null ? null : getArguments().getString("preset");
        if (json == null || !itens.isEmpty()) {
            return;
        }
        for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            JsonObject p = produto(Json.str(o, "id"));
            if (p == null) {
                continue;
            }
            JsonObject it = novo(p);
            it.addProperty("q", Math.max(1, Json.integer(o, "q", 1)));
            itens.add(it);
        }
    }

    /**
     * Linear search by id string that returns the first match, or null.
     */
    private JsonObject produto(String id) {
        for (JsonObject p : produtos) {
            if (Json.str(p, "id").equals(id)) {
                return p;
            }
        }
        return null;
    }

    private JsonObject novo(JsonObject p) {
        // Copies only the fields used for display into a new item. The caller sets q.
        return Json.of("id", Json.str(p, "id"), "nome", Json.str(p, "prod_name"),
                "codigo", Json.str(p, "prod_barcode"), "preco", Json.str(p, "prod_sale_price"));
    }

    /**
     * Replaces everything in body with two cards, products and model/printing, and fills the form
     * defaults from cfg: modelo A4256, largura 40, altura 25 and ajustes 0, while inicio always
     * starts at 1.
     */
    private void build(JsonObject cfg) {
        Context c = requireContext();
        body.removeAllViews();

        UI.Card cp = UI.card(c);
        cp.add(UI.sectionTitle(c, "Produtos"));
        lista = UI.vbox(c);
        cp.add(lista);
        resumo = UI.text(c, "", UI.SMALL);
        resumo.setPadding(0, UI.dp(c, 6), 0, UI.dp(c, 8));
        cp.add(resumo);
        LinearLayout bts = UI.hbox(c);
        MaterialButton ler = UI.outline(c, "Ler código", Icons.BARCODE);
        ler.setOnClickListener(v -> lerCodigo());
        bts.addView(ler, UI.weight(1));
        bts.addView(UI.space(c, 8));
        MaterialButton escolher = UI.outline(c, "Escolher", Icons.SEARCH);
        escolher.setOnClickListener(v -> escolher());
        bts.addView(escolher, UI.weight(1));
        cp.add(bts);
        body.addView(cp.view);

        UI.Card cm = UI.card(c);
        cm.add(UI.sectionTitle(c, "Modelo e impressão"));
        form = new Form(requireActivity());
        List<Opt> ops = new ArrayList<>();
        for (JsonElement e : modelos) {
            JsonObject m = e.getAsJsonObject();
            ops.add(new Opt(Json.str(m, "id"), Json.str(m, "nome")));
        }
        // Changing the model switches which fields are visible and recounts the sheets.
        form.select("modelo", "Modelo da etiqueta", ops).required().onChange(vv -> mostrarCampos());
        form.integer("inicio", "Começar na etiqueta nº")
                .helper("Para aproveitar uma folha já usada (da esquerda para a direita, de cima para baixo)")
                .onChange(vv -> contar());
        form.decimal("largura", "Largura da etiqueta (mm)");
        form.decimal("altura", "Altura da etiqueta (mm)").helper("Tamanho da etiqueta do rolo, ex.: 40 × 25");
        form.toggle("preco", "Imprimir o preço de venda", "true", "false");
        form.decimal("ajuste_x", "Ajuste para a direita (mm)").helper("Se sair deslocado; negativo move para a esquerda");
        form.decimal("ajuste_y", "Ajuste para baixo (mm)").helper("Negativo move para cima");
        form.set("modelo", Json.str(cfg, "modelo", "A4256"));
        form.set("inicio", "1");
        form.set("largura", Json.str(cfg, "largura", "40"));
        form.set("altura", Json.str(cfg, "altura", "25"));
        // The price is printed when cfg has no "preco" key. Otherwise it follows the stored
        // boolean.
        form.set("preco", String.valueOf(!cfg.has("preco") || Json.bool(cfg, "preco")));
        form.set("ajuste_x", Json.str(cfg, "ajuste_x", "0"));
        form.set("ajuste_y", Json.str(cfg, "ajuste_y", "0"));
        cm.add(form.view);
        TextView dica = UI.text(c, "Na impressão, use tamanho real (100%), sem ajustar à página. "
                + "A impressora precisa estar instalada no Android (Wi-Fi ou Bluetooth); "
                + "também dá para compartilhar o PDF.", UI.SMALL);
        dica.setPadding(0, UI.dp(c, 4), 0, UI.dp(c, 10));
        cm.add(dica);
        imprimir = UI.button(c, "Gerar e imprimir", Icons.PRINTER);
        imprimir.setOnClickListener(v -> gerar(true));
        cm.add(imprimir);
        compartilhar = UI.flat(c, "Compartilhar PDF", Icons.SHARE, R.color.primary);
        compartilhar.setOnClickListener(v -> gerar(false));
        cm.add(compartilhar);
        body.addView(cm.view);

        // Sets field visibility for the initial model, then fills the list and the summary.
        mostrarCampos();
        desenhar();
    }

    private boolean termica() {
        // Thermal mode is detected by the model id "TERMICA" here, while contar() reads each
        // model's termica flag.
        return "TERMICA".equals(form.value("modelo"));
    }

    private void mostrarCampos() {
        if (form == null) {
            return;
        }
        boolean t = termica();
        // Thermal rolls need the label width and height, and sheet models need the starting
        // position instead.
        form.field("inicio").visible(!t);
        form.field("largura").visible(t);
        form.field("altura").visible(t);
        // contar() writes to resumo, so it is called only once that view exists.
        if (resumo != null) {
            contar();
        }
    }

    /**
     * Rebuilds every row from itens. Tapping a row opens editar() for that same item object.
     */
    private void desenhar() {
        Context c = requireContext();
        lista.removeAllViews();
        if (itens.isEmpty()) {
            lista.addView(UI.text(c, "Nenhum produto ainda. Leia o código com a câmera ou escolha na lista.", UI.SMALL));
        }
        for (JsonObject it : itens) {
            LinearLayout row = UI.hbox(c);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, UI.dp(c, 8), 0, UI.dp(c, 8));
            LinearLayout col = UI.vbox(c);
            col.addView(UI.ellipsize(UI.text(c, Json.str(it, "nome"), UI.H3), 2));
            // An item without a barcode is shown in the warning color, because the server
            // generates an internal code for it.
            boolean sem = Json.str(it, "codigo").isEmpty();
            TextView sub = UI.text(c, (sem ? "sem código: será gerado um código interno"
                    : Json.str(it, "codigo")) + " · " + Fmt.money(Json.str(it, "preco")), UI.SMALL);
            if (sem) {
                sub.setTextColor(UI.color(c, R.color.warning_dark));
            }
            col.addView(sub);
            row.addView(col, UI.weight(1));
            row.addView(UI.text(c, Json.str(it, "q") + " etiq.", UI.H3));
            row.setOnClickListener(v -> editar(it));
            lista.addView(row);
        }
        contar();
    }

    /**
     * Sums q over the items, counting a missing q as 0, then appends a sheet count for the
     * selected non-thermal model.
     */
    private void contar() {
        int total = 0;
        for (JsonObject i : itens) {
            total += Json.integer(i, "q", 0);
        }
        StringBuilder t = new StringBuilder(itens.size() + " produto(s) · " + total + " etiqueta(s)");
        for (JsonElement e : modelos) {
            JsonObject m = e.getAsJsonObject();
            if (form != null && Json.str(m, "id").equals(form.value("modelo")) && !Json.bool(m, "termica") && total > 0) {
                int pf = Math.max(1, Json.integer(m, "por_folha", 1));
                int inicio = Math.max(1, Fmt.parse(form.value("inicio")).intValue());
                // Rounds up (total + inicio - 1) / por_folha, because the positions before inicio
                // are already used. Example: 30 labels starting at position 10 with 24 per sheet
                // gives (30 + 9 + 23) / 24 = 62 / 24 = 2 sheets.
                t.append(" · ").append((total + inicio - 1 + pf - 1) / pf).append(" folha(s)");
            }
        }
        resumo.setText(t.toString());
    }

    private void editar(JsonObject it) {
        // Edits one item's quantity in a dialog, and the same dialog also removes the item.
        Form f = new Form(requireActivity());
        f.integer("q", "Quantidade de etiquetas").required();
        f.set("q", Json.str(it, "q"));
        MaterialButton tirar = UI.flat(requireContext(), "Tirar da lista", Icons.TRASH, R.color.danger_dark);
        f.addView(tirar);
        AlertDialog d = Dialogs.form(requireActivity(), Json.str(it, "nome"), f, "Salvar", (v, dlg) -> {
            int q = Fmt.parse(Json.str(v, "q")).intValue();
            // Accepts 1 to 2000 inclusive. An out-of-range value shows a field error and keeps the
            // dialog open.
            if (q < 1 || q > 2000) {
                f.field("q").error("De 1 a 2000");
                return;
            }
            it.addProperty("q", q);
            dlg.dismiss();
            desenhar();
        });
        // Attached after the dialog is created, because this handler needs the dialog to dismiss
        // it.
        tirar.setOnClickListener(x -> {
            d.dismiss();
            itens.remove(it);
            desenhar();
        });
    }

    private void adicionar(JsonObject p) {
        // A product that is already listed gets its quantity incremented instead of a second row.
        // A new one starts at 1, and the toast shows the resulting count.
        for (JsonObject it : itens) {
            if (Json.str(it, "id").equals(Json.str(p, "id"))) {
                it.addProperty("q", Json.integer(it, "q", 0) + 1);
                desenhar();
                toast(Json.str(it, "nome") + ": " + Json.str(it, "q") + " etiqueta(s)");
                return;
            }
        }
        JsonObject it = novo(p);
        it.addProperty("q", 1);
        itens.add(it);
        desenhar();
        toast(Json.str(it, "nome") + ": 1 etiqueta");
    }

    /**
     * Checks the scanned code against the loaded products first. Otherwise it asks the server and
     * caches the returned product in produtos.
     */
    private void lerCodigo() {
        Scanner.ler(requireActivity(), 1, codigo -> {
            // The scan result can arrive after the fragment is detached, so nothing is touched in
            // that case.
            if (!isAdded()) {
                return;
            }
            for (JsonObject p : produtos) {
                if (codigo.equals(Json.str(p, "prod_barcode"))) {
                    adicionar(p);
                    // Reopens the scanner after each successful add, so scanning goes on until the
                    // user leaves it. A code that is not found shows an alert and does not reopen
                    // the scanner.
                    lerCodigo();
                    return;
                }
            }
            Api.get("estoque/produtos/por-codigo/").q("codigo", codigo).err(e -> {
                if (isAdded()) {
                    Dialogs.alert(requireContext(), "Produto não encontrado", e.detail + " (" + codigo + ")");
                }
            }).silent().go(this, d -> {
                JsonObject p = Json.obj(d, "produto");
                produtos.add(p);
                adicionar(p);
                lerCodigo();
            });
        });
    }

    private void escolher() {
        // Lists the loaded products by id, with the barcode or "sem código" and the price as the
        // subtitle. The chosen option is resolved back to its product by id.
        List<Opt> o = new ArrayList<>();
        for (JsonObject p : produtos) {
            o.add(new Opt(Json.str(p, "id"), Json.str(p, "prod_name"))
                    .sub((Json.has(p, "prod_barcode") ? Json.str(p, "prod_barcode") : "sem código")
                            + " · " + Fmt.money(Json.str(p, "prod_sale_price"))));
        }
        Dialogs.pick(requireActivity(), "Produto", o, false, "", opt -> {
            JsonObject p = produto(opt.value);
            if (p != null) {
                adicionar(p);
            }
        }, null, null);
    }

    private void gerar(boolean imprimirDireto) {
        // Requires at least one item and a valid form. The request body is the form values plus
        // "itens", holding product_id and quantidade for each item.
        if (itens.isEmpty()) {
            Dialogs.alert(requireContext(), "Etiquetas", "Adicione ao menos um produto.");
            return;
        }
        if (!form.validate()) {
            return;
        }
        JsonObject v = form.values();
        JsonArray arr = new JsonArray();
        for (JsonObject it : itens) {
            arr.add(Json.of("product_id", Json.str(it, "id"), "quantidade", Json.str(it, "q")));
        }
        v.add("itens", arr);
        // Both buttons stay disabled while the request runs and are re-enabled on error and on
        // success, which blocks a second submission.
        imprimir.setEnabled(false);
        compartilhar.setEnabled(false);
        Api.post("estoque/etiquetas/").body(v).err(e -> {
            imprimir.setEnabled(true);
            compartilhar.setEnabled(true);
            if (isAdded()) {
                Dialogs.alert(requireContext(), "Não foi possível gerar", e.detail);
            }
        }).silent().download(this, "etiquetas.pdf", (f, ct) -> {
            imprimir.setEnabled(true);
            compartilhar.setEnabled(true);
            if (imprimirDireto) {
                Files.print(requireActivity(), f, "Etiquetas NorriVel", papel());
            } else {
                Files.share(requireActivity(), f, "application/pdf");
            }
            // Runs after printing or sharing starts, because generating the PDF is what assigns
            // the missing codes.
            atualizarCodigos();
        });
    }

    /** Tamanho do papel conforme o modelo escolhido (medidas em milésimos de polegada). */
    private PrintAttributes papel() {
        // Thermal sizes are converted from millimetres: 40 mm / 25.4 × 1000 = 1574.8, rounded to
        // 1575, and 25 mm gives 984. Other models use A4 when the id starts with "A4" and US
        // Letter otherwise.
        String m = form.value("modelo");
        PrintAttributes.Builder b = new PrintAttributes.Builder();
        if ("TERMICA".equals(m)) {
            int w = (int) Math.round(Fmt.parse(form.value("largura")).doubleValue() / 25.4 * 1000);
            int h = (int) Math.round(Fmt.parse(form.value("altura")).doubleValue() / 25.4 * 1000);
            b.setMediaSize(new PrintAttributes.MediaSize("NORRIVEL_" + w + "x" + h,
                    "Etiqueta " + form.value("largura") + " × " + form.value("altura") + " mm", w, h));
            // Thermal labels fill the whole custom page, so no minimum margins are requested.
            b.setMinMargins(PrintAttributes.Margins.NO_MARGINS);
        } else {
            b.setMediaSize(m.startsWith("A4") ? PrintAttributes.MediaSize.ISO_A4 : PrintAttributes.MediaSize.NA_LETTER);
        }
        return b.build();
    }

    private void atualizarCodigos() {
        // o servidor gera o código interno de quem não tinha: traz a lista de novo
        boolean semCodigo = false;
        // Refetches only when some item had no barcode.
        for (JsonObject i : itens) {
            if (Json.str(i, "codigo").isEmpty()) {
                semCodigo = true;
            }
        }
        if (!semCodigo) {
            return;
        }
        // Reloads the products and copies the current barcode into each item whose id is still
        // found, then redraws.
        Api.get("estoque/produtos/").q("page_size", 200).silent().go(this, d -> {
            produtos.clear();
            produtos.addAll(Json.list(d, "results"));
            for (JsonObject it : itens) {
                JsonObject p = produto(Json.str(it, "id"));
                if (p != null) {
                    it.addProperty("codigo", Json.str(p, "prod_barcode"));
                }
            }
            desenhar();
        });
    }
}
