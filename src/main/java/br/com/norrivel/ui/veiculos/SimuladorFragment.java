/*
 * Shows a sale simulation form for one vehicle, whose id comes from the fragment arguments. load()
 * fetches the shared vehicle metadata when it is not cached yet, then the vehicle, and only then
 * builds the screen. The Calculate button posts the form to the server and shows the returned
 * breakdown in a result card. The PDF button posts the same body to the proposal endpoint and
 * shares the downloaded file. Both requests build their body with corpo(), so they always send the
 * same fields.
 */
package br.com.norrivel.ui.veiculos;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.core.Session;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.Files;
import br.com.norrivel.ui.base.Form;
import br.com.norrivel.ui.base.Opt;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Simular e propor: monta o cenário (entrada, troca, financiamento, consórcio e o saldo com a
 * loja) e mostra quanto sobra. O resultado gera o PDF de proposta, que também pode ser anotado
 * no lead do CRM.
 */
public class SimuladorFragment extends BaseFragment {

    /**
     * The loaded vehicle. It starts empty, and build() runs only once the server response has
     * replaced it.
     */
    private JsonObject v = new JsonObject();
    private Form form;
    private UI.Card resultado;
    private MaterialButton pdf;

    /**
     * leadId may be null; it only preselects a lead when the vehicle actually lists leads.
     */
    public static SimuladorFragment of(String veiculoId, String leadId) {
        SimuladorFragment f = new SimuladorFragment();
        Bundle b = new Bundle();
        b.putString("id", veiculoId);
        b.putString("lead", leadId);
        f.setArguments(b);
        return f;
    }

    @Override public String title() { return "Simular e propor"; }
    private String id() { return requireArguments().getString("id"); }

    @Override
    protected void load() {
        // The vehicle request is wrapped so it can run either at once or after the metadata
        // arrives. In both cases build() runs only once Veiculos.meta is set.
        Runnable buscar = () -> Api.get("veiculos/" + id() + "/")
                .err(this::loadFailed)
                .go(this, d -> {
                    v = d;
                    build();
                    loaded();
                });
        // The metadata lives in a static field, so after the first successful fetch every later
        // screen skips that request.
        if (Veiculos.meta == null) {
            Api.get("veiculos/meta/").err(this::loadFailed).go(this, m -> {
                Veiculos.meta = m;
                buscar.run();
            });
        } else {
            buscar.run();
        }
    }

