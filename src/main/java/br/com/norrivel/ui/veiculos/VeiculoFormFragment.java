/*
 * Form for creating a vehicle or editing the record of an existing one. load first fetches the
 * vehicle meta and stores it in Veiculos.meta, because every select's options come from there.
 * When editing, it then fetches the vehicle before build lays out the form. A new vehicle gets an
 * extra entry section whose fields mostrarOrigem shows or hides as the choices change. salvar
 * validates, posts to the collection or to the vehicle's action endpoint, and on success leaves
 * the screen.
 */
package br.com.norrivel.ui.veiculos;

import android.os.Bundle;

import br.com.norrivel.core.Api;
import br.com.norrivel.core.Fmt;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.ui.base.BaseFragment;
import br.com.norrivel.ui.base.Form;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonObject;

/** Cadastro de veículo novo ou edição da ficha de um existente. */
public class VeiculoFormFragment extends BaseFragment {

    private Form form;
    private MaterialButton salvar;

    public static VeiculoFormFragment novo() { return new VeiculoFormFragment(); }
    /**
     * The id travels in the fragment arguments, and id() returning null is how every method here
     * tells creation from editing.
     */
    public static VeiculoFormFragment editar(String id) {
        VeiculoFormFragment f = new VeiculoFormFragment();
        Bundle a = new Bundle(); a.putString("id", id); f.setArguments(a); return f;
    }

    /**
     * novo() sets no arguments bundle, so the null check is what makes a new vehicle read as id
     * null.
     */
    private String id() { return getArguments() == null ? null : getArguments().getString("id"); }

    @Override public String title() { return id() == null ? "Novo veículo" : "Editar ficha"; }

    @Override
    protected void load() {
        // The requests run in sequence, so the vehicle fetch starts only after meta has been
        // stored and options can be built. A failure at either step goes to loadFailed, and
        // loaded() runs only after build.
        Api.get("veiculos/meta/").err(this::loadFailed).go(this, meta -> {
            Veiculos.meta = meta;
            if (id() == null) { build(null); loaded(); }
            else Api.get("veiculos/" + id() + "/").err(this::loadFailed).go(this, d -> { build(d); loaded(); });
        });
    }

    private void build(JsonObject d) {
        // Clears earlier views so a repeated load replaces the form instead of stacking a second
        // one.
        body.removeAllViews();
        form = new Form(requireActivity());

        form.section("Veículo");
        form.select("vei_categoria", "Categoria", Veiculos.opcoes("categorias")).required().source("categoria");
        form.select("vei_condicao", "Condição", Veiculos.opcoes("condicoes")).required().source("condicao");
        form.text("vei_marca", "Marca").source("marca");
        form.text("vei_modelo", "Modelo").source("modelo");
        form.text("vei_versao", "Versão").source("versao");
        form.text("vei_placa", "Placa").source("placa").helper("Mercosul (ABC1D23) ou antiga (ABC1234). Placa ou chassi é obrigatório.");
        form.text("vei_chassi", "Chassi (17 caracteres)").source("chassi");
        form.text("vei_renavam", "RENAVAM").source("renavam");
        form.text("vei_motor", "Número do motor").source("motor");
        form.integer("vei_ano_fab", "Ano de fabricação").source("ano_fab");
        form.integer("vei_ano_mod", "Ano modelo").source("ano_mod");
        form.text("vei_cor", "Cor").source("cor");
        form.select("vei_combustivel", "Combustível", Veiculos.opcoes("combustiveis")).source("combustivel");
        form.integer("vei_km", "Quilometragem").source("km");
        form.text("vei_fipe", "Código FIPE").source("fipe");
        // The two price fields and the captador are set again after fill, so the API value is
        // converted with Fmt.toInput rather than taken raw.
        form.decimal("prod_sale_price", "Preço de venda (R$)").source("preco");
        form.decimal("vei_preco_repasse", "Preço de repasse para lojista (R$)").source("preco_repasse").helper("Opcional (venda B2B)");
        // Has no source, so fill leaves it alone; in edit mode it is set from the nested captador
        // object.
        form.select("vei_captador", "Captador (quem trouxe o carro)", Veiculos.opcoes("contatos"));
        form.multiline("vei_obs", "Observações").source("obs");

        // Dados de entrada: só no cadastro novo.
        if (d == null) entrada();

        // Padrões: carro usado (sobrescritos pelo fill na edição).
        form.set("vei_categoria", "CARRO");
        // These defaults are set before fill, so an edited vehicle's own category and condition
        // replace them.
        form.set("vei_condicao", "USADO");

        if (d != null) {
            form.fill(d);
            // The API sends captador as an object, and only its id goes into the select.
            form.set("vei_captador", Json.str(Json.obj(d, "captador"), "id"));
            form.set("prod_sale_price", Fmt.toInput(Json.str(d, "preco")));
            form.set("vei_preco_repasse", Fmt.toInput(Json.str(d, "preco_repasse")));
        }

        UI.Card card = UI.card(requireContext());
        card.add(form.view);
        body.addView(card.view);

        salvar = UI.button(requireContext(), id() == null ? "Cadastrar veículo" : "Salvar ficha", Icons.CHECK);
        salvar.setOnClickListener(v -> salvar());
        UI.Card fim = UI.card(requireContext());
        fim.add(salvar);
        body.addView(fim.view);
        // Runs once after everything is built, so the first layout matches the PROPRIO default:
        // purchase fields visible and consignment fields hidden.
        if (d == null) mostrarOrigem();
    }

