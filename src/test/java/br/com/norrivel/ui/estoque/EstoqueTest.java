/*
 * Robolectric UI tests for the stock screens: product list and form, entries and exits with their
 * movement history, inventory counts, label printing, spreadsheet imports, NF-e XML imports and
 * purchase orders. Tests seed the in-memory server collections: produtos adds two categories and
 * two products, and compras adds purchase history on top. Activity results from the file picker
 * and barcode scanner are answered by hand through devolve. impressora replaces the print service
 * with a recording proxy, and emCurso waits for HTTP calls still running so their replies can be
 * run on the main looper.
 */
package br.com.norrivel.ui.estoque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.IPrintManager;
import android.view.Menu;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import android.print.PrintManager;


import br.com.norrivel.TesteApp;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Json;
import br.com.norrivel.ui.MainActivity;
import br.com.norrivel.ui.compras.PedidosCompraFragment;
import br.com.norrivel.ui.financeiro.LancamentoFormFragment;

import com.google.android.material.appbar.MaterialToolbar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

@Config(qualifiers = "w400dp-h2400dp")
public class EstoqueTest extends TesteApp {

    /**
     * Takes name/value pairs like the rows themselves and returns the row the collection stored,
     * whose id later code reads.
     */
    private JsonObject add(String col, Object... kv) { return server.col(col).add(Json.of(kv)); }

    /**
     * Product 1 has stock 3, minimum 5 and cost 1, in category 1. Product 2 has stock 10, minimum
     * 2, cost 4 and sale price 7, in category 2. Product 1 is therefore the only one below its
     * minimum.
     */
    private void produtos() {
        add("estoque/categorias", "stc_cat_name", "Bebidas");
        add("estoque/categorias", "stc_cat_name", "Limpeza");
        add("estoque/produtos", "prod_name", "Água 500ml", "category_fk", "1", "prod_barcode", "789100", "prod_current_stock", "3",
                "prod_min_stock", "5", "prod_unit_of_measure", "UN", "prod_sale_price", "2.50", "prod_cost_price", "1");
        add("estoque/produtos", "prod_name", "Sabão", "category_fk", "2", "prod_current_stock", "10", "prod_min_stock", "2",
                "prod_unit_of_measure", "UN", "prod_sale_price", "7", "prod_cost_price", "4");
    }

    @Test
    public void es01_es02_es03_es04_listFilterDelete() {
        produtos();
        entrar();
        toca("Estoque");
        assertTrue(atual() instanceof ProdutosFragment);
        ve("Água 500ml");
        // Product 1 has 3 in stock against a minimum of 5, so it is flagged critical.
        ve("Crítico (mín. 5,00)");
        ve("R$ 7,00");
        digita("Buscar por nome", "sab");
        passar(400);
        naoVe("Água 500ml");
        digita("Buscar por nome", "");
        passar(400);
        // The critical filter is a toggle, and the second tap below turns it off before the
        // category filter is tried.
        toca("Estoque crítico");
        naoVe("Sabão");
        ve("Água 500ml");
        toca("Estoque crítico");
        toca("Todas as categorias ▾");
        toca("Limpeza");
        ve("Limpeza ▾");
        naoVe("Água 500ml");
        toca("Sabão");
        // The first Excluir is on the product's screen and the second confirms it. The row count
        // then drops from 2 to 1.
        toca("Excluir");
        toca("Excluir");
        ve("Produto excluído com sucesso.");
        naoVe("Sabão");
        assertEquals(1, server.col("estoque/produtos").rows.size());
    }

    @Test
    public void es05_es07_createWithQuickCategory() {
        entrar();
        toca("Estoque");
        toca("Novo produto");
        digita("Nome", "Café 1kg");
        // The category picker offers a quick-create entry. The category made there is filled into
        // the form at once and, as the first row of an empty collection, gets id 1.
        clicar(campoForm("Categoria").getEditText());
        esperar();
        toca("+ Nova categoria");
        digita("Nome da categoria", "Mercearia");
        toca("Cadastrar");
        assertEquals("Mercearia", campoForm("Categoria").getEditText().getText().toString());
        // The decimal comma is converted, so 25,90 is stored as "25.90".
        digita("Preço de venda", "25,90");
        digita("Estoque atual", "4");
        toca("Salvar");
        ve("Produto cadastrado com sucesso.");
        assertTrue(atual() instanceof ProdutosFragment);
        JsonObject p = server.col("estoque/produtos").get(1);
        assertEquals("Café 1kg", Json.str(p, "prod_name"));
        assertEquals("1", Json.str(p, "category_fk"));
        assertEquals("25.90", Json.str(p, "prod_sale_price"));
        assertEquals("4", Json.str(p, "prod_current_stock"));
        assertEquals("Mercearia", Json.str(server.col("estoque/categorias").get(1), "stc_cat_name"));
    }

    @Test
    public void es06_editProduct() {
        produtos();
        entrar();
        toca("Estoque");
        toca("Sabão");
        toca("Editar");
        ve("Editar produto");
        // The form shows the category's name rather than category_fk 2.
        assertEquals("Limpeza", campoForm("Categoria").getEditText().getText().toString());
        digita("Nome", "Sabão em pó");
        toca("Salvar");
        ve("Produto atualizado com sucesso.");
        ve("Sabão em pó");
        JsonObject p = server.col("estoque/produtos").get(2);
        assertEquals("Sabão em pó", Json.str(p, "prod_name"));
        // Fields left untouched keep their stored values, so the stock stays "10".
        assertEquals("10", Json.str(p, "prod_current_stock"));
    }

