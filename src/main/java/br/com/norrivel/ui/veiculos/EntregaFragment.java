/*
 * Records the handover of one vehicle. load fetches delivery data for the vehicle id in the
 * arguments, and build replaces the whole body. When the server disallows delivery, build shows
 * only a header card with the reason. Otherwise it adds the checklist, the delivery form, the
 * signature pad with a paper option, and the save button. salvar validates the form and requires
 * either a drawn signature or the paper option. It then posts the form values with the checklist
 * results and the signature to the same endpoint and goes back on success.
 */
package br.com.norrivel.ui.veiculos;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.Dialogs;
import br.com.norrivel.ui.base.Form;
import br.com.norrivel.ui.base.Opt;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Registro da entrega: checklist, dados, garantia e assinatura.
 */
public class EntregaFragment extends BaseFragment {

    /**
     * Created in build only when delivery is allowed; salvar is reachable only through the button
     * built on that same path.
     */
    private Form form;
    /**
     * Separate form holding just the paper toggle, so its value stays out of form.values() and is
     * sent as its own boolean.
     */
    private Form papel;
    private AssinaturaView assinatura;
    private MaterialButton salvar;

    /**
     * Parallel to obs: index i in both lists belongs to the i-th checklist name received from the
     * server.
     */
    private final List<MaterialCheckBox> checks = new ArrayList<>();
    private final List<TextInputEditText> obs = new ArrayList<>();

    /**
     * The vehicle id goes into the arguments Bundle so it survives fragment recreation; id() reads
     * it back.
     */
    public static EntregaFragment of(String veiculoId) {
        EntregaFragment f = new EntregaFragment();
        Bundle b = new Bundle();
        b.putString("id", veiculoId);
        f.setArguments(b);
        return f;
    }

    private String id() {
        return requireArguments().getString("id");
    }

    @Override
    public String title() {
        return "Registrar entrega";
    }

    @Override
    protected void load() {
        // The same path receives the POST in salvar.
        Api.get("veiculos/" + id() + "/entrega/")
                .err(this::loadFailed)
                .go(this, d -> { build(d); loaded(); });
    }

    private void build(JsonObject d) {
        Context c = requireContext();
        // A reload rebuilds everything, so the old views and both lists are cleared to keep them
        // from holding stale or duplicated items.
        body.removeAllViews();
        checks.clear();
        obs.clear();

        JsonObject v = Json.obj(d, "veiculo");

        UI.Card head = UI.card(c);
        head.add(UI.text(c, Json.str(v, "nome"), UI.H2));
        // When delivery is not allowed, a non-null "entrega" means one was already registered;
        // otherwise the vehicle is not in a sold, undelivered state. The early return builds no
        // form or signature pad.
        if (!Json.bool(d, "pode_entregar")) {
            head.add(UI.text(c,
                    Json.has(d, "entrega") && !d.get("entrega").isJsonNull()
                            ? "A entrega deste veículo já foi registrada."
                            : "Só um veículo vendido (e ainda não entregue) pode ter a entrega registrada.",
                    UI.BODY));
            body.addView(head.view);
            return;
        }
        // The cobertura suffix binds only to the warranty branch, because + takes precedence over
        // ?:. For example, 90 days with cobertura "motor" gives "Garantia de 90 dias a partir da
        // entrega: motor."
        head.add(UI.text(c,
                Json.bool(d, "repasse")
                        ? "Repasse para lojista: sem garantia."
                        : "Garantia de " + Json.str(d, "garantia_dias") + " dias a partir da entrega"
                + (Json.str(d, "cobertura").isEmpty()
                ? "." : ": " + Json.str(d, "cobertura") + "."),
                UI.SMALL));
        body.addView(head.view);

        // Checklist com os itens enviados pelo servidor
        UI.Card k = UI.card(c);
        k.add(UI.sectionTitle(c, "Checklist"));
        for (JsonObject it : itens(d)) {
            LinearLayout col = UI.vbox(c);
            MaterialCheckBox cb = new MaterialCheckBox(c);
            cb.setText(Json.str(it, "nome"));
            col.addView(cb);
            TextInputLayout til = new TextInputLayout(c);
            til.setHint("Observação");
            // The editor is built from the layout's own context so it picks up the TextInputLayout
            // styling.
            TextInputEditText ed = new TextInputEditText(til.getContext());
            ed.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            til.addView(ed);
            col.addView(til);
            col.setPadding(0, 0, 0, UI.dp(c, 6));
            // Both lists are appended in the same iteration, which keeps their indices aligned.
            checks.add(cb);
            obs.add(ed);
            k.add(col);
        }
        // With an empty or missing checklist the save still works and sends an empty itens array.
        if (checks.isEmpty()) {
            k.add(UI.text(c, "Nenhum item no checklist (configure na web, em Veículos → Configuração).", UI.SMALL));
        }
        body.addView(k.view);

        // Dados da entrega
        UI.Card dados = UI.card(c);
        form = new Form(requireActivity());
        form.section("Entrega");
        form.dateTime("entregue_em", "Data e hora da entrega").required();
        form.integer("km", "Km na entrega");
        form.select("combustivel", "Combustível", Opt.choices(d, "combustiveis"));
        form.text("recebedor_nome", "Recebido por").required();
        form.text("recebedor_cpf", "CPF de quem recebeu");
        form.multiline("obs", "Observações");
        // Server-provided defaults prefill the current date and time, the vehicle's km and the
        // default receiver name and CPF.
        form.set("entregue_em", Json.str(d, "agora"));
        form.set("km", Json.str(v, "km"));
        form.set("recebedor_nome", Json.str(d, "nome_padrao"));
        form.set("recebedor_cpf", Json.str(d, "cpf_padrao"));
        dados.add(form.view);
        body.addView(dados.view);

        // Assinatura: traco no quadro ou, se impresso, no papel.
        UI.Card ass = UI.card(c);
        ass.add(UI.sectionTitle(c, "Assinatura de quem recebe"));
        ass.add(UI.text(c, "Peça ao cliente para assinar com o dedo no quadro abaixo.", UI.SMALL));
        assinatura = new AssinaturaView(c);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(c, 200));
        lp.topMargin = UI.dp(c, 8);
        assinatura.setLayoutParams(lp);
        ass.add(assinatura);
        MaterialButton limpar = UI.flat(c, "Limpar assinatura", Icons.X, R.color.text_muted);
        limpar.setOnClickListener(x -> assinatura.limpar());
        ass.add(limpar);
        papel = new Form(requireActivity());
        papel.toggle("papel", "Assinar no papel (imprimo o termo e anexo a cópia depois)", "1", "");
        ass.add(papel.view);
        body.addView(ass.view);

