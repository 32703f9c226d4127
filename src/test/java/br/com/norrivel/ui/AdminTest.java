/*
 * UI tests of the staff back office. They use TesteApp's helpers to tap, type and look for text on
 * screen, while the test server holds the data. Each test seeds collections with add before
 * logging in, so the screens read the data on their first load. It then checks both the visible
 * text and what the server stored. The helpers build on one another: staff logs in as admin and
 * opens Administração, and cliente goes on to the seeded client. donoLanca records two entries as
 * the regular owner and logs out, so a staff test can then look at them.
 */
package br.com.norrivel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import br.com.norrivel.TesteApp;
import br.com.norrivel.ui.admin.AdminLancamentosFragment;
import br.com.norrivel.ui.admin.TarefasFragment;
import br.com.norrivel.ui.crud.CrudListFragment;
import br.com.norrivel.ui.dashboard.DashboardFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.time.LocalDate;

public class AdminTest extends TesteApp {

    /**
     * Parses lenient Gson JSON (single quotes, bare keys) and adds it to the named server
     * collection.
     */
    private JsonObject add(String col, String json) {
        return server.col(col).add(JsonParser.parseString(json).getAsJsonObject());
    }

    private void staff() {
        entrar("admin", "admin123");
        menu("Administração");
    }

    /** The owner records a receita and a paid despesa of today in Despesas e Receitas, then signs out. */
    private void donoLanca() {
        entrar();
        toca("Financeiro");
        toca("Novo");
        escolhe("Categoria", "Vendas");
        digita("Descrição", "Venda balcão");
        digita("Valor", "300");
        toca("Cadastrar");
        // The tab label counts despesas, and it is zero before this one is added.
        toca("Despesas (0)");
        toca("Novo");
        escolhe("Categoria", "Aluguel");
        digita("Descrição", "Aluguel");
        digita("Valor", "120");
        // Marks the despesa as paid, which the lançamentos test later sees as Pago.
        toca("Pago");
        toca("Cadastrar");
        ve("Aluguel");
        // Sair asks for confirmation, hence the second tap.
        menu("Sair");
        toca("Sair");
        seguir();
    }

    private void cliente() {
        staff();
        toca("Clientes");
        toca("Loja Exemplo Ltda");
    }

    @Test
    public void ad01_menuDoBackoffice() {
        staff();
        for (String t : new String[]{"Clientes", "Planos de Licença", "Cupons de Desconto", "Mercado Pago", "Parceiros",
                "Perfis", "Tipos de Plano de Contas", "Classificações", "Pessoas/Empresas", "Métodos de Pagamento"}) ve(t);
        toca("Cupons de Desconto");
        // configKey shows that the generic list is running with the coupons configuration.
        assertEquals("cupons", ((CrudListFragment) atual()).configKey());
    }

    @Test
    public void ad02_ad03_listarBuscarFiltrarClientes() {
        add("empresas", "{par_name:'Oficina Velha ME',par_pf_pj:'PJ',par_cpf_cnpj:'22333444000155',par_deleted:'1'}");
        // Adds 23 clients, enough that the list needs a second page.
        for (int i = 10; i < 33; i++) add("empresas", "{par_name:'Cliente " + i + "',par_pf_pj:'PF'}");
        staff();
        toca("Clientes");
        ve("Loja Exemplo Ltda");
        ve("11222333000181 · 1 usuário(s)");
        ve("Sem licença ativa");
        toca("Desativados");
        ve("Oficina Velha ME");
        ve("Desativado");
        naoVe("Loja Exemplo Ltda");
        toca("Ativos");
        ve("Loja Exemplo Ltda");
        naoVe("Oficina Velha ME");
        toca("Todos");
        digita("Buscar", "oficina");
        // passar moves the clock past the search delay so the filtered request is sent.
        passar(400);
        ve("Oficina Velha ME");
        naoVe("Loja Exemplo Ltda");
        digita("Buscar", "");
        passar(400);
        RecyclerView lista = achar(tela.getWindow().getDecorView(), RecyclerView.class);
        assertEquals(21, lista.getAdapter().getItemCount());
        lista.scrollBy(0, 100000);
        esperar();
        assertEquals(26, lista.getAdapter().getItemCount());
    }

