/*
 * Shows admins a paged, searchable list of clients; the base list class asks request for each page
 * and calls bindRow for each item. The status filter picked with the chips is kept in a field and
 * sent with the search text on every request. Tapping a row opens the client detail screen by id.
 */
package br.com.norrivel.ui.admin;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.core.SyncManager;
import br.com.norrivel.ui.base.ListFragment;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.gson.JsonObject;

import java.util.Set;

/** Lista de clientes. */
public class ClientesFragment extends ListFragment {

    private String status = "";

    @Override public String title() { return "Clientes"; }
    @Override public Set<String> syncEntities() { return SyncManager.set("partner", "profile"); }

    @Override
    protected void buildHeader(LinearLayout h) {
        h.addView(searchField("Buscar por nome, CPF/CNPJ ou e-mail"));
        ChipGroup g = new ChipGroup(requireContext());
        g.setSingleSelection(true);
        // Each pair holds the query value first and the chip label second.
        String[][] ops = {{"", "Todos"}, {"ativos", "Ativos"}, {"excluidos", "Desativados"}};
        for (String[] o : ops) {
            Chip ch = UI.chip(requireContext(), o[1], true);
            // Checks the chip that matches the current status, so the selection survives when the
            // header is rebuilt.
            ch.setChecked(o[0].equals(status));
            // A tap stores the chip's value and reloads; single selection keeps only one chip
            // checked.
            ch.setOnClickListener(v -> { status = o[0]; load(); });
            g.addView(ch);
        }
        h.addView(UI.chipScroller(requireContext(), g));
    }

    @Override
    protected Api.Req request(int page) {
        // busca is the search text held by the base class; page, busca and status are all sent as
        // query parameters.
        return Api.get("admin/clientes/").q("page", page).q("busca", busca).q("status", status);
    }

    @Override protected View createRow(ViewGroup parent) { return standardRow(parent); }

    @Override
    protected void bindRow(View v, JsonObject c, int position) {
        boolean ativa = Json.bool(c, "licenca_ativa");
        boolean desativado = "1".equals(Json.str(c, "par_deleted"));
        Row r = row(v);
        fillRow(r,
                "PJ".equals(Json.str(c, "par_pf_pj")) ? Icons.BUILDING : Icons.USER, R.color.primary, R.color.primary_light,
                Json.str(c, "par_name"),
                Json.str(c, "par_cpf_cnpj") + " · " + Json.str(c, "qtd_usuarios") + " usuário(s)",
                Json.has(c, "par_plano") ? Json.str(c, "par_plano") : "—",
                "Vence " + Fmt.date(Json.str(c, "par_expiration_date")));
        // Same precedence as the detail screen: deactivated first, then active licence, otherwise
        // no licence.
        if (desativado) addBadge(r, "Desativado", R.color.danger_dark, R.color.danger_light);
        else if (ativa) addBadge(r, "Licença ativa", R.color.success_dark, R.color.success_light);
        else addBadge(r, "Sem licença ativa", R.color.warning_dark, R.color.warning_light);
    }

    @Override protected void onItemClick(JsonObject item) { open(ClienteDetalheFragment.of(Json.str(item, "id"))); }
}
