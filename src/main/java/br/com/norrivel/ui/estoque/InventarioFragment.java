/*
 * Runs a stock count by inventory: products come from the server, each is counted by scanning
 * barcodes (every read adds one) or by typing a quantity, and the whole count is sent as one
 * adjustment. The count in progress lives in contagem as small JSON items (id, name, unit, system
 * stock, counted) and is saved to SharedPreferences under a key per partner, so closing the app
 * keeps it. load fetches products, restores the saved count and refreshes its system stock, then
 * build lays out the screen and desenhar redraws rows and summary. Every change to contagem is
 * followed by salvar and desenhar; enviar posts all items, clears the saved count and reloads.
 */
package br.com.norrivel.ui.estoque;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.core.Scanner;
import br.com.norrivel.core.Session;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.Form;
import br.com.norrivel.ui.base.Opt;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** Inventário por contagem: vários produtos, quantidades contadas (você ou a leitora). */
public class InventarioFragment extends BaseFragment {

    /**
     * Products from the last load plus any found later by barcode lookup; scans are matched and
     * the picker is filled from this list.
     */
    private final List<JsonObject> produtos = new ArrayList<>();
    /**
     * Items being counted, newest first because new items are inserted at index 0; item and
     * escolher look for an existing entry by id before creating one.
     */
    private final List<JsonObject> contagem = new ArrayList<>();
    /**
     * lista, resumo and aplicar stay null until build runs, which is why desenhar returns early
     * while lista is null.
     */
    private LinearLayout lista;
    private TextView resumo;
    private MaterialButton aplicar;

    @Override public String title() { return "Inventário"; }
    @Override public boolean isRoot() { return true; }