    @Test
    public void ad04_ad05_verEditarCliente() {
        add("projetos", "{pro_name:'Filial Centro',partner_fk:1}");
        // partner_fk 9 belongs to another client, so this project must not be listed.
        add("projetos", "{pro_name:'De outro cliente',partner_fk:9}");
        server.col("empresas").get(1).addProperty("par_expiration_date", "2030-12-31T18:00:00");
        cliente();
        ve("11222333000181 · Pessoa Jurídica");
        ve("Sem licença ativa");
        ve("Ana Souza");
        ve("52998224725 · ana@loja.example");
        for (String t : new String[]{"Financeiro", "Lançamentos", "Projetos", "Pedidos de licença"}) ve(t);
        digita("Nome", "Loja Exemplo S.A.");
        escolhe("Plano", "Ouro");
        escolhe("Periodicidade", "Anual");
        digita("Número de licenças", "5");
        toca("Salvar alterações");
        ve("Dados do cliente atualizados com sucesso.");
        ve("Loja Exemplo S.A.");
        JsonObject p = server.col("empresas").get(1);
        assertEquals("Ouro", p.get("par_plano").getAsString());
        assertEquals("ANUAL", p.get("par_billing_period").getAsString());
        assertEquals("5", p.get("par_num_licenses").getAsString());
        // Saving sends the expiration back without its seconds.
        assertEquals("2030-12-31T18:00", p.get("par_expiration_date").getAsString());

        toca("Projetos");
        ve("Filial Centro");
        naoVe("De outro cliente");
    }

    @Test
    public void ad06_ad07_alternarClienteEUsuario() {
        cliente();
        toca("Desativar cliente");
        toca("Confirmar");
        ve("Cliente desativado.");
        ve("Desativado");
        ve("Reativar cliente");
        // Deactivation is stored as par_deleted "1"; the record is not removed.
        assertEquals("1", server.col("empresas").get(1).get("par_deleted").getAsString());

        // Tapping the user row asks whether to toggle that user, and confirming stores ativo
        // false.
        toca("Ana Souza");
        toca("Confirmar");
        ve("Usuário desativado.");
        ve("Inativo");
        assertFalse(server.col("usuarios").get(1).get("ativo").getAsBoolean());
    }

    @Test
    public void ad08_pedidosDeLicenca() {
        add("pedidos_licenca", "{partner_id:1,license_name:'Ouro',ord_billing_period_label:'Mensal',ord_amount:'199.90',"
                + "ord_payment_method_label:'Pix',ord_status_label:'Recusado',ord_created_at:'2025-05-01T12:00:00'}");
        cliente();
        toca("Pedidos de licença");
        ve("Ouro · Mensal");
        ve("R$ 199,90 · Pix · Recusado");
    }

    @Test
    public void ad09_financeiroDoCliente() {
        // A receita of partner 2, due today, that must not show up in this client's dashboard.
        add("lancamentos", "{partner_id:2,rp_rec_pay:'RECEITA',rp_description:'Alheia',rp_amount:'999.00',rp_expiration_date:'" + LocalDate.now() + "'}");
        donoLanca();
        cliente();
        toca("Financeiro");
        assertTrue(atual() instanceof DashboardFragment);
        ve("Financeiro · Loja Exemplo Ltda");
        ve("R$ 300,00");
        ve("R$ 120,00");
        ve("Venda balcão");
        ve("Aluguel");
        naoVe("Alheia");
        // The shortcut to the owner's own screen is hidden in the staff view.
        naoVe("Abrir Despesas e Receitas");
    }

