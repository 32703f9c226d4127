/*
 * Checks the report screens built from financial entries: cash-flow projection, month result, the
 * analytic window and the MEI report. Helper methods seed a fixed set of entries relative to today
 * and then open the fragment. Each test's expected amounts come from those seeds plus the seeded
 * accounts, Caixa with 500 and Banco Popular with 1000. Dates come from LocalDate.now(), so month
 * and year edges are handled inside the assertions.
 */
package br.com.norrivel.ui.financeiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import br.com.norrivel.core.Fmt;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

/** Fluxo de caixa, Resultado do mês, Visão analítica and Relatório do MEI. */
public class FinanceiroRelatoriosTest extends Financas {

    /**
     * Computed once when the class loads; INICIO is the first day of the current month.
     */
    private static final LocalDate HOJE = LocalDate.now(), INICIO = HOJE.withDayOfMonth(1);

    /**
     * ISO date-time at ten o'clock, used as the payment timestamp of seeded paid entries;
     * LocalDateTime drops zero seconds, so it ends in T10:00.
     */
    private static String pago(LocalDate d) {
        return d.atTime(10, 0).toString();
    }

    /**
     * Seeds a receivable due in 5 days, a payable due in 10, an overdue receivable on Banco
     * Popular and one due 45 days out, beyond the 30-day window.
     */
    private void fluxo() {
        lanc("Recebimento A", "RECEITA", 1, "300.00", dia(5));
        lanc("Fornecedor B", "DESPESA", 3, "900.00", dia(10));
        lanc("Atrasado C", "RECEITA", 1, "50.00", dia(-2), "bank_account_fk", "2");
        lanc("Longe D", "RECEITA", 1, "200.00", dia(45));
        entrar();
        abrir(new FluxoCaixaFragment());
    }

    @Test
    public void fi55_fi56_cashFlowProjection() {
        fluxo();
        assertEquals("R$ 1.500,00", valor("Saldo hoje"));
        // 1500 today, plus the overdue 50 entering today, plus 300 on day 5, minus 900 on day 10,
        // gives 950, which is also the period's lowest balance; A receber is 300 + 50.
        assertEquals("R$ 950,00", valor("Saldo em 30 dias"));
        assertEquals("R$ 350,00", valor("A receber"));
        assertEquals("R$ 900,00", valor("A pagar"));
        ve("Vencidos (entram hoje): a receber R$ 50,00 · a pagar R$ 0,00");
        ve("Menor saldo do período: R$ 950,00 em " + Fmt.date(dia(10)) + ".");
        ve("+R$ 50,00  −R$ 0,00 · 1 título(s)");
        SaldoChartView chart = achar(atual().getView(), SaldoChartView.class);
        assertEquals(30, ((List<?>) campo(chart, SaldoChartView.class, "pontos")).size());
        toca("60 dias");
        // Widening to 60 days takes in the 200 due on day 45: 950 + 200 = 1150.
        assertEquals("R$ 1.150,00", valor("Saldo em 60 dias"));
    }

    @Test
    public void fi57_fi58_fi59_cashFlowWeekAccountAndTitle() {
        fluxo();
        toca("Por semana");
        ve("Semana a semana");
        ve(Fmt.date(dia(0)) + " a " + Fmt.date(dia(6)));
        toca("Por dia");
        toca("Todas as contas");
        toca("Banco Popular");
        // Filtered to Banco Popular, only its 1000 balance and the overdue 50 remain.
        assertEquals("R$ 1.000,00", valor("Saldo hoje"));
        assertEquals("R$ 50,00", valor("A receber"));
        toca("Banco Popular");
        toca("Caixa");
        // Tapping the day-10 date and then its entry line opens that entry in the form.
        toca(Fmt.date(dia(10)));
        toca("↑ Fornecedor B · R$ 900,00");
        assertTrue(atual() instanceof LancamentoFormFragment);
        assertEquals("Fornecedor B", campoForm("Descrição").getEditText().getText().toString());
    }

