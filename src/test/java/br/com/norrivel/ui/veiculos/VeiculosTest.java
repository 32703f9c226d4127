/*
 * Robolectric tests that drive the vehicle screens end to end: the lot list, new-vehicle and edit
 * forms, lot dashboard, plate search, warranties, delivery with signature, warranty service
 * orders, the sale simulator with its PDF proposal, the dashboard chart and form field actions.
 * Each test seeds records into the in-process `server` collections (mostly through carro), signs
 * in with entrar(), opens a fragment with abrir and acts through the text-based helpers inherited
 * from TesteApp. It then checks both what the screen shows and the JSON the screens wrote back.
 * The helpers here find views by type, by content description or by a loaded bitmap, and read the
 * current value of a labelled form field.
 */
package br.com.norrivel.ui.veiculos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import br.com.norrivel.TesteApp;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.Form;
import br.com.norrivel.ui.base.Opt;
import br.com.norrivel.ui.crm.FunilFragment;
import br.com.norrivel.ui.dashboard.BarChartView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;

import standin.StandIn;

/**
 * Every test runs on a screen 2000dp tall, so long forms and lists have room to lay out their
 * lower rows.
 */
@Config(qualifiers = "h2000dp")
public class VeiculosTest extends TesteApp {

    @Before
    public void limpar() throws Exception {
        // Veiculos.meta is static, so clearing it before each test keeps a value loaded by one
        // test from carrying into the next.
        Veiculos.meta = null;
    }

    private static JsonObject obj(String json) {
        // Gson's parseString is lenient, so the seeds can use unquoted keys and single-quoted
        // strings, as in {vei_placa:'ABC1D23'}.
        return JsonParser.parseString(json).getAsJsonObject();
    }

    /**
     * Splices extra into the object literal, so it must be a comma-separated list of fields. For
     * example, carro("ABC1D23","DISPONIVEL","vei_modelo:'Argo'") stores brand Fiat, that plate and
     * status, and model Argo, which the screens show as "Fiat Argo". It returns the id the
     * collection assigned, and the tests rely on records seeded in order getting 1, 2 and so on.
     */
    private int carro(String placa, String status, String extra) {
        return server.col("veiculos").add(obj("{vei_marca:'Fiat',vei_placa:'" + placa + "',status:'" + status + "'," + extra + "}"))
                .get("id").getAsInt();
    }

    private JsonObject v(int id) {
        return server.col("veiculos").get(id);
    }

    /**
     * Gives an ISO yyyy-MM-dd date offset from today, for seeding date fields. br gives the same
     * day as dd/MM/yyyy, the form the screens print, so dia(80) is seeded and br(80) is what the
     * test expects to read.
     */
    private static String dia(int dias) {
        return LocalDate.now().plusDays(dias).toString();
    }