    @Test
    public void es09_es10_es11_es08_movementsThenKardex() {
        produtos();
        entrar();
        toca("Estoque");
        acao("Registrar entrada");
        escolhe("Produto", "Água 500ml");
        ve("Estoque atual: 3,00 UN · Custo médio R$ 1,00");
        // Stock 3 at cost 1 plus 7 at cost 2 gives 10 units worth 3 + 14 = 17, so the average cost
        // becomes 1.70. The exits of 4 and then 9 take the stock to 6 and then -3 without changing
        // that cost.
        digita("Quantidade", "7");
        digita("Custo unitário", "2");
        toca("Registrar entrada");
        ve("Entrada registrada.");
        passar(3000);
        toca("Água 500ml");
        toca("Registrar saída");
        digita("Quantidade", "4");
        toca("Registrar saída");
        ve("Saída registrada.");
        passar(3000);
        toca("Água 500ml");
        toca("Registrar saída");
        digita("Quantidade", "9");
        toca("Registrar saída");
        // Asking for 9 with 6 in stock brings up the warning. Dar baixa mesmo assim posts the exit
        // anyway, which leaves the balance negative.
        ve("Estoque insuficiente: há 6 UN de Água 500ml.");
        toca("Dar baixa mesmo assim");
        ve("Saída registrada.");
        JsonObject p = server.col("estoque/produtos").get(1);
        assertEquals("-3", Json.str(p, "prod_current_stock"));
        assertEquals("1.70", Json.str(p, "prod_cost_price"));
        toca("Água 500ml");
        toca("Kardex (movimentações)");
        ve("Kardex · Água 500ml");
        ve("-3,00 UN");
        ve("R$ 1,70");
        // Each movement line shows the balance left after it: 10, then 6, then -3.
        ve("Saldo 10,00");
        ve("Saldo 6,00");
        ve("Saldo -3,00");
        ve("+7,00");
        ve("−9,00");
        ve("Compra");
    }

    /** Hands back the result of the activity the app started for one (picker, scanner), as Android would. */
    private void devolve(Intent dados) {
        // Takes the intent the app started for a result and answers it with RESULT_OK, then
        // esperar lets the screen handle the reply. The app must have started such an activity
        // first.
        Intent pedido = shadowOf(tela).getNextStartedActivityForResult().intent;
        shadowOf(tela).receiveResult(pedido, Activity.RESULT_OK, dados);
        esperar();
    }

    private void le(String codigo) {
        // peek, unlike get, leaves the intent queued so that devolve still finds it. The assert
        // checks that the scanner's capture activity is the one launched.
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", shadowOf(tela).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        devolve(new Intent().putExtra("SCAN_RESULT", codigo));
    }

    @Test
    public void es22_es23_es24_es25_es27_countAndApply() {
        produtos();
        entrar();
        abrir(new InventarioFragment());
        ve("Nenhum produto contado ainda.");
        toca("Ler código");
        // Two reads of the same code add up, so product 1 is counted twice.
        le("789100");
        le("789100");
        ve("Contado 2,00");
        // Added after the screen opened, so each scan must be looked up on the server for the new
        // product to be found.
        add("estoque/produtos", "prod_name", "Vassoura", "prod_barcode", "555", "prod_current_stock", "1", "prod_unit_of_measure", "UN");
        le("555");
        ve("Vassoura");
        // The scanner is started again after each read. Answering that start with RESULT_CANCELED
        // must end the loop, so no scanner activity is queued afterwards.
        Intent scan = shadowOf(tela).getNextStartedActivityForResult().intent;
        shadowOf(tela).receiveResult(scan, Activity.RESULT_CANCELED, null);
        esperar();
        assertFalse(String.valueOf(shadowOf(tela).peekNextStartedActivityForResult()).contains("barcodescanner"));
        toca("Ler código");
        // An unknown code shows a message with the code in it and needs OK to close.
        le("999");
        ve("Nenhum produto com este código. (999)");
        toca("OK");
        // Buscar picks a product from a list. Sabão counted at 8 against 10 in stock shows −2,00.
        toca("Buscar");
        toca("Sabão");
        digita("Quantidade contada", "8");
        toca("Salvar");
        ve("−2,00");
        toca("Vassoura");
        // With Vassoura taken out, two counted products remain, both differing from stock.
        toca("Tirar da contagem");
        ve("2 produto(s) contado(s) · 2 com diferença");
        toca("Água 500ml");
        // Counting Água at 5 replaces its count of 2 rather than adding to it. Its difference
        // becomes +2, while the summary still shows two products.
        digita("Quantidade contada", "5");
        toca("Salvar");
        ve("2 produto(s) contado(s) · 2 com diferença");
        // A fresh fragment still shows the count, so counts are kept outside the screen instance.
        abrir(new InventarioFragment());
        ve("Contado 5,00");
        toca("Revisar e aplicar ajustes");
        ve("• Água 500ml: +2,00");
        ve("• Sabão: −2,00");
        // Applying sets each product's stock to its counted number, 5 and 8, and empties the count
        // afterwards.
        toca("Aplicar ajustes");
        ve("Inventário aplicado: 2 produto(s) ajustado(s).");
        toca("OK");
        ve("Nenhum produto contado ainda.");
        assertEquals("5", Json.str(server.col("estoque/produtos").get(1), "prod_current_stock"));
        assertEquals("8", Json.str(server.col("estoque/produtos").get(2), "prod_current_stock"));
    }