    @Test
    public void fi60_fi61_monthResult() {
        LocalDate ant = HOJE.minusMonths(1);
        lanc("Venda X", "RECEITA", 1, "1000.00", dia(0), "rp_paid_off", "SIM", "rp_payment_date", pago(HOJE));
        lanc("Aluguel Y", "DESPESA", 6, "400.00", dia(0));
        lanc("Venda antiga", "RECEITA", 2, "250.00", ant.toString(), "rp_paid_off", "SIM", "rp_payment_date", pago(ant));
        entrar();
        abrir(new ResultadoFragment());
        ve(" de " + HOJE.getYear());
        // The result is 1000 received minus 400 still payable, 600, and 600 / 1000 gives the 60,0%
        // margin; the older sale belongs to last month.
        ve("R$ 600,00");
        ve("Lucro · margem 60,0%");
        assertEquals("R$ 1.000,00", valor("Receitas do mês"));
        assertEquals("R$ 400,00", valor("Ainda a pagar"));
        assertEquals("R$ 1.000,00", valor("Recebido"));
        assertEquals("R$ 0,00", valor("Pago"));
        assertEquals("R$ 1.000,00", valor("Vendas (1)"));
        assertEquals("R$ 400,00", valor("Aluguel (1)"));
        toca("\uea60");
        String m = Fmt.mes(ant.getMonthValue());
        // The month name is capitalized before matching the heading; last month holds only the 250
        // sale and no expense, so the margin is 100,0%.
        ve(Character.toUpperCase(m.charAt(0)) + m.substring(1) + " de " + ant.getYear());
        assertEquals("R$ 250,00", valor("Receitas do mês"));
        ve("Lucro · margem 100,0%");
    }

    /**
     * Three entries fall in this month (one a transfer to account 2), two on the 10th of last
     * month (one paid, one not), and one on the 5th of next month.
     */
    private void visao() {
        lanc("Venda X", "RECEITA", 1, "1000.00", dia(0), "rp_paid_off", "SIM", "rp_payment_date", pago(HOJE));
        lanc("Aluguel Y", "DESPESA", 6, "400.00", dia(0));
        lanc("Transf W", "DESPESA", 5, "100.00", dia(0), "rp_paid_off", "SIM", "transfer_dest_id", "2", "rp_payment_date", pago(HOJE));
        lanc("Atrasado Z", "RECEITA", 1, "70.00", INICIO.minusMonths(1).plusDays(9).toString());
        lanc("Antigo pago", "RECEITA", 1, "5.00", INICIO.minusMonths(1).plusDays(9).toString(), "rp_paid_off", "SIM");
        lanc("Futura V", "RECEITA", 2, "20.00", INICIO.plusMonths(1).plusDays(4).toString());
        entrar();
        abrir(new VisaoAnaliticaFragment());
    }

    /**
     * Label of an inclusive window of dias days: starting on the 1st with 30 days, it ends on the
     * 30th.
     */
    private String janela(LocalDate ini, int dias) {
        return Fmt.date(ini.toString()) + " a " + Fmt.date(ini.plusDays(dias - 1).toString());
    }

    @Test
    public void fi62_fi63_fi64_analyticWindow() {
        visao();
        ve(janela(INICIO, 30));
        ve("3 lançamento(s)");
        ve("recebido R$ 1.000,00 · a receber R$ 0,00");
        ve("pago R$ 0,00 · a pagar R$ 400,00");
        // Only Venda X, Aluguel Y and Transf W fall in the window, and the transfer adds nothing
        // to pago, so realizado is 1000 - 0 and previsto is 0 - 400.
        ve("realizado R$ 1.000,00 · previsto -R$ 400,00");
        ve("Transf W");
        toca("\uEA61");
        ve(janela(INICIO.plusMonths(1), 30));
        ve("Futura V");
        naoVe("Venda X");
        toca("\uEA60");
        toca("2 meses");
        // Sixty days from the 1st reach the 5th of next month, so both Venda X and Futura V show.
        ve(janela(INICIO, 60));
        ve("Futura V");
        ve("Venda X");
    }

    @Test
    public void fi65_fi66_analyticTypeAndOverdue() {
        visao();
        toca("Receitas");
        ve("Venda X");
        naoVe("Aluguel Y");
        naoVe("Transf W");
        toca("Transferências");
        ve("Transf W");
        naoVe("Venda X");
        toca("Tudo");
        toca("\uEA60");
        ve("Antigo pago");
        // Só vencidos keeps the unpaid past-due Atrasado Z and drops Antigo pago, though both fall
        // on the same day.
        toca("Só vencidos");
        ve("Atrasado Z");
        naoVe("Antigo pago");
        ve("1 lançamento(s)");
    }

