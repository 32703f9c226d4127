/*
 * Lists contacts in scrollable tabs, one per classification returned by contatos/abas/, with a
 * search field and paged rows from pessoas/ filtered by the selected tab. load refreshes the tabs
 * and their counts, restores the selection by id, then runs the base list load. A tab switch
 * reruns only the base load. Each row shows an avatar, name, phone or e-mail, address and
 * shortcuts to dial, open WhatsApp or send an e-mail. avatar is also used by the form screen. A
 * long press offers edit or delete.
 */
package br.com.norrivel.ui.contatos;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.core.SyncManager;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.ListFragment;
import br.com.norrivel.ui.base.Opt;
import br.com.norrivel.ui.base.UI;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContatosFragment extends ListFragment {
    private TabLayout tabs;
    private List<JsonObject> abas = new ArrayList<>();
    private int aba;
    /**
     * Glide signature for contact photos. It is renewed on each full load, so photos are fetched
     * again, and kept across tab switches and paging.
     */
    private long epoch = System.currentTimeMillis();

    @Override public String title() { return "Contatos"; }
    @Override public boolean isRoot() { return true; }

    @Override public Set<String> syncEntities() {
        return SyncManager.set("person", "classification");
    }

    // Abas de contatos por classificação.
    @Override
    protected void buildHeader(LinearLayout h) {
        tabs = new TabLayout(requireContext());
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabs.setBackground(UI.round(requireContext(), UI.color(requireContext(), R.color.surface), 10));
        tabs.setSelectedTabIndicatorColor(UI.color(requireContext(), R.color.primary));
        tabs.setTabTextColors(UI.color(requireContext(), R.color.text_body),
                UI.color(requireContext(), R.color.primary));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            public void onTabSelected(TabLayout.Tab t) {
                // The position check makes the selectTab call inside load a no-op here, avoiding a
                // second list load. ContatosFragment.super.load reloads only the rows, without
                // fetching the tabs again.
                if (aba != t.getPosition()) { aba = t.getPosition(); atualizarFab(); ContatosFragment.super.load(); }
            }
            public void onTabUnselected(TabLayout.Tab t) {}
            public void onTabReselected(TabLayout.Tab t) {}
        });
        h.addView(tabs, UI.match());
        h.addView(UI.space(requireContext(), 8));
        h.addView(searchField("Buscar por nome, telefone ou e-mail"));
    }

    @Override
    protected void load() {
        epoch = System.currentTimeMillis(); // nova chave de cache para as fotos
        Api.get("contatos/abas/").err(this::loadFailed).go(this, d -> {
            // The current tab id is read before abas is replaced, so the selection can be matched
            // by id after the tab list changes.
            String atual = Json.str(abaAtual(), "id");
            abas = Json.list(d, "abas");
            tabs.removeAllTabs();
            for (JsonObject a : abas) tabs.addTab(tabs.newTab()
                    .setText(Json.str(a, "cla_name") + " (" + Json.str(a, "total") + ")"), false);
            // Keeps the selected classification by its id, and falls back to the first tab when it
            // no longer exists.
            aba = 0;
            for (int i = 0; i < abas.size(); i++) if (Json.str(abas.get(i), "id").equals(atual)) aba = i;
            // Skipped when there are no tabs, since there is no tab to select.
            if (!abas.isEmpty()) tabs.selectTab(tabs.getTabAt(aba));
            atualizarFab();
            super.load();
        });
    }

    private JsonObject abaAtual() {
        // Clamps aba to the last tab, for example aba 5 with 3 tabs gives index 2. An empty
        // JsonObject stands in when there are no tabs.
        return abas.isEmpty() ? new JsonObject() : abas.get(Math.min(aba, abas.size() - 1));
    }

    private void atualizarFab() {
        JsonObject a = abaAtual();
        // The FAB label comes from the tab's novo_label, defaulting to "Novo contato". The
        // new-contact form receives the tab id as the preselected classification.
        fab(Json.str(a, "novo_label", "Novo contato"), Icons.USER_PLUS,
                v -> open(ContatoFormFragment.novo(Json.str(a, "id"))));
    }

    @Override
    protected Api.Req request(int page) {
        // Filters by page, the current tab's classification id and the search text.
        return Api.get("pessoas/").q("page", page)
                .q("classification_id", Json.str(abaAtual(), "id"))
                .q("busca", busca);
    }

    @Override protected View createRow(ViewGroup parent) {
        Context c = parent.getContext();
        UI.Card card = UI.card(c);
        card.body.setPadding(UI.dp(c, 14), UI.dp(c, 12), UI.dp(c, 8), UI.dp(c, 8));
        LinearLayout.LayoutParams lp = UI.match(); lp.bottomMargin = UI.dp(c, 8);
        card.view.setLayoutParams(lp);
        return card.view;
    }

    @Override protected void bindRow(View v, JsonObject p, int position) {
        Context c = v.getContext();
        // Relies on the first child of the card view being the body layout built in createRow.
        // Rows are reused, so the body is cleared and rebuilt on every bind.
        LinearLayout body = (LinearLayout) ((ViewGroup) v).getChildAt(0);
        body.removeAllViews();

        LinearLayout row = UI.hbox(c);
        row.addView(avatar(c, p, 48, epoch));
        LinearLayout col = UI.vbox(c);
        col.setPadding(UI.dp(c, 12), 0, 0, 0);
        col.addView(UI.ellipsize(UI.text(c, Json.str(p, "pc_name"), UI.H3), 2));
        // The subtitle prefers the phone and falls back to the e-mail. It is omitted when both are
        // empty.
        String linha = Json.has(p, "pc_phone") ? Json.str(p, "pc_phone") : Json.str(p, "pc_email");
        if (!linha.isEmpty()) col.addView(UI.ellipsize(UI.text(c, linha, UI.SMALL), 1));
        if (Json.has(p, "endereco"))
            col.addView(UI.ellipsize(UI.text(c, Json.str(p, "endereco"), UI.SMALL), 1));
        row.addView(col, UI.weight(1));
        body.addView(row);

        // Ações Ligar/WhatsApp/E-mail
        LinearLayout acoes = UI.hbox(c); acoes.setPadding(UI.dp(c, 56), UI.dp(c, 4), 0, 0);
        String tel = Fmt.digits(Json.str(p, "pc_phone"));
        // WhatsApp uses pc_whatsapp when present, otherwise the phone number.
        String zap = Fmt.digits(Json.has(p, "pc_whatsapp") ? Json.str(p, "pc_whatsapp") : Json.str(p, "pc_phone"));
        String email = Json.str(p, "pc_email");
        if (!tel.isEmpty()) acoes.addView(atalho(c, Icons.PHONE, R.color.primary,
                () -> abrir(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)))));
        if (!zap.isEmpty()) acoes.addView(atalho(c, Icons.BRAND_WHATSAPP, R.color.success_dark,
                () -> abrir(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + (zap.length() <= 11 ? "55" + zap : zap))))));
        if (!email.isEmpty()) acoes.addView(atalho(c, Icons.MAIL, R.color.info,
                () -> abrir(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)))));
        // The action row is added only when at least one shortcut exists.
        if (acoes.getChildCount() > 0) body.addView(acoes);
    }

    private View atalho(Context c, String glyph, int color, Runnable r) {
        TextView t = UI.icon(c, glyph, 20, UI.color(c, color));
        // Gives each icon a touch target of at least 48 by 40 dp.
        t.setMinWidth(UI.dp(c, 48)); t.setMinHeight(UI.dp(c, 40));
        t.setOnClickListener(v -> r.run()); return t;
    }

    private void abrir(Intent i) {
        // startActivity throws when no app can handle the intent. That case becomes a toast
        // instead of a crash.
        try { startActivity(i); } catch (Exception e) { toast("Nenhum aplicativo disponível para esta ação."); }
    }

    /** Avatar do contato — foto da API (autenticada) ou iniciais. */
    static View avatar(Context c, JsonObject p, int sizeDp, long cacheKey) {
        // Without tem_foto, initials are drawn and no request is made.
        if (!Json.bool(p, "tem_foto"))
            return UI.avatar(c, Fmt.initials(Json.str(p, "pc_name")), sizeDp);
        ImageView iv = new ImageView(c);
        iv.setLayoutParams(new LinearLayout.LayoutParams(UI.dp(c, sizeDp), UI.dp(c, sizeDp)));
        LazyHeaders.Builder h = new LazyHeaders.Builder();
        // Copies the API auth headers into the Glide request, since the photo URL is an
        // authenticated API endpoint.
        for (Map.Entry<String, String> e : Api.authHeaders().entrySet()) h.addHeader(e.getKey(), e.getValue());
        Glide.with(c).load(new GlideUrl(Api.url("pessoas/" + Json.str(p, "id") + "/foto/"), h.build()))
                .apply(RequestOptions.circleCropTransform())
                .signature(new ObjectKey(cacheKey)).into(iv);
        return iv;
    }

    @Override protected String emptyMessage() { return "Nenhum contato em " + Json.str(abaAtual(), "cla_name") + "."; }
    @Override protected String emptyIcon() { return Icons.ADDRESS_BOOK; }

    @Override protected void onItemClick(JsonObject item) { open(ContatoFormFragment.editar(Json.str(item, "id"))); }

    @Override protected void onItemLongClick(JsonObject item) {
        List<Opt> a = new ArrayList<>();
        a.add(new Opt("editar", "Editar"));
        a.add(new Opt("excluir", "Excluir"));
        Dialogs.actions(requireActivity(), Json.str(item, "pc_name"), a, o -> {
            // Deletion asks for confirmation first. It then calls the full load, which also
            // refreshes the tab counts.
            if ("editar".equals(o.value)) onItemClick(item);
            else Dialogs.confirm(requireContext(), "Excluir",
                    "Excluir o contato \"" + Json.str(item, "pc_name") + "\"?", "Excluir",
                    () -> Api.delete("pessoas/" + Json.str(item, "id") + "/").go(this, d -> { toast("Contato excluído."); load(); }));
        });
    }
}
