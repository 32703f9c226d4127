/*
 * Robolectric tests for the due-date agenda and the tax calendar. Each test seeds the server, logs
 * in with entrar, opens a fragment with abrir, then taps by visible text and checks both the
 * screen and the stored rows. The agenda tests share the data built by agenda(). The tax tests
 * read rows 1 and 2 of "impostos", which they never add themselves, so those rows come with the
 * server data.
 */
package br.com.norrivel.ui.financeiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import br.com.norrivel.core.Fmt;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** Agenda de vencimentos (with WhatsApp) and Calendário de impostos (with its actions). */
public class FinanceiroAgendaTest extends Financas {

    private static String titulo(LocalDate d) {
        String m = Fmt.mes(d.getMonthValue());
        // Only the first character of Fmt.mes's result is uppercased. The year follows after " de
        // ".
        return Character.toUpperCase(m.charAt(0)) + m.substring(1) + " de " + d.getYear();
    }

    private void agenda() {
        JsonObject p = new JsonObject();
        p.addProperty("pc_name", "Maria Lima");
        p.addProperty("pc_phone", "(92) 98888-7777");
        server.col("pessoas").add(p);
        // person_company_fk "1" points at the person just added, the first row in "pessoas". The
        // WhatsApp test relies on that link to get the phone.
        lanc("Cobrança Maria", "RECEITA", 2, "300.00", dia(0), "person_company_fk", "1");
        lanc("Fornecedor X", "DESPESA", 3, "80.00", dia(0));
        // Day 10 exists in every month, so this entry always lands in the previous month's view.
        lanc("Venda passada", "RECEITA", 1, "40.00", LocalDate.now().minusMonths(1).withDayOfMonth(10).toString());
        entrar();
        abrir(new AgendaFragment());
    }

