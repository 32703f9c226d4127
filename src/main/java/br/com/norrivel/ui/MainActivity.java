/*
 * Runs the logged-in shell: a toolbar, a licence banner, a fragment container, a bottom bar with
 * four shortcuts plus "Menu", and a side drawer with every destination. Both menus share the M_*
 * item ids: navigate() turns an id into a new root fragment, and selectionFor() maps the shown
 * fragment back to an id for highlighting. Screens call onFragmentShown() to set the title,
 * toolbar actions and selection; setRoot() empties the back stack while push() stacks on top of
 * it. As a SyncManager listener, it re-fetches auth/me/ on remote changes, rebuilding the drawer
 * and banner. Session's licence and staff flags pick the start screen, banner visibility and what
 * Back does.
 */
package br.com.norrivel.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.core.Session;
import br.com.norrivel.core.SyncManager;
import br.com.norrivel.ui.admin.AdminHomeFragment;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.IconDrawable;
import br.com.norrivel.ui.base.UI;
import br.com.norrivel.ui.conta.LicencasFragment;
import br.com.norrivel.ui.conta.Logo;
import br.com.norrivel.ui.conta.PerfilFragment;
import br.com.norrivel.ui.contatos.ContatosFragment;
import br.com.norrivel.ui.crm.LeadFragment;
import br.com.norrivel.ui.crud.Configs;
import br.com.norrivel.ui.crud.CrudListFragment;
import br.com.norrivel.ui.dashboard.DashboardFragment;
import br.com.norrivel.ui.estoque.EstoqueDashboardFragment;
import br.com.norrivel.ui.estoque.ImportacaoFragment;
import br.com.norrivel.ui.estoque.ProdutosFragment;
import br.com.norrivel.ui.financeiro.AgendaFragment;
import br.com.norrivel.ui.financeiro.ContasBancariasFragment;
import br.com.norrivel.ui.financeiro.ControleFragment;
import br.com.norrivel.ui.financeiro.PlanoContasFragment;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import java.util.Set;

/**
 * Casca autenticada: barra superior, navegação inferior com os 4 destaques
 * e menu lateral com tudo.
 */
public class MainActivity extends AppCompatActivity implements SyncManager.Listener {

    /**
     * The same id names the same destination in both menus, so one value from selectionFor can
     * check an item in each. Ids must stay positive, because 0 means "nothing to highlight".
     */
    private static final int M_DASH = 1, M_CONTROLE = 2, M_PLANO = 3, M_CONTAS = 4,
            M_EST_DASH = 5, M_PRODUTOS = 6, M_CATEGORIAS = 7, M_IMPORTAR = 8,
            M_CONTATOS = 9, M_PROJETOS = 10, M_PERFIL = 11, M_LICENCAS = 12,
            M_ADMIN = 13, M_SAIR = 14;
    /**
     * Only opens the drawer and never reaches navigate(); 99 stays clear of the M_* ids and of the
     * 1000+ toolbar action ids.
     */
    private static final int B_MENU = 99;

