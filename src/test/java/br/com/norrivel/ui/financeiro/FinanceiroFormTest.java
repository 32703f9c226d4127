/*
 * Drives the entry form for revenues, expenses and transfers through create, edit and delete, then
 * checks the rows and files the test server ends up holding. Repetition, transfers, receipt
 * attachments and quick creation of categories, people and projects from the form's selectors each
 * get a test. Entries are read back by id with guardado. On a fresh server the first saved entry
 * is id 1, and each installment gets its own consecutive id.
 */
package br.com.norrivel.ui.financeiro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import br.com.norrivel.ui.base.Form;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;

/** LancamentoFormFragment: create, edit, delete, repetition, transfer, receipt, quick-create. */
public class FinanceiroFormTest extends Financas {

    /**
     * Logs in, opens Financeiro and taps the entry by its description; the heading check makes
     * every caller start from the edit form.
     */
    private void editar(String desc) {
        entrar();
        toca("Financeiro");
        toca(desc);
        ve("Editar lançamento");
    }

    @Test
    public void fi22_deleteFromForm() {
        lanc("Venda balcão", "RECEITA", 1, "300.00", dia(0));
        editar("Venda balcão");
        toca("Excluir lançamento");
        ve("Deseja excluir este lançamento?");
        toca("Excluir");
        ve("Registro excluído com sucesso.");
        // Deleting from the form returns to the list fragment and removes the server row.
        assertTrue(atual() instanceof ControleFragment);
        naoVe("Venda balcão");
        assertNull(guardado(1));
    }

    @Test
    public void fi23_installments() {
        entrar();
        toca("Financeiro");
        toca("Novo");
        ve("Nova receita");
        // Reads the fragment's private form field by reflection, to check that the repetition
        // fields are hidden before the toggle is tapped.
        Form f = (Form) campo(atual(), LancamentoFormFragment.class, "form");
        assertFalse(f.field("rp_repeat_frequency").isVisible() || f.field("rp_num_installments").isVisible());
        toca("Repetir / parcelar");
        escolhe("Frequência", "Mensal");
        digita("Número de parcelas", "3");
        toca("1ª parcela já está paga");
        escolhe("Categoria", "Vendas");
        digita("Descrição", "Mensalidade");
        digita("Valor", "100");
        toca("Cadastrar");
        ve("Mensalidade (1/3)");
        assertEquals(3, server.col("lancamentos").rows.size());
        LocalDate hoje = LocalDate.now();
        // Installment i is due i-1 months after today, so the third of three falls two months
        // ahead with label 3/3; only the first is paid, because of the ticked checkbox.
        for (int i = 1; i <= 3; i++) {
            JsonObject o = guardado(i);
            assertEquals("MENSAL", o.get("rp_repeat_frequency").getAsString());
            assertEquals("3", o.get("rp_num_installments").getAsString());
            assertEquals(i + "/3", o.get("parcela_label").getAsString());
            assertEquals(hoje.plusMonths(i - 1).toString(), o.get("rp_expiration_date").getAsString());
            assertEquals(i == 1 ? "SIM" : "NÃO", o.get("rp_paid_off").getAsString());
        }
        toca("Mensalidade (1/3)");
        ve("Parcela 1/3");
        // On an existing installment the repetition settings and the toggle are disabled, so the
        // schedule cannot be changed from one parcel.
        assertFalse(campoForm("Frequência").isEnabled() || campoForm("Número de parcelas").isEnabled());
        assertFalse(texto("Repetir / parcelar").isEnabled());
    }

    @Test
    public void repeatOffSendsRepetitionBlank() {
        entrar();
        toca("Financeiro");
        toca("Novo");
        toca("Repetir / parcelar");
        escolhe("Frequência", "Semanal");
        digita("Número de parcelas", "4");
        // The second tap turns repetition off again, so the frequency and count typed meanwhile
        // must reach the server blank, with rp_repeat NÃO and a single row.
        toca("Repetir / parcelar");
        escolhe("Categoria", "Vendas");
        digita("Valor", "100");
        toca("Cadastrar");
        assertEquals(1, server.col("lancamentos").rows.size());
        JsonObject o = guardado(1);
        assertEquals("NÃO", o.get("rp_repeat").getAsString());
        assertEquals("", o.get("rp_repeat_frequency").getAsString());
        assertEquals("", o.get("rp_num_installments").getAsString());
        assertEquals("", o.get("transfer_dest_id").getAsString());
        assertEquals("RECEITA", o.get("rp_rec_pay").getAsString());
    }

    @Test
    public void fi24_transferBetweenAccounts() {
        entrar();
        toca("Financeiro");
        toca("Transferências (0)");
        toca("Novo");
        ve("Nova transferência");
        campoForm("Conta de origem");
        escolhe("Categoria", "Transferência entre contas");
        escolhe("Conta de destino", "Banco Popular");
        digita("Valor", "100");
        toca("Pago");
        toca("Cadastrar");
        JsonObject o = guardado(1);
        // The destination Banco Popular is id 2, and the origin, not picked here, is Caixa, id 1.
        assertEquals("2", o.get("transfer_dest_id").getAsString());
        assertEquals("1", o.get("bank_account_fk").getAsString());
        assertEquals("SIM", o.get("rp_paid_off").getAsString());
        ve("Caixa → Banco Popular");
        // Moving 100 leaves Caixa at 500 - 100 = 400 and, once Banco Popular is chosen, that
        // account at 1000 + 100 = 1100; the progress line stays at R$ 0,00 de R$ 0,00.
        ve("Saldo: R$ 400,00");
        ve("R$ 0,00 de R$ 0,00");
        toca("Caixa");
        toca("Banco Popular");
        ve("Saldo: R$ 1.100,00");
        ve("Caixa → Banco Popular");
    }