    @Test
    public void es28_es29_es30_es31_es32_es33_es34_labels() {
        produtos();
        entrar();
        abrir(new EtiquetasFragment());
        ve("Nenhum produto ainda. Leia o código com a câmera ou escolha na lista.");
        // The default model holds 33 labels a sheet.
        assertEquals("Pimaco A4256 (33 por folha A4)", campoForm("Modelo").getEditText().getText().toString());
        toca("Ler código");
        le("789100");
        ve("1 etiq.");
        toca("Escolher");
        toca("Sabão");
        // Sabão has no barcode, so its row says an internal code will be generated.
        ve("sem código: será gerado um código interno · R$ 7,00");
        toca("Sabão");
        // 40 labels for Sabão plus 1 for Água make 41, and 41 at 33 a sheet needs 2 sheets.
        digita("Quantidade de etiquetas", "40");
        toca("Salvar");
        ve("2 produto(s) · 41 etiqueta(s) · 2 folha(s)");
        // Starting at position 30 leaves 29 places empty on the first sheet. 29 + 41 = 70 places
        // need 3 sheets.
        digita("Começar na etiqueta nº", "30");
        ve("2 produto(s) · 41 etiqueta(s) · 3 folha(s)");
        // A roll model shows a width field and drops the sheet count from the summary.
        escolhe("Modelo", "Impressora térmica (rolo)");
        campoForm("Largura");
        ve("2 produto(s) · 41 etiqueta(s)");
        impressora();
        toca("Gerar e imprimir");
        // Argument 0 of the recorded print call is the job name and argument 2 is the print
        // attributes. The media size comes from the roll model.
        assertEquals("Etiquetas NorriVel", impressos.get(0)[0]);
        assertEquals("NORRIVEL_1575x984", ((PrintAttributes) impressos.get(0)[2]).getMediaSize().getId());
        // Printing gave Sabão its generated code, which is now shown on its row.
        ve("200000000002 · R$ 7,00");
        toca("Compartilhar PDF");
        Intent i = saiu().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", i.getType());
        String pdf = ler("downloads/etiquetas.pdf");
        // The PDF is read back as text from the cache folder. It must list the quantities with the
        // names, plus Água's barcode with its sale price written with a dot.
        assertTrue(pdf, pdf.contains("40 x Sab") && pdf.contains("1 x ") && pdf.contains("789100 R$ 2.50"));
    }

    /**
     * Filled by the proxy from impressora, with one argument array per print call, in call order.
     */
    private final List<Object[]> impressos = new ArrayList<>();

    /** Records the jobs the app hands to the print service (job name, adapter, attributes, ...). */
    private void impressora() {
        // A dynamic proxy for the print service interface records each print call's arguments and
        // answers every method with null. It is installed as the context's PRINT_SERVICE, so it
        // must be set up before the app asks to print.
        IPrintManager servico = (IPrintManager) Proxy.newProxyInstance(IPrintManager.class.getClassLoader(),
                new Class<?>[]{IPrintManager.class}, (o, m, a) -> {
                    if (m.getName().equals("print")) impressos.add(a);
                    return null;
                });
        ((ShadowContextImpl) Shadow.extract(tela.getBaseContext())).setSystemService(Context.PRINT_SERVICE,
                new PrintManager(tela, servico, 0, 0));
    }

