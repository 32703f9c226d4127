/*
 * Lists CRM leads filtered by stage and seller, and opens a dialog to register a new lead. load
 * first fetches crm/resumo/ into the static resumo, rebuilds the filter chips and toolbar actions
 * from it, and only then calls super.load, so the list request uses the current etapa and
 * vendedor. The static helpers gerente, vendedores and opcoes read resumo and return false or
 * empty lists while it is null, which ConfigFragment causes after saving. A new lead is posted to
 * crm/leads/ and then opened; pasting a message asks crm/extrair/ for a phone number.
 */
package br.com.norrivel.ui.crm;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.Form;
import br.com.norrivel.ui.base.ListFragment;
import br.com.norrivel.ui.base.Opt;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** CRM → Funil: leads filtrados por etapa e vendedor, com cadastro de novo lead. */
public class FunilFragment extends ListFragment {

    /** Resumo carregado junto com a lista (cabeçalho, menus das caixas de seleção). */
    static JsonObject resumo;

    /**
     * Stage filter code; abertos is the fixed first chip and the other codes come from resumo.
     */
    private String etapa = "abertos";
    /**
     * Seller filter: empty for mine plus queue, eu, fila, or a numeric seller id picked by a
     * manager.
     */
    private String vendedor = "";

    /** Abre o funil já com o formulário de novo lead. */
    public static FunilFragment comNovoLead() {
        // The novo flag is read in load after the summary arrives, so the form opens once its
        // selects can be filled.
        FunilFragment f = new FunilFragment();
        Bundle b = new Bundle();
        b.putBoolean("novo", true);
        f.setArguments(b);
        return f;
    }

    @Override public String title() { return "CRM · Funil"; }
    @Override public boolean isRoot() { return true; }

    @Override
    protected void load() {
        Api.get("crm/resumo/").err(this::loadFailed).go(this, d -> {
            resumo = d;
            // The header may already exist from the first draw, so its filters are rebuilt here to
            // add the server's stage chips. The search field (child 0) stays, with its typed text.
            if (header != null) { header.removeViews(1, header.getChildCount() - 1); filtros(header); }
            // Cleared first because load can run more than once, and each run adds these actions
            // again.
            clearActions();
            action(Icons.LAYOUT_DASHBOARD, "Quadro", () -> open(new QuadroFragment()));
            action(Icons.CHART_BAR, "Indicadores", () -> open(new IndicadoresFragment()));
            // Configuração is offered only when the summary's pode.configurar flag is true.
            if (Json.bool(Json.obj(resumo, "pode"), "configurar"))
                action(Icons.SETTINGS, "Configuração", () -> open(new ConfigFragment()));
            // The host is told again only while this fragment is resumed, so it can show the
            // actions just added.
            if (isResumed()) main().onFragmentShown(this);
            super.load();                                 // carrega a lista em seguida
            // The flag is removed before the form opens, so a later reload does not open it a
            // second time.
            if (getArguments() != null && getArguments().getBoolean("novo")) {
                getArguments().remove("novo");
                novoLead();
            }
        });
    }

    @Override
    protected void buildHeader(LinearLayout h) {
        h.addView(searchField("Nome, telefone ou veículo"));
        filtros(h);
    }

    private void filtros(LinearLayout h) {
        ChipGroup chips = new ChipGroup(requireContext());
        chips.setSingleSelection(true);
        // Pairs of {code, label}; before the summary arrives only the Abertos chip exists.
        List<String[]> ops = new ArrayList<>();
        ops.add(new String[]{"abertos", "Abertos"});
        if (resumo != null) for (JsonObject e : Json.list(resumo, "etapas"))
            ops.add(new String[]{Json.str(e, "codigo"), Json.str(e, "nome")});
        for (String[] o : ops) {
            Chip ch = UI.chip(requireContext(), o[1], true);
            ch.setChecked(etapa.equals(o[0]));
            // super.load reloads only the list with the new etapa, while this class's load would
            // fetch the summary again.
            ch.setOnClickListener(v -> { etapa = o[0]; super.load(); });
            chips.addView(ch);
        }
        h.addView(UI.chipScroller(requireContext(), chips));

        ChipGroup quem = new ChipGroup(requireContext());
        quem.setSingleSelection(true);
        // The empty code is the default, since vendedor starts empty.
        String[][] qs = {{"", "Meus e fila"}, {"eu", "Só meus"}, {"fila", "Fila"}};
        for (String[] o : qs) {
            Chip ch = UI.chip(requireContext(), o[1], true);
            ch.setChecked(vendedor.equals(o[0]));
            ch.setOnClickListener(v -> { vendedor = o[0]; super.load(); });
            quem.addView(ch);
        }
        if (gerente()) {
            Chip ch = UI.chip(requireContext(), "Vendedor…", true);
            // Checked only when vendedor is all digits, i.e. a seller picked through this chip
            // rather than one of the three fixed options.
            ch.setChecked(vendedor.matches("\\d+"));
            ch.setOnClickListener(v -> Dialogs.pick(requireActivity(), "Vendedor",
                    vendedores(), false, vendedor,
                    o -> { vendedor = o == null ? "" : o.value; super.load(); }, null, null));
            quem.addView(ch);
        }
        h.addView(UI.chipScroller(requireContext(), quem));
    }