    @Test
    public void ad10_ad11_ad12_ad13_lancamentosDoCliente() {
        // An unpaid despesa due in the past, which is shown as Vencido.
        add("lancamentos", "{partner_id:1,rp_rec_pay:'DESPESA',rp_description:'Energia',rp_amount:'80.00',rp_expiration_date:'2020-04-05',rp_paid_off:'NÃO'}");
        donoLanca();
        cliente();
        toca("Lançamentos");
        assertTrue(atual() instanceof AdminLancamentosFragment);
        ve("Lançamentos · Loja Exemplo Ltda");
        ve("Venda balcão");
        toca("Receitas");
        ve("Venda balcão");
        naoVe("Energia");
        toca("Despesas");
        ve("Aluguel");
        ve("Pago");
        ve("Energia");
        ve("Vencido");
        naoVe("Venda balcão");
        digita("Buscar", "energia");
        passar(400);
        ve("Energia");
        naoVe("Aluguel");
    }

    @Test
    public void ad14_ad15_mercadoPago() {
        staff();
        toca("Mercado Pago");
        ve("Ainda não configurado: pagamentos indisponíveis.");
        digita("Novo Access Token", "APP_USR-1234567890abcd");
        digita("Public Key", "APP_USR-pub");
        toca("Salvar");
        ve("Configuração do Mercado Pago atualizada com sucesso.");
        // The stored token is shown masked, keeping only its prefix and its last four characters.
        ve("Configurado · token APP_USR-…abcd");
        // The second save leaves the token field empty. The asserts show the stored token is kept
        // and only the public key changes.
        digita("Public Key", "APP_USR-pub2");
        toca("Salvar");
        JsonObject m = server.col("mercadopago").all().get(0);
        assertEquals("APP_USR-1234567890abcd", m.get("mpc_access_token").getAsString());
        assertEquals("APP_USR-pub2", m.get("mpc_public_key").getAsString());
    }

    @Test
    public void ad16_ad19_tarefasEHistorico() {
        staff();
        abrir(new TarefasFragment());
        ve("Atenção: nenhum executor de tarefas ativo nos últimos 3 minutos (serviço \"tasks\").");
        ve("Lembrete de vencimentos");
        ve("08:00 · Seg, Ter, Qua, Qui, Sex");
        ve("Última: 02/06/2025 08:00 · OK · 12 avisos");
        ve("Desligada");
        toca("Histórico");
        ve("30/05/2025 08:00 · ERRO");
        ve("Servidor de e-mail indisponível");
    }

    @Test
    public void ad17_ad18_configurarEExecutar() {
        staff();
        abrir(new TarefasFragment());
        toca("Configurar");
        // Configurar opens a time picker, which is answered through Robolectric's latest dialog. A
        // weekday dialog titled with the chosen time follows.
        android.app.TimePickerDialog relogio = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        relogio.updateTime(9, 30);
        relogio.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        esperar();
        ve("Dias da semana (09:30)");
        toca("Seg");
        toca("Qua");
        toca("OK");
        toca("Desligada");
        ve("Agendamento de \"Lembrete de vencimentos\" salvo.");
        ve("09:30 · Ter, Qui, Sex");
        JsonObject t = server.col("tarefas").get(1);
        // Days are stored as digits counting from Seg as 0. With Seg and Qua unticked, Ter, Qui
        // and Sex give 1, 3 and 4.
        assertEquals("134", t.get("dias").getAsString());
        // The schedule is saved while the task stays inactive.
        assertFalse(t.get("ativa").getAsBoolean());

        toca("Executar agora");
        toca("Executar");
        ve("\"Lembrete de vencimentos\" foi executada.");
        // The newest history entry comes first.
        assertEquals("Executada a pedido", t.getAsJsonArray("historico").get(0).getAsJsonObject().get("resumo").getAsString());
    }
}
