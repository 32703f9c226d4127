/*
 * Exercises the app shell end to end under Robolectric. It covers start-up with or without a
 * stored session, login and the three signup paths, the bottom bar, the drawer and the toolbar,
 * the back-press order, and logout. It also covers how the shell reacts to server answers:
 * license_required, a lost token, a change posted from another device and a server error. Each
 * test starts from the state TesteApp prepares and talks to its `server`, whose collections and
 * token map the assertions read back. barra and gaveta search the current decor view on every
 * call, so they keep working after `tela` changes.
 */
package br.com.norrivel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.norrivel.TesteApp;
import br.com.norrivel.core.Session;
import br.com.norrivel.ui.admin.AdminHomeFragment;
import br.com.norrivel.ui.conta.LicencasFragment;
import br.com.norrivel.ui.dashboard.DashboardFragment;
import br.com.norrivel.ui.estoque.ProdutosFragment;
import br.com.norrivel.ui.financeiro.ContasBancariasFragment;
import br.com.norrivel.ui.financeiro.ControleFragment;
import br.com.norrivel.ui.financeiro.PlanoContasFragment;
import br.com.norrivel.ui.servicos.OrdensServicoFragment;
import br.com.norrivel.ui.servicos.ServicosFragment;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.JsonObject;

import org.junit.Test;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class ShellTest extends TesteApp {

    private MaterialToolbar barra() {
        return achar(tela.getWindow().getDecorView(), MaterialToolbar.class);
    }

    private DrawerLayout gaveta() {
        return achar(tela.getWindow().getDecorView(), DrawerLayout.class);
    }

    /** Runs the drawer's slide to its end (Robolectric does not draw, so nothing calls computeScroll). */
    private void deslizar() {
        // Forty 16 ms steps advance the clock by 640 ms, and computeScroll runs after each step so
        // the drawer's scroller moves along with the clock; sh12 also runs it after a back press
        // to let a closing slide finish.
        for (int i = 0; i < 40; i++) {
            passar(16);
            gaveta().computeScroll();
        }
    }

    /**
     * The press goes through the activity's OnBackPressedDispatcher, so whatever callbacks the
     * screens registered get it first, which sh07 and sh12 depend on; esperar then lets the
     * resulting work run.
     */
    private void voltar() {
        ((androidx.activity.ComponentActivity) tela).getOnBackPressedDispatcher().onBackPressed();
        esperar();
    }

    @Test
    public void sh01_storedSessionSkipsLogin() {
        // With a session stored before the app opens, the launcher must go straight to
        // MainActivity and never show the login form.
        entrar();
        abrirApp();
        assertTrue(tela instanceof MainActivity);
        naoVe("Entrar");
    }

    @Test
    public void sh02_sh08_loginLandsOnLicencasOrDashboard() {
        abrirApp();
        toca("Entrar");
        ve("Campo obrigatório");
        digita("Usuário (CPF)", DONO);
        digita("Senha", "errada");
        toca("Entrar");
        ve("Usuário ou senha inválidos.");
        // After a rejected password the button must be enabled again so the user can retry.
        assertTrue(texto("Entrar").isEnabled());
        digita("Senha", SENHA);
        toca("Entrar");
        seguir();
        // The owner login lands on LicencasFragment while the admin login below lands on
        // DashboardFragment, so the landing screen depends on the account.
        assertTrue(atual() instanceof LicencasFragment);
        ve("Escolha uma licença para começar");
        // Clearing the session here lets entrar log in as a different user within the same test.
        Session.logout();
        entrar("admin", "admin123");
        assertTrue(atual() instanceof DashboardFragment);
    }

    /**
     * Opens signup from the login screen and picks the account type; seguir follows the screen
     * change before the type is tapped.
     */
    private void cadastro(String tipo) {
        abrirApp();
        toca("Criar conta");
        seguir();
        toca(tipo);
    }

    private void senhas() {
        digita("Senha", "segredo1");
        digita("Confirmar senha", "segredo1");
    }

    @Test
    public void sh03_signupPessoaFisica() {
        cadastro("Pessoa Física");
        digita("Nome completo", "Bruno Lima");
        digita("CPF", "390.533.447-05");
        digita("E-mail", "bruno@x.example");
        digita("Telefone", "92 98888-0000");
        senhas();
        toca("Cadastrar");
        ve("Cadastro concluído");
        // The username shown is the CPF with its mask removed, so 390.533.447-05 becomes
        // 39053344705, and the login below uses that digit-only form.
        ve("Usuário: 39053344705");
        toca("Ir para o login");
        // Ir para o login must close the signup activity.
        assertTrue(tela.isFinishing());
        entrar("39053344705", "segredo1");
        assertTrue(tela instanceof MainActivity);
        ve("Bruno Lima");
    }

    @Test
    public void sh04_sh05_newCompanyWithAdmin() {
        cadastro("Empresa");
        digita("CNPJ", "12.345.678/0001-95");
        toca("Continuar");
        // An unknown CNPJ is echoed in digits only and leads to the new-company form.
        ve("CNPJ 12345678000195 ainda não cadastrado.");
        digita("Razão social", "Oficina Rio Negro Ltda");
        digita("E-mail da empresa", "contato@rio.example");
        digita("Telefone", "92 3333-0000");
        digita("Seu nome", "Carla Dias");
        digita("Seu CPF", "11144477735");
        senhas();
        toca("Cadastrar empresa");
        ve("Cadastro concluído");
        // The new company is the record with id 2 in empresas, and its CNPJ is stored unmasked.
        JsonObject empresa = server.col("empresas").get(2);
        assertEquals("12345678000195", empresa.get("par_cpf_cnpj").getAsString());
        entrar("11144477735", "segredo1");
        ve("Oficina Rio Negro Ltda");
        // The owner of a newly created company must get permissions from unrelated areas; two keys
        // are sampled.
        assertTrue(Session.pode("vendas.criar") && Session.pode("agenda.cancelar"));
        abrir(new ServicosFragment());
        ve("Novo serviço");
        abrir(new OrdensServicoFragment());
        toca("OS nº 1 · Carlos Lima");
        ve("Iniciar execução");
    }

    @Test
    public void sh04_sh06_joinExistingCompany() {
        cadastro("Empresa");
        digita("CNPJ", "11.222.333/0001-81");
        toca("Continuar");
        // A CNPJ that already exists switches the form to the join path, which asks only for the
        // person's own data.
        ve("Você será vinculado à empresa Loja Exemplo Ltda.");
        digita("Seu nome", "Davi Reis");
        digita("E-mail", "davi@loja.example");
        digita("Seu CPF", "11144477735");
        senhas();
        toca("Cadastrar usuário");
        ve("Cadastro concluído");
        // The new user, id 3, must be linked to partner 1, the company the CNPJ matched.
        assertEquals(1, server.col("usuarios").get(3).get("partner_id").getAsInt());
    }

    @Test
    public void sh07_backThroughSignupSteps() {
        cadastro("Empresa");
        digita("CNPJ", "12.345.678/0001-95");
        toca("Continuar");
        ve("Nova empresa");
        // Each back press undoes one signup step: company form, then CNPJ step, then type choice,
        // and only the press after that finishes the activity.
        voltar();
        ve("Informe o CNPJ.");
        voltar();
        ve("Como você vai usar o NOVA ERP?");
        assertFalse(tela.isFinishing());
        voltar();
        assertTrue(tela.isFinishing());
    }

    @Test
    public void sh09_bottomBarAndMenu() {
        entrar();
        toca("Financeiro");
        assertTrue(atual() instanceof ControleFragment);
        // Once Financeiro is shown, the bottom bar must report item id 2 as selected.
        assertEquals(2, achar(tela.getWindow().getDecorView(),
                com.google.android.material.bottomnavigation.BottomNavigationView.class).getSelectedItemId());
        toca("Estoque");
        assertTrue(atual() instanceof ProdutosFragment);
        // The products screen must put its actions into the shared toolbar menu.
        assertTrue(barra().getMenu().size() > 0);
        toca("Menu");
        // The drawer only counts as open after deslizar has run its slide to the end.
        deslizar();
        assertTrue(gaveta().isDrawerOpen(android.view.Gravity.START));
    }

    @Test
    public void sh10_drawerScreensAndHeader() {
        entrar();
        menu("Plano de Contas");
        assertTrue(atual() instanceof PlanoContasFragment);
        assertTrue(((MainActivity) tela).findViewById(android.R.id.content) != null);
        Menu m = achar(tela.getWindow().getDecorView(), com.google.android.material.navigation.NavigationView.class).getMenu();
        // The drawer item with id 3 must be checked for Plano de Contas, and id 13 must not be in
        // this user's menu.
        assertTrue(m.findItem(3).isChecked());
        assertNull(m.findItem(13));
        toca("Menu");
        deslizar();
        ve("Ana Souza");
        ve("Loja Exemplo Ltda");
        // The drawer header shows the user, the company and a license warning.
        ve("Licença inativa — toque em Licenças");
        Session.logout();
        entrar("admin", "admin123");
        menu("Administração");
        assertTrue(atual() instanceof AdminHomeFragment);
    }

    @Test
    public void sh11_toolbarTitleActionsAndBack() {
        entrar();
        menu("Produtos");
        assertEquals("Produtos", barra().getTitle().toString());
        Menu m = barra().getMenu();
        // Produtos puts five items in the toolbar menu; the second asks to be an action button and
        // the third does not.
        assertEquals(5, m.size());
        assertTrue(((MenuItemImpl) m.getItem(1)).requestsActionButton());
        assertFalse(((MenuItemImpl) m.getItem(2)).requestsActionButton());
        assertEquals("Abrir menu", barra().getNavigationContentDescription().toString());
        acao("Categorias");
        // Opening a child screen changes the navigation icon's description from Abrir menu to
        // Voltar.
        assertEquals("Voltar", barra().getNavigationContentDescription().toString());
    }

    @Test
    public void sh12_backOrder() {
        entrar("admin", "admin123");
        menu("Contas Bancárias");
        toca("Menu");
        deslizar();
        // Back order for admin: an open drawer closes first, then a child screen pops, then a
        // drawer screen returns to the dashboard, and only back on the dashboard finishes the
        // activity.
        voltar();
        deslizar();
        assertFalse(gaveta().isDrawerOpen(android.view.Gravity.START));
        assertTrue(atual() instanceof ContasBancariasFragment);
        toca("Nova conta");
        // Opening and cancelling the new-account dialog must leave no extra step for back to undo.
        toca("Cancelar");
        menu("Produtos");
        acao("Categorias");
        voltar();
        assertTrue(atual() instanceof ProdutosFragment);
        voltar();
        assertTrue(atual() instanceof DashboardFragment);
        voltar();
        assertTrue(tela.isFinishing());
        Session.logout();
        entrar();
        menu("Contas Bancárias");
        // For the default user, back from a drawer screen finishes the activity directly instead
        // of passing through the dashboard.
        voltar();
        assertTrue(tela.isFinishing());
    }

    @Test
    public void sh13_logout() {
        // A second token for user 1 exists before login; logout must remove only this session's
        // token and leave that one in server.tokens.
        String outro = server.token(1);
        entrar();
        menu("Sair");
        toca("Sair");
        // The local session is cleared at once, before esperar lets the logout request reach the
        // server.
        assertFalse(Session.loggedIn());
        esperar();
        assertEquals(1, server.tokens.size());
        assertTrue(server.tokens.containsKey(outro));
        seguir();
        assertTrue(tela instanceof LoginActivity);
    }

    @Test
    public void sh14_bannerOpensLicencas() {
        entrar();
        menu("Dashboard");
        toca("Sua licença não está ativa. Toque aqui para escolher um plano.");
        assertTrue(atual() instanceof LicencasFragment);
        // The inactive-license banner opens LicencasFragment, and the banner is not shown there.
        naoVe("Sua licença não está ativa. Toque aqui para escolher um plano.");
    }

    @Test
    public void sh16_licenseRequiredGoesToLicencas() {
        entrar("admin", "admin123");
        // Calls under contas-bancarias/ answer 403 license_required, so the shell must show the
        // server's message and switch to LicencasFragment.
        server.falha("contas-bancarias/", 403, "license_required", "Sua licença expirou.");
        menu("Contas Bancárias");
        ve("Sua licença expirou.");
        assertTrue(atual() instanceof LicencasFragment);
    }

    @Test
    public void sh17_sessionExpiredReturnsToLogin() {
        entrar();
        // With the token map emptied, the next request is refused, and the shell must drop the
        // session and reopen LoginActivity with the expired-session message.
        server.tokens.clear();
        menu("Contas Bancárias");
        assertFalse(Session.loggedIn());
        seguir();
        assertTrue(tela instanceof LoginActivity);
        ve("Sessão expirada. Faça login novamente.");
    }

    @Test
    public void sh18_changeOnAnotherDeviceReloads() throws Exception {
        entrar();
        menu("Contas Bancárias");
        String token = server.token(1);
        // Same user's token but a different X-Device-Id, so the new bank account arrives as a
        // change from another device.
        new OkHttpClient().newCall(new Request.Builder().url(server.url() + "/api/v1/contas-bancarias/")
                .header("Authorization", "Token " + token).header("X-Device-Id", "outro")
                .post(RequestBody.create("{\"ba_name\":\"Banco Norte\"}", MediaType.get("application/json")))
                .build()).execute().close();
        naoVe("Banco Norte");
        passar(10_000);
        // The change is not on screen at once; the list shows it only after 10 s of clock have
        // passed.
        ve("Banco Norte");
    }

    @Test
    public void sh21_sh22_failureMessageAndRetry() {
        entrar();
        server.falha("plano-contas/", 500, "erro", "");
        menu("Plano de Contas");
        // A 500 with an empty message maps to the generic server error text; after Tentar de novo
        // the error view must be gone.
        ve("Erro no servidor. Tente novamente em instantes.");
        toca("Tentar de novo");
        naoVe("Tentar de novo");
    }

    @Test
    public void sh23_pullToRefresh() throws Exception {
        entrar();
        menu("Contas Bancárias");
        JsonObject c = new JsonObject();
        c.addProperty("ba_name", "Caixa da loja");
        // The row is written straight into the server collection, so the list cannot show it until
        // it reloads.
        server.col("contas-bancarias").add(c);
        naoVe("Caixa da loja");
        SwipeRefreshLayout s = achar(atual().getView(), SwipeRefreshLayout.class);
        ((SwipeRefreshLayout.OnRefreshListener) campo(s, SwipeRefreshLayout.class, "mListener")).onRefresh();
        esperar();
        ve("Caixa da loja");
        // Four parents up from the name text is the card, whose bottom margin must be positive.
        android.view.View card = (android.view.View) texto("Caixa da loja").getParent().getParent().getParent().getParent();
        assertTrue(((android.view.ViewGroup.MarginLayoutParams) card.getLayoutParams()).bottomMargin > 0);
        assertFalse(s.isRefreshing());
        assertTrue(atual() instanceof ContasBancariasFragment);
        // The refresh must end with the spinner stopped, on the same screen, and with no activity
        // started.
        assertTrue(shadowOf(tela).getNextStartedActivity() == null);
    }
}