    // Listas do resumo (vazias enquanto não há resumo) ---------------------------

    static boolean gerente() {
        // False until the summary loads, so manager-only chips and options are missing from any
        // draw made before that.
        return resumo != null && Json.bool(Json.obj(resumo, "pode"), "gerenciar");
    }

    static List<Opt> vendedores() {
        return resumo == null ? new ArrayList<>() : Opt.from(Json.list(resumo, "vendedores"), "id", "nome");
    }

    static List<Opt> opcoes(String lista) {
        return resumo == null ? new ArrayList<>() : Opt.from(Json.list(resumo, lista), "codigo", "nome");
    }

    // Lista ----------------------------------------------------------------------

    @Override
    protected Api.Req request(int page) {
        // Built from the current etapa, vendedor and busca, so a chip click followed by super.load
        // asks for the new filter.
        return Api.get("crm/leads/").q("etapa", etapa).q("vendedor", vendedor).q("q", busca);
    }

    @Override
    protected void onData(JsonObject data) { fab("Novo lead", Icons.USER_PLUS, v -> novoLead()); }

    @Override protected View createRow(ViewGroup parent) { return standardRow(parent); }

    @Override
    protected void bindRow(View v, JsonObject l, int position) {
        ListFragment.Row r = row(v);
        String nome = Json.str(l, "nome");
        // An unnamed lead shows its formatted phone, and Sem nome when that is missing too.
        if (nome.isEmpty()) nome = Json.str(l, "telefone_fmt", "Sem nome");
        JsonObject veic = Json.obj(l, "veiculo");
        // A linked vehicle's name wins over the free-text interest.
        String interesse = Json.has(veic, "nome") ? Json.str(veic, "nome") : Json.str(l, "interesse");
        String sub = Json.str(l, "origem_nome") + (interesse.isEmpty() ? "" : " · " + interesse);
        JsonObject vend = Json.obj(l, "vendedor");

        // A lead counts as waiting only when esperando_seg is present and not JSON null, so zero
        // seconds still counts.
        boolean esperando = Json.has(l, "esperando_seg") && !l.get("esperando_seg").isJsonNull();
        boolean atrasado = Json.bool(l, "atrasado");
        String direita = esperando ? espera(Json.integer(l, "esperando_seg", 0))
                : Json.str(l, "etapa_nome");

        // Late beats waiting beats normal for the colours, while the icon follows waiting alone;
        // e.g. a lead both late and waiting gets the danger colours with the clock icon.
        fillRow(r, esperando ? Icons.CLOCK : Icons.USER,
                atrasado ? R.color.danger_dark : esperando ? R.color.warning_dark : R.color.primary,
                atrasado ? R.color.danger_light : esperando ? R.color.warning_light : R.color.primary_light,
                nome, sub, direita, Json.has(vend, "nome") ? Json.str(vend, "nome") : "Fila");

        // Only one of these two badges shows, late taking precedence; the badges below can stack
        // on top of it.
        if (atrasado) addBadge(r, "Sem resposta", R.color.danger_dark, R.color.danger_light);
        else if (esperando) addBadge(r, "Responder", R.color.warning_dark, R.color.warning_light);
        // This badge depends on the seller id, while the row's last text above depends on the
        // seller name.
        if (!Json.has(vend, "id")) addBadge(r, "Fila", R.color.warning_dark, R.color.warning_light);
        if (Json.bool(l, "acao_vencida")) addBadge(r, "Ação atrasada", R.color.danger_dark, R.color.danger_light);
        if ("GANHO".equals(Json.str(l, "etapa")))
            addBadge(r, "Ganho", R.color.success_dark, R.color.success_light);
        if ("PERDIDO".equals(Json.str(l, "etapa")))
            addBadge(r, "Perdido", R.color.danger_dark, R.color.danger_light);
    }

