/*
 * Exercises the bank-account and chart-of-accounts screens end to end. Each test logs in, opens a
 * menu entry and drives the UI through the shared helpers of Financas. It then checks both what is
 * shown and the rows the test server holds. Server rows are keyed by integer id, so a new account
 * is expected at id 3 and a new category at id 7, after the seeded ones. A deletion is checked by
 * the id lookup returning null.
 */
package br.com.norrivel.ui.financeiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonObject;

import org.junit.Test;

/** Contas Bancárias and Plano de Contas. */
public class FinanceiroCadastrosTest extends Financas {

    private JsonObject conta(int id) {
        return server.col("contas-bancarias").rows.get(id);
    }

    private JsonObject plano(int id) {
        return server.col("plano-contas").rows.get(id);
    }

    /**
     * Horizontal indentation of a row in the category tree, read as the left padding of the
     * label's parent view: top-level categories give 0 and subcategories a positive value.
     */
    private int recuo(String texto) {
        return ((View) texto(texto).getParent()).getPaddingLeft();
    }

    @Test
    public void fi35_listAccounts() {
        entrar();
        menu("Contas Bancárias");
        ve("Caixa");
        ve("Principal");
        ve("Saldo inicial");
        ve("R$ 500,00");
        ve("Ag. 1234 · Conta 56789-0");
        ve("R$ 1.000,00");
    }

    @Test
    public void fi36_addAccount() {
        entrar();
        menu("Contas Bancárias");
        toca("Nova conta");
        digita("Nome", "Cooperativa");
        digita("Saldo inicial", "250,50");
        toca("Conta principal");
        toca("Salvar");
        ve("Conta cadastrada.");
        ve("Cooperativa");
        ve("R$ 250,50");
        // The typed "250,50" uses a decimal comma, but the server receives the dot decimal string
        // "250.50"; ticking "Conta principal" stores "SIM".
        assertEquals("250.50", conta(3).get("ba_opening_balance").getAsString());
        assertEquals("SIM", conta(3).get("ba_main_account").getAsString());
    }

    @Test
    public void fi37_editAccount() {
        entrar();
        menu("Contas Bancárias");
        toca("Banco Popular");
        ve("Editar conta");
        digita("Nome", "Banco Central");
        toca("Salvar");
        ve("Conta atualizada.");
        ve("Banco Central");
        assertEquals("Banco Central", conta(2).get("ba_name").getAsString());
        // Editing only the name must leave the seeded opening balance of 1000.00 untouched.
        assertEquals("1000.00", conta(2).get("ba_opening_balance").getAsString());
    }

    @Test
    public void fi38_deleteAccount() {
        entrar();
        menu("Contas Bancárias");
        segura("Banco Popular");
        ve("Excluir a conta \"Banco Popular\"?");
        toca("Excluir");
        ve("Conta excluída.");
        naoVe("Banco Popular");
        assertNull(conta(2));
    }

    @Test
    public void fi39_viewChartOfAccounts() {
        entrar();
        menu("Plano de Contas");
        ve("Receitas (2)");
        ve("Transferências (1)");
        ve("Vendas");
        toca("Despesas (3)");
        ve("Despesas fixas");
        assertEquals(0, recuo("Despesas fixas"));
        assertTrue(recuo("Aluguel") > 0);
        // Opening the Despesas group hides Vendas, a Receitas child, so only one group's children
        // are listed at a time.
        naoVe("Vendas");
    }

    @Test
    public void fi40_addCategory() {
        entrar();
        menu("Plano de Contas");
        toca("Nova categoria");
        ve("Nova categoria · Receitas");
        digita("Descrição", "Consultoria");
        toca("Salvar");
        ve("Categoria cadastrada.");
        ve("Receitas (3)");
        assertEquals(0, recuo("Consultoria"));
        // A category added from the Receitas screen takes type_id 1 and a parent_id stored blank
        // rather than omitted, and the Receitas count goes from 2 to 3.
        assertEquals("1", plano(7).get("type_id").getAsString());
        assertEquals("", plano(7).get("parent_id").getAsString());
    }

    @Test
    public void fi41_addSubcategory() {
        entrar();
        menu("Plano de Contas");
        mais("Vendas");
        toca("Adicionar subcategoria");
        assertEquals("Vendas", campoForm("Categoria pai").getEditText().getText().toString());
        digita("Descrição", "Vendas online");
        toca("Salvar");
        ve("Categoria cadastrada.");
        assertTrue(recuo("Vendas online") > 0);
        // The subcategory inherits both the parent's id (Vendas is row 1) and its type.
        assertEquals("1", plano(7).get("parent_id").getAsString());
        assertEquals("1", plano(7).get("type_id").getAsString());
    }

    @Test
    public void fi42_editCategory() {
        entrar();
        menu("Plano de Contas");
        toca("Vendas");
        ve("Editar · Receitas");
        digita("Descrição", "Vendas no balcão");
        toca("Salvar");
        ve("Categoria atualizada.");
        ve("Vendas no balcão");
        assertEquals("Vendas no balcão", plano(1).get("ap_description").getAsString());
    }

    @Test
    public void fi43_deleteCategory() {
        entrar();
        menu("Plano de Contas");
        mais("Serviços prestados");
        toca("Excluir");
        // The first tap picks Excluir from the row menu and the second confirms the dialog;
        // Receitas then drops from 2 to 1.
        toca("Excluir");
        ve("Categoria excluída.");
        naoVe("Serviços prestados");
        ve("Receitas (1)");
        assertNull(plano(2));
    }
}