    private static String br(int dias) {
        return LocalDate.now().plusDays(dias).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    private <T extends View> T achar(Class<T> tipo) {
        return achar(tela.getWindow().getDecorView(), tipo);
    }

    /** The first view with this content description (plates describe themselves "Placa X"). */
    private View descrito(View v, String d) {
        // Searches depth first in child order and returns the first match. Only views that are
        // shown can match, so a hidden copy is skipped. A missing description becomes the text
        // "null" through String.valueOf and never equals the wanted one.
        if (v.isShown() && d.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = descrito(((ViewGroup) v).getChildAt(i), d);
            if (r != null) return r;
        }
        return null;
    }

    private void tocaPlaca(String placa) {
        // If no visible view describes that plate, descrito returns null and the click throws, so
        // the test fails at this line.
        descrito(tela.getWindow().getDecorView(), "Placa " + placa).performClick();
        esperar();
    }

    private boolean temFoto(View v) {
        // A loaded vehicle photo ends up as a BitmapDrawable. The lot test polls this until some
        // ImageView in the tree holds one.
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (temFoto(((ViewGroup) v).getChildAt(i))) return true;
        return false;
    }

    private String valor(String rotulo) {
        // Returns the text as the field holds it, so a decimal loaded from "65900.00" reads back
        // as "65900,00".
        return campoForm(rotulo).getEditText().getText().toString();
    }

    @Test
    public void ve01_ve02_ve03_ve04_patioChipsBuscaAbrir() throws Exception {
        carro("ABC1D23", "DISPONIVEL", "vei_modelo:'Argo',prod_sale_price:'65900.00',fotos:[{angulo:'frente',versao:1}]");
        carro("XYZ9K88", "RESERVADO", "vei_modelo:'Uno'");
        carro("QWE1234", "VENDIDO", "vei_modelo:'Palio'");
        entrar();
        abrir(new PatioFragment());
        ve("Fiat Argo");
        ve("R$ 65.900,00");
        ve("Sem preço");
        naoVe("Fiat Palio");
        // The photo loads outside the UI thread. Each round sleeps 20 ms of real time and then
        // calls passar(20), giving up after 100 rounds, or about two seconds.
        for (int i = 0; i < 100 && !temFoto(atual().getView()); i++) {
            Thread.sleep(20);
            passar(20);
        }
        assertTrue(temFoto(atual().getView()));
        toca("Reservado (1)");
        naoVe("Fiat Argo");
        ve("Fiat Uno");
        toca("Todos");
        ve("Fiat Palio");
        // The lowercase "argo" still finds "Fiat Argo", and the assertion below checks that
        // refreshing the list leaves the typed text in the search box.
        digita("Placa, modelo", "argo");
        passar(400);
        naoVe("Fiat Palio");
        assertEquals("argo", valor("Placa, modelo"));
        toca("Fiat Argo");
        assertTrue(atual() instanceof VeiculoFragment);
        ve("Veículo · ABC1D23");
        ve("Disponível");
    }

    @Test
    public void ve05_cadastrarComprado() {
        server.col("pessoas").add(obj("{pc_name:'Auto Sul'}"));
        entrar();
        abrir(new PatioFragment());
        toca("Novo veículo");
        digita("Marca", "VW");
        digita("Modelo", "Gol");
        digita("Placa", "BRA2E19");
        digita("Preço de venda", "42000");
        // "35.000,50" is typed in Brazilian format and stored as "35000.50". Auto Sul is pessoa 1,
        // so both ent_fornecedor and the account's partner_id are "1".
        digita("Valor de compra", "35.000,50");
        escolhe("Fornecedor", "Auto Sul");
        toca("Gerar conta a pagar da compra");
        escolhe("Categoria da conta a pagar", "Despesas fixas");
        // "Já paga" makes the generated payable account stored as paid (rp_paid_off SIM) against
        // the chosen bank account and payment method.
        toca("Já paga");
        escolhe("Conta bancária", "Caixa");
        escolhe("Forma de pagamento", "PIX");
        toca("Cadastrar veículo");
        ve("Veículo cadastrado.");
        assertTrue(atual() instanceof VeiculoFragment);
        ve("VW Gol");
        JsonObject v = v(1);
        assertEquals("PROPRIO", StandIn.str(v, "vei_origem"));
        assertEquals("35000.50", StandIn.str(v, "ent_custo"));
        assertEquals("1", StandIn.str(v, "ent_fornecedor"));
        assertEquals("DISPONIVEL", StandIn.str(v, "status"));
        toca("Financeiro");
        toca("Despesas (1)");
        ve("Compra VW Gol BRA2E19");
        JsonObject conta = server.col("lancamentos").get(1);
        assertEquals("35000.50", StandIn.str(conta, "rp_amount"));
        assertEquals("SIM", StandIn.str(conta, "rp_paid_off"));
        assertEquals("1", StandIn.str(conta, "partner_id"));
    }

    @Test
    public void ve06_cadastrarConsignado() {
        server.col("pessoas").add(obj("{pc_name:'Carlos Dono'}"));
        entrar();
        abrir(new PatioFragment());
        toca("Novo veículo");
        digita("Marca", "Honda");
        digita("Modelo", "Civic");
        escolhe("Origem", "Consignado");
        // Choosing Consignado hides the purchase-value field. The owner and the net amount take
        // its place and are stored as vei_consignante and vei_valor_repasse.
        naoVe("Valor de compra (R$)");
        escolhe("Dono do veículo", "Carlos Dono");
        digita("Valor líquido", "50000");
        toca("Cadastrar veículo");
        ve("Veículo cadastrado.");
        ve("Honda Civic");
        JsonObject v = v(1);
        assertEquals("CONSIGNADO", StandIn.str(v, "vei_origem"));
        assertEquals("1", StandIn.str(v, "vei_consignante"));
        assertEquals("50000", StandIn.str(v, "vei_valor_repasse"));
    }

    @Test
    public void ve07_editarFicha() {
        int id = carro("ABC1D23", "DISPONIVEL", "vei_modelo:'Argo',vei_cor:'Branco',prod_sale_price:'65900.00'");
        entrar();
        abrir(VeiculoFragment.of("" + id));
        acao("Editar ficha");
        // The price loads as "65900,00" and, since only the colour is changed, is saved back
        // unchanged as "65900.00".
        assertEquals("65900,00", valor("Preço de venda"));
        assertEquals("Branco", valor("Cor"));
        digita("Cor", "Prata");
        toca("Salvar ficha");
        ve("Ficha salva.");
        assertTrue(atual() instanceof VeiculoFragment);
        ve("Prata");
        assertEquals("Prata", StandIn.str(v(id), "vei_cor"));
        assertEquals("65900.00", StandIn.str(v(id), "prod_sale_price"));
    }

    @Test
    public void ve10_ve08_ve09_painelHistoricoFicha() {
        // Cost 50000 plus the 1200 preparation movement gives R$ 51.200,00. The margin is 64000 −
        // 51200 = 12800, which is 20,0% of the 64000 sale price, not of the cost. Selling today
        // (dia(0)) puts the 64000 under "Vendas hoje".
        carro("ABC1D23", "VENDIDO", "vei_modelo:'Argo',ent_custo:'50000.00',prod_sale_price:'65900.00',valor_venda:'64000.00',"
                + "vendido_em:'" + dia(0) + "',cliente:'Bruno',vendedor:'Ana',movimentos:[{grupo:'Preparação',valor:'1200.00'}],"
                + "eventos:[{titulo:'Entrada no pátio',quando:'2024-05-02T10:00',cor:'success'}]");
        carro("PRE0P00", "PREPARACAO", "vei_modelo:'Uno'");
        entrar();
        abrir(new FunilFragment());
        // The lead created here and moved to Ganho feeds the lead ranking line "1 lead(s) · 1
        // ganho(s)".
        toca("Novo lead");
        digita("WhatsApp / telefone", "(92) 98888-1111");
        toca("Cadastrar");
        toca("Mudar etapa");
        escolhe("Etapa", "Ganho");
        toca("Salvar");
        abrir(new PainelPatioFragment());
        ve("1. Ana Souza");
        ve("1 lead(s) · 1 ganho(s)");
        ve("Vendas hoje");
        ve("R$ 64.000,00");
        ve("Vendedor: Ana");
        ve("1. Ana");
        ve("Em preparação");
        ve("Fiat Uno");
        tocaPlaca("ABC1D23");
        assertTrue(atual() instanceof HistoricoVeiculoFragment);
        ve("Vida do veículo · ABC1D23");
        ve("Entrada no pátio");
        ve("Preparação");
        ve("R$ 51.200,00");
        ve("Vendido por");
        ve("Margem (20,0%)");
        ve("R$ 12.800,00");
        acao("Abrir a ficha");
        assertTrue(atual() instanceof VeiculoFragment);
        ve("Veículo · ABC1D23");
    }

    @Test
    public void ve11_buscarPlaca() {
        carro("ABC1D23", "DISPONIVEL", "vei_modelo:'Argo'");
        carro("ABD2E34", "DISPONIVEL", "vei_modelo:'Uno'");
        entrar();
        abrir(new PainelPatioFragment());
        // "AB" matches both plates and lists them, "ZZZ9" matches none, and "ABD2" matches only
        // one, which opens that vehicle's history directly.
        digita("Buscar pela placa", "AB");
        toca("Buscar");
        ve("2 veículo(s) para “AB”");
        digita("Buscar pela placa", "ZZZ9");
        toca("Buscar");
        ve("Nenhum veículo com a placa “ZZZ9”.");
        digita("Buscar pela placa", "ABD2");
        toca("Buscar");
        assertTrue(atual() instanceof HistoricoVeiculoFragment);
        ve("Vida do veículo · ABD2E34");
    }

    @Test
    public void ve12_ve13_ve14_ve15_garantias() {
        carro("AGU1A00", "VENDIDO", "vei_modelo:'Argo',cliente:'Bruno'");
        // Delivered ten days ago with a warranty ending 80 days from today, so the Uno shows "80
        // dias". The open OS seeded for vehicle 2 shows as "1 OS". The sold but undelivered Argo
        // counts under "Aguardando entrega".
        carro("ENT1E00", "ENTREGUE", "vei_modelo:'Uno',cliente:'Carla',entrega:{entregue_em:'" + dia(-10) + "T10:00',garantia_ate:'" + dia(80) + "'}");
        server.col("veiculos/os").add(obj("{veiculo_id:2,status:'ABERTA'}"));
        entrar();
        abrir(new GarantiasFragment());
        ve("Fiat Argo");
        ve("80 dias");
        ve("até " + br(80));
        ve("Carla · entregue " + br(-10));
        ve("1 OS");
        toca("Aguardando entrega (1)");
        naoVe("Fiat Uno");
        ve("Fiat Argo");
        toca("Todos");
        // The search also matches the client name, so "Carla" keeps only the Uno.
        digita("Placa, veículo", "Carla");
        passar(400);
        naoVe("Fiat Argo");
        toca("Fiat Uno");
        assertTrue(atual() instanceof VeiculoFragment);
        ve("Veículo · ENT1E00");
    }

    private void assinar() {
        AssinaturaView a = achar(AssinaturaView.class);
        long t = SystemClock.uptimeMillis();
        // A down, move and up from (10,10) to (80,40) leaves one stroke on the signature view,
        // enough for it to count as signed. All three events share the time t.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 80, 40, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 80, 40, 0));
    }

    @Test
    public void ve16_ve17_registrarEntrega() {
        int id = carro("ABC1D23", "VENDIDO", "vei_modelo:'Argo',vei_km:'45000',cliente:'Bruno Lima',cliente_cpf:'123.456.789-09'");
        entrar();
        abrir(VeiculoFragment.of("" + id));
        acao("Registrar entrega");
        // The default warranty runs 90 days from a delivery made today, hence br(90) in the
        // confirmation. "Recebido por" comes prefilled with the client name.
        ve("Garantia de 90 dias a partir da entrega: motor e câmbio.");
        assertEquals("Bruno Lima", valor("Recebido por"));
        toca("Manual do proprietário");
        assinar();
        toca("Registrar entrega");
        ve("Entrega registrada. Garantia até " + br(90) + ".");
        JsonObject v = v(id), e = v.getAsJsonObject("entrega");
        assertEquals("ENTREGUE", StandIn.str(v, "status"));
        assertTrue(StandIn.str(e, "assinatura").startsWith("data:image/png;base64,"));
        // The ticked "Manual do proprietário" is stored as the first checklist item with ok true,
        // and km is copied from the vehicle's vei_km.
        assertTrue(e.getAsJsonArray("itens").get(0).getAsJsonObject().get("ok").getAsBoolean());
        assertEquals("45000", StandIn.str(e, "km"));
        acao("Registrar entrega");
        ve("A entrega deste veículo já foi registrada.");
    }

    private void removerItem(String descricao) {
        // Assumes each item row holds its description text one level down and has its remove
        // control as the row's last child. A different row layout breaks this lookup.
        ViewGroup linha = (ViewGroup) texto(descricao).getParent().getParent();
        clicar(linha.getChildAt(linha.getChildCount() - 1));
        esperar();
        toca("Remover");
    }

    @Test
    public void ve18_ve19_ve20_ve21_ve23_ve22_osGarantia() {
        // Oficina X is pessoa 1, and the OS belongs to vehicle 1, whose warranty ends 60 days from
        // today.
        carro("ENT1E00", "ENTREGUE", "vei_modelo:'Uno',cliente:'Carla',entrega:{garantia_ate:'" + dia(60) + "'}");
        server.col("pessoas").add(obj("{pc_name:'Oficina X'}"));
        server.col("veiculos/os").add(obj("{veiculo_id:1,numero:'17',status:'ABERTA',relato:'Barulho no motor',abertura:'" + dia(0) + "'}"));
        entrar();
        abrir(OsGarantiaFragment.of("1"));
        ve("OS de garantia nº 17");
        ve("Barulho no motor");
        ve("Em garantia (até " + br(60) + ")");
        ve("Nenhum item ainda.");
        toca("Adicionar item");
        digita("Descrição", "Junta");
        digita("Valor", "350");
        escolhe("Fornecedor", "Oficina X");
        toca("Adicionar");
        // An item with a supplier gets a due date, today here, and becomes a payable account when
        // the OS is concluded.
        ve("Oficina X · venc. " + br(0));
        toca("Adicionar item");
        escolhe("Tipo", "Interno");
        digita("Descrição", "Mão de obra");
        digita("Valor", "100");
        toca("Adicionar");
        ve("Interno (só custo)");
        // 350 for Junta plus 100 for the internal labour gives 450. Removing the internal item
        // leaves 350.
        ve("R$ 450,00");
        removerItem("Mão de obra");
        naoVe("Mão de obra");
        ve("R$ 350,00");
        toca("Concluir OS");
        digita("Diagnóstico", "Junta trocada");
        toca("Concluir");
        ve("OS concluída: R$ 350,00 em despesa de garantia.");
        ve("Junta trocada");
        JsonObject os = server.col("veiculos/os").get(1);
        assertEquals("CONCLUIDA", StandIn.str(os, "status"));
        assertEquals("350.00", StandIn.str(v(1).getAsJsonArray("movimentos").get(0).getAsJsonObject(), "valor"));
        JsonObject conta = server.col("lancamentos").get(1);
        assertEquals("OS de garantia nº 17 · Junta", StandIn.str(conta, "rp_description"));
        assertEquals("NÃO", StandIn.str(conta, "rp_paid_off"));
        assertEquals("1", StandIn.str(conta, "person_company_fk"));
        // Only the supplier item becomes an account. The internal item is cost only, so concluding
        // adds one 350.00 movement to the vehicle and one unpaid account against pessoa 1.
        assertEquals(1, server.col("lancamentos").rows.size());
        toca("Financeiro");
        toca("Caixa");
        // Selecting all accounts keeps the expense list from being limited to a single bank
        // account.
        toca("— Todas as contas —");
        toca("Despesas (1)");
        ve("OS de garantia nº 17 · Junta");
        abrir(OsGarantiaFragment.of("1"));
        toca("Reabrir OS");
        toca("Reabrir");
        ve("OS reaberta.");
        // Reopening undoes the conclusion: the vehicle movement and the payable account are both
        // removed.
        assertEquals(0, v(1).getAsJsonArray("movimentos").size());
        assertTrue(server.col("lancamentos").rows.isEmpty());
        toca("Cancelar OS");
        toca("Cancelar OS");
        ve("OS cancelada.");
        naoVe("Concluir OS");
        assertEquals("CANCELADA", StandIn.str(os, "status"));
        toca("Financeiro");
        toca("Caixa");
        toca("— Todas as contas —");
        // Cancelling creates no account, so the expense count stays at zero.
        ve("Despesas (0)");
    }

    @Test
    public void ve24_ve27_ve25_ve26_simularEPropor() throws Exception {
        int id = carro("ABC1D23", "DISPONIVEL", "vei_modelo:'Argo',vei_ano_fab:'2019',vei_ano_mod:'2020',vei_km:'45000',prod_sale_price:'65900.00'");
        server.col("crm/leads").add(obj("{veiculo_id:" + id + ",numero:'105',nome:'Carlos',etapa_nome:'Novo'}"));
        entrar();
        abrir(VeiculoFragment.of("" + id));
        acao("Simular e propor");
        ve("ABC1D23 · 2019/2020 · 45.000 km");
        escolhe("Lead do CRM", "Nº 105 · Carlos (Novo)");
        assertEquals("65900,00", valor("Preço do veículo"));
        // Price 65900 − 900 discount gives 65000. Entry 10000 plus trade-in 20000 is 30000, so
        // "Financiar o restante" fills 35000.
        digita("Desconto", "900");
        digita("Valor da entrada", "10000");
        digita("Valor de avaliação", "20000");
        toca("Financiar o restante");
        assertEquals("35000,00", valor("Valor financiado"));
        digita("Taxa ao mês", "1,5");
        toca("Calcular");
        ve("− R$ 900,00");
        ve("R$ 65.000,00");
        // At 1,5% a month over 48 months, 35000 × 0.015 / (1 − 1.015^−48) ≈ 1028.12, and 48 ×
        // 1028.12 = 49349.76.
        ve("48x de R$ 1.028,12");
        ve("Total das parcelas: R$ 49.349,76");
        ve("24x");
        toca("Gerar proposta em PDF");
        ve("Proposta anotada no lead.");
        // The proposal leaves as a chooser that wraps a send intent of type application/pdf whose
        // stream URI names proposta-<plate>.pdf.
        Intent i = saiu();
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        Intent envio = i.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", envio.getType());
        assertTrue(((Uri) envio.getParcelableExtra(Intent.EXTRA_STREAM)).toString().endsWith("proposta-ABC1D23.pdf"));
        // ISO-8859-1 maps every byte to one character, so the PDF's plain text can be searched.
        // Note that the PDF writes the amount with a dot, 1028.12.
        String pdf = new String(Files.readAllBytes(new File(tela.getCacheDir(), "downloads/proposta-ABC1D23.pdf").toPath()), "ISO-8859-1");
        assertTrue(pdf.contains("Fiat Argo ABC1D23") && pdf.contains("Financiamento: 48x de R$ 1028.12"));
    }

    @Test
    public void simulacao_semPermissaoTrocoExcessoSaldoSemTaxa() {
        // Giving user 1 no permissions and dono false leaves it without permission to generate
        // proposals, so the button is disabled.
        server.col("usuarios").get(1).add("permissoes", new com.google.gson.JsonArray());
        server.col("usuarios").get(1).addProperty("dono", false);
        int id = carro("ABC1D23", "DISPONIVEL", "prod_sale_price:'50000.00'");
        entrar();
        abrir(SimuladorFragment.of("" + id, null));
        ve("Seu usuário não tem permissão para gerar proposta.");
        assertFalse(texto("Gerar proposta em PDF").isEnabled());
        digita("Valor de avaliação", "60000");
        // A trade-in of 60000 already exceeds the 50000 price, so nothing is left to finance and
        // the field stays empty. The extra 10000 is shown as change owed to the client.
        toca("Financiar o restante");
        assertEquals("", valor("Valor financiado"));
        toca("Calcular");
        ve("Troco ao cliente (troca)");
        ve("R$ 10.000,00");
        digita("Valor de avaliação", "");
        digita("Valor da entrada", "55000");
        toca("Calcular");
        // An entry of 55000 exceeds the 50000 total by 5000, which is reported instead of change.
        ve("A composição passa do total em R$ 5.000,00.");
        naoVe("Troco ao cliente (troca)");
        digita("Valor da entrada", "10000");
        digita("Valor financiado", "30000");
        // Entry 10000 plus financed 30000 leaves 10000 as a balance with the store, split into 4
        // installments. With no term or rate given, the financing installment is not calculated.
        digita("Parcelas do saldo", "4");
        toca("Calcular");
        ve("Saldo com a loja (4x)");
        ve("Informe prazo e taxa para calcular a parcela.");
    }

    @Test
    public void entrega_soVendidoAssinaturaOuPapelERepasse() {
        int livre = carro("LIV1R00", "DISPONIVEL", "vei_modelo:'Argo'");
        int rep = carro("REP1A00", "VENDIDO", "vei_modelo:'Uno',repasse:true,cliente:'Loja B'");
        entrar();
        abrir(EntregaFragment.of("" + livre));
        ve("Só um veículo vendido (e ainda não entregue) pode ter a entrega registrada.");
        abrir(EntregaFragment.of("" + rep));
        ve("Repasse para lojista: sem garantia.");
        toca("Registrar entrega");
        // Without a drawn signature or the paper box ticked, registering is refused and nothing is
        // stored, as the has("entrega") check confirms.
        ve("Colha a assinatura na tela ou marque \"Assinar no papel\".");
        toca("OK");
        assertFalse(v(rep).has("entrega"));
        toca("Assinar no papel");
        toca("Registrar entrega");
        ve("Entrega registrada. Repasse: sem garantia.");
        JsonObject e = v(rep).getAsJsonObject("entrega");
        assertTrue(e.get("papel").getAsBoolean());
        // A paper signature stores papel true and an empty assinatura. The DISPONIVEL vehicle
        // keeps its status because it was never delivered.
        assertEquals("", StandIn.str(e, "assinatura"));
        assertEquals("ENTREGUE", StandIn.str(v(rep), "status"));
        assertEquals("DISPONIVEL", StandIn.str(v(livre), "status"));
    }

    @Test
    public void grafico_serieBContagemComEscalaPropria() {
        // Two sales today total 60000 + 70000 = 130000 over 2 vehicles, both in the same,
        // rightmost day.
        carro("ABC1D23", "VENDIDO", "valor_venda:'60000.00',vendido_em:'" + dia(0) + "'");
        carro("ABD2E34", "VENDIDO", "valor_venda:'70000.00',vendido_em:'" + dia(0) + "'");
        entrar();
        abrir(new PainelPatioFragment());
        BarChartView g = achar(BarChartView.class);
        long t = SystemClock.uptimeMillis();
        // Touching 2 px from the right edge selects the rightmost day, which makes the chart draw
        // its tooltip text last.
        g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, g.getWidth() - 2, 50, 0));
        Canvas c = new Canvas();
        g.draw(c);
        ShadowCanvas sc = shadowOf(c);
        // The count series has its own scale. Today holds the maximum of both series, so the value
        // bar and the count bar reach the same top within half a pixel.
        assertEquals(sc.getDrawnRoundRect(0).top, sc.getDrawnRoundRect(1).top, 0.5f);
        String dica = sc.getDrawnTextEvent(sc.getTextHistoryCount() - 1).text;
        assertTrue(dica, dica.endsWith("Vendido R$ 130.000,00 · Veículos 2"));
    }

    @Test
    public void painel_buscaComErroMantemOPainel() {
        entrar();
        abrir(new PainelPatioFragment());
        // With the search request failing with a 404, only the error message appears. The
        // dashboard stays in place and no retry screen replaces it.
        server.falha("veiculos/painel/", 404, "not_found", "Placa não encontrada.");
        digita("Buscar pela placa", "ZZ1");
        toca("Buscar");
        ve("Placa não encontrada.");
        ve("Vendas hoje");
        naoVe("Tentar de novo");
    }

    @Test
    public void formAcao_textoDecimalESelect() {
        entrar();
        Form f = new Form(atividade());
        StringBuilder feito = new StringBuilder();
        f.text("t", "Texto").action("Ação do texto", () -> feito.append("t"));
        f.decimal("d", "Decimal").action("Ação do decimal", () -> feito.append("d"));
        f.select("s", "Seletor", Collections.singletonList(new Opt("1", "Um"))).action("Ação do seletor", () -> feito.append("s"));
        Dialogs.form(tela, "Teste", f, "Ok", (vals, d) -> { });
        esperar();
        toca("Ação do texto");
        toca("Ação do decimal");
        // The text and decimal fields show their action links at once, while the selector shows
        // its link only after its field is clicked. The three actions run in that order, giving
        // "tds".
        naoVe("Ação do seletor");
        clicar(campoForm("Seletor").getEditText());
        esperar();
        toca("Ação do seletor");
        assertEquals("tds", feito.toString());
    }
}
