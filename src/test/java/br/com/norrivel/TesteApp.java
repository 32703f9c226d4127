package br.com.norrivel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import br.com.norrivel.core.Api;
import br.com.norrivel.core.Meta;
import br.com.norrivel.core.SyncManager;
import br.com.norrivel.ui.LoginActivity;
import br.com.norrivel.ui.MainActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

/**
 * Shared helper of the job tests: a fresh stand-in per test, the app started from its launcher
 * against it, and short steps (find a text, tap, type, wait for the answers).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TesteApp {

    public static final String DONO = "52998224725", SENHA = "norrivel1";
    protected StandIn server;
    /** The activity the steps act on. */
    protected Activity tela;
    private org.robolectric.android.controller.ActivityController<? extends Activity> controle;

    @Before
    public void iniciarStandIn() throws Exception {
        server = new StandIn();
        Context c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences("norrivel_session", Context.MODE_PRIVATE).edit()
                .putString("server_url", server.start()).commit();
        Meta.invalidate();
        zerar(Meta.class, "loading", false);
        zerar(SyncManager.class, "visibleActivities", 0);
        zerar(SyncManager.class, "running", false);
        zerar(SyncManager.class, "inFlight", false);
        ((List<?>) campo(SyncManager.class, "LISTENERS")).clear();
    }

    @After
    public void pararStandIn() {
        server.stop();
    }

    /** Starts the app at its launcher activity (and follows it into the shell, if it goes there). */
    protected Activity abrirApp() {
        controle = Robolectric.buildActivity(LoginActivity.class).setup();
        tela = controle.get();
        esperar();
        seguir();
        return tela;
    }

    /** Logs in through the login screen and returns the shell. */
    protected MainActivity entrar(String usuario, String senha) {
        abrirApp();
        digita("Usuário (CPF)", usuario);
        digita("Senha", senha);
        toca("Entrar");
        seguir();
        return (MainActivity) tela;
    }

    protected MainActivity entrar() {
        return entrar(DONO, SENHA);
    }

    /** Opens a screen the way its caller does (MainActivity.push) and waits for it. */
    protected void abrir(Fragment f) {
        ((MainActivity) tela).push(f);
        esperar();
    }

    /** Moves to the activity the current one started, if any. */
    protected Activity seguir() {
        esperar();
        Intent i = shadowOf(tela).getNextStartedActivity();
        if (i != null && i.getComponent() != null) {
            try {
                Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
                if (tela.isFinishing() || (i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) controle.pause().stop().destroy();
                controle = Robolectric.buildActivity(c, i).setup();
                tela = controle.get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            esperar();
        }
        return tela;
    }

    /** Runs the main looper until no request is in flight and nothing is due. */
    protected void esperar() {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            if (Api.http() == null || Api.http().dispatcher().runningCallsCount() == 0
                    && Api.http().dispatcher().queuedCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                if (Api.http() == null || Api.http().dispatcher().runningCallsCount() == 0) return;
            }
            try { Thread.sleep(5); } catch (InterruptedException e) { return; }
        }
        fail("requests still running");
    }

    /** Lets time pass (debounces, delayed posts), then waits for what it started. */
    protected void passar(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        esperar();
    }

    // ---- views ----

    /** Every window's root, topmost first (dialogs over the activity). */
    protected List<View> janelas() {
        List<View> out = new ArrayList<>();
        try {
            Class<?> g = Class.forName("android.view.WindowManagerGlobal");
            Object inst = g.getMethod("getInstance").invoke(null);
            List<?> views = (List<?>) campo(inst, g, "mViews");
            for (Object v : views) if (((View) v).isShown()) out.add(0, (View) v);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return out;
    }

    /** The first shown view whose text contains the given text (exact matches first). */
    protected TextView texto(String t) {
        return texto(t, false);
    }

    private TextView texto(String t, boolean tocavel) {
        for (boolean exato : new boolean[]{true, false}) {
            for (View raiz : janelas()) {
                TextView v = procurar(raiz, t, exato, tocavel);
                if (v != null) return v;
            }
        }
        return null;
    }

    private TextView procurar(View v, String t, boolean exato, boolean tocavel) {
        if (!v.isShown()) return null;
        if (v instanceof TextView) {
            String s = String.valueOf(((TextView) v).getText());
            if ((exato ? s.equals(t) : s.contains(t)) && (!tocavel || alvo(v) != null)) return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView r = procurar(g.getChildAt(i), t, exato, tocavel);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** The view that takes a tap on v: itself or a clickable parent, or its list item. */
    private static View alvo(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.getParent() instanceof AdapterView || p.isClickable() && p.isEnabled()) return p;
        }
        return null;
    }

    /** Asserts that a text is shown somewhere (screen, dialog or snackbar). */
    protected void ve(String t) {
        assertNotNull("not shown: " + t + "\n" + textos(), texto(t));
    }

    protected void naoVe(String t) {
        assertTrue("shown: " + t, texto(t) == null);
    }

    /** All shown texts, for failure messages. */
    protected String textos() {
        StringBuilder sb = new StringBuilder();
        for (View r : janelas()) juntar(r, sb);
        return sb.toString();
    }

    private void juntar(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) juntar(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Taps the view showing this text (its clickable parent, or its list item). */
    protected void toca(String t) {
        TextView tv = texto(t, true);
        assertNotNull("nothing to tap: " + t + "\n" + textos(), tv);
        clicar(tv);
        esperar();
    }

    protected void clicar(View v) {
        View p = alvo(v);
        assertNotNull("not clickable: " + v, p);
        if (p.getParent() instanceof AdapterView) {
            AdapterView<?> a = (AdapterView<?>) p.getParent();
            int pos = a.getPositionForView(p);
            a.performItemClick(p, pos, a.getItemIdAtPosition(pos));
        } else {
            p.performClick();
        }
    }

    /** Long-presses the view showing this text. */
    protected void segura(String t) {
        TextView tv = texto(t);
        assertNotNull("nothing to press: " + t + "\n" + textos(), tv);
        for (View p = tv; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.isLongClickable()) { p.performLongClick(); esperar(); return; }
        }
        fail("not long-clickable: " + t);
    }

    /** Types into the field whose label starts with this text. */
    protected void digita(String rotulo, String valor) {
        TextInputLayout til = campoForm(rotulo);
        til.getEditText().setText(valor);
        esperar();
    }

    /** Picks an option of a select field (through its picker dialog). */
    protected void escolhe(String rotulo, String opcao) {
        clicar(campoForm(rotulo).getEditText());
        esperar();
        toca(opcao);
    }

    protected TextInputLayout campoForm(String rotulo) {
        for (View raiz : janelas()) {
            TextInputLayout t = procurarCampo(raiz, rotulo);
            if (t != null) return t;
        }
        throw new AssertionError("no field " + rotulo + "\n" + textos());
    }

    private TextInputLayout procurarCampo(View v, String rotulo) {
        if (!v.isShown()) return null;
        if (v instanceof TextInputLayout && String.valueOf(((TextInputLayout) v).getHint()).startsWith(rotulo)) {
            return (TextInputLayout) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextInputLayout r = procurarCampo(((ViewGroup) v).getChildAt(i), rotulo);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** Runs a toolbar action (icon or overflow) of the shown screen. */
    protected void acao(String titulo) {
        Menu m = achar(tela.getWindow().getDecorView(), MaterialToolbar.class).getMenu();
        executar(m, titulo);
    }

    /** Picks a drawer entry. */
    protected void menu(String titulo) {
        executar(achar(tela.getWindow().getDecorView(), NavigationView.class).getMenu(), titulo);
    }

    private void executar(Menu m, String titulo) {
        for (int i = 0; i < m.size(); i++) {
            MenuItem it = m.getItem(i);
            if (titulo.contentEquals(it.getTitle())) { m.performIdentifierAction(it.getItemId(), 0); esperar(); return; }
            if (it.hasSubMenu()) {
                for (int j = 0; j < it.getSubMenu().size(); j++) {
                    if (titulo.contentEquals(it.getSubMenu().getItem(j).getTitle())) {
                        m.performIdentifierAction(it.getSubMenu().getItem(j).getItemId(), 0);
                        esperar();
                        return;
                    }
                }
            }
        }
        fail("no menu entry " + titulo);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T achar(View v, Class<T> tipo) {
        if (tipo.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T r = achar(((ViewGroup) v).getChildAt(i), tipo);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** The screen shown in the shell. */
    protected Fragment atual() {
        return ((MainActivity) tela).current();
    }

    /** The last intent the app handed to another app. */
    protected Intent saiu() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static Object campo(Class<?> c, String nome) {
        return campo(null, c, nome);
    }

    protected static Object campo(Object o, Class<?> c, String nome) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(nome);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static void zerar(Class<?> c, String nome, Object valor) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(nome);
            f.setAccessible(true);
            f.set(null, valor);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected FragmentActivity atividade() {
        return (FragmentActivity) tela;
    }
}