    private void build() {
        Context c = requireContext();
        // build() clears the body first, so running it again replaces the screen rather than
        // adding a second copy.
        body.removeAllViews();

        UI.Card head = UI.card(c);
        head.add(UI.text(c, Json.str(v, "nome"), UI.H2));
        head.add(UI.text(c, Veiculos.linha(v), UI.SMALL));
        body.addView(head.view);

        form = new Form(requireActivity());
        form.section("Valores");
        form.decimal("preco", "Preço do veículo (R$)").required();
        form.decimal("desconto", "Desconto (R$)");
        form.select("cliente_id", "Cliente (opcional)", Veiculos.opcoes("contatos"));
        List<JsonObject> leads = Json.list(v, "leads");
        // The lead select is added only when the vehicle has leads. Without it,
        // form.field("lead_id") is null and the preset lead from the arguments is skipped.
        if (!leads.isEmpty()) {
            List<Opt> ops = new ArrayList<>();
            for (JsonObject l : leads) {
                ops.add(new Opt(Json.str(l, "id"), "Nº " + Json.str(l, "numero") + " · "
                        + Json.str(l, "nome") + " (" + Json.str(l, "etapa_nome") + ")"));
            }
            form.select("lead_id", "Lead do CRM (opcional)", ops)
                    .helper("A proposta fica anotada no lead e ele vai para a etapa Proposta");
        }
        form.section("Entrada");
        form.decimal("entrada", "Valor da entrada (R$)");
        form.select("entrada_forma", "Forma da entrada", Veiculos.opcoes("metodos"));
        form.section("Usado na troca");
        form.decimal("tr_valor", "Valor de avaliação (R$)");
        form.text("tr_vei_marca", "Marca");
        form.text("tr_vei_modelo", "Modelo");
        form.text("tr_vei_placa", "Placa");
        form.section("Financiamento");
        form.decimal("fin_valor", "Valor financiado (R$)")
                .action("Financiar o restante", this::financiarRestante);
        form.select("fin_banco", "Banco (opcional)", Veiculos.opcoes("contatos"));
        form.integer("fin_prazo", "Prazo (meses)");
        form.decimal("fin_taxa", "Taxa ao mês (%)");
        form.section("Consórcio");
        form.decimal("cons_valor", "Carta de crédito (R$)");
        form.select("cons_adm", "Administradora (opcional)", Veiculos.opcoes("contatos"));
        form.section("Saldo com a loja");
        form.integer("parcelas", "Parcelas do saldo")
                .helper("Se sobrar saldo, em quantas vezes com a loja");

        form.set("preco", Fmt.toInput(Json.str(v, "preco")));
        form.set("fin_prazo", "48");
        form.set("parcelas", "1");
        String lead = requireArguments().getString("lead");
        // The price comes from the vehicle. The 48-month term and a single store instalment are
        // defaults the user can change.
        if (lead != null && form.field("lead_id") != null) form.set("lead_id", lead);

        UI.Card formCard = UI.card(c);
        formCard.add(form.view);
        MaterialButton calc = UI.button(c, "Calcular", Icons.CHART_BAR);
        calc.setOnClickListener(x -> calcular());
        formCard.add(UI.space(c, 8));
        formCard.add(calc);
        body.addView(formCard.view);

        resultado = UI.card(c);
        // The result card stays hidden until the first successful calculation.
        resultado.view.setVisibility(View.GONE);
        body.addView(resultado.view);

        UI.Card fim = UI.card(c);
        pdf = UI.button(c, "Gerar proposta em PDF", Icons.FILE_TEXT);
        pdf.setOnClickListener(x -> proposta());
        fim.add(pdf);
        fim.add(UI.text(c, "Abra, imprima ou compartilhe pelo WhatsApp. Simulação sem valor de contrato.", UI.SMALL));
        // Without permission the PDF button starts disabled, so proposta() cannot be reached from
        // it.
        if (!Session.pode("vendas.criar")) {
            pdf.setEnabled(false);
            fim.add(UI.text(c, "Seu usuário não tem permissão para gerar proposta.", UI.SMALL));
        }
        body.addView(fim.view);
    }

    /** O saldo que sobra depois de tudo (preço − desconto − entrada − troca − consórcio). */
    private void financiarRestante() {
        // Empty or missing fields are passed through Fmt.parse as they stand. For example, price
        // 80000 minus discount 2000, down payment 10000, trade-in 30000 and consortium 0 leaves
        // 38000, which is entered as 38000.00.
        BigDecimal resto = Fmt.parse(form.value("preco"))
                .subtract(Fmt.parse(form.value("desconto")))
                .subtract(Fmt.parse(form.value("entrada")))
                .subtract(Fmt.parse(form.value("tr_valor")))
                .subtract(Fmt.parse(form.value("cons_valor")));
        // A zero or negative remainder clears the financed amount instead of writing a negative
        // value.
        form.set("fin_valor", resto.signum() > 0
                ? Fmt.toInput(resto.setScale(2, RoundingMode.HALF_UP).toPlainString()) : "");
    }

    private JsonObject corpo() {
        JsonObject b = form.values();
        // An empty lead choice is removed from the body, so the server receives no lead_id at all.
        if (b.has("lead_id") && Json.str(b, "lead_id").isEmpty()) b.remove("lead_id");
        return b;
    }

    private void calcular() {
        if (!form.validate()) return;
        // Invalid forms send nothing; the server's answer goes straight to mostrar().
        Api.post("veiculos/" + id() + "/simular/").body(corpo()).go(this, this::mostrar);
    }

