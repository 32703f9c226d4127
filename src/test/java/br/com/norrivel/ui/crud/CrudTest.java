/*
 * Robolectric UI tests that run the app's generic list-and-form screens for each simple company or
 * admin collection against the in-memory test server. Each test seeds rows through
 * server.col(...).add, drives the screen with the TesteApp helpers, and then checks both the text
 * shown and the stored JSON fields. Most tests end in nome, which expects two names, optionally
 * filters by one, and then creates, edits and deletes a row through a single Nome field. Fixed ids
 * such as 2 or 3 in the asserts rely on the server numbering each collection's rows upward from 1.
 */
package br.com.norrivel.ui.crud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.norrivel.TesteApp;
import br.com.norrivel.core.Fmt;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

@Config(qualifiers = "h1200dp")
public class CrudTest extends TesteApp {

    /**
     * Reads kv as name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException on the
     * last name. Every value is stored as a JSON string, so partner_fk is "1", not 1. The method
     * returns the row that the collection's add hands back.
     */
    private JsonObject add(String col, String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return server.col(col).add(o);
    }

    /**
     * Reads the stored row rather than the screen, so asserts made after a save show what the app
     * actually sent.
     */
    private String str(String col, int id, String k) {
        return StandIn.str(server.col(col).get(id), k);
    }

    /**
     * Logs in as admin, opens the administration menu and taps the named card. Every admin-area
     * test starts here.
     */
    private void admin(String card) {
        entrar("admin", "admin123");
        menu("Administração");
        toca(card);
    }

    private void buscar(String q) {
        digita("Buscar", q);
        // Lets 400 ms of test time pass so the list reflects the new query before the next check.
        passar(400);
    }

    private void salvar(String msg) {
        toca("Salvar");
        ve(msg);
    }

    /**
     * Only for collections whose row disappears on delete. perfis calls apagar alone, because
     * deleting a profile leaves the user row in place.
     */
    private void excluir(String col, int id, String linha) {
        apagar(linha);
        assertFalse(server.col(col).rows.containsKey(id));
    }

    private void apagar(String linha) {
        segura(linha);
        // The first tap picks Excluir after the long press, and the second confirms it. Without
        // the second tap, ve fails while the dialog is still open.
        toca("Excluir");
        toca("Excluir");
        ve("Registro excluído com sucesso.");
        naoVe(linha);
    }

    /** Picks a day of this month, then confirms the date and the time (23:59). */
    private void data(String rotulo, String dia) {
        // Tapping the field's EditText opens the picker. esperar lets the dialog show before the
        // day is tapped.
        clicar(campoForm(rotulo).getEditText());
        esperar();
        toca(dia);
        toca("OK");
        toca("OK");
    }

