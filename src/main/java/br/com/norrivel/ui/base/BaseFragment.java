package br.com.norrivel.ui.base;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.norrivel.R;
import br.com.norrivel.core.ApiError;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.SyncManager;
import br.com.norrivel.ui.MainActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Fragment padrão do app. Entrega um {@code CoordinatorLayout}: uma área de conteúdo
 * rolável com SwipeRefresh, um spinner de carregamento e, opcionalmente, um FAB
 * ancorado embaixo à direita.
 * <p>
 * Telas que informam {@link #syncEntities()} registram-se no {@link SyncManager} e
 * recarregam quando há mudanças remotas.
 */
public abstract class BaseFragment extends Fragment implements SyncManager.Listener {

    /**
     * One entry of the screen's action list: the icon glyph, the label and what runs when it is
     * chosen.
     */
    public static final class Action {
        public final String glyph;
        public final String title;
        public final Runnable run;

        public Action(String glyph, String title, Runnable run) {
            this.glyph = glyph;
            this.title = title;
            this.run = run;
        }
    }

    /** Título da tela. */
    public abstract String title();

    /** Entidades que esta tela exibe; vazio = a tela não se registra no sync. */
    @Override
    @NonNull
    public Set<String> syncEntities() {
        return Collections.emptySet();
    }

    /**
     * Recarrega os dados (carga inicial, sync remoto, pull-to-refresh, "Tentar de novo").
     */
    protected abstract void load();

    // ---- chrome ----
    protected CoordinatorLayout root;
    /** Área com scroll vertical à qual subclasses adicionam as próprias filas/forms. */
    protected LinearLayout body;
    protected SwipeRefreshLayout swipe;
    protected ExtendedFloatingActionButton fab;
    private CircularProgressIndicator spinner;

    private final List<Action> actions = new ArrayList<>();
    private boolean loadedOnce;
    private boolean pendingRemote;

    /**
     * Constrói a árvore de views da tela e devolve a raiz do conteúdo (o base o envolve
     * no SwipeRefresh, com spinner). Por padrão cria um {@code NestedScrollView} com
     * {@link #body} dentro. Substitua para telas com layout próprio.
     */
    protected View createContent() {
        NestedScrollView sv = new NestedScrollView(requireContext());
        sv.setFillViewport(true);
        body = UI.vbox(requireContext());
        int p = UI.dp(requireContext(), 16);
        body.setPadding(p, p, p, UI.dp(requireContext(), 96)); // folga embaixo p/ o FAB
        sv.addView(body);
        return sv;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle state) {
        // The fragment object outlives its view on the back stack, so state tied to the old view
        // is reset here. A kept FAB reference would point into the discarded root, and actions
        // would be registered again on top of the old ones.
        actions.clear();
        fab = null;
        loadedOnce = false;

        root = new CoordinatorLayout(requireContext());
        root.setId(View.generateViewId());

        swipe = new SwipeRefreshLayout(requireContext());
        swipe.setColorSchemeColors(UI.color(requireContext(), R.color.primary));
        swipe.addView(createContent());
        swipe.setOnRefreshListener(this::load);
        // The swipe layout fills the root; the spinner below wraps its content and is centred over it.
        root.addView(swipe, new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Carregamento inicial: spinner enquanto o conteúdo roda a 1ª carga.
        spinner = new CircularProgressIndicator(requireContext());
        spinner.setIndeterminate(true);
        CoordinatorLayout.LayoutParams sp = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.gravity = Gravity.CENTER;
        root.addView(spinner, sp);

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle state) {
        super.onViewCreated(view, state);
        // Loads here rather than in onCreateView so body, swipe and spinner all exist before
        // subclasses touch them.
        load();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause; screens with no sync entities never register.
        if (!syncEntities().isEmpty()) SyncManager.register(this);
        // Avisa a Activity de que esta tela voltou a ser exibida.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).onFragmentShown(this);
        }
        // Houve mudança remota enquanto a tela estava oculta: atualiza ao voltar.
        if (pendingRemote) {
            pendingRemote = false;
            load();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SyncManager.unregister(this);
    }

    @Override
    public void onRemoteChange(@NonNull Set<String> entities) {
        // Só recarrega na hora se esta tela está visível; senão a carga fica
        // pendente para o onResume.
        if (isResumed()) load();
        else pendingRemote = true;
    }

    // ---- helpers de carregamento ----

    protected void loaded() {
        // Every load() path has to end here or in loadFailed, otherwise the pull-to-refresh
        // indicator and the first-load spinner stay on screen.
        loadedOnce = true;
        if (swipe != null) swipe.setRefreshing(false);
        if (spinner != null) spinner.setVisibility(View.GONE);
    }

    /**
     * Encerra a carga com erro; se não há nada na tela, mostra o erro com a ação
     * "Tentar de novo".
     */
    protected void loadFailed(@NonNull ApiError e) {
        // Runs before the check below, so the indicators stop even when the error is not shown.
        loaded();
        // With rows already in body, the error is not shown over them and the earlier content
        // stays visible.
        if (!loadedOnce || (body != null && body.getChildCount() == 0)) {
            showError(e.detail);
        }
    }

    protected void showError(@NonNull String msg) {
        if (body == null) return;
        // Replaces everything in body; the retry button calls load(), which has to rebuild the
        // content itself.
        body.removeAllViews();
        LinearLayout box = UI.empty(requireContext(), Icons.CLOUD_OFF, msg);
        box.addView(UI.space(requireContext(), 12));
        MaterialButton b = UI.outline(requireContext(), "Tentar de novo", Icons.REFRESH);
        b.setOnClickListener(v -> load());
        box.addView(b);
        body.addView(box);
    }

    /** true até a 1ª carga terminar. */
    protected boolean isFirstLoad() {
        return !loadedOnce;
    }

    /** Configura o FAB (criado sob demanda, ancorado embaixo à direita). */
    protected void fab(@NonNull String label, @NonNull String glyph, @NonNull View.OnClickListener click) {
        // The FAB is created once per view; later calls only change its label, icon and click
        // handler.
        if (fab == null) {
            fab = new ExtendedFloatingActionButton(requireContext());
            fab.setBackgroundTintList(ColorStateList.valueOf(UI.color(requireContext(), R.color.primary)));
            fab.setTextColor(UI.color(requireContext(), android.R.color.white));
            fab.setAllCaps(false);
            fab.setTypeface(UI.font(requireContext(), 600));
            CoordinatorLayout.LayoutParams p = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            p.gravity = Gravity.BOTTOM | Gravity.END;
            int m = UI.dp(requireContext(), 16);
            p.setMargins(m, m, m, m);
            root.addView(fab, p);
        }
        fab.setText(label);
        fab.setIcon(new IconDrawable(requireContext(), glyph, 20,
                UI.color(requireContext(), android.R.color.white)));
        fab.setIconTint(ColorStateList.valueOf(UI.color(requireContext(), android.R.color.white)));
        fab.setOnClickListener(click);
        fab.setVisibility(View.VISIBLE);
    }

    // ---- navegação e ações ----

    /** A MainActivity hospedeira. */
    protected MainActivity main() {
        // Throws when the fragment is not attached, and fails the cast if the host is not
        // MainActivity.
        return (MainActivity) requireActivity();
    }

    /** Empilha outra tela. */
    protected void open(@NonNull Fragment f) {
        main().push(f);
    }

    /** Volta uma tela. */
    protected void back() {
        main().back();
    }

    /** Mensagem curta (Snackbar). */
    protected void toast(@NonNull String msg) {
        // getActivity() is null once detached; Dialogs.toast then does nothing.
        Dialogs.toast(getActivity(), msg);
    }

    /** Registra uma ação desta tela e avisa a Activity se a tela está visível. */
    protected void action(@NonNull String glyph, @NonNull String title, @NonNull Runnable run) {
        // Actions accumulate, so a screen that calls this on every load must call clearActions()
        // first or each entry appears once per load.
        actions.add(new Action(glyph, title, run));
        if (isResumed() && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).onFragmentShown(this);
        }
    }

    protected void clearActions() {
        actions.clear();
    }

    @NonNull
    public List<Action> actions() {
        // The live list, not a copy, so the Activity sees later additions and clears.
        return actions;
    }

    /** Por padrão, a tela não é raiz. */
    public boolean isRoot() {
        return false;
    }

    /** LayoutParams que preenchem o pai. */
    protected FrameLayout.LayoutParams fill() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