    @Test
    public void fi25_attachReceipt() {
        lanc("Venda balcão", "RECEITA", 1, "300.00", dia(0));
        editar("Venda balcão");
        ve("Comprovante (PDF, até 5 MB)");
        Uri grande = Uri.parse("content://docs/grande.pdf"), nota = Uri.parse("content://docs/nota.pdf");
        // One byte over 5 MiB, so it must be refused; the small file begins with a PDF header and
        // is accepted.
        shadowOf(tela.getContentResolver()).registerInputStream(grande, new ByteArrayInputStream(new byte[5 * 1024 * 1024 + 1]));
        shadowOf(tela.getContentResolver()).registerInputStream(nota, new ByteArrayInputStream("%PDF-1.4 nota".getBytes()));
        // The oversized file is tried first, so the accepted one is the last selection and is what
        // gets uploaded; each pass also checks that the picker asks only for PDFs.
        for (Uri u : new Uri[]{grande, nota}) {
            toca("Anexar");
            Intent pedido = shadowOf(tela).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pedido.getAction());
            assertArrayEquals(new String[]{"application/pdf"}, pedido.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
            shadowOf(tela).receiveResult(pedido, Activity.RESULT_OK, new Intent().setData(u));
            esperar();
            if (u == grande) {
                ve("O comprovante deve ter no máximo 5MB.");
                toca("OK");
            }
        }
        // The attached file is shown as comprovante.pdf whatever its source name, and it is only
        // uploaded when the form is saved.
        ve("comprovante.pdf (será enviado)");
        toca("Salvar alterações");
        ve("Registro salvo com sucesso.");
        ve("Comprovante");
        // The upload lands under the collection/id/field key and holds the small file's bytes,
        // while the amount stays 300.00.
        assertEquals("%PDF-1.4 nota", new String(server.arquivos.get("lancamentos/1/rp_receipt_file").bytes));
        assertEquals("comprovante.pdf", guardado(1).get("rp_receipt_file").getAsString());
        assertEquals("300.00", guardado(1).get("rp_amount").getAsString());
    }

    @Test
    public void fi26_fi27_viewAndRemoveReceipt() {
        lanc("Venda balcão", "RECEITA", 1, "300.00", dia(0), "rp_receipt_file", "nota.pdf");
        // The receipt is placed on the server under the same collection/id/field key that the form
        // reads.
        server.arquivos.put("lancamentos/1/rp_receipt_file", standin.StandIn.pdf("nota.pdf", "Nota 300"));
        editar("Venda balcão");
        ve("nota.pdf");
        toca("Ver comprovante");
        Intent i = saiu();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/pdf", i.getType());
        toca("Remover");
        // Remover only marks the receipt; the file and field go away when the changes are saved,
        // and the field is then absent rather than blank.
        ve("Comprovante será removido");
        toca("Salvar alterações");
        ve("Registro salvo com sucesso.");
        naoVe("Comprovante");
        assertNull(server.arquivos.get("lancamentos/1/rp_receipt_file"));
        assertFalse(guardado(1).has("rp_receipt_file"));
    }

    @Test
    public void fi28_fi29_fi30_quickCreateFromSelectors() {
        entrar();
        toca("Financeiro");
        toca("Novo");
        // Each selector opens a list whose "+ Nova …" item creates the record inline and selects
        // it in the field.
        clicar(campoForm("Categoria").getEditText());
        toca("+ Nova categoria");
        digita("Nome da categoria", "Consultoria");
        toca("Cadastrar");
        assertEquals("Consultoria", campoForm("Categoria").getEditText().getText().toString());
        clicar(campoForm("Pessoa").getEditText());
        toca("+ Nova pessoa");
        digita("Nome", "Maria Lima");
        escolhe("Classificação", "Clientes");
        toca("Cadastrar");
        assertEquals("Maria Lima", campoForm("Pessoa").getEditText().getText().toString());
        clicar(campoForm("Projeto").getEditText());
        toca("+ Novo projeto");
        digita("Nome do projeto", "Reforma");
        toca("Cadastrar");
        assertEquals("Reforma", campoForm("Projeto").getEditText().getText().toString());
        digita("Valor", "10");
        toca("Cadastrar");
        // The new category is plano-contas row 7, after the seeded ones, with type 1 taken from
        // the revenue form; the person and project are looked up through the ids the entry stored.
        JsonObject plano = server.col("plano-contas").rows.get(7), o = guardado(1);
        assertEquals("1", plano.get("type_id").getAsString());
        assertEquals("7", o.get("account_plan_fk").getAsString());
        assertEquals("Maria Lima", server.col("pessoas").get(o.get("person_company_fk").getAsInt()).get("pc_name").getAsString());
        assertEquals("Reforma", server.col("projetos").get(o.get("project_fk").getAsInt()).get("pro_name").getAsString());
    }
}
