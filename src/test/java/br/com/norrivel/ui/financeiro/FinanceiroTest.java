/*
 * Covers the dashboard and the Controle list of revenues and expenses: totals, chart tooltip,
 * year, month and account filters, tabs, selection mode, paying, partial payment, deletion and
 * printed documents. Each test seeds entries, logs in and drives the screens, then checks the
 * visible text and the server's rows. Balances build on the seeded accounts, Caixa at 500 and
 * Banco Popular at 1000, and the Controle list starts filtered to Caixa. A nested PrintManager
 * shadow records print calls, and a Canvas subclass collects the texts the bar chart draws.
 */
package br.com.norrivel.ui.financeiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import br.com.norrivel.core.Fmt;
import br.com.norrivel.ui.MainActivity;
import br.com.norrivel.ui.dashboard.BarChartView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.StandIn;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Dashboard and Despesas e Receitas (Controle). */
public class FinanceiroTest extends Financas {

    @Test
    public void fi01_fi04_dashboardTotalsChartTooltip() {
        lanc("Venda balcão", "RECEITA", 1, "300.00", dia(0));
        lanc("Conta de luz", "DESPESA", 3, "120.00", dia(0), "rp_paid_off", "SIM");
        entrar();
        toca("Início");
        assertEquals("R$ 300,00", valor("Total a Receber"));
        assertEquals("R$ 0,00", valor("Total a Pagar"));
        // The light bill is paid, so only the 300 sale is receivable; Saldo Previsto is 1500 in
        // the accounts + 300 - 120 = 1680.
        assertEquals("R$ 1.680,00", valor("Saldo Previsto"));
        ve("Venda balcão");
        ve("Conta de luz");
        BarChartView bc = achar(tela.getWindow().getDecorView(), BarChartView.class);
        int mes = LocalDate.now().getMonthValue();
        // The touch lands in the middle of the current month's slot out of twelve equal slots: x =
        // width × (mes - 0.5) / 12, so for January it is width / 24.
        bc.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bc.getWidth() * (mes - 0.5f) / 12, 50, 0));
        List<String> escritos = escritos(bc);
        assertTrue(escritos.toString(), escritos.contains(Fmt.mesCurto(mes) + " · Rec. R$ 300,00 · Desp. R$ 120,00"));
        // Two labels but one revenue value and no expenses: tapping the second slot at 0.75 of the
        // width must show zeros for the missing values.
        bc.setData(Arrays.asList("Jan", "Fev"), Collections.singletonList(BigDecimal.TEN), new ArrayList<>(), "Rec.", "Desp.");
        bc.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bc.getWidth() * 0.75f, 50, 0));
        escritos = escritos(bc);
        assertTrue(escritos.toString(), escritos.contains("Fev · Rec. R$ 0,00 · Desp. R$ 0,00"));
    }

    /** The texts the chart draws. */
    private static List<String> escritos(BarChartView bc) {
        // Only calls through drawText(String, float, float, Paint) are captured; drawing into a
        // bitmap the size of the view runs the chart's full onDraw.
        List<String> escritos = new ArrayList<>();
        bc.draw(new Canvas(Bitmap.createBitmap(bc.getWidth(), bc.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String t, float x, float y, Paint p) {
                escritos.add(t);
            }
        });
        return escritos;
    }

    @Test
    public void fi02_fi03_dashboardYearAndMonth() {
        lanc("Venda antiga", "RECEITA", 1, "80.00", (ANO - 1) + "-03-10");
        lanc("Venda atual", "RECEITA", 1, "90.00", dia(0));
        entrar();
        menu("Dashboard");
        ve("Venda atual");
        // Only the current year is listed at first; the 80 sale from March of last year appears
        // once that year is chosen.
        naoVe("Venda antiga");
        toca(String.valueOf(ANO - 1));
        ve("Ano de " + (ANO - 1));
        ve("Venda antiga");
        naoVe("Venda atual");
        toca("Abr");
        ve("abril de " + (ANO - 1));
        naoVe("Venda antiga");
        toca("Mar");
        ve("Venda antiga");
        assertEquals("R$ 80,00", valor("Total a Receber"));
        toca("Todos");
        ve("Ano de " + (ANO - 1));
    }

    @Test
    public void fi05_dashboardOpensEntry() {
        lanc("Venda balcão", "RECEITA", 1, "300.00", dia(0));
        entrar();
        toca("Início");
        toca("Venda balcão");
        assertTrue(atual() instanceof LancamentoFormFragment);
        ve("Editar lançamento");
        assertEquals("Venda balcão", campoForm("Descrição").getEditText().getText().toString());
    }

    @Test
    public void fi06_dashboardGoesToEntries() {
        entrar();
        toca("Início");
        toca("Abrir Despesas e Receitas");
        assertTrue(atual() instanceof ControleFragment);
        ve("Receitas (0)");
    }

    @Test
    public void fi07_controleSummaryTabsList() {
        lanc("Venda paga", "RECEITA", 1, "200.00", diaFin(0), "rp_paid_off", "SIM");
        lanc("Venda a prazo", "RECEITA", 2, "100.00", diaFin(0));
        lanc("Aluguel atrasado", "DESPESA", 6, "50.00", diaFin(-1));
        entrar();
        toca("Financeiro");
        // Caixa 500 plus the paid 200 gives 700; 200 of 300 receivable is 66.7%, shown rounded as
        // 67%, and the overdue rent shows 0 of 50 paid.
        ve("Saldo: R$ 700,00");
        ve("R$ 200,00 de R$ 300,00");
        ve("67%");
        ve("R$ 0,00 de R$ 50,00");
        ve("Vencidos (1)");
        ve("Despesas (1)");
        ve("Receitas (2)");
        ve("Total R$ 300,00");
        ve("Venda paga");
        ve("Venda a prazo");
        ve("Pago");
        ve("Pendente");
    }

    @Test
    public void fi08_controleAccountFilter() {
        lanc("Depósito no banco", "RECEITA", 1, "90.00", dia(0), "bank_account_fk", "2", "rp_paid_off", "SIM");
        lanc("Venda no caixa", "RECEITA", 1, "10.00", dia(0));
        entrar();
        toca("Financeiro");
        // The list starts on Caixa, so the deposit on account 2 is hidden until another filter is
        // chosen.
        naoVe("Depósito no banco");
        toca("Caixa");
        toca("— Todas as contas —");
        ve("Selecione uma conta para ver o saldo");
        ve("Depósito no banco");
        ve("Venda no caixa");
        toca("Todas as contas");
        // The check mark is the second child of the option text's grandparent view.
        View marca = ((ViewGroup) texto("— Todas as contas —").getParent().getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, marca.getVisibility());
        toca("Banco Popular");
        // Banco Popular's 1000 plus the paid 90 deposit.
        ve("Saldo: R$ 1.090,00");
        ve("Depósito no banco");
        naoVe("Venda no caixa");
    }

    @Test
    public void fi09_fi10_fi11_fi12_controleFiltersAndTabs() {
        // m2 is the next month, wrapping December to 1 (12 % 12 + 1); the date is still built in
        // ANO, so both sales stay within the same year.
        int m1 = LocalDate.now().getMonthValue(), m2 = m1 % 12 + 1;
        lanc("Venda do ano passado", "RECEITA", 1, "70.00", (ANO - 1) + "-06-10");
        lanc("Venda deste mês", "RECEITA", 1, "20.00", LocalDate.of(ANO, m1, 1).toString(), "rp_paid_off", "SIM");
        lanc("Venda do outro mês", "RECEITA", 1, "30.00", LocalDate.of(ANO, m2, 10).toString(), "rp_paid_off", "SIM");
        lanc("Aluguel atrasado", "DESPESA", 6, "50.00", diaFin(-1));
        entrar();
        toca("Financeiro");
        toca(String.valueOf(ANO - 1));
        ve("Venda do ano passado");
        naoVe("Venda deste mês");
        toca(String.valueOf(ANO));
        ve("Venda do outro mês");
        toca(Fmt.mesCurto(m2));
        ve("Venda do outro mês");
        naoVe("Venda deste mês");
        toca("Ano todo");
        ve("Venda deste mês");
        // The Vencidos tab holds only the overdue expense, so Receitas shows 0, and the Despesas
        // tab lists it with its status and a 50 total.
        toca("Vencidos (1)");
        ve("Receitas (0)");
        toca("Despesas (1)");
        ve("Aluguel atrasado");
        ve("Vencido");
        ve("Total R$ 50,00");
        naoVe("Venda deste mês");
    }

    @Test
    public void fi13_fi20_newEntryFromTab() {
        entrar();
        toca("Financeiro");
        toca("Despesas (0)");
        toca("Novo");
        ve("Nova despesa");
        assertEquals("Despesas", campoForm("Tipo").getEditText().getText().toString());
        assertEquals("Caixa", campoForm("Conta bancária").getEditText().getText().toString());
        escolhe("Categoria", "Aluguel");
        digita("Descrição", "Aluguel da loja");
        // The thousands dot and the decimal comma are both parsed: "1.250,00" is stored as
        // "1250.00".
        digita("Valor", "1.250,00");
        toca("Cadastrar");
        ve("Registro salvo com sucesso.");
        assertTrue(atual() instanceof ControleFragment);
        ve("Aluguel da loja");
        JsonObject o = guardado(1);
        assertEquals("6", o.get("account_plan_fk").getAsString());
        assertEquals("1250.00", o.get("rp_amount").getAsString());
        assertEquals("DESPESA", o.get("rp_rec_pay").getAsString());
        // A new entry from the Despesas tab defaults to a due date of today and account 1, Caixa.
        assertEquals(dia(0), o.get("rp_expiration_date").getAsString());
        assertEquals("1", o.get("bank_account_fk").getAsString());
    }

    @Test
    public void fi14_fi21_openAndEditEntry() {
        lanc("Venda balcão", "RECEITA", 1, "300.00", dia(0));
        entrar();
        toca("Financeiro");
        mais("Venda balcão");
        toca("Editar");
        ve("Editar lançamento");
        ((MainActivity) tela).back();
        esperar();
        toca("Venda balcão");
        assertEquals("Vendas", campoForm("Categoria").getEditText().getText().toString());
        digita("Valor", "350,00");
        toca("Salvar alterações");
        ve("Registro salvo com sucesso.");
        assertTrue(atual() instanceof ControleFragment);
        ve("R$ 350,00");
        assertEquals("350.00", guardado(1).get("rp_amount").getAsString());
    }

    @Test
    public void fi15_fi16_selectAndMarkPaid() {
        lanc("Venda um", "RECEITA", 1, "10.00", dia(0));
        lanc("Venda dois", "RECEITA", 1, "20.00", dia(0));
        lanc("Venda três", "RECEITA", 1, "40.00", dia(0));
        entrar();
        toca("Financeiro");
        segura("Venda um");
        ve("1 selecionado(s)");
        mais("Venda dois");
        toca("Selecionar");
        ve("2 selecionado(s)");
        toca("Pagar");
        // Paying asks for an account: rows 1 and 2 become paid and move to account 2, which drops
        // Venda um from the Caixa list, while row 3 stays NÃO.
        toca("Banco Popular");
        ve("2 lançamento(s) marcado(s) como pago.");
        naoVe("2 selecionado(s)");
        naoVe("Venda um");
        ve("Venda três");
        for (int id : new int[]{1, 2}) {
            assertEquals("SIM", guardado(id).get("rp_paid_off").getAsString());
            assertEquals("2", guardado(id).get("bank_account_fk").getAsString());
        }
        assertEquals("NÃO", guardado(3).get("rp_paid_off").getAsString());
    }

    @Test
    public void fi17_viewReceipt() throws Exception {
        lanc("Venda balcão", "RECEITA", 1, "300.00", dia(0), "rp_receipt_file", "nota");
        server.arquivos.put("lancamentos/1/rp_receipt_file", StandIn.pdf("nota.pdf", "Comprovante 300"));
        entrar();
        toca("Financeiro");
        ve("Comprovante");
        mais("Venda balcão");
        toca("Ver comprovante");
        Intent i = saiu();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/pdf", i.getType());
        // The viewer intent points at the PDF written to downloads in the app cache, and its
        // content is checked here.
        File f = new File(tela.getCacheDir(), "downloads/nota.pdf");
        assertTrue(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).contains("Comprovante 300"));
    }

    @Test
    public void fi18_deleteSelected() {
        lanc("Venda um", "RECEITA", 1, "10.00", dia(0));
        lanc("Venda dois", "RECEITA", 1, "20.00", dia(0));
        lanc("Venda três", "RECEITA", 1, "40.00", dia(0));
        entrar();
        toca("Financeiro");
        segura("Venda um");
        segura("Venda três");
        toca("Excluir");
        ve("Excluir 2 lançamento(s) selecionado(s)?");
        toca("Excluir");
        ve("2 lançamento(s) excluído(s).");
        naoVe("Venda um");
        ve("Venda dois");
        // After rows 1 and 3 are deleted, only key 2 is left on the server.
        assertEquals(List.of(2), new ArrayList<>(server.col("lancamentos").rows.keySet()));
    }

    @Test
    public void fi19_deleteOne() {
        lanc("Venda um", "RECEITA", 1, "10.00", dia(0));
        lanc("Venda dois", "RECEITA", 1, "20.00", dia(0));
        entrar();
        toca("Financeiro");
        mais("Venda dois");
        opcao("Excluir");
        ve("Excluir \"Venda dois\"?");
        toca("Excluir");
        ve("Registro excluído com sucesso.");
        naoVe("Venda dois");
        assertNull(guardado(2));
        ve("Venda um");
    }

    @Test
    public void fi31_partialPayment() {
        lanc("Mensalidade", "RECEITA", 2, "100.00", diaFin(-1));
        entrar();
        toca("Financeiro");
        mais("Mensalidade");
        toca("Baixa parcial");
        ve("1 dia(s) em atraso");
        digita("Valor pago", "40,00");
        escolhe("Conta bancária", "Caixa");
        escolheData("Nova data", LocalDate.now().plusDays(30));
        digita("Dias em atraso", "15");
        digita("Juros", "2");
        digita("Multa", "2");
        // From 100 with 40 paid, the remaining 60 grows to about 61,80 with the 15 days, 2
        // interest and 2 fine entered; the preview is marked ≈ until confirmed.
        ve("Novo título (saldo): ≈ R$ 61,80");
        toca("Registrar");
        toca("Confirmar");
        ve("Baixa parcial registrada");
        ve("Novo título (saldo): R$ 61,80");
        toca("OK");
        ve("Parcial · pago R$ 40,00");
        // Caixa gets the 40 paid, so 500 + 40 = 540; the balance becomes a new row 2 due in 30
        // days, while row 1 records what was paid.
        ve("Saldo: R$ 540,00");
        JsonObject novo = guardado(2);
        assertEquals("61.80", novo.get("rp_amount").getAsString());
        assertEquals(dia(30), novo.get("rp_expiration_date").getAsString());
        assertEquals("40.00", guardado(1).get("rp_valor_pago").getAsString());
    }

    /** The print service: keeps the job the app hands it. */
    @Implements(PrintManager.class)
    public static class Impressora {
        /**
         * Static, so the last job's name and attributes stay readable after the call, and across
         * tests until overwritten.
         */
        static String job;
        static PrintAttributes atributos;

        @Implementation
        protected PrintJob print(String nome, PrintDocumentAdapter a, PrintAttributes at) {
            job = nome;
            atributos = at;
            // Returns no PrintJob; the code under test is only checked for the name and A4 size it
            // passes.
            return null;
        }
    }

    @Test
    @Config(shadows = Impressora.class)
    public void fi32_fi34_receiptFromMenuAndPrint() {
        lanc("Venda balcão", "RECEITA", 1, "300.00", dia(0));
        entrar();
        toca("Financeiro");
        mais("Venda balcão");
        toca("Emitir recibo");
        seguir();
        assertTrue(tela instanceof DocumentoActivity);
        ve("Recibo");
        WebView web = achar(tela.getWindow().getDecorView(), WebView.class);
        // The receipt page is loaded from the server with the entry ids in the query and a Token
        // Authorization header.
        assertEquals(server.url() + "/api/v1/lancamentos/recibo/?ids=1", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization").startsWith("Token "));
        acao("Imprimir / PDF");
        assertEquals("Recibo", Impressora.job);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, Impressora.atributos.getMediaSize());
    }

    @Test
    public void fi33_authorizationForSelection() {
        lanc("Fornecedor A", "DESPESA", 3, "10.00", dia(0));
        lanc("Fornecedor B", "DESPESA", 3, "20.00", dia(0));
        entrar();
        toca("Financeiro");
        toca("Despesas (2)");
        segura("Fornecedor B");
        segura("Fornecedor A");
        toca("Autoriz.");
        seguir();
        ve("Autorização de pagamento");
        WebView web = achar(tela.getWindow().getDecorView(), WebView.class);
        // Ids follow selection order, B (2) before A (1).
        assertEquals(server.url() + "/api/v1/lancamentos/autorizacao/?ids=2,1", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void singleDocumentClearsBatchSelection() {
        lanc("Venda um", "RECEITA", 1, "10.00", dia(0));
        lanc("Venda dois", "RECEITA", 1, "20.00", dia(0));
        entrar();
        toca("Financeiro");
        segura("Venda um");
        segura("Venda dois");
        ve("2 selecionado(s)");
        mais("Venda dois");
        toca("Emitir autorização");
        // Issuing a document from one row's menu sends only that row's id and leaves selection
        // mode, so a later tap opens the entry instead of toggling selection.
        assertEquals("2", saiu().getStringExtra("ids"));
        naoVe("2 selecionado(s)");
        naoVe("0 selecionado(s)");
        ve("Novo");
        toca("Venda um");
        assertTrue(atual() instanceof LancamentoFormFragment);
    }

    @Test
    public void paymentStatesMenuAndSummary() {
        lanc("Venda paga", "RECEITA", 1, "100.00", diaFin(0), "rp_paid_off", "SIM");
        lanc("Venda parcial", "RECEITA", 1, "100.00", diaFin(0), "rp_valor_pago", "40.00");
        lanc("Venda atrasada", "RECEITA", 1, "30.00", diaFin(-1));
        lanc("Venda em dia", "RECEITA", 1, "60.00", diaFin(0));
        entrar();
        toca("Financeiro");
        ve("Parcial · pago R$ 40,00");
        ve("Vencido");
        ve("Pendente");
        // Received 140, the paid 100 plus 40 of the partial, out of 230 is 60.9%, shown as 61%;
        // Caixa is 500 + 100 + 40 = 640.
        ve("R$ 140,00 de R$ 230,00");
        ve("61%");
        ve("Saldo: R$ 640,00");
        // Paid and partially paid rows offer neither action; each menu dialog is dismissed so that
        // the next one can open.
        for (String d : new String[]{"Venda paga", "Venda parcial"}) {
            mais(d);
            naoVe("Marcar como pago");
            naoVe("Baixa parcial");
            ((android.app.Dialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).dismiss();
        }
        mais("Venda atrasada");
        toca("Marcar como pago");
        toca("Caixa");
        ve("1 lançamento(s) marcado(s) como pago.");
        // Paying the 30 overdue sale into Caixa raises the balance to 670 and sets a payment date.
        ve("Saldo: R$ 670,00");
        ve("Vencidos");
        assertFalse(guardado(3).get("rp_payment_date").getAsString().isEmpty());
    }

    @Test
    public void markPaidWithoutAccountsIsRefused() {
        lanc("Venda um", "RECEITA", 1, "10.00", dia(0), "bank_account_fk", "");
        server.col("contas-bancarias").rows.clear();
        entrar();
        toca("Financeiro");
        segura("Venda um");
        toca("Pagar");
        // With every account removed, paying is refused before any change is made, and the row
        // stays unpaid.
        ve("Cadastre uma conta bancária primeiro.");
        assertEquals("NÃO", guardado(1).get("rp_paid_off").getAsString());
    }
}