    /**
     * campoForm fails with an AssertionError when no field has this label, and that becomes false
     * here. The edit tests use this to check that a field is hidden.
     */
    private boolean tem(String rotulo) {
        try {
            campoForm(rotulo);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** List (and search) the two records shown, then create, edit and delete one through the single "Nome" field. */
    private void nome(String col, String chave, String singular, String um, String outro, boolean busca) {
        ve(um);
        ve(outro);
        // Searching for one name must hide the other. The empty query afterwards brings the full
        // list back before the new row is created.
        if (busca) {
            buscar(um);
            naoVe(outro);
            buscar("");
        }
        toca("Novo");
        digita("Nome", "Novo item");
        salvar(singular + " cadastrado(a) com sucesso.");
        ve("Novo item");
        // The new row's id is the largest key, which holds only while the server numbers rows
        // upward. For projetos, seeded with two rows, it is 3.
        int id = java.util.Collections.max(server.col(col).rows.keySet());
        assertEquals("Novo item", str(col, id, chave));
        toca("Novo item");
        digita("Nome", "Item editado");
        salvar(singular + " atualizado(a) com sucesso.");
        ve("Item editado");
        assertEquals("Item editado", str(col, id, chave));
        excluir(col, id, "Item editado");
    }

    @Test
    public void ct13_ct14_ct15_ct16_projetos() {
        add("projetos", "pro_name", "Obra Centro", "pro_created_at", "2025-03-01T10:00:00", "partner_fk", "1");
        add("projetos", "pro_name", "Reforma Sul", "pro_created_at", "2025-04-02T10:00:00", "partner_fk", "1");
        entrar();
        menu("Minha Empresa · Projetos");
        ve("Criado em 01/03/2025");
        toca("Novo");
        digita("Nome", "Casa Nova");
        salvar("Projeto cadastrado(a) com sucesso.");
        // A new project gets today's date, formatted with the same Fmt.date the app uses, so the
        // test does not depend on the calendar day.
        ve("Criado em " + Fmt.date(java.time.LocalDate.now().toString()));
        // Id 3 follows the two seeded rows. partner_fk is stored as "1" even though the form asked
        // only for a name.
        assertEquals("1", str("projetos", 3, "partner_fk"));
        nome("projetos", "pro_name", "Projeto", "Obra Centro", "Reforma Sul", true);
    }

    @Test
    public void ct17_ct18_ct19_ct20_categorias() {
        add("estoque/categorias", "stc_cat_name", "Bebidas");
        add("estoque/categorias", "stc_cat_name", "Limpeza");
        entrar();
        menu("Categorias");
        nome("estoque/categorias", "stc_cat_name", "Categoria", "Bebidas", "Limpeza", true);
    }

    @Test
    public void ct21_ct22_ct23_ct24_ct25_tipos() {
        admin("Tipos de Plano de Contas");
        // Types have no search box, which is why nome is called with busca false below.
        naoVe("Buscar");
        ve("Ordem de exibição: 3");
        // Despesas is id 2. Moving it up swaps it with id 1, and the keys of rows, read as a list,
        // become [2, 1, 3], so the map's key order is the display order.
        segura("Despesas");
        toca("Mover para cima");
        List<Integer> ids = new ArrayList<>(server.col("tipos").rows.keySet());
        assertEquals(List.of(2, 1, 3), ids);
        assertTrue(textos().indexOf("Despesas") < textos().indexOf("Receitas"));
        // With Despesas already first, a second move up leaves the stored order unchanged.
        segura("Despesas");
        toca("Mover para cima");
        assertEquals(ids, new ArrayList<>(server.col("tipos").rows.keySet()));
        nome("tipos", "type_name", "Tipo", "Receitas", "Transferências", false);
    }

    @Test
    public void ct26_ct27_ct28_ct29_classificacoes() {
        admin("Classificações");
        nome("classificacoes", "cla_name", "Classificação", "Clientes", "Fornecedores", true);
    }

    @Test
    public void ct30_ct31_ct32_ct33_metodos() {
        admin("Métodos de Pagamento");
        nome("metodos-pagamento", "pm_name", "Método", "Dinheiro", "Boleto", true);
    }

    @Test
    public void ct34_ct35_ct36_ct37_cupons() {
        add("admin/cupons", "cup_code", "BEMVINDO", "cup_value", "50.00", "cup_valid_until", "2025-12-31T23:59");
        admin("Cupons de Desconto");
        naoVe("Buscar");
        ve("Válido até 31/12/2025 23:59");
        ve("R$ 50,00");
        toca("Novo");
        digita("Código", "PROMO10");
        // Typed with a decimal comma. The assert below expects it stored as "10.50".
        digita("Valor do desconto", "10,50");
        // Picks day 15 of the current month. Only the day and the 23:59 time are checked, because
        // the month and year depend on when the test runs.
        data("Válido até", "15");
        // Tapping Ativo turns the coupon on. The later edit saves the form without touching this
        // field, and cup_active must still be true afterwards.
        toca("Ativo");
        salvar("Cupom cadastrado(a) com sucesso.");
        ve("R$ 10,50");
        JsonObject c = server.col("admin/cupons").get(2);
        assertEquals("10.50", c.get("cup_value").getAsString());
        assertTrue(c.get("cup_active").getAsBoolean());
        assertTrue(c.get("cup_valid_until").getAsString().matches("\\d{4}-\\d\\d-15T23:59"));
        toca("PROMO10");
        digita("Código", "PROMO20");
        salvar("Cupom atualizado(a) com sucesso.");
        assertEquals("PROMO20", str("admin/cupons", 2, "cup_code"));
        assertTrue(server.col("admin/cupons").get(2).get("cup_active").getAsBoolean());
        excluir("admin/cupons", 2, "PROMO20");
    }

    @Test
    public void ct38_ct39_ct40_ct41_licencas() {
        // Emptying the collection makes the new license its only row, so all().get(0) below finds
        // its id whatever number it gets.
        server.col("admin/licencas").rows.clear();
        admin("Planos de Licença");
        naoVe("Buscar");
        toca("Novo");
        // The code is picked from a list and stored upper-cased as OURO, which is also how the row
        // shows it.
        escolhe("Código", "Ouro");
        digita("Nome", "Ouro");
        digita("Valor mensal", "99,90");
        digita("Descrição", "Plano completo");
        digita("Máximo de usuários", "5");
        // Two included features, one per line, plus one excluded feature make the three entries of
        // lic_features asserted below.
        digita("Funcionalidades incluídas", "Financeiro\nEstoque");
        digita("Funcionalidades não incluídas", "Frota");
        salvar("Licença cadastrado(a) com sucesso.");
        ve("OURO · até 5 usuário(s)");
        ve("R$ 99,90/mês");
        int id = server.col("admin/licencas").all().get(0).get("id").getAsInt();
        assertEquals("OURO", str("admin/licencas", id, "lic_code"));
        assertEquals(3, server.col("admin/licencas").get(id).getAsJsonArray("lic_features").size());
        toca("Ouro");
        // The code field is gone when editing. The asserts after saving show that the code and the
        // feature list survive an edit that changes only the name.
        assertFalse(tem("Código"));
        ve("Financeiro\nEstoque");
        ve("Frota");
        digita("Nome", "Ouro Plus");
        salvar("Licença atualizado(a) com sucesso.");
        assertEquals("Ouro Plus", str("admin/licencas", id, "lic_name"));
        assertEquals("OURO", str("admin/licencas", id, "lic_code"));
        assertEquals(3, server.col("admin/licencas").get(id).getAsJsonArray("lic_features").size());
        excluir("admin/licencas", id, "Ouro Plus");
    }

    @Test
    public void ct42_ct43_ct44_ct45_parceiros() {
        // The new partner is stored with punctuation, and its row shows it that way. The other
        // partner's digits-only number is shown as stored.
        add("empresas", "par_name", "Auto Peças Rio", "par_cpf_cnpj", "11.222.333/0001-81", "par_city", "Manaus");
        admin("Parceiros");
        ve("Loja Exemplo Ltda");
        ve("11222333000181 · Manaus");
        ve("11.222.333/0001-81 · Manaus");
        buscar("Rio");
        naoVe("Loja Exemplo Ltda");
        buscar("");
        toca("Novo");
        digita("Nome", "Oficina Boa");
        escolhe("Pessoa Física/Jurídica", "Pessoa Jurídica");
        digita("CPF/CNPJ", "12345678000199");
        digita("E-mail", "contato@oficina.example");
        digita("Telefone", "(92) 3333-4444");
        data("Data de vencimento", "15");
        salvar("Parceiro cadastrado(a) com sucesso.");
        // Pessoa Jurídica is stored as the code "PJ". Id 3 comes after the partner already on the
        // server and the one added above.
        assertEquals("PJ", str("empresas", 3, "par_pf_pj"));
        toca("Oficina Boa");
        digita("Cidade", "Manaus");
        salvar("Parceiro atualizado(a) com sucesso.");
        ve("12345678000199 · Manaus");
        toca("Loja Exemplo Ltda");
        digita("Cidade", "Itacoatiara");
        data("Data de vencimento", "15");
        salvar("Parceiro atualizado(a) com sucesso.");
        ve("11222333000181 · Itacoatiara");
        excluir("empresas", 3, "Oficina Boa");
    }

    @Test
    public void ct46_ct47_ct48_ct49_perfis() {
        // The user starts with no profile. Picking its username in the new-profile form attaches
        // the profile to that user row, id 3, which then receives partner_id and the profile
        // fields.
        add("usuarios", "nome", "Bruno Lima", "username", "39053344705");
        admin("Perfis");
        ve("52998224725 · Loja Exemplo Ltda");
        toca("Novo");
        escolhe("Usuário", "39053344705");
        escolhe("Parceiro", "Loja Exemplo Ltda");
        digita("Telefone", "(92) 97777-1111");
        digita("CPF", "390.533.447-05");
        salvar("Perfil cadastrado(a) com sucesso.");
        JsonObject u = server.col("usuarios").get(3);
        assertEquals(1, u.get("partner_id").getAsInt());
        assertEquals("(92) 97777-1111", StandIn.str(u, "pro_phone"));
        buscar("Bruno");
        naoVe("Ana Souza");
        toca("Bruno Lima");
        // User and partner cannot be changed on an existing profile.
        assertFalse(tem("Usuário"));
        assertFalse(tem("Parceiro"));
        digita("Cargo", "Vendedor");
        salvar("Perfil atualizado(a) com sucesso.");
        assertEquals("Vendedor", str("usuarios", 3, "pro_position"));
        // Deleting a profile keeps the user row and only clears partner_id to an empty string.
        apagar("Bruno Lima");
        assertEquals("", str("usuarios", 3, "partner_id"));
    }

    @Test
    public void ct50_ct51_ct52_ct53_pessoasAdmin() {
        add("pessoas", "pc_name", "Cliente Um", "classification_fk", "1", "pc_email", "um@ex.com", "partner_fk", "1");
        admin("Pessoas/Empresas");
        ve("Clientes · um@ex.com");
        toca("Novo");
        digita("Nome", "Fornecedor Dois");
        escolhe("Parceiro", "Loja Exemplo Ltda");
        escolhe("Classificação", "Fornecedores");
        salvar("Pessoa/Empresa cadastrado(a) com sucesso.");
        assertEquals("1", str("pessoas", 2, "partner_fk"));
        // Fornecedores is stored as classification_fk 2 and Clientes as 1, as the asserts before
        // and after the edit show.
        assertEquals("2", str("pessoas", 2, "classification_fk"));
        buscar("Dois");
        naoVe("Cliente Um");
        toca("Fornecedor Dois");
        ve("Loja Exemplo Ltda");
        escolhe("Classificação", "Clientes");
        salvar("Pessoa/Empresa atualizado(a) com sucesso.");
        assertEquals("1", str("pessoas", 2, "classification_fk"));
        excluir("pessoas", 2, "Fornecedor Dois");
    }

    @Test
    public void ct54_ct55_ct56_ct57_projetosDoCliente() {
        add("projetos", "pro_name", "Galpão", "pro_created_at", "2025-05-05T08:00:00", "partner_fk", "1");
        add("projetos", "pro_name", "Loja Nova", "partner_fk", "1");
        entrar("admin", "admin123");
        // Opens the list directly from a key carrying partner id 1, instead of going through a
        // menu.
        abrir(CrudListFragment.of("cliente_projetos:1"));
        ve("Projetos do cliente");
        ve("Criado em 05/05/2025");
        nome("projetos", "pro_name", "Projeto", "Galpão", "Loja Nova", true);
    }

    @Test
    public void crudForm_requiredThenErrorThenSave() {
        entrar();
        menu("Categorias");
        toca("Novo");
        // Saving the empty form shows the required-field message instead of sending the row.
        toca("Salvar");
        ve("Campo obrigatório");
        digita("Nome", "Bebidas");
        // Makes the next save to this path fail with HTTP 400 and the given message. The third
        // save below succeeds, so the failure covers a single request.
        server.falha("estoque/categorias/", 400, "invalid", "Categoria já existe.");
        toca("Salvar");
        ve("Categoria já existe.");
        // The failed request stored nothing, so the later successful save still gets id 1.
        assertTrue(server.col("estoque/categorias").rows.isEmpty());
        toca("Salvar");
        ve("Categoria cadastrado(a) com sucesso.");
        assertEquals("Bebidas", str("estoque/categorias", 1, "stc_cat_name"));
    }
}