        salvar = UI.button(c, "Registrar entrega", Icons.CHECK);
        salvar.setOnClickListener(x -> salvar());
        UI.Card fim = UI.card(c);
        TextView aviso = UI.text(c,
                "Depois da entrega o status não muda mais à mão e a venda não pode ser cancelada.", UI.SMALL);
        fim.add(aviso);
        fim.add(UI.space(c, 8));
        fim.add(salvar);
        body.addView(fim.view);
    }

    /** Itens do checklist, cada nome embrulhado em {"nome": ...}. */
    private static List<JsonObject> itens(JsonObject d) {
        List<JsonObject> l = new ArrayList<>();
        if (d.has("checklist") && d.get("checklist").isJsonArray()) {
            for (JsonElement e : d.getAsJsonArray("checklist")) {
                l.add(Json.of("nome", e.getAsString()));
            }
        }
        return l;
    }

    private void salvar() {
        // Required fields, the date and time and the receiver name, are checked before anything
        // else.
        if (!form.validate()) return;
        boolean noPapel = papel.field("papel").checked();
        // A drawn signature or the paper option must be present; both together are also accepted.
        if (assinatura.vazia() && !noPapel) {
            Dialogs.alert(requireContext(), "Assinatura",
                    "Colha a assinatura na tela ou marque \"Assinar no papel\".");
            return;
        }
        JsonObject b = form.values();
        JsonArray arr = new JsonArray();
        // Entries carry no name, so only their position links them to the checklist names received
        // in build.
        for (int i = 0; i < checks.size(); i++) {
            JsonObject it = new JsonObject();
            it.addProperty("ok", checks.get(i).isChecked());
            // getText() can be null, so that case is sent as an empty observation; otherwise the
            // text is trimmed.
            it.addProperty("obs", obs.get(i).getText() == null
                    ? "" : obs.get(i).getText().toString().trim());
            arr.add(it);
        }
        b.add("itens", arr);
        // An empty string is sent whenever nothing was drawn, including when the paper option is
        // chosen.
        b.addProperty("assinatura", assinatura.vazia() ? "" : assinatura.dataUrl());
        b.addProperty("papel", noPapel);

        // Disabled to block double submits; only the error callback re-enables it, since success
        // leaves the screen.
        salvar.setEnabled(false);
        Api.post("veiculos/" + id() + "/entrega/")
                .body(b)
                .err(e -> salvar.setEnabled(true))
                .go(this, d -> {
                    // An empty garantia_ate in the response is shown as a transfer without
                    // warranty; otherwise the date is formatted into the toast.
                    JsonObject e = Json.obj(d, "entrega");
                    toast("Entrega registrada."
                            + (Json.str(e, "garantia_ate").isEmpty()
                            ? " Repasse: sem garantia."
                            : " Garantia até " + Fmt.date(Json.str(e, "garantia_ate")) + "."));
                    back();
                });
    }
}