    private DrawerLayout drawer;
    private MaterialToolbar toolbar;
    private NavigationView nav;
    private BottomNavigationView bottom;
    private TextView banner;
    /**
     * Set only while onFragmentShown checks a bottom item itself; the listener then returns true
     * without navigating.
     */
    private boolean ignoreBottom;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session the shell sends the user to login and builds nothing.
        if (!Session.loggedIn()) {
            startActivity(new Intent(this, LoginActivity.class)); finish(); return;
        }
        buildLayout();
        // Routes every Back press through back(), so the drawer, the back stack and the dashboard
        // fallback are handled in one place.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { back(); }
        });
        // Only on a fresh start; on recreation the FragmentManager restores its fragments, so this
        // avoids a second root and a second notification screen.
        if (savedInstanceState == null) {
            // sem licença ativa (e sem ser staff) → cai direto nas licenças
            setRoot(Session.licencaAtiva() || Session.isStaff() ? new DashboardFragment() : new LicencasFragment());
            // A tapped notification names the screen to open over the root.
            String lead = getIntent().getStringExtra("lead_id");
            // "lead_id" wins over "abrir"; pushing keeps the root below, so Back returns to it.
            if (lead != null) push(LeadFragment.of(lead));
            else if ("agenda".equals(getIntent().getStringExtra("abrir"))) push(new AgendaFragment());
        }
        // Runs on every creation, including recreation, to reload profile, partner and licence.
        refreshMe();
    }

    /**
     * Registering here and unregistering in onStop limits remote-change callbacks to while the
     * shell is visible.
     */
    @Override protected void onStart() { super.onStart(); SyncManager.activityStarted(); SyncManager.register(this); }
    @Override protected void onStop() { super.onStop(); SyncManager.unregister(this); SyncManager.activityStopped(); }
    /**
     * Asks for an immediate poll each time the shell comes back to the foreground.
     */
    @Override protected void onResume() { super.onResume(); SyncManager.pollNow(); }

    /**
     * A remote change to any of these four entities calls onRemoteChange.
     */
    @Override public Set<String> syncEntities() {
        return SyncManager.set("partner", "profile", "subscription", "license_order");
    }
    /**
     * Which entities changed is ignored; any of them triggers the same full reload.
     */
    @Override public void onRemoteChange(Set<String> entities) { refreshMe(); } // licença/perfil/parceiro mudaram

    private void buildLayout() {
        drawer = new DrawerLayout(this);
        LinearLayout main = UI.vbox(this);
        main.setBackgroundColor(UI.color(this, R.color.background));

        toolbar = new MaterialToolbar(this);
        toolbar.setBackgroundColor(UI.color(this, R.color.surface));
        toolbar.setTitleTextColor(UI.color(this, R.color.text_dark));
        toolbar.setElevation(UI.dp(this, 1));
        main.addView(toolbar, UI.match());

        banner = UI.text(this, "", UI.BODY);
        banner.setBackgroundColor(UI.color(this, R.color.warning_light));
        banner.setTextColor(UI.color(this, R.color.warning_dark));
        banner.setPadding(UI.dp(this, 16), UI.dp(this, 10), UI.dp(this, 16), UI.dp(this, 10));
        banner.setVisibility(View.GONE);
        banner.setOnClickListener(v -> setRoot(new LicencasFragment()));
        main.addView(banner, UI.match());

        CoordinatorLayout coord = new CoordinatorLayout(this); // snackbar
        coord.setId(R.id.snack_anchor);
        android.widget.FrameLayout container = new android.widget.FrameLayout(this);
        container.setId(R.id.fragment_container);
        coord.addView(container, new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Zero height with weight 1 gives the container all the space between the banner and the
        // bottom bar.
        main.addView(coord, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        bottom = new BottomNavigationView(this);
        bottom.setBackgroundColor(UI.color(this, R.color.surface));
        bottom.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);
        // The first matching state set wins, so the checked entry must come before the empty
        // default set.
        ColorStateList cs = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{UI.color(this, R.color.accent), UI.color(this, R.color.text_muted)});
        bottom.setItemIconTintList(cs);
        bottom.setItemTextColor(cs);
        android.view.Menu bm = bottom.getMenu();
        bm.add(0, M_DASH, 0, "Início").setIcon(icon(Icons.LAYOUT_DASHBOARD));
        bm.add(0, M_CONTROLE, 1, "Financeiro").setIcon(icon(Icons.CASH));
        bm.add(0, M_PRODUTOS, 2, "Estoque").setIcon(icon(Icons.PACKAGE));
        bm.add(0, M_CONTATOS, 3, "Contatos").setIcon(icon(Icons.ADDRESS_BOOK));
        bm.add(0, B_MENU, 4, "Menu").setIcon(icon(Icons.MENU_2));
        // For "Menu", returning false leaves the current item highlighted instead of selecting
        // "Menu".
        bottom.setOnItemSelectedListener(item -> {
            if (ignoreBottom) return true;
            if (item.getItemId() == B_MENU) { drawer.openDrawer(GravityCompat.START); return false; }
            navigate(item.getItemId());
            return true;
        });
        main.addView(bottom, UI.match());

        drawer.addView(main, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        nav = new NavigationView(this);
        nav.setBackgroundColor(UI.color(this, R.color.surface));
        final ColorStateList navText = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{UI.color(this, R.color.accent), UI.color(this, R.color.text_dark)});
        nav.setItemTextColor(navText);
        nav.setItemIconTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{UI.color(this, R.color.accent), UI.color(this, R.color.text_body)}));
        // Checked items get a rounded accent_light background; all others are transparent.
        android.graphics.drawable.StateListDrawable bg = new android.graphics.drawable.StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_checked}, UI.round(this, UI.color(this, R.color.accent_light), 8));
        bg.addState(new int[]{}, new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        nav.setItemBackground(bg);
        nav.setItemHorizontalPadding(UI.dp(this, 16));
        buildDrawerMenu();
        nav.setNavigationItemSelectedListener(item -> {
            drawer.closeDrawers();
            navigate(item.getItemId());
            return true;
        });
        DrawerLayout.LayoutParams np = new DrawerLayout.LayoutParams(UI.dp(this, 300), ViewGroup.LayoutParams.MATCH_PARENT);
        np.gravity = GravityCompat.START;
        drawer.addView(nav, np);

        UI.applySystemInsets(main);
        setContentView(drawer);

        // Mirrors the icon chosen in onFragmentShown: with a back stack it goes back, otherwise it
        // opens the drawer.
        toolbar.setNavigationOnClickListener(v -> {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) back();
            else drawer.openDrawer(GravityCompat.START);
        });
    }

    private IconDrawable icon(String glyph) {
        return new IconDrawable(this, glyph, 22, UI.color(this, R.color.text_body));
    }

    private void buildDrawerMenu() {
        android.view.Menu m = nav.getMenu();
        // Cleared because refreshMe calls this again; the staff-only item is re-evaluated each
        // time. Each submenu uses its own group id, from 1 to 5.
        m.clear();
        m.addSubMenu("Principal").add(1, M_DASH, 0, "Dashboard").setIcon(icon(Icons.LAYOUT_DASHBOARD)).setCheckable(true);

        SubMenu fin = m.addSubMenu("Financeiro");
        fin.add(2, M_CONTROLE, 0, "Despesas e Receitas").setIcon(icon(Icons.CASH)).setCheckable(true);
        fin.add(2, M_PLANO, 1, "Plano de Contas").setIcon(icon(Icons.LIST)).setCheckable(true);
        fin.add(2, M_CONTAS, 2, "Contas Bancárias").setIcon(icon(Icons.BUILDING_BANK)).setCheckable(true);

        SubMenu est = m.addSubMenu("Estoque");
        est.add(3, M_EST_DASH, 0, "Dashboard do Estoque").setIcon(icon(Icons.CHART_BAR)).setCheckable(true);
        est.add(3, M_PRODUTOS, 1, "Produtos").setIcon(icon(Icons.PACKAGE)).setCheckable(true);
        est.add(3, M_CATEGORIAS, 2, "Categorias").setIcon(icon(Icons.CATEGORY)).setCheckable(true);
        est.add(3, M_IMPORTAR, 3, "Importar Planilha").setIcon(icon(Icons.FILE_SPREADSHEET)).setCheckable(true);

        SubMenu cad = m.addSubMenu("Cadastros");
        cad.add(4, M_CONTATOS, 0, "Contatos").setIcon(icon(Icons.ADDRESS_BOOK)).setCheckable(true);
        cad.add(4, M_PROJETOS, 1, "Minha Empresa · Projetos").setIcon(icon(Icons.BUILDING_STORE)).setCheckable(true);

        SubMenu conta = m.addSubMenu("Conta");
        conta.add(5, M_PERFIL, 0, "Meu Perfil").setIcon(icon(Icons.USER_CIRCLE)).setCheckable(true);
        conta.add(5, M_LICENCAS, 1, "Licenças").setIcon(icon(Icons.LICENSE)).setCheckable(true);
        if (Session.isStaff()) {
            conta.add(5, M_ADMIN, 2, "Administração").setIcon(icon(Icons.SETTINGS)).setCheckable(true);
        }
        // Not checkable, so "Sair" never stays highlighted after the confirmation.
        conta.add(5, M_SAIR, 3, "Sair").setIcon(icon(Icons.LOGOUT));

        buildDrawerHeader();
    }

    private void buildDrawerHeader() {
        while (nav.getHeaderCount() > 0) nav.removeHeaderView(nav.getHeaderView(0));
        LinearLayout h = UI.vbox(this);
        h.setPadding(UI.dp(this, 20), UI.dp(this, 28), UI.dp(this, 20), UI.dp(this, 16));
        ImageView logo = new ImageView(this);
        Logo.mostrar(this, logo);
        logo.setAdjustViewBounds(true);
        h.addView(logo, new LinearLayout.LayoutParams(UI.dp(this, 110), ViewGroup.LayoutParams.WRAP_CONTENT));
        h.addView(UI.space(this, 14));
        JsonObject user = Session.user();
        JsonObject partner = Session.partner();
        h.addView(UI.text(this, Json.str(user, "nome", "Usuário"), UI.H3));
        // An empty partner object hides both the partner name and the licence badge.
        if (partner.size() > 0) h.addView(UI.text(this, Json.str(partner, "par_name"), UI.SMALL));
        h.addView(UI.space(this, 8));
        if (partner.size() > 0) {
            boolean ativa = Session.licencaAtiva();
            String venc = Fmt.date(Json.str(partner, "par_expiration_date"));
            String plano = Json.str(partner, "par_plano");
            // With an empty plan the text is "Licença até " plus the formatted expiry date;
            // otherwise the plan name and a space come before "até".
            View b = ativa
                    ? UI.badge(this, "Licença " + (plano.isEmpty() ? "" : plano + " ") + "até " + venc,
                    R.color.success_dark, R.color.success_light)
                    : UI.badge(this, "Licença inativa — toque em Licenças", R.color.danger_dark, R.color.danger_light);
            h.addView(b, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        nav.addHeaderView(h);
    }

    /** Atualiza o /auth/me/ (perfil, parceiro, licença). Dispara ao abrir o app
     *  e a cada update remoto das entidades sync'adas. */
    public void refreshMe() { refreshMe(() -> {}); }

    /** Idem, e depois roda {@code depois} (também quando o pedido falha). */
    public void refreshMe(Runnable depois) {
        // Runs silently; the err callback still runs depois, so callers continue on failure. antes
        // is read before setMe so the inactive-to-active change can be detected.
        Api.get("auth/me/").silent().err(e -> depois.run()).go(this, data -> {
            boolean antes = Session.licencaAtiva();
            Session.setMe(data);
            // Rebuilding the menu drops its checked state, so the current screen's item is checked
            // again. With no fragment, current() is null, selectionFor returns 0 and nothing is
            // checked.
            buildDrawerMenu();
            // The rebuilt drawer highlights the shown screen again.
            int sel = selectionFor(current());
            MenuItem navItem = sel > 0 ? nav.getMenu().findItem(sel) : null;
            if (navItem != null) navItem.setChecked(true);
            updateBanner();
            // Fires only on a change from inactive to active; a user still on the licences screen
            // is moved to the dashboard.
            if (!antes && Session.licencaAtiva()) {
                Dialogs.toast(this, "Licença ativa! Bom trabalho com o NOVA ERP.");
                Fragment f = current();
                if (f instanceof LicencasFragment) setRoot(new DashboardFragment());
            }
            depois.run();
        });
    }

    private void updateBanner() {
        // Staff count as licensed. The banner stays hidden on the licences screen itself, because
        // it only links there.
        boolean licencaOk = Session.licencaAtiva() || Session.isStaff();
        banner.setText("Sua licença não está ativa. Toque aqui para escolher um plano.");
        banner.setVisibility(!licencaOk && !(current() instanceof LicencasFragment) ? View.VISIBLE : View.GONE);
    }

    /** Avisa que a licença é necessária e leva à tela de licenças. */
    public void licenseRequired(String msg) {
        Dialogs.toast(this, msg);
        // Avoids replacing the licences screen with a fresh copy, then reloads the licence state.
        if (!(current() instanceof LicencasFragment)) setRoot(new LicencasFragment());
        refreshMe();
    }

    // --- Navegação ------------------------------------------------------------

    private void navigate(int id) {
        // Every destination becomes a new root with a fresh instance; unknown ids return without
        // changing the screen.
        Fragment f;
        switch (id) {
            case M_DASH: f = new DashboardFragment(); break;
            case M_CONTROLE: f = new ControleFragment(); break;
            case M_PLANO: f = new PlanoContasFragment(); break;
            case M_CONTAS: f = new ContasBancariasFragment(); break;
            case M_EST_DASH: f = new EstoqueDashboardFragment(); break;
            case M_PRODUTOS: f = new ProdutosFragment(); break;
            case M_CATEGORIAS: f = CrudListFragment.of(Configs.CATEGORIAS_ESTOQUE); break;
            case M_IMPORTAR: f = new ImportacaoFragment(); break;
            case M_CONTATOS: f = new ContatosFragment(); break;
            case M_PROJETOS: f = CrudListFragment.of(Configs.PROJETOS); break;
            case M_PERFIL: f = new PerfilFragment(); break;
            case M_LICENCAS: f = new LicencasFragment(); break;
            case M_ADMIN: f = new AdminHomeFragment(); break;
            case M_SAIR: sair(); return;
            default: return;
        }
        setRoot(f);
    }

    private void sair() {
        Dialogs.confirm(this, "Sair", "Deseja sair do NOVA ERP neste aparelho?", "Sair", () -> {
            // The logout call is sent with no context and is not waited for; the local session is
            // cleared straight away.
            Api.post("auth/logout/").silent().go(null, d -> {});
            Session.logout();
            Intent i = new Intent(this, LoginActivity.class);
            // Clearing the task removes this shell, so Back from login cannot return to it.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        });
    }

    public void setRoot(Fragment f) {
        FragmentManager fm = getSupportFragmentManager();
        // A null name with INCLUSIVE pops every entry right away, so the new root has nothing
        // beneath it and the back-stack count is 0.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().replace(R.id.fragment_container, f).commit();
    }

    /**
     * Fades apply both when entering and when popping; addToBackStack lets back() return to the
     * screen beneath.
     */
    public void push(Fragment f) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                        android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.fragment_container, f).addToBackStack(null).commit();
    }

    /**
     * Order matters: an open drawer closes first, then the back stack pops. At the root, the app
     * finishes on the dashboard or when there is no licence and no staff role; otherwise it
     * returns to the dashboard.
     */
    public void back() {
        if (drawer.isDrawerOpen(GravityCompat.START)) { drawer.closeDrawers(); return; }
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) fm.popBackStack();
        else if (current() instanceof DashboardFragment || !(Session.licencaAtiva() || Session.isStaff())) finish();
        else setRoot(new DashboardFragment());
    }

    /**
     * Null before the first fragment is committed; the instanceof checks elsewhere are then false.
     */
    public Fragment current() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Chamado por cada tela ao aparecer: atualiza título, ações e seleção do menu. */
    public void onFragmentShown(BaseFragment f) {
        toolbar.setTitle(f.title());
        // The same back-stack test decides both the icon here and what a toolbar navigation tap
        // does.
        boolean temPilha = getSupportFragmentManager().getBackStackEntryCount() > 0;
        toolbar.setNavigationIcon(new IconDrawable(this, temPilha ? Icons.ARROW_BACK_UP : Icons.MENU_2, 22,
                UI.color(this, R.color.text_dark)));
        toolbar.setNavigationContentDescription(temPilha ? "Voltar" : getString(R.string.abrir_menu));

        android.view.Menu menu = toolbar.getMenu();
        menu.clear();
        int i = 0;
        for (BaseFragment.Action a : f.actions()) {
            // Ids start at 1000 to avoid the M_* ids. With three actions, 1000 and 1001 show if
            // there is room and 1002 goes to the overflow.
            MenuItem item = menu.add(0, 1000 + i, i, a.title);
            item.setIcon(new IconDrawable(this, a.glyph, 22, UI.color(this, R.color.text_dark)));
            item.setShowAsAction(i < 2
                    ? MenuItem.SHOW_AS_ACTION_IF_ROOM
                    : MenuItem.SHOW_AS_ACTION_NEVER);
            item.setOnMenuItemClickListener(mi -> { a.run.run(); return true; });
            i++;
        }

        int sel = selectionFor(f);
        ignoreBottom = true;
        // Only these four ids exist in the bottom menu; for other screens findItem would return
        // null, and the previous bottom selection stays.
        if (sel == M_DASH || sel == M_CONTROLE || sel == M_PRODUTOS || sel == M_CONTATOS) {
            bottom.getMenu().findItem(sel).setChecked(true);
        }
        ignoreBottom = false;
        MenuItem navItem = sel > 0 ? nav.getMenu().findItem(sel) : null;
        if (navItem != null) navItem.setChecked(true);
        updateBanner();
    }

    /**
     * Gives the menu id to highlight for a fragment, or 0 when none matches. CrudListFragment
     * screens are told apart by their config key, so a new config key needs a case here to be
     * highlighted.
     */
    private int selectionFor(Fragment f) {
        if (f instanceof DashboardFragment) return M_DASH;
        if (f instanceof ControleFragment) return M_CONTROLE;
        if (f instanceof PlanoContasFragment) return M_PLANO;
        if (f instanceof ContasBancariasFragment) return M_CONTAS;
        if (f instanceof EstoqueDashboardFragment) return M_EST_DASH;
        if (f instanceof ProdutosFragment) return M_PRODUTOS;
        if (f instanceof ImportacaoFragment) return M_IMPORTAR;
        if (f instanceof ContatosFragment) return M_CONTATOS;
        if (f instanceof PerfilFragment) return M_PERFIL;
        if (f instanceof LicencasFragment) return M_LICENCAS;
        if (f instanceof AdminHomeFragment) return M_ADMIN;
        if (f instanceof CrudListFragment) {
            String key = ((CrudListFragment) f).configKey();
            if (Configs.CATEGORIAS_ESTOQUE.equals(key)) return M_CATEGORIAS;
            if (Configs.PROJETOS.equals(key)) return M_PROJETOS;
        }
        return 0;
    }
}