    @Override public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        fab("Ler código", Icons.BARCODE, v -> ler());
        action(Icons.TRASH, "Recomeçar a contagem", () -> {
            // With nothing counted there is nothing to discard, so no dialog is shown.
            if (contagem.isEmpty()) return;
            Dialogs.confirm(requireContext(), "Recomeçar",
                "Descartar a contagem em andamento (" + contagem.size()
                + " produto(s))? Nada foi lançado no estoque ainda.", "Descartar", () -> {
                    contagem.clear();
                    salvar();
                    desenhar();
                });
        });
    }

    private SharedPreferences prefs() {
        return requireContext().getSharedPreferences("inventario", Context.MODE_PRIVATE);
    }

    /**
     * The key includes the current partner id (or "0" when it has none), so each partner keeps a
     * separate count on the same device.
     */
    private String chave() {
        return "contagem_" + Json.str(Session.partner(), "id", "0");
    }

    /** Contagem em andamento fica salva no aparelho: fechar o app não perde. */
    private void restaurar() {
        contagem.clear();
        // A stored value that fails to parse is swallowed; items read before the failure stay in
        // the list and the rest are lost.
        try {
            JsonArray a = JsonParser.parseString(prefs().getString(chave(), "[]"))
                .getAsJsonArray();
            for (int i = 0; i < a.size(); i++) contagem.add(a.get(i).getAsJsonObject());
        } catch (RuntimeException ignored) { }
    }

    private void salvar() {
        JsonArray a = new JsonArray();
        for (JsonObject o : contagem) a.add(o);
        // The whole list is rewritten on every save, and apply writes asynchronously.
        prefs().edit().putString(chave(), a.toString()).apply();
    }

    @Override protected void load() {
        // Only one page of up to 200 products is requested; other products still reach the count
        // through the by-code lookup in ler.
        Api.get("estoque/produtos/").q("page_size", 200).err(this::loadFailed).go(this, d -> {
            produtos.clear();
            produtos.addAll(Json.list(d, "results"));
            // Restoring happens only after the products arrive, so the saved items can be checked
            // against the current stock below.
            restaurar();
            // atualiza o estoque do sistema nos itens recuperados
            for (JsonObject c : contagem)
                for (JsonObject p : produtos)
                    if (Json.str(p, "id").equals(Json.str(c, "id")))
                        c.addProperty("estoque", Json.str(p, "prod_current_stock"));
            build();
            loaded();
        });
    }

    private void build() {
        Context c = requireContext();
        body.removeAllViews();

        UI.Card info = UI.card(c);
        info.add(UI.text(c, "Leia o código de cada unidade (cada leitura soma 1) ou toque no "
            + "produto para digitar a quantidade contada. Ao terminar, revise as diferenças e "
            + "aplique: o estoque é ajustado de uma vez.", UI.SMALL));
        info.add(UI.space(c, 8));
        LinearLayout botoes = UI.hbox(c);
        MaterialButton ler = UI.button(c, "Ler código", Icons.BARCODE);
        ler.setOnClickListener(v -> ler());
        botoes.addView(ler, UI.weight(1)); botoes.addView(UI.space(c, 8));
        MaterialButton add = UI.outline(c, "Buscar", Icons.SEARCH);
        add.setOnClickListener(v -> escolher());
        botoes.addView(add, UI.weight(1));
        info.add(botoes);
        body.addView(info.view);

        UI.Card cardResumo = UI.card(c);
        resumo = UI.text(c, "", UI.H3);
        cardResumo.add(resumo);
        lista = UI.vbox(c);
        cardResumo.add(lista);
        aplicar = UI.tinted(c, "Revisar e aplicar ajustes", Icons.CHECKS, android.R.color.white,
            R.color.success_dark);
        aplicar.setOnClickListener(v -> revisar());
        cardResumo.add(UI.space(c, 8));
        cardResumo.add(aplicar);
        body.addView(cardResumo.view);
        desenhar();
    }

    private void desenhar() {
        if (lista == null) return;
        Context c = requireContext();
        lista.removeAllViews();
        int comDiferenca = 0;
        for (JsonObject o : contagem) {
            // Difference is counted minus system stock: counted 12 against 10 shows "+2" in green,
            // 8 against 10 shows "−2" in red, equal values show "sem diferença".
            BigDecimal dif = Fmt.parse(Json.str(o, "contado"))
                .subtract(Fmt.parse(Json.str(o, "estoque")));
            if (dif.signum() != 0) comDiferenca++;
            LinearLayout row = UI.hbox(c);
            row.setPadding(0, UI.dp(c, 8), 0, UI.dp(c, 8));
            row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout col = UI.vbox(c);
            col.addView(UI.ellipsize(UI.text(c, Json.str(o, "nome"), UI.H3), 2));
            col.addView(UI.text(c, "Sistema: " + Fmt.number(Json.str(o, "estoque"))
                + " " + Json.str(o, "un"), UI.SMALL));
            row.addView(col, UI.weight(1));
            LinearLayout dir = UI.vbox(c);
            dir.setGravity(Gravity.END);
            dir.addView(UI.text(c, "Contado " + Fmt.number(Json.str(o, "contado")), UI.BODY));
            TextView d = UI.text(c, dif.signum() == 0 ? "sem diferença"
                : (dif.signum() > 0 ? "+" : "−") + Fmt.number(dif.abs().toPlainString()),
                UI.SMALL);
            d.setTextColor(UI.color(c, dif.signum() == 0 ? R.color.text_muted
                : dif.signum() > 0 ? R.color.success_dark : R.color.danger_dark));
            dir.addView(d);
            row.addView(dir);
            // Tapping a row edits the existing item, so the remove button is shown.
            row.setOnClickListener(v -> editar(o));
            lista.addView(row);
            lista.addView(UI.divider(c));
        }
        if (contagem.isEmpty()) resumo.setText("Nenhum produto contado ainda.");
        else resumo.setText(contagem.size() + " produto(s) contado(s) · "
            + comDiferenca + " com diferença");
        // Applying needs at least one counted item.
        aplicar.setEnabled(!contagem.isEmpty());
    }

    /** Modo leitora: cada leitura soma 1 ao produto correspondente. */
    private void ler() {
        // On a match the callback counts one unit and opens the scanner again, so units can be
        // read one after another.
        Scanner.ler(requireActivity(), 1, codigo -> {
            // The fragment may have been detached while the scanner was open; touching it then
            // would fail.
            if (!isAdded()) return;
            for (JsonObject p : produtos)
                if (codigo.equals(Json.str(p, "prod_barcode"))) {
                    somar(p);
                    ler();
                    return;
                }
            // Unknown codes go to the server; a found product is appended to produtos so the next
            // read of the same code matches locally. On error an alert shows the detail and the
            // code, and the scanner is not reopened.
            Api.get("estoque/produtos/por-codigo/").q("codigo", codigo)
                .err(e -> { if (isAdded()) Dialogs.alert(requireContext(),
                    "Produto não encontrado", e.detail + " (" + codigo + ")"); })
                .silent().go(this, d -> {
                    JsonObject produto = Json.obj(d, "produto");
                    produtos.add(produto);
                    somar(produto);
                    ler();
                });
        });
    }

    private void escolher() {
        List<Opt> o = new ArrayList<>();
        for (JsonObject p : produtos)
            o.add(new Opt(Json.str(p, "id"), Json.str(p, "prod_name"))
                .sub("Sistema: " + Fmt.number(Json.str(p, "prod_current_stock"))
                    + (Json.has(p, "prod_barcode") ? " · " + Json.str(p, "prod_barcode") : "")));
        Dialogs.pick(requireActivity(), "Produto", o, false, "", opt -> {
            for (JsonObject p : produtos)
                if (Json.str(p, "id").equals(opt.value)) {
                    JsonObject ja = null;
                    for (JsonObject c : contagem)
                        if (Json.str(c, "id").equals(opt.value)) ja = c;
                    // An existing item is edited in place; otherwise a fresh item starting at "1"
                    // is passed with novo true and only joins contagem when the dialog is saved,
                    // so cancelling changes nothing.
                    editar(ja != null ? ja : novoItem(p, "1"), ja == null);
                }
        }, null, null);
    }

    private JsonObject novoItem(JsonObject p, String contado) {
        return Json.of("id", Json.str(p, "id"), "nome", Json.str(p, "prod_name"),
            "un", Json.str(p, "prod_unit_of_measure"),
            "estoque", Json.str(p, "prod_current_stock"), "contado", contado);
    }

    /**
     * Returns the existing item for the product, or inserts a new one at the top with "0"; since
     * somar then adds one, the first scan of a product gives 1.
     */
    private JsonObject item(JsonObject p) {
        for (JsonObject o : contagem)
            if (Json.str(o, "id").equals(Json.str(p, "id"))) return o;
        JsonObject o = novoItem(p, "0");
        contagem.add(0, o);
        return o;
    }

    private void somar(JsonObject p) {
        JsonObject o = item(p);
        // Counted value is stored as a plain decimal string, e.g. "3" becomes "4".
        o.addProperty("contado",
            Fmt.parse(Json.str(o, "contado")).add(BigDecimal.ONE).toPlainString());
        salvar();
        desenhar();
        toast(Json.str(o, "nome") + ": " + Fmt.number(Json.str(o, "contado")));
    }

    private void editar(JsonObject o) { editar(o, false); }

    private void editar(JsonObject o, boolean novo) {
        Form f = new Form(requireActivity());
        f.decimal("contado", "Quantidade contada (" + Json.str(o, "un") + ")").required()
            .helper("No sistema: " + Fmt.number(Json.str(o, "estoque")));
        f.set("contado", Json.str(o, "contado"));
        MaterialButton tirar = UI.flat(requireContext(), "Tirar da contagem", Icons.TRASH,
            R.color.danger_dark);
        // Removing only makes sense for items already in the count.
        if (!novo) f.addView(tirar);
        AlertDialog d = Dialogs.form(requireActivity(), Json.str(o, "nome"), f, "Salvar",
            (v, dlg) -> {
                BigDecimal q = Fmt.parse(Json.str(v, "contado"));
                // Negative quantities keep the dialog open with an error; zero is accepted and
                // counts as zero units on hand.
                if (q.signum() < 0) { f.field("contado").error("Não pode ser negativa"); return; }
                o.addProperty("contado", q.toPlainString());
                // A new item is inserted only now, after a valid save.
                if (novo) contagem.add(0, o);
                salvar();
                dlg.dismiss();
                desenhar();
            });
        // The listener is set after the dialog exists because it needs d to dismiss it.
        tirar.setOnClickListener(x -> { d.dismiss(); contagem.remove(o); salvar(); desenhar(); });
    }

    private void revisar() {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (JsonObject o : contagem) {
            BigDecimal dif = Fmt.parse(Json.str(o, "contado"))
                .subtract(Fmt.parse(Json.str(o, "estoque")));
            // Items without a difference are skipped; with 20 differences the first 15 are listed
            // and the line "… e mais 5" is added.
            if (dif.signum() == 0) continue;
            n++;
            if (n <= 15) sb.append("• ").append(Json.str(o, "nome")).append(": ")
                .append(dif.signum() > 0 ? "+" : "−")
                .append(Fmt.number(dif.abs().toPlainString())).append('\n');
        }
        if (n > 15) sb.append("… e mais ").append(n - 15).append('\n');
        String msg;
        if (n == 0) msg = "Nenhuma diferença em relação ao estoque do sistema. Concluir a contagem?";
        else msg = n + " produto(s) com diferença:\n\n" + sb
                + "\nO estoque desses produtos será ajustado para a quantidade contada "
                + "(a diferença é recalculada na hora, com o estoque atual).";
        // Even with no differences, confirming calls enviar, which posts every counted item.
        Dialogs.confirm(requireContext(), "Aplicar inventário", msg,
            n == 0 ? "Concluir" : "Aplicar ajustes", this::enviar);
    }

    private void enviar() {
        JsonArray a = new JsonArray();
        // Every counted item is sent with the counted quantity itself, not the difference,
        // including items with no difference.
        for (JsonObject o : contagem)
            a.add(Json.of("product_id", Json.str(o, "id"), "contado", Json.str(o, "contado")));
        JsonObject b = new JsonObject();
        b.add("contagens", a);
        // Disabled to block a second submission while the request runs; the error handler enables
        // it again.
        aplicar.setEnabled(false);
        Api.post("estoque/inventario/").body(b)
            .err(e -> { aplicar.setEnabled(true);
                if (isAdded()) Dialogs.alert(requireContext(), "Não foi possível aplicar", e.detail); })
            .silent().go(this, d -> {
                // On success the local and saved counts are cleared before load rebuilds the
                // screen with fresh stock.
                contagem.clear();
                salvar();
                Dialogs.alert(requireContext(), "Inventário", Json.str(d, "message"));
                load();
            });
    }
}