    private void setas(List<View> out, View v) {
        // Month arrows are recognised as MaterialButtons with empty text. They are collected
        // depth-first, so index 0 is the first one found.
        if (v instanceof MaterialButton && ((MaterialButton) v).getText().length() == 0) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) setas(out, ((ViewGroup) v).getChildAt(i));
    }

    private void seta(int i) {
        List<View> l = new ArrayList<>();
        // The list is rebuilt on every call because the fragment's view may change after each
        // month switch.
        setas(l, atual().getView());
        l.get(i).performClick();
        esperar();
    }

    @Test
    public void fi44_fi45_agendaMonth() {
        agenda();
        ve(titulo(LocalDate.now()));
        // Only entries due this month are counted: 300.00 received and 80.00 paid. Last month's
        // 40.00 is left out.
        assertEquals("R$ 300,00", valor("A receber no mês"));
        assertEquals("R$ 80,00", valor("A pagar no mês"));
        ve(Fmt.date(dia(0)) + " · hoje");
        ve("Cobrança Maria");
        ve("Maria Lima · a receber");
        // This entry is not seeded by agenda(), so it comes from the server's own data.
        ve("DAS - Simples Nacional");
        seta(0);
        ve(titulo(LocalDate.now().minusMonths(1)));
        ve("Venda passada");
        naoVe("Cobrança Maria");
        // Pressing index 1 after index 0 brings the view back to the current month.
        seta(1);
        ve("Cobrança Maria");
    }

    @Test
    public void fi46_fi47_agendaFilterAndOpen() {
        agenda();
        toca("A receber");
        ve("Cobrança Maria");
        naoVe("Fornecedor X");
        // The receivable filter also hides tax entries, not just the payables.
        naoVe("DAS - Simples Nacional");
        toca("A pagar");
        naoVe("Cobrança Maria");
        toca("Fornecedor X");
        assertTrue(atual() instanceof LancamentoFormFragment);
        ve("Editar lançamento");
    }

    @Test
    public void fi48_whatsAppChargeOrCopy() {
        agenda();
        toca("Cobrança Maria");
        toca("Cobrar pelo WhatsApp");
        Intent i = saiu();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The number is the stored phone reduced to its digits and prefixed with 55: (92)
        // 98888-7777 gives 5592988887777.
        assertTrue(i.getDataString(), i.getDataString().startsWith("https://wa.me/5592988887777?text="));
        assertTrue(i.getData().getQueryParameter("text").contains("Cobrança Maria no valor de R$ 300,00"));
        // From here Robolectric fails any intent no activity can handle, so the second tap takes
        // the fallback path. That path shows a message and copies the text to the clipboard.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        toca("Cobrança Maria");
        toca("Cobrar pelo WhatsApp");
        ve("WhatsApp não encontrado");
        ClipboardManager cm = (ClipboardManager) tela.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().startsWith("Olá, Maria Lima!"));
    }

    @Test
    public void whatsAppWithoutPhoneShowsServerDetail() {
        // The entry has no linked person and is already paid, so the menu offers a receipt instead
        // of a charge.
        lanc("Venda sem contato", "RECEITA", 1, "10.00", dia(0), "rp_paid_off", "SIM");
        entrar();
        abrir(new AgendaFragment());
        ve("recebido");
        toca("Venda sem contato");
        toca("Enviar recibo pelo WhatsApp");
        ve("A pessoa deste lançamento não tem telefone cadastrado.");
    }

    private JsonObject imposto(int id) {
        return server.col("impostos").rows.get(id);
    }

    @Test
    public void fi49_taxCalendar() {
        entrar();
        abrir(new ImpostosFragment());
        assertEquals("Simples Nacional", valor("Regime"));
        assertEquals("3 dia(s) antes", valor("Aviso"));
        LocalDate h = LocalDate.now(), ref = h.minusMonths(1);
        // The reference period is the previous month, and it falls due on the 20th of the current
        // month.
        ve(String.format("%02d/%d · vence %s", ref.getMonthValue(), ref.getYear(), Fmt.date(h.withDayOfMonth(20).toString())));
        ve("FGTS");
    }

    @Test
    public void fi50_fi54_postTaxAsExpenseThenOpenIt() {
        entrar();
        abrir(new ImpostosFragment());
        toca("DAS - Simples Nacional");
        toca("Lançar despesa (com o valor da guia)");
        // The plan field comes prefilled. The stored row below saves it as plan 4.
        assertEquals("Impostos", campoForm("Plano de contas").getEditText().getText().toString());
        digita("Valor da guia", "150,00");
        toca("Já está paga");
        toca("Lançar");
        // A paid expense needs an account, so the first Lançar only asks for one.
        ve("Escolha a conta");
        escolhe("Conta bancária", "Banco Popular");
        toca("Lançar");
        ve("DAS - Simples Nacional lançada.");
        ve("R$ 150,00");
        // No lançamento was seeded, so row 1 is the expense this tax screen just created.
        JsonObject d = guardado(1);
        assertEquals("150.00", d.get("rp_amount").getAsString());
        assertEquals("4", d.get("account_plan_fk").getAsString());
        assertEquals("SIM", d.get("rp_paid_off").getAsString());
        assertEquals("2", d.get("bank_account_fk").getAsString());
        // Posting the expense also changes the tax's own status.
        assertEquals("LANCADA", imposto(1).get("status").getAsString());
        toca("DAS - Simples Nacional");
        toca("Abrir a despesa");
        assertTrue(atual() instanceof LancamentoFormFragment);
        assertEquals(d.get("rp_description").getAsString(), campoForm("Descrição").getEditText().getText().toString());
    }

    @Test
    public void fi51_taxPaidWithoutExpense() {
        entrar();
        abrir(new ImpostosFragment());
        toca("FGTS");
        toca("Já paguei (sem lançar despesa)");
        ve("FGTS paga.");
        ve("Paga");
        assertEquals("PAGA", imposto(2).get("status").getAsString());
        // Marking a tax paid this way must leave the lançamento collection empty.
        assertTrue(server.col("lancamentos").rows.isEmpty());
    }

    @Test
    public void fi52_fi53_dismissThenReopen() {
        entrar();
        abrir(new ImpostosFragment());
        toca("FGTS");
        toca("Não se aplica neste mês");
        ve("Dispensada");
        assertEquals("DISPENSADA", imposto(2).get("status").getAsString());
        toca("FGTS");
        // Reopening clears the dismissal both on screen and in the stored status.
        toca("Reabrir");
        ve("FGTS em aberto.");
        naoVe("Dispensada");
        assertEquals("ABERTA", imposto(2).get("status").getAsString());
    }
}