    /**
     * Rounds down to whole minutes: 3599 s gives "59 min"; 3720 s is 62 minutes, so m / 60 is 1
     * and m % 60 is 2, giving "1 h 2 min".
     */
    static String espera(int seg) {
        int m = seg / 60;
        return (m < 60 ? m : m / 60 + " h " + (m % 60)) + " min";
    }

    @Override protected String emptyMessage() { return "Nenhum lead nesta etapa."; }
    @Override protected void onItemClick(JsonObject l) { open(LeadFragment.of(Json.str(l, "id"))); }

    // Novo lead ------------------------------------------------------------------

    private void novoLead() {
        Context c = requireContext();
        Form f = new Form(requireActivity());
        f.phone("telefone", "WhatsApp / telefone");
        f.text("nome", "Nome");
        f.select("origem", "Origem", opcoes("origens")).required();
        // The vehicle select is added only when the summary lists vehicles; otherwise only the
        // free-text field is offered.
        List<Opt> veics = resumo == null ? new ArrayList<>() : Opt.from(Json.list(resumo, "veiculos"), "id", "nome");
        if (!veics.isEmpty()) f.select("veiculo_id", "Veículo de interesse", veics);
        f.text("interesse", "Ou descreva o interesse");
        f.dateTime("chegou_em", "Chegou às (vazio = agora)");
        f.multiline("mensagem", "Mensagem do cliente")
           .action("Colar conversa", () -> colar(c, f));

        List<Opt> dist = new ArrayList<>();
        dist.add(new Opt("auto", "Distribuição da loja (rodízio ou fila)"));
        dist.add(new Opt("eu", "Eu atendo"));
        // Only managers get the option to choose a seller, and only they get the vendedor_id
        // select.
        if (gerente()) dist.add(new Opt("vendedor", "Escolher o vendedor"));
        f.select("distribuir", "Quem atende", dist).required();
        if (gerente()) f.select("vendedor_id", "Vendedor", vendedores());
        // Defaults: WhatsApp as the origin and the store's distribution as who answers.
        f.set("origem", "WHATSAPP");
        f.set("distribuir", "auto");

        Dialogs.form(requireActivity(), "Novo lead", f, "Cadastrar",
                (vals, dialog) -> Api.post("crm/leads/").body(vals).go(this, d -> {
                    // Dismissed only in the success callback of the post.
                    dialog.dismiss();
                    JsonObject lead = Json.obj(d, "lead");
                    // A duplicate shows the server's detail instead of the success toast, but the
                    // returned lead is still opened when it has an id.
                    if (Json.bool(d, "duplicado"))
                        Dialogs.alert(c, "Lead já existe", Json.str(d, "detail"));
                    else
                        toast("Lead nº " + Json.str(lead, "numero") + " cadastrado.");
                    if (Json.has(lead, "id")) open(LeadFragment.of(Json.str(lead, "id")));
                    else super.load();
                }));
    }

    private void colar(Context c, Form f) {
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm == null ? null : cm.getPrimaryClip();
        // Shows a hint and stops when there is no clipboard, no item, or an item that can't be
        // read as text.
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).coerceToText(c) == null) {
            toast("Copie a mensagem no WhatsApp (toque longo → Copiar) e volte aqui.");
            return;
        }
        String texto = clip.getItemAt(0).coerceToText(c).toString();
        f.set("mensagem", texto);
        // Pré-preenche o telefone quando a mensagem traz um número.
        Api.post("crm/extrair/").body(Json.of("texto", texto)).silent().go(this, d -> {
            String tel = Json.str(d, "telefone");
            // Fills the phone only if the field is still empty and drops a leading 55, e.g. 55
            // followed by eleven digits keeps just the eleven.
            if (!tel.isEmpty() && f.value("telefone").isEmpty())
                f.set("telefone", tel.startsWith("55") ? tel.substring(2) : tel);
        });
    }
}