    /* ---- Entrada: de onde veio o carro + as ações que nascem dele ---- */
    private void entrada() {
        // cfg from meta supplies the consignment defaults applied at the end of this method.
        JsonObject cfg = Json.obj(Veiculos.meta, "cfg");

        form.section("Entrada");
        // This select and the toggles and remuneration select below all rerun mostrarOrigem, so
        // visibility follows every change.
        form.select("vei_origem", "Origem", Veiculos.opcoes("origens")).required()
                .onChange(o -> mostrarOrigem());

        // Compra (carro próprio)
        form.decimal("ent_custo", "Valor de compra (R$)");
        form.select("ent_fornecedor", "Fornecedor (de quem comprou)", Veiculos.opcoes("contatos"));
        form.text("ent_nf", "Nota fiscal de compra");
        form.toggle("ent_gerar_conta", "Gerar conta a pagar da compra", "1", "")
                .onChange(o -> mostrarOrigem());
        form.select("ent_plano", "Categoria da conta a pagar", Veiculos.opcoes("planos_despesa"));
        form.date("ent_vencimento", "Vencimento");
        form.toggle("ent_paga", "Já paga", "1", "").onChange(o -> mostrarOrigem());
        form.select("ent_banco", "Conta bancária", Veiculos.opcoes("contas"));
        form.select("ent_metodo", "Forma de pagamento", Veiculos.opcoes("metodos"));

        // Consignado
        form.select("vei_consignante", "Dono do veículo", Veiculos.opcoes("contatos"))
                .helper("Cadastro em Contatos");
        form.select("vei_cons_remuneracao", "Remuneração da loja", Veiculos.opcoes("remuneracoes"))
                .onChange(o -> mostrarOrigem());
        form.decimal("vei_valor_repasse", "Valor líquido ao dono (R$)");
        form.decimal("vei_cons_percentual", "% de comissão da loja");
        form.decimal("vei_cons_preco_minimo", "Preço mínimo de venda (R$)");
        form.date("vei_cons_inicio", "Início do contrato");
        form.date("vei_cons_fim", "Fim do contrato");
        form.select("vei_cons_local", "Onde fica o veículo", Veiculos.opcoes("locais"));

        // Valores iniciais da entrada.
        form.set("vei_origem", "PROPRIO");
        form.set("ent_vencimento", Fmt.today());
        // Falls back to LIQUIDO when cfg has no value, which keeps the percentage field hidden at
        // first.
        form.set("vei_cons_remuneracao", Json.str(cfg, "cons_remuneracao", "LIQUIDO"));
        form.set("vei_cons_percentual", Fmt.toInput(Json.str(cfg, "cons_percentual")));
        form.set("vei_cons_inicio", Fmt.today());
        form.set("vei_cons_local", "PATIO");
    }

    /** Mostra/oculta os blocos de compra e consignação conforme as escolhas. */
    private void mostrarOrigem() {
        // In edit mode entrada never ran, so the origin field is absent and the method changes
        // nothing.
        if (form.field("vei_origem") == null) return;
        // The flags cascade: gerar_conta counts only when not consigned, and paga only when an
        // account is generated. For example, PROPRIO with gerar_conta on and paga off shows cost
        // through paga but hides banco and metodo. CONSIGNADO hides the whole purchase block
        // whatever the toggles hold.
        boolean cons = "CONSIGNADO".equals(form.value("vei_origem"));
        boolean conta = !cons && form.field("ent_gerar_conta").checked();
        boolean paga = conta && form.field("ent_paga").checked();
        boolean pct = "PERCENTUAL".equals(form.value("vei_cons_remuneracao"));

        for (String k : new String[]{"ent_custo", "ent_fornecedor", "ent_nf", "ent_gerar_conta"})
            form.field(k).visible(!cons);
        for (String k : new String[]{"ent_plano", "ent_vencimento", "ent_paga"})
            form.field(k).visible(conta);
        for (String k : new String[]{"ent_banco", "ent_metodo"})
            form.field(k).visible(paga);

        for (String k : new String[]{"vei_consignante", "vei_cons_remuneracao",
                "vei_cons_preco_minimo", "vei_cons_inicio", "vei_cons_fim", "vei_cons_local"})
            form.field(k).visible(cons);
        // When consigned, exactly one of these two fields shows: the percentage for PERCENTUAL,
        // otherwise the net amount owed to the owner.
        form.field("vei_valor_repasse").visible(cons && !pct);
        form.field("vei_cons_percentual").visible(cons && pct);
    }

    private void salvar() {
        // On a validation failure it returns before the button is disabled, so the user can
        // correct the form and retry.
        if (!form.validate()) return;
        JsonObject v = form.values();
        // Blocks a second submit while the request is in flight. It is re-enabled only on error,
        // since success leaves the screen.
        salvar.setEnabled(false);
        Api.Req c;
        if (id() == null) {
            c = Api.post("veiculos/");
        } else {
            // Editing goes through the action endpoint, so the body carries acao "ficha" beside
            // the form values.
            v.addProperty("acao", "ficha");
            c = Api.post("veiculos/" + id() + "/acao/");
        }
        c.body(v).err(e -> salvar.setEnabled(true)).go(this, d -> {
            toast(id() == null ? "Veículo cadastrado." : "Ficha salva.");
            back();
            // After back(), a new vehicle's detail screen opens using the id returned in the
            // response.
            if (id() == null) open(VeiculoFragment.of(Json.str(d, "id")));
        });
    }
}