    @Test
    public void fi67_fi68_analyticDateBasisAndAccount() {
        visao();
        toca("Ver por: Vencimento");
        toca("Pagamento");
        ve("Ver por: Pagamento");
        ve("Venda X");
        // By payment date only entries that have a payment date show, so the unpaid Aluguel Y
        // disappears.
        naoVe("Aluguel Y");
        toca("Ver por: Pagamento");
        toca("Vencimento");
        toca("Todas as contas");
        toca("Banco Popular");
        // Transf W has Banco Popular only as its transfer destination, yet it is listed under that
        // account.
        ve("Transf W");
        naoVe("Venda X");
        ve("1 lançamento(s)");
    }

    @Test
    public void fi69_fi70_analyticSearchAndOpen() {
        visao();
        acao("Buscar");
        achar(janelas().get(0), EditText.class).setText("aluguel");
        toca("Buscar");
        ve("Busca: aluguel  ✕");
        ve("Aluguel Y");
        naoVe("Venda X");
        toca("Aluguel Y");
        assertTrue(atual() instanceof LancamentoFormFragment);
        assertEquals("Aluguel Y", campoForm("Descrição").getEditText().getText().toString());
    }

    private void mei() {
        LocalDate ant = HOJE.minusMonths(1);
        // Last month gets 1000 in commerce without an invoice and 500 in services with one; this
        // month gets a 300 sale and a 90 expense, all paid.
        lanc("Venda comércio", "RECEITA", 1, "1000.00", ant.withDayOfMonth(1).toString(), "rp_paid_off", "SIM", "rp_payment_date", pago(ant));
        lanc("Serviço com nota", "RECEITA", 2, "500.00", ant.withDayOfMonth(2).toString(), "rp_paid_off", "SIM",
                "rp_payment_date", pago(ant), "com_nota", "SIM");
        lanc("Venda atual", "RECEITA", 1, "300.00", dia(0), "rp_paid_off", "SIM", "rp_payment_date", pago(HOJE));
        lanc("Despesa paga", "DESPESA", 3, "90.00", dia(0), "rp_paid_off", "SIM", "rp_payment_date", pago(HOJE));
        entrar();
        abrir(new MeiFragment());
    }

    @Test
    public void fi71_meiLimitAndMonthReport() {
        mei();
        // When today is in January, last month is in the previous year, so the yearly total is 300
        // instead of 1000 + 500 + 300 = 1800. The used share is 1800 / 81000 ≈ 2,2% or 300 / 81000
        // ≈ 0,4%, and the 90 expense is left out.
        boolean mesmoAno = HOJE.minusMonths(1).getYear() == HOJE.getYear();
        ve("Limite do MEI em " + HOJE.getYear());
        assertEquals(mesmoAno ? "R$ 1.800,00" : "R$ 300,00", valor("Recebido no ano"));
        assertEquals("R$ 81.000,00", valor("Limite"));
        assertEquals(mesmoAno ? "2,2%" : "0,4%", valor("Usado"));
        ve("Comércio");
        ve("Prestação de serviços");
        // The report opens on last month, with 1000 without an invoice, the 500 with one, and a
        // total of 1500.
        assertEquals("R$ 1.000,00", valor("Sem nota fiscal"));
        assertEquals("R$ 1.500,00", valor("Total geral do mês"));
        ve("R$ 500,00");
    }

    @Test
    public void fi72_fi73_meiPickMonthAndPdf() throws Exception {
        mei();
        String mes = Fmt.mes(HOJE.getMonthValue());
        mes = Character.toUpperCase(mes.charAt(0)) + mes.substring(1);
        escolhe("Ano", String.valueOf(HOJE.getYear()));
        clicar(campoForm("Mês").getEditText());
        digita("Buscar", mes.substring(0, 3));
        toca(mes);
        ve(mes + " de " + HOJE.getYear());
        assertEquals("R$ 300,00", valor("Total geral do mês"));
        toca("Gerar PDF do relatório");
        Intent i = saiu();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/pdf", i.getType());
        // %02d pads the month, so month 3 is written 03 in the file name.
        File f = new File(tela.getCacheDir(), String.format("downloads/relatorio-mei-%d-%02d.pdf", HOJE.getYear(), HOJE.getMonthValue()));
        assertTrue(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).contains("Total geral: R$ 300,00"));
    }
}