    /**
     * Reads a file the app wrote under the cache folder as UTF-8. An I/O error fails the test.
     */
    private String ler(String arquivo) {
        try {
            return new String(java.nio.file.Files.readAllBytes(new File(tela.getCacheDir(), arquivo).toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void es12_es13_dashboardOpensProduct() {
        produtos();
        // Sabão expires 10 days from today, so it counts among the products expiring within 30
        // days.
        server.col("estoque/produtos").get(2).addProperty("prod_expiration_date", LocalDate.now().plusDays(10).toString());
        add("estoque/movimentos", "mov_type", "SAIDA", "product_name", "Sabão", "mov_reason_label", "Venda",
                "mov_quantity", "2", "mov_resulting_balance", "10", "mov_created_at", "2024-05-02T10:00:00");
        entrar();
        menu("Dashboard do Estoque");
        // Stock value at cost is 3 × 1 for Água plus 10 × 4 for Sabão, which is 43.
        ve("R$ 43,00");
        ve("Vence em 10d");
        ve("3,00 / mín. 5,00");
        ve("Saldo 10,00");
        // The pattern reads the counters in screen order: 2 products, 1 critical, 0 expired and 1
        // expiring within 30 days.
        assertTrue(textos().matches("(?s).*\\| 2 \\| Produtos .*\\| 1 \\| Críticos .*\\| 0 \\| Vencidos .*\\| 1 \\| Vencem em 30 dias .*"));
        toca("Água 500ml");
        ve("Editar produto");
        assertEquals("Água 500ml", campoForm("Nome").getEditText().getText().toString());
    }

    @Test
    public void es20_es21_variationsOpenOne() {
        // Product 1 is the parent that names the two attributes. Products 2 and 3 point to it
        // through prod_pai and hold one value for each attribute.
        add("estoque/produtos", "prod_name", "Camiseta", "prod_atributo1", "Cor", "prod_atributo2", "Tamanho", "prod_unit_of_measure", "UN");
        add("estoque/produtos", "prod_name", "Camiseta Azul P", "prod_pai", "1", "category_fk", "1", "prod_valor1", "Azul", "prod_valor2", "P",
                "prod_barcode", "111", "prod_sale_price", "30", "prod_current_stock", "2", "prod_unit_of_measure", "UN");
        add("estoque/produtos", "prod_name", "Camiseta Preta M", "prod_pai", "1", "category_fk", "1", "prod_valor1", "Preta", "prod_valor2", "M",
                "prod_current_stock", "5", "prod_unit_of_measure", "UN");
        add("estoque/categorias", "stc_cat_name", "Roupas");
        entrar();
        abrir(VariacoesFragment.of("1"));
        // The total adds up the children's stock: 2 + 5 = 7.
        ve("Cor × Tamanho · estoque total 7,00 UN");
        ve("111 · R$ 30,00");
        // Variations are labelled by their values joined with a slash, and tapping one opens that
        // product's form.
        toca("Preta / M");
        assertEquals("Camiseta Preta M", campoForm("Nome").getEditText().getText().toString());
        digita("Preço de venda", "35");
        toca("Salvar");
        // Product 3 has no barcode, so its row shows sem código together with the new price.
        ve("sem código · R$ 35,00");
        assertEquals("35", Json.str(server.col("estoque/produtos").get(3), "prod_sale_price"));
    }

    private static JsonArray celulas(String linha) {
        JsonArray a = new JsonArray();
        // split with limit -1 keeps trailing empty fields, so a line ending in separators still
        // yields every cell.
        for (String c : linha.split(";", -1)) a.add(c);
        return a;
    }

    /**
     * Seeds an import with one cell array per line plus erros copies of the same failure row.
     * pendentes is what is left over: 4 lines − 3 imported − 1 error = 0, or 2 lines with none
     * done = 2.
     */
    private JsonObject importacao(String nome, String status, int importadas, int erros, String... linhas) {
        JsonArray l = new JsonArray(), f = new JsonArray();
        for (String x : linhas) l.add(celulas(x));
        for (int i = 0; i < erros; i++) f.add(celulas("X;;;;;;;;Nome e Categoria são obrigatórios"));
        return add("estoque/importacoes", "pim_filename", nome, "pim_created_at", "2024-05-02T10:00:00", "status", status, "linhas", l,
                "falhas", f, "importadas", importadas, "erros", erros, "pendentes", linhas.length - importadas - erros, "percentual", 0);
    }

    @Test
    public void es14_es15_es18_es19_importsScreen() throws Exception {
        importacao("antiga.xlsx", "CONCLUIDO", 3, 1, "a", "b", "c", "d");
        importacao("parada.xlsx", "PENDENTE", 0, 0, "Chá;Bebidas", "Mate;Bebidas");
        entrar();
        menu("Importar Planilha");
        ve("Importação em andamento");
        // The pending import shows 0% because percentual is seeded as 0.
        ve("0% · 0 importado(s), 0 com erro, 2 pendente(s)");
        ve("02/05/2024 10:00 · 3 importado(s), 1 com erro");
        ve("Concluída");
        toca("Modelo");
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                ((Intent) saiu().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // The template is read back cell by cell, and its first row holds the column names.
        assertTrue(planilha("downloads/modelo_importacao_produtos.xlsx").startsWith("nome;categoria;codigo_barras"));
        // Tapping a finished import with errors shares its error sheet, whose file name carries
        // import id 1.
        toca("antiga.xlsx");
        assertTrue(saiu() != null);
        assertTrue(planilha("downloads/erros_importacao_1.xlsx").contains("X;;;;;;;;Nome e Categoria são obrigatórios"));
        // Cancelling asks for confirmation. Clicking the positive button confirms, and idling the
        // looper followed by emCurso lets the cancel request finish.
        clicar(texto("Cancelar"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        emCurso();
        // A batch asked for while the cancellation is answered comes back cancelled.
        clicar(texto("Processar"));
        esperar();
        naoVe("Importação concluída");
        naoVe("Importação em andamento");
        ve("Cancelada");
        // The pending import, id 2, is stored as cancelled.
        assertEquals("CANCELADO", Json.str(server.col("estoque/importacoes").get(2), "status"));
    }

    private void arquivo(String conteudo) {
        arquivo(conteudo.getBytes(StandardCharsets.UTF_8));
    }

    private void arquivo(byte[] conteudo) {
        // Registers the bytes under a fixed content URI and returns that URI as the picker's
        // result, so the app reads the file through its ContentResolver.
        Uri u = Uri.parse("content://documentos/1");
        shadowOf(tela.getContentResolver()).registerInputStream(u, new ByteArrayInputStream(conteudo));
        devolve(new Intent().setData(u));
    }

    /** An .xlsx as a spreadsheet program saves it: numbers in numeric cells, the rest as text. */
    private static byte[] xlsx(String... linhas) throws Exception {
        // Cells made only of digits with an optional decimal part become numeric cells. The app
        // must therefore turn 7891234567890 and 4.5 back into text itself, while everything else,
        // empty cells included, is written as text.
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sh = wb.createSheet();
            for (int i = 0; i < linhas.length; i++) {
                Row r = sh.createRow(i);
                String[] c = linhas[i].split(";", -1);
                for (int j = 0; j < c.length; j++) {
                    if (c[j].matches("\\d+(\\.\\d+)?")) r.createCell(j).setCellValue(Double.parseDouble(c[j]));
                    else r.createCell(j).setCellValue(c[j]);
                }
            }
            wb.write(out);
            return out.toByteArray();
        }
    }

    /** The cells of a downloaded sheet, ";" after each, a line a row. */
    private String planilha(String arquivo) throws Exception {
        // getStringCellValue fails on numeric cells, so the sheets the app downloads are expected
        // to hold text cells only.
        StringBuilder b = new StringBuilder();
        try (XSSFWorkbook wb = new XSSFWorkbook(new File(tela.getCacheDir(), arquivo))) {
            for (Row r : wb.getSheetAt(0)) {
                for (Cell c : r) b.append(c.getStringCellValue()).append(';');
                b.append('\n');
            }
        }
        return b.toString();
    }

    @Test
    public void es17_es16_resumeThenUpload() throws Exception {
        // The paused import has three pending lines, and Processar finishes them.
        importacao("parada.xlsx", "PENDENTE", 0, 0, "Chá;Bebidas", "Mate;Bebidas", "Café;Mercearia");
        entrar();
        menu("Importar Planilha");
        toca("Processar");
        ve("Importação concluída: 3 produto(s) importado(s).");
        toca("OK");
        toca("Enviar planilha");
        // The picker result is delivered here without esperar, so the loops below can step through
        // the replies one main-looper task at a time.
        Uri u = Uri.parse("content://documentos/1");
        shadowOf(tela.getContentResolver()).registerInputStream(u, new ByteArrayInputStream(xlsx(
                "nome;categoria;codigo_barras;unidade;preco_custo;preco_venda;estoque;estoque_minimo",
                "Açúcar;Mercearia;7891234567890;KG;4.5;6;10;2", ";Sem nome", "Sal;mercearia")));
        shadowOf(tela).receiveResult(shadowOf(tela).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(u));
        // The upload's reply asks for the list and the first batch at once.
        for (int i = 0; i < 100 && texto("Como funciona") != null; i++) {
            // Each pass waits for running calls and then runs one posted task. The 100 passes
            // bound the wait while Como funciona is still shown.
            emCurso();
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        emCurso();
        // The list's reload answers while the batches run: its card may not offer a second loop.
        for (int i = 0; i < 100 && texto("Importação em andamento") == null; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        // Processar must stay disabled while the batches run.
        assertFalse(texto("Processar").isEnabled());
        ve("Importação concluída: 2 produto(s) importado(s) e 1 linha(s) com erro.");
        // 3 resumed plus 2 uploaded make 5 products, and product 4 is the first uploaded line.
        assertEquals(5, server.col("estoque/produtos").rows.size());
        assertEquals(2, server.col("estoque/categorias").rows.size());
        JsonObject p = server.col("estoque/produtos").get(4);
        assertEquals("4.5", Json.str(p, "prod_cost_price"));
        // A barcode that arrived as a numeric cell is stored with all its digits, not in exponent
        // form.
        assertEquals("7891234567890", Json.str(p, "prod_barcode"));
        assertEquals("10", Json.str(p, "prod_current_stock"));
        // The stored file name is planilha.xlsx rather than the content URI.
        assertEquals("planilha.xlsx", Json.str(server.col("estoque/importacoes").get(2), "pim_filename"));
        toca("Baixar planilha de erros");
        // The error sheet repeats the failed line's cells and adds the reason after them.
        assertTrue(planilha("downloads/erros_importacao_2.xlsx").contains(";Sem nome;;;;;;;Nome e Categoria são obrigatórios;"));
    }

    /** Waits for the requests in flight; what their replies post waits on the main thread. */
    private static void emCurso() throws InterruptedException {
        while (Api.http().dispatcher().runningCallsCount() > 0) Thread.sleep(5);
    }

    /**
     * Purchase invoice XML with three items and two installments of 30.00. The items are 2 boxes
     * at 12.00 with 6.00 freight, 10 units at 3.00 with no GTIN, and one item worth 0.
     */
    private static final String NFE = "<nfeProc><NFe><infNFe Id=\"NFe" + "3".repeat(44) + "\"><ide><serie>1</serie><nNF>4521</nNF>"
            + "<dhEmi>2024-05-10T09:00:00-03:00</dhEmi></ide><emit><CNPJ>99888777000166</CNPJ><xNome>Distribuidora Sul</xNome></emit>"
            + "<dest><CNPJ>11222333000181</CNPJ></dest><det nItem=\"1\"><prod><cProd>A1</cProd><cEAN>789100</cEAN><xProd>AGUA 500ML"
            + "</xProd><uCom>CX</uCom><qCom>2.0000</qCom><vUnCom>12.00</vUnCom><vProd>24.00</vProd><vFrete>6.00</vFrete></prod></det>"
            + "<det nItem=\"2\"><prod><cProd>B2</cProd><cEAN>SEM GTIN</cEAN><xProd>DETERGENTE</xProd><uCom>UN</uCom><qCom>10</qCom>"
            + "<vUnCom>3.00</vUnCom><vProd>30.00</vProd></prod></det><det nItem=\"3\"><prod><cProd>C3</cProd><xProd>BRINDE</xProd>"
            + "<uCom>UN</uCom><qCom>1</qCom><vProd>0</vProd></prod></det><total><ICMSTot><vNF>60.00</vNF></ICMSTot></total><cobr>"
            + "<dup><nDup>001</nDup><dVenc>2099-06-10</dVenc><vDup>30.00</vDup></dup><dup><nDup>002</nDup><dVenc>2099-07-10</dVenc>"
            + "<vDup>30.00</vDup></dup></cobr></infNFe></NFe></nfeProc>";

    /**
     * Searches the toolbar menu titles for t, to tell whether an action is currently offered.
     */
    private boolean temAcao(String t) {
        Menu m = achar(tela.getWindow().getDecorView(), MaterialToolbar.class).getMenu();
        for (int i = 0; i < m.size(); i++) if (t.contentEquals(m.getItem(i).getTitle())) return true;
        return false;
    }

    @Test
    public void es35_es36_es37_es38_es39_es40_es42_importNfe() {
        produtos();
        // The account plan row's id is kept so the payable's account_plan_id can be checked
        // against it.
        String mercadorias = add("plano-contas", "ap_description", "Mercadorias", "type_id", "2", "nivel", 0).get("id").getAsString();
        entrar();
        abrir(new NfeCompraFragment());
        ve("Nenhuma nota importada ainda.");
        toca("Enviar XML da NF-e");
        arquivo(NFE);
        ve("⚠ Fornecedor novo: Distribuidora Sul será cadastrado ao importar.");
        // AGUA 500ML matches product 1 through its EAN 789100.
        ve("Entrada em: Água 500ml (fator 1)");
        ve("Cód. B2 · 10 UN × R$ 3,00 · custo R$ 30,00");
        assertTrue(temAcao("Descartar rascunho"));
        toca("AGUA 500ML");
        // Factor 12 turns each box into 12 units, so 2 boxes become 24. The product value 24 plus
        // freight 6, spread over 24 units, gives 1.25 each.
        digita("Fator", "12");
        toca("OK");
        ve("Entrada em: Água 500ml (fator 12)");
        toca("DETERGENTE");
        // The item without a GTIN matches no product and becomes a new product in category 2.
        escolhe("Categoria do produto novo", "Limpeza");
        digita("Preço de venda", "5");
        toca("OK");
        ve("Criar produto novo em Limpeza · venda R$ 5,00");
        toca("BRINDE");
        // The zero-value item is left out of stock, so only two entries are made.
        escolhe("O que fazer", "Não dar entrada");
        toca("OK");
        ve("Não dar entrada no estoque");
        escolhe("Categoria (plano de contas)", "Mercadorias");
        // Marked as paid, each installment is stored with situacao_pagamento PAGO.
        toca("Já está paga (baixar hoje)");
        toca("Importar nota");
        ve("NF-e importada: 2 entrada(s) no estoque e 2 conta(s) a pagar.");
        ve("24 × R$ 1,25");
        ve("DETERGENTE (novo)");
        assertTrue(!temAcao("Descartar rascunho"));
        JsonObject agua = server.col("estoque/produtos").get(1), det = server.col("estoque/produtos").get(3);
        // Stock is 3 + 24 = 27, and the average cost is (3 × 1 + 24 × 1.25) / 27 = 33 / 27 ≈ 1.22.
        assertEquals("27", Json.str(agua, "prod_current_stock"));
        assertEquals("1.22", Json.str(agua, "prod_cost_price"));
        assertEquals("2", Json.str(det, "category_fk"));
        assertEquals("10", Json.str(det, "prod_current_stock"));
        // Only the new item was created, so there are 3 products.
        assertEquals(3, server.col("estoque/produtos").rows.size());
        JsonObject l = server.col("lancamentos").get(1);
        assertEquals("PAGO", Json.str(l, "situacao_pagamento"));
        assertEquals(mercadorias, Json.str(l, "account_plan_id"));
        assertEquals("Distribuidora Sul", Json.str(server.col("pessoas").get(1), "pc_name"));
        // Each installment is a payable labelled with the invoice number, supplier and part
        // number. Tapping one opens its form.
        toca("NF-e 4521 · Distribuidora Sul (1/2)");
        assertTrue(atual() instanceof LancamentoFormFragment);
        ve("Parcela 1/2");
        abrir(new NfeCompraFragment());
        ve("Importada");
        // Sending the same XML again is refused by invoice number, and no second record is stored.
        toca("Enviar XML da NF-e");
        arquivo(NFE);
        ve("A NF-e 4521 já foi importada.");
        assertEquals(1, server.col("estoque/nfe").rows.size());
    }

    @Test
    public void es41_discardDraft() {
        entrar();
        abrir(new NfeCompraFragment());
        toca("Enviar XML da NF-e");
        arquivo(NFE);
        acao("Descartar rascunho");
        toca("Descartar");
        ve("Rascunho descartado.");
        assertTrue(atual() instanceof NfeCompraFragment);
        // Discarding also removes the stored draft.
        assertEquals(0, server.col("estoque/nfe").rows.size());
    }

    private void voltar() {
        ((MainActivity) tela).back();
        esperar();
    }

    /**
     * Adds product 3 with no stock, minimum 4 and cost 2. It also adds a supplier person with a
     * phone, and two 40-day-old movements for product 1: an entry of 93 from that supplier and a
     * sale of 90.
     */
    private void compras() {
        produtos();
        add("estoque/produtos", "prod_name", "Vela", "prod_current_stock", "0", "prod_min_stock", "4", "prod_unit_of_measure", "UN",
                "prod_cost_price", "2");
        add("pessoas", "pc_name", "Distribuidora Sul", "pc_whatsapp", "(92) 98888-7777");
        // withNano(0) drops fractions of a second, so the stored timestamp has whole seconds.
        String antes = LocalDateTime.now().minusDays(40).withNano(0).toString();
        add("estoque/movimentos", "product_fk", "1", "mov_type", "ENTRADA", "supplier_fk", "1", "mov_quantity", "93", "mov_created_at", antes);
        add("estoque/movimentos", "product_fk", "1", "mov_type", "SAIDA", "mov_reason", "VENDA", "mov_quantity", "90", "mov_created_at", antes);
    }

    @Test
    public void es52_es53_es54_es55_es56_es47_es48_es51_suggestionToReceivedOrder() {
        compras();
        entrar();
        abrir(new PedidosCompraFragment());
        toca("Sugestão de compra");
        ve("WhatsApp: (92) 98888-7777");
        // Product 1 is grouped under the supplier of its entry movement, while product 3 has none.
        ve("Sem fornecedor definido");
        ve("R$ 17,00");
        // With 90 sold inside the default window, stock 3 lasts 3 days. The group totals 9 and 8,
        // where 8 is 4 × 2 for product 3, make the 17 above.
        ve("Estoque 3,00 UN · acaba em 3 dias");
        ve("Total marcado: R$ 9,00");
        ve("Total marcado: R$ 8,00");
        // With a 30-day window the 40-day-old sale drops out, so product 1 shows no consumption.
        toca("30 dias");
        ve("Estoque 3,00 UN · sem consumo");
        ve("Total marcado: R$ 2,00");
        toca("90 dias");
        toca("\ueb28");
        // After the next tap nothing is marked, so the total is 0.
        ve("Total marcado: R$ 0,00");
        toca("Água 500ml");
        digita("Quantidade a comprar", "10");
        // 10 at 1.5 marks 15.00.
        digita("Custo unitário estimado", "1,5");
        toca("Salvar");
        ve("Total marcado: R$ 15,00");
        toca("Criar pedido");
        digita("Observações", "Entregar de manhã");
        // The first create fails with the server's message, and the retry must go through.
        server.falha("estoque/compras/pedidos/", 400, "invalid", "Fornecedor inválido.");
        toca("Criar pedido");
        ve("Fornecedor inválido.");
        TextView criar = texto("Criar pedido");
        // The button is disabled while the request is in flight, so a second tap cannot create a
        // second order.
        clicar(criar);
        assertFalse(criar.isEnabled());
        esperar();
        ve("Pedido nº 1 criado.");
        passar(3000);
        ve("Total estimado");
        JsonObject ped = server.col("estoque/compras/pedidos").get(1);
        // Items are stored with the product id, name and unit, plus the typed quantity and cost as
        // strings.
        assertEquals("[{\"id\":1,\"product_id\":\"1\",\"product_name\":\"Água 500ml\",\"unidade\":\"UN\",\"quantidade\":\"10\",\"custo\":\"1.5\"}]",
                ped.get("itens").toString());
        toca("Enviar pelo WhatsApp");
        // The message carries the phone digits with a 55 prefix and the URL-encoded order text,
        // ending with the notes.
        assertEquals("https://wa.me/5592988887777?text=Pedido%20de%20compra%20n%C2%BA%201%0A-%2010%20UN%20%C3%81gua%20500ml%0AEntregar%20de%20manh%C3%A3",
                saiu().getDataString());
        ve("Enviar de novo pelo WhatsApp");
        toca("Receber e dar entrada");
        // Receiving 12 at 1.5 takes the stock to 3 + 12 = 15, and the average cost to (3 × 1 + 12
        // × 1.5) / 15 = 21 / 15 = 1.40.
        digita("Quantidade recebida", "12");
        digita("Nº da NF", "777");
        toca("Dar entrada");
        ve("Mercadoria recebida e estoque atualizado.");
        ve("Recebido 12,00 UN × R$ 1,50");
        JsonObject agua = server.col("estoque/produtos").get(1);
        assertEquals("15", Json.str(agua, "prod_current_stock"));
        assertEquals("1.40", Json.str(agua, "prod_cost_price"));
        toca("Imprimir etiquetas");
        // The label screen opens preset with the received quantity.
        ve("12 etiq.");
    }

    /**
     * Seeds an order with one item: 5 of product 3 at 2. po_number is copied from the id only
     * after add, because the id exists only then.
     */
    private void pedido(String forn, String prod, String status, String label) {
        JsonArray itens = new JsonArray();
        itens.add(Json.of("id", 1, "product_id", "3", "product_name", prod, "unidade", "UN", "quantidade", "5", "custo", "2"));
        JsonObject p = add("estoque/compras/pedidos", "po_status", status, "po_status_label", label, "fornecedor", Json.of("nome", forn),
                "po_created_at", "2024-05-02T10:00:00", "po_total", "10", "itens", itens, "created_by", Json.of("nome", "Ana Souza"));
        p.addProperty("po_number", p.get("id").getAsString());
    }

    @Test
    public void es43_es44_es45_es46_es49_es50_es47_orders() {
        compras();
        pedido("Distribuidora Sul", "Água 500ml", "ABERTO", "Aberto");
        pedido("Atacadão", "Vela", "ABERTO", "Aberto");
        pedido("Atacadão", "Sabão", "RECEBIDO", "Recebido");
        entrar();
        abrir(new PedidosCompraFragment());
        // The default list leaves out received orders.
        ve("Pedido nº 2");
        naoVe("Pedido nº 3");
        toca("Pedido nº 1");
        ve("Pedido 5,00 UN × R$ 2,00");
        // Concluding without an entry leaves product 3 at stock 0.
        toca("Concluir sem dar entrada");
        toca("Concluir");
        ve("Pedido concluído sem entrada no estoque.");
        passar(3000);
        ve("Concluído sem entrada no estoque");
        assertEquals("0", Json.str(server.col("estoque/produtos").get(3), "prod_current_stock"));
        voltar();
        naoVe("Pedido nº 1");
        toca("Recebidos");
        ve("Pedido nº 3");
        naoVe("Pedido nº 2");
        toca("Todos");
        // The search also matches item names: Vela finds order 2 only.
        digita("Buscar por nº", "Vela");
        passar(400);
        naoVe("Pedido nº 1");
        toca("Pedido nº 2");
        // From here on, intents with no activity to handle them fail to start. The messaging app
        // therefore counts as missing, and the order text goes to the clipboard instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        toca("Enviar pelo WhatsApp");
        ve("WhatsApp não encontrado");
        assertEquals("Pedido de compra nº 2\n- 5 UN Vela", ((ClipboardManager) tela.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        toca("OK");
        toca("Cancelar pedido");
        // Cancelling sets po_status to CANCELADO and shows when it happened.
        toca("Sim, cancelar");
        ve("Pedido cancelado.");
        ve("Cancelado em");
        assertEquals("CANCELADO", Json.str(server.col("estoque/compras/pedidos").get(2), "po_status"));
    }

    @Test
    public void es26_inventoryRestartAndNoDifference() {
        produtos();
        entrar();
        abrir(new InventarioFragment());
        toca("Buscar");
        toca("Sabão");
        digita("Quantidade contada", "10");
        toca("Salvar");
        // Counting 10 against 10 in stock shows no difference.
        ve("sem diferença");
        server.col("estoque/produtos").get(2).addProperty("prod_current_stock", "12");
        // After the server stock becomes 12, the reopened screen shows −2, so differences are
        // worked out against the current stock each time.
        abrir(new InventarioFragment());
        ve("−2,00");
        // Restarting drops every count once it is confirmed.
        acao("Recomeçar a contagem");
        toca("Descartar");
        ve("Nenhum produto contado ainda.");
        toca("Buscar");
        toca("Água 500ml");
        digita("Quantidade contada", "3");
        toca("Salvar");
        toca("Revisar e aplicar ajustes");
        // Counting 3 against 3 leaves nothing to adjust, so the review only offers to close the
        // count.
        ve("Nenhuma diferença em relação ao estoque do sistema. Concluir a contagem?");
        toca("Concluir");
        ve("Inventário aplicado: 0 produto(s) ajustado(s).");
    }

    @Test
    public void labelSheetsAndPaperByModel() {
        produtos();
        entrar();
        // Product 1 is given 41 labels, product 2 is given 0, and a third entry uses an id that
        // matches no product. The summary counts products 1 and 2 with 42 labels, so the 0 still
        // yields one label and id 99 is dropped.
        JsonArray preset = new JsonArray();
        preset.add(Json.of("id", 1, "q", 41));
        preset.add(Json.of("id", 2, "q", 0));
        preset.add(Json.of("id", 99, "q", 3));
        abrir(EtiquetasFragment.com(preset));
        // 42 labels at 33 a sheet need 2 sheets.
        ve("2 produto(s) · 42 etiqueta(s) · 2 folha(s)");
        // From position 30, the 65-a-sheet model needs 29 + 42 = 71 places, which is still 2
        // sheets. The 30-a-sheet model needs 3.
        digita("Começar na etiqueta", "30");
        escolhe("Modelo", "Pimaco A4251 (65 por folha A4)");
        ve("2 produto(s) · 42 etiqueta(s) · 2 folha(s)");
        escolhe("Modelo", "Pimaco 6180 (30 por folha Carta)");
        ve("2 produto(s) · 42 etiqueta(s) · 3 folha(s)");
        impressora();
        toca("Gerar e imprimir");
        // The letter-paper model prints on Letter media.
        assertEquals(PrintAttributes.MediaSize.NA_LETTER, ((PrintAttributes) impressos.get(0)[2]).getMediaSize());
    }
}
