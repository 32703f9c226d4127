/*
 * Shows a paged list of vehicles filtered by a status chip and by search text. load first fetches
 * veiculos/meta/ and stores it in the shared Veiculos.meta. It then rebuilds the chips with
 * per-status counts and only then runs the inherited list load, which asks request for each page.
 * A chip click changes status and reloads only the list, without refetching meta. createRow builds
 * each row once and stores its views in a tag array, and bindRow fills them by position in that
 * array.
 */
package br.com.norrivel.ui.veiculos;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.ui.base.ListFragment;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.gson.JsonObject;

/** Lista dos veículos do estoque (padrão ListFragment). */
public class PatioFragment extends ListFragment {

    private String status = "ESTOQUE";   // filtro padrão: os que estão no pátio

    @Override public String title() { return "Veículos · Pátio"; }
    @Override public boolean isRoot() { return true; }

    @Override
    protected void load() {
        // The meta request runs before the list so the chips can show counts. It is stored in the
        // shared Veiculos.meta, the chips are rebuilt, and only then does the list load.
        Api.get("veiculos/meta/").err(this::loadFailed).go(this, d -> {
            Veiculos.meta = d;
            // header can still be null here, and then the chips are built later from the stored
            // meta. Only the chips (after the search field) are replaced, so the typed text stays.
            if (header != null) {   // reconstrói os chips com as contagens reais
                // Index 1 is the chip scroller, because buildHeader adds the search field first
                // and the chips second.
                header.removeViewAt(1);
                chips(header);
            }
            super.load();
        });
    }

    @Override
    protected void buildHeader(LinearLayout h) {
        h.addView(searchField("Placa, modelo ou chassi"));
        chips(h);
    }

    private void chips(LinearLayout h) {
        ChipGroup chips = new ChipGroup(requireContext());
        chips.setSingleSelection(true);
        addChip(chips, "ESTOQUE", "No pátio");
        if (Veiculos.meta != null) {
            for (JsonObject s : Json.list(Veiculos.meta, "resumo")) {
                int n = Json.integer(s, "qtd", 0);
                // Statuses with a count of zero get no chip. Others are labelled like "Name (3)".
                if (n > 0) addChip(chips, Json.str(s, "codigo"),
                        Json.str(s, "nome") + " (" + n + ")");
            }
        }
        addChip(chips, "", "Todos");
        h.addView(UI.chipScroller(requireContext(), chips));
    }

    private void addChip(ChipGroup g, String codigo, String nome) {
        Chip ch = UI.chip(requireContext(), nome, true);
        // Checking against the current status keeps the selection when the chips are rebuilt.
        ch.setChecked(status.equals(codigo));
        ch.setOnClickListener(v -> {
            status = codigo;
            // Calls the inherited load directly, so the meta fetch and the chip counts are not
            // refreshed.
            super.load();
        });
        g.addView(ch);
    }

    @Override
    protected Api.Req request(int page) {
        // busca is the inherited search text, sent along with the page and the status.
        return Api.get("veiculos/").q("page", page).q("status", status).q("q", busca);
    }

    @Override
    protected void onData(JsonObject data) {
        fab("Novo veículo", Icons.PLUS, v -> open(VeiculoFormFragment.novo()));
    }

    @Override protected String emptyMessage() { return "Nenhum veículo encontrado."; }
    @Override protected String emptyIcon() { return Icons.TRUCK_DELIVERY; }

    @Override
    protected View createRow(ViewGroup parent) {
        Context c = parent.getContext();
        UI.Card card = UI.card(c);
        card.body.setPadding(UI.dp(c, 10), UI.dp(c, 10), UI.dp(c, 14), UI.dp(c, 10));

        LinearLayout row = UI.hbox(c);
        // Foto da capa (cai para o ícone genérico quando o veículo não tem foto).
        ImageView img = new ImageView(c);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setBackground(UI.round(c, UI.color(c, R.color.background), 8));
        img.setClipToOutline(true);
        // Both the photo view and the fallback icon are added, and bindRow shows exactly one of
        // them.
        row.addView(img, new LinearLayout.LayoutParams(UI.dp(c, 88), UI.dp(c, 64)));
        TextView semFoto = UI.iconBox(c, Icons.TRUCK_DELIVERY, R.color.primary, R.color.primary_light, 64);
        row.addView(semFoto);

        LinearLayout col = UI.vbox(c);
        col.setPadding(UI.dp(c, 12), 0, 0, 0);
        TextView t = UI.ellipsize(UI.text(c, "", UI.H3), 2);
        TextView s = UI.text(c, "", UI.SMALL);
        LinearLayout linha = UI.hbox(c);
        TextView preco = UI.text(c, "", UI.H3);
        linha.addView(preco, UI.weight(1));
        LinearLayout badges = UI.hbox(c);
        linha.addView(badges);

        // Placa no topo.
        PlacaView placa = new PlacaView(c, PlacaView.PEQUENA);
        LinearLayout.LayoutParams pl = UI.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pl.bottomMargin = UI.dp(c, 4);
        col.addView(placa, pl);
        col.addView(t);
        col.addView(s);
        col.addView(linha);
        row.addView(col, UI.weight(1));
        card.add(row);

        LinearLayout.LayoutParams lp = UI.match();
        lp.bottomMargin = UI.dp(c, 8);
        card.view.setLayoutParams(lp);
        // bindRow reads this array by index: 0 photo, 1 icon, 2 title, 3 subtitle, 4 price, 5
        // badges, 6 plate. Reordering it breaks binding.
        card.view.setTag(R.id.tag_item, new View[]{img, semFoto, t, s, preco, badges, placa});
        card.view.setClickable(true);
        card.view.setFocusable(true);
        card.view.setForeground(ContextCompat.getDrawable(c, Veiculos.toque(c)));
        return card.view;
    }

    @Override
    protected void bindRow(View v, JsonObject it, int position) {
        Context c = v.getContext();
        View[] p = (View[]) v.getTag(R.id.tag_item);
        ImageView img = (ImageView) p[0];

        JsonObject capa = Json.obj(it, "capa");
        // A cover photo counts as present only when capa has angulo, and the version defaults to
        // 0.
        boolean temFoto = Json.has(capa, "angulo");
        img.setVisibility(temFoto ? View.VISIBLE : View.GONE);
        p[1].setVisibility(temFoto ? View.GONE : View.VISIBLE);
        if (temFoto) {
            Veiculos.foto(c, img, Json.str(it, "id"), Json.str(capa, "angulo"),
                    Json.integer(capa, "versao", 0), true);
        }
        ((TextView) p[2]).setText(Json.str(it, "nome"));
        ((PlacaView) p[6]).set(Json.obj(it, "placa_info"), Json.str(it, "placa"));
        ((TextView) p[3]).setText(Veiculos.linhaSemPlaca(it));
        String preco = Json.str(it, "preco");
        ((TextView) p[4]).setText(preco.isEmpty() || Fmt.parse(preco).signum() == 0
                ? "Sem preço" : Fmt.money(preco));
        LinearLayout badges = (LinearLayout) p[5];
        // Bound views are reused, so the old badge is removed before the new one is added.
        badges.removeAllViews();
        String st = Json.str(it, "status");
        badges.addView(UI.badge(c, Json.str(it, "status_nome"),
                Veiculos.corStatus(st, false), Veiculos.corStatus(st, true)));
    }

    @Override
    protected void onItemClick(JsonObject item) {
        open(VeiculoFragment.of(Json.str(item, "id")));
    }
}