    private void mostrar(JsonObject s) {
        Context c = requireContext();
        resultado.body.removeAllViews();
        resultado.view.setVisibility(View.VISIBLE);
        resultado.add(UI.sectionTitle(c, "Resultado"));

        resultado.add(UI.infoRow(c, "Preço", Fmt.money(Json.str(s, "preco"))));
        // The discount row appears only when the server reports a positive discount.
        if (Fmt.parse(Json.str(s, "desconto")).signum() > 0) {
            resultado.add(UI.infoRow(c, "Desconto", "− " + Fmt.money(Json.str(s, "desconto"))));
        }
        resultado.add(UI.infoRow(c, "Total", Fmt.money(Json.str(s, "total"))));
        for (JsonObject l : Json.list(s, "linhas")) {
            resultado.add(UI.infoRow(c, Json.str(l, "nome"), Fmt.money(Json.str(l, "valor"))));
        }
        BigDecimal saldo = Fmt.parse(Json.str(s, "saldo"));
        // A positive balance is shown together with the number of store instalments the server
        // returned.
        if (saldo.signum() > 0) {
            resultado.add(UI.infoRow(c, "Saldo com a loja ("
                    + Json.str(s, "parcelas_loja") + "x)", Fmt.money(Json.str(s, "saldo"))));
        }
        // Change owed from the trade-in takes priority. The over-total warning only appears when
        // there is no change and the balance is negative; a balance of -500 reads as going over
        // the total by 500.
        if (Fmt.parse(Json.str(s, "troco")).signum() > 0) {
            resultado.add(UI.infoRow(c, "Troco ao cliente (troca)",
                    Fmt.money(Json.str(s, "troco"))));
        } else if (saldo.signum() < 0) {
            TextView t = UI.text(c, "A composição passa do total em "
                    + Fmt.money(saldo.negate().toPlainString()) + ".", UI.SMALL);
            t.setTextColor(UI.color(c, R.color.danger_dark));
            resultado.add(t);
        }

        JsonObject sim = Json.obj(s, "simulacao");
        // The financing block appears only when the server's simulation object has a value.
        if (Json.has(sim, "valor")) {
            resultado.add(UI.space(c, 8));
            resultado.add(UI.text(c, "Financiamento (Tabela Price)", UI.H3));
            // An empty instalment means the term or rate was missing, so a hint is shown instead
            // of the instalment.
            if (!Json.str(sim, "parcela").isEmpty()) {
                TextView p = UI.text(c, Json.str(sim, "prazo") + "x de "
                        + Fmt.money(Json.str(sim, "parcela")), UI.H2);
                p.setTextColor(UI.color(c, R.color.primary));
                resultado.add(p);
                if (!Json.str(sim, "total").isEmpty()) {
                    resultado.add(UI.text(c, "Total das parcelas: "
                            + Fmt.money(Json.str(sim, "total")), UI.SMALL));
                }
            } else {
                resultado.add(UI.text(c, "Informe prazo e taxa para calcular a parcela.", UI.SMALL));
            }
            // Each alternative term is shown as one row: the term on the left, and the instalment
            // with its total on the right.
            List<JsonObject> prazos = Json.list(s, "prazos");
            if (!prazos.isEmpty()) {
                resultado.add(UI.space(c, 6));
                resultado.add(UI.text(c, "Outros prazos com a mesma taxa", UI.SMALL));
                for (JsonObject pz : prazos) {
                    LinearLayout r = UI.hbox(c);
                    r.addView(UI.text(c, Json.str(pz, "prazo") + "x", UI.BODY), UI.weight(1f));
                    r.addView(UI.text(c, Fmt.money(Json.str(pz, "parcela"))
                            + "  ·  total " + Fmt.money(Json.str(pz, "total")), UI.BODY));
                    resultado.add(r);
                }
            }
            resultado.add(UI.text(c,
                    "Sem IOF, tarifas e seguros (CET); depende da aprovação do banco.", UI.SMALL));
        }
    }

    /** Gera o PDF no servidor, baixa e compartilha. */
    private void proposta() {
        if (!form.validate()) return;
        // The button stays disabled while the request runs, so repeated taps cannot start several
        // downloads. It is re-enabled on error and on success.
        pdf.setEnabled(false);
        // The file name uses the plate when there is one, otherwise the vehicle id, for example
        // proposta-ABC1D23.pdf.
        String nome = "proposta-"
                + (Json.str(v, "placa").isEmpty() ? id() : Json.str(v, "placa")) + ".pdf";
        Api.post("veiculos/" + id() + "/proposta/").body(corpo())
                .err(e -> pdf.setEnabled(true))
                .download(this, nome, (file, ct) -> {
            pdf.setEnabled(true);
            // The toast is shown only when a lead was chosen, matching the case where corpo() kept
            // lead_id in the body.
            if (form.field("lead_id") != null && !form.value("lead_id").isEmpty()) {
                toast("Proposta anotada no lead.");
            }
            Files.share(requireActivity(), file, "application/pdf");
        });
    }
}
