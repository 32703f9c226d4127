/*
 * Backend stand-in (see StandIn.java): the vehicles module, veiculos/... (yard list and intake, the
 * ficha, history and margin, the yard panel, warranties and deliveries, warranty service orders,
 * the deal simulator and its PDF proposal, photos). Vehicles are stored with the keys the app sends
 * (vei_*, prod_sale_price, ent_*); no screen of the app sells a vehicle, so a sale is a stored
 * vehicle with status VENDIDO and valor_venda, vendido_em, cliente, cliente_cpf, vendedor, repasse.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import javax.imageio.ImageIO;

final class Veiculos {

    private static final List<String> FORA = Arrays.asList("VENDIDO", "ENTREGUE", "DEVOLVIDO");
    private static final String[] PASSOS = {"Pátio", "Reservado", "Vendido", "Entregue"};
    private final StandIn s;
    private final JsonObject seed;

    private Veiculos(StandIn s, JsonObject seed) { this.s = s; this.seed = seed; }

    static void rotas(StandIn s) {
        Veiculos v = new Veiculos(s, s.semear("veiculos.json"));
        s.rota("GET", "veiculos/{id}/", r -> v.vista(v.veic(r)));
        s.rota("GET", "veiculos/meta/", r -> v.meta());
        s.rota("GET", "veiculos/", r -> {
            // ESTOQUE is the yard: every vehicle not sold, delivered or returned.
            String st = r.q("status");
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject x : s.col("veiculos").all()) {
                String y = str(x, "status");
                if (st.equals("ESTOQUE") ? !FORA.contains(y) : st.isEmpty() || st.equals(y)) l.add(v.vista(x));
            }
            r.query.remove("status");
            return s.lista(r, s.filtrar(r, l));
        });
        s.rota("POST", "veiculos/", r -> {
            JsonObject x = r.body.deepCopy();
            x.addProperty("status", "DISPONIVEL");
            x.addProperty("criado_em", LocalDate.now().toString());
            evento(x, "Entrada no pátio", nome(v.seed.getAsJsonObject("veiculos").get("origens"), str(x, "vei_origem")), "success");
            s.col("veiculos").add(x);
            if (!"CONSIGNADO".equals(str(x, "vei_origem")) && "1".equals(str(x, "ent_gerar_conta"))) {
                boolean paga = "1".equals(str(x, "ent_paga"));
                Financeiro.lancar(s, r, Estoque.o("rp_rec_pay", "DESPESA", "rp_description", "Compra " + str(v.vista(x), "nome") + " " + str(x, "vei_placa"),
                        "rp_amount", str(x, "ent_custo"), "rp_expiration_date", str(x, "ent_vencimento"), "account_plan_fk", str(x, "ent_plano"),
                        "person_company_fk", str(x, "ent_fornecedor"), "rp_doc_number", str(x, "ent_nf"), "rp_paid_off", paga ? "SIM" : "NÃO",
                        "bank_account_fk", paga ? str(x, "ent_banco") : "", "payment_method_fk", paga ? str(x, "ent_metodo") : ""));
            }
            s.mudou("product", r);
            return x;
        });
        s.rota("POST", "veiculos/{id}/acao/", r -> {
            JsonObject x = v.veic(r);
            if (!r.s("acao").equals("ficha")) throw new StandIn.Falha(400, "invalid", "Ação desconhecida.");
            for (Map.Entry<String, JsonElement> e : r.body.entrySet()) if (!e.getKey().equals("acao")) x.add(e.getKey(), e.getValue());
            evento(x, "Ficha atualizada", "", "info");
            s.mudou("product", r);
            return v.vista(x);
        });
        s.rota("GET", "veiculos/{id}/historico/", r -> v.historico(v.veic(r)));
        s.rota("GET", "veiculos/painel/", v::painel);
        s.rota("GET", "veiculos/garantias/", v::garantias);
        s.rota("GET", "veiculos/{id}/entrega/", r -> {
            JsonObject x = v.veic(r), o = v.seed.getAsJsonObject("entrega").deepCopy();
            o.add("veiculo", v.vista(x));
            o.addProperty("pode_entregar", "VENDIDO".equals(str(x, "status")) && !x.has("entrega"));
            o.add("entrega", x.has("entrega") ? x.get("entrega") : JsonNull.INSTANCE);
            o.addProperty("repasse", "true".equals(str(x, "repasse")));
            o.addProperty("agora", LocalDateTime.now().toString().substring(0, 16));
            o.addProperty("nome_padrao", str(x, "cliente"));
            o.addProperty("cpf_padrao", str(x, "cliente_cpf"));
            return o;
        });
        s.rota("POST", "veiculos/{id}/entrega/", r -> {
            JsonObject x = v.veic(r), e = r.body.deepCopy(), o = new JsonObject();
            e.addProperty("garantia_ate", "true".equals(str(x, "repasse")) ? "" : LocalDate.parse(r.s("entregue_em").substring(0, 10))
                    .plusDays(Long.parseLong(str(v.seed.getAsJsonObject("entrega"), "garantia_dias"))).toString());
            x.add("entrega", e);
            x.addProperty("status", "ENTREGUE");
            evento(x, "Entrega", "Recebido por " + r.s("recebedor_nome"), "success");
            s.mudou("sale", r);
            o.add("entrega", e);
            return o;
        });
        s.rota("GET", "veiculos/os/{id}/", r -> v.os(s.col("veiculos/os").get(r.id())));
        s.rota("POST", "veiculos/os/{id}/acao/", v::acaoOs);
        s.rota("POST", "veiculos/{id}/simular/", r -> v.simular(r.body));
        s.rota("POST", "veiculos/{id}/proposta/", r -> {
            JsonObject x = v.vista(v.veic(r)), c = v.simular(r.body), sim = c.getAsJsonObject("simulacao");
            List<String> l = new ArrayList<>(Arrays.asList("Proposta: " + str(x, "nome") + " " + str(x, "placa"),
                    "Preco: R$ " + str(c, "preco"), "Desconto: R$ " + str(c, "desconto"), "Total: R$ " + str(c, "total")));
            for (JsonElement e : c.getAsJsonArray("linhas")) l.add(str(e.getAsJsonObject(), "nome") + ": R$ " + str(e.getAsJsonObject(), "valor"));
            l.add("Saldo com a loja (" + str(c, "parcelas_loja") + "x): R$ " + str(c, "saldo"));
            if (sim.has("parcela")) l.add("Financiamento: " + str(sim, "prazo") + "x de R$ " + str(sim, "parcela"));
            if (!r.s("lead_id").isEmpty()) Crm.proposta(s, r, "Proposta de " + str(x, "nome") + ": total R$ " + str(c, "total"));
            return StandIn.pdf("proposta.pdf", l.toArray(new String[0]));
        });
        s.rota("GET", "veiculos/{id}/fotos/{slot}/", r -> {
            StandIn.Arquivo a = s.arquivos.get("veiculos/" + r.id() + "/fotos/" + r.p("slot"));
            return a != null ? a : png();
        });
    }

    private JsonObject veic(StandIn.Req r) { return s.col("veiculos").get(r.id()); }

    /** The vehicle as the screens read it: the stored keys without "vei_", plus names and links. */
    private JsonObject vista(JsonObject v) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : v.entrySet()) {
            o.add(e.getKey().equals("prod_sale_price") ? "preco" : e.getKey().replaceFirst("^vei_", ""), e.getValue());
        }
        o.addProperty("nome", (str(v, "vei_marca") + " " + str(v, "vei_modelo") + " " + str(v, "vei_versao")).trim().replaceAll(" +", " "));
        o.addProperty("status_nome", nome(seed.get("status"), str(v, "status")));
        JsonObject cap = new JsonObject();
        cap.addProperty("id", str(v, "vei_captador"));
        cap.addProperty("nome", contato(str(v, "vei_captador")));
        o.add("captador", cap);
        JsonArray fotos = v.has("fotos") ? v.getAsJsonArray("fotos") : new JsonArray();
        o.add("capa", fotos.size() > 0 ? fotos.get(0) : new JsonObject());
        JsonArray leads = new JsonArray();
        for (JsonObject l : s.col("crm/leads").all()) if (str(l, "veiculo_id").equals(str(v, "id"))) leads.add(l);
        o.add("leads", leads);
        return o;
    }

    private JsonObject meta() {
        JsonObject m = seed.getAsJsonObject("veiculos").deepCopy();
        m.add("contatos", opcoes("pessoas", "pc_name"));
        m.add("contas", opcoes("contas-bancarias", "ba_name"));
        m.add("planos_despesa", opcoes("plano-contas", "ap_description"));
        m.add("metodos", opcoes("metodos-pagamento", "pm_name"));
        JsonArray resumo = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("status")) {
            JsonObject st = e.getAsJsonObject(), o = new JsonObject();
            o.addProperty("codigo", str(st, "value"));
            o.addProperty("nome", str(st, "label"));
            o.addProperty("qtd", s.col("veiculos").all().stream().filter(x -> str(x, "status").equals(str(st, "value"))).count());
            resumo.add(o);
        }
        m.add("resumo", resumo);
        return m;
    }

    private JsonArray opcoes(String col, String campo) {
        JsonArray a = new JsonArray();
        for (JsonObject o : s.col(col).all()) {
            JsonObject op = new JsonObject();
            op.addProperty("value", str(o, "id"));
            op.addProperty("label", str(o, campo));
            a.add(op);
        }
        return a;
    }

    private String contato(String id) { return nome(opcoes("pessoas", "pc_name"), id); }

    private JsonObject historico(JsonObject v) {
        JsonObject o = new JsonObject(), x = vista(v), cu = new JsonObject();
        JsonObject ve = seed.getAsJsonObject("veiculos");
        x.addProperty("categoria_nome", nome(ve.get("categorias"), str(v, "vei_categoria")));
        x.addProperty("origem_nome", nome(ve.get("origens"), str(v, "vei_origem")));
        x.addProperty("captador", contato(str(v, "vei_captador")));
        o.add("veiculo", x);
        o.add("caminho", caminho(v, x));
        o.add("eventos", v.has("eventos") ? v.get("eventos") : new JsonArray());
        // Acquisition (purchase, or what goes to the consignor) plus the vehicle's expense movements.
        boolean cons = "CONSIGNADO".equals(str(v, "vei_origem")), vendido = v.has("valor_venda");
        BigDecimal receita = dec(v, vendido ? "valor_venda" : "prod_sale_price");
        BigDecimal aq = !cons ? dec(v, "ent_custo") : !"PERCENTUAL".equals(str(v, "vei_cons_remuneracao")) ? dec(v, "vei_valor_repasse")
                : receita.multiply(new BigDecimal(100).subtract(dec(v, "vei_cons_percentual"))).divide(new BigDecimal(100));
        List<JsonObject> movs = lista(v, "movimentos");
        BigDecimal total = aq;
        for (JsonObject m : movs) total = total.add(dec(m, "valor"));
        BigDecimal margem = receita.subtract(total);
        cu.addProperty("aquisicao_nome", cons ? "Repasse ao dono" : "Compra");
        cu.addProperty("aquisicao", din(aq));
        cu.add("grupos", agrupar(movs, m -> str(m, "grupo"), "valor"));
        cu.addProperty("total", din(total));
        cu.addProperty("vendido", vendido);
        cu.addProperty("receita", din(receita));
        cu.addProperty("margem", din(margem));
        cu.addProperty("margem_pct", receita.signum() == 0 ? ""
                : margem.multiply(new BigDecimal(100)).divide(receita, 1, RoundingMode.HALF_UP).toPlainString());
        o.add("custos", cu);
        return o;
    }

    /** The sales path from the status: pátio, reservado, vendido, entregue; the first linked lead. */
    private JsonObject caminho(JsonObject v, JsonObject x) {
        int atual = Arrays.asList("RESERVADO", "VENDIDO", "ENTREGUE").indexOf(str(v, "status")) + 1;
        JsonArray passos = new JsonArray();
        for (int i = 0; i < PASSOS.length; i++) {
            JsonObject p = new JsonObject();
            p.addProperty("nome", PASSOS[i]);
            p.addProperty("feito", i < atual || atual == 3);
            p.addProperty("atual", i == atual);
            passos.add(p);
        }
        JsonObject o = new JsonObject();
        JsonArray leads = x.getAsJsonArray("leads");
        o.add("lead", leads.size() > 0 ? leads.get(0) : new JsonObject());
        o.addProperty("atual_nome", PASSOS[atual]);
        o.add("passos", passos);
        return o;
    }

    private JsonObject painel(StandIn.Req r) {
        List<JsonObject> vs = s.col("veiculos").all(), vendas = new ArrayList<>(), patio = new ArrayList<>();
        JsonObject o = new JsonObject();
        if (!r.q("placa").isEmpty()) {
            JsonArray res = new JsonArray();
            String p = r.q("placa").toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
            for (JsonObject v : vs) if (str(v, "vei_placa").toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "").contains(p)) res.add(vista(v));
            o.add("results", res);
            return o;
        }
        JsonArray oficina = new JsonArray(), andamento = new JsonArray(), ultimas = new JsonArray();
        String hoje = LocalDate.now().toString(), mes = hoje.substring(0, 7);
        for (JsonObject v : vs) {
            String st = str(v, "status");
            if (v.has("vendido_em")) vendas.add(v);
            if (!FORA.contains(st)) patio.add(v);
            if (st.equals("PREPARACAO")) oficina.add(vista(v));
            if (st.equals("RESERVADO")) {
                JsonObject x = vista(v), c = caminho(v, x), a = new JsonObject();
                a.add("veiculo", x);
                a.add("lead", c.get("lead"));
                a.add("passos", c.get("passos"));
                andamento.add(a);
            }
            if (str(v, "vendido_em").equals(hoje)) {
                JsonObject u = new JsonObject();
                u.add("veiculo", vista(v));
                for (String k : new String[]{"cliente", "vendedor"}) u.add(k, v.get(k));
                u.addProperty("valor", str(v, "valor_venda"));
                ultimas.add(u);
            }
        }
        o.add("dia", periodo(vendas, hoje));
        o.add("mes", periodo(vendas, mes));
        o.add("ano", periodo(vendas, hoje.substring(0, 4)));
        JsonArray grafico = new JsonArray();
        for (int i = 11; i >= 0; i--) {
            YearMonth m = YearMonth.now().minusMonths(i);
            JsonObject g = periodo(vendas, m.toString());
            String nome = m.getMonth().getDisplayName(TextStyle.FULL, new Locale("pt", "BR"));
            g.addProperty("rotulo", nome.substring(0, 1).toUpperCase(Locale.ROOT) + nome.substring(1));
            grafico.add(g);
        }
        o.add("grafico", grafico);
        o.addProperty("patio_total", patio.size());
        o.addProperty("oficina_qtd", oficina.size());
        o.add("oficina", oficina);
        o.addProperty("os_garantia_abertas", s.col("veiculos/os").all().stream().filter(x -> str(x, "status").equals("ABERTA")).count());
        o.add("em_andamento", andamento);
        o.add("ultimas_do_dia", ultimas);
        List<JsonObject> doMes = new ArrayList<>(), captados = new ArrayList<>();
        for (JsonObject v : vendas) if (str(v, "vendido_em").startsWith(mes)) doMes.add(v);
        for (JsonObject v : vs) if (str(v, "criado_em").startsWith(mes) && !str(v, "vei_captador").isEmpty()) captados.add(v);
        o.add("ranking_vendas", agrupar(doMes, v -> str(v, "vendedor"), "valor_venda"));
        o.add("captacao_veiculos", agrupar(captados, v -> contato(str(v, "vei_captador")), null));
        // Leads registered this month, by who registered them (the lead's first event), with the won ones.
        List<JsonObject> leads = new ArrayList<>();
        for (JsonObject l : s.col("crm/leads").all()) if (str(criacao(l), "em").startsWith(mes)) leads.add(l);
        JsonArray clientes = agrupar(leads, l -> str(criacao(l), "por"), null);
        for (JsonElement e : clientes) e.getAsJsonObject().addProperty("ganhos", leads.stream()
                .filter(l -> str(criacao(l), "por").equals(str(e.getAsJsonObject(), "nome")) && "GANHO".equals(str(l, "etapa"))).count());
        o.add("captacao_clientes", clientes);
        o.add("status", agrupar(patio, v -> nome(seed.get("status"), str(v, "status")), null));
        return o;
    }

    private static JsonObject criacao(JsonObject lead) {
        List<JsonObject> ev = lista(lead, "eventos");
        return ev.isEmpty() ? new JsonObject() : ev.get(0);
    }

    /** {total, qtd} of the sales whose date starts with the prefix (day, month or year). */
    private static JsonObject periodo(List<JsonObject> vendas, String prefixo) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject v : vendas) if (str(v, "vendido_em").startsWith(prefixo)) l.add(v);
        JsonObject o = new JsonObject();
        BigDecimal t = BigDecimal.ZERO;
        for (JsonObject v : l) t = t.add(dec(v, "valor_venda"));
        o.addProperty("total", din(t));
        o.addProperty("qtd", l.size());
        return o;
    }

    /** [{nome, qtd, total}] by key, most first; total sums the given field (if any). */
    private static JsonArray agrupar(List<JsonObject> rows, Function<JsonObject, String> chave, String valor) {
        Map<String, JsonObject> g = new LinkedHashMap<>();
        for (JsonObject r : rows) {
            JsonObject o = g.computeIfAbsent(chave.apply(r), k -> {
                JsonObject n = new JsonObject();
                n.addProperty("nome", k);
                n.addProperty("qtd", 0);
                n.addProperty("total", "0.00");
                return n;
            });
            o.addProperty("qtd", o.get("qtd").getAsInt() + 1);
            if (valor != null) o.addProperty("total", din(dec(o, "total").add(dec(r, valor))));
        }
        JsonArray a = new JsonArray();
        g.values().stream().sorted((x, y) -> y.get("qtd").getAsInt() - x.get("qtd").getAsInt()).forEach(a::add);
        return a;
    }

    /** Delivery and warranty state: AGUARDANDO (sold), then by the days left of garantia_ate. */
    private JsonObject garantia(JsonObject v) {
        JsonObject e = v.has("entrega") ? v.getAsJsonObject("entrega") : new JsonObject(), g = new JsonObject();
        String ate = str(e, "garantia_ate");
        long resta = ate.isEmpty() ? -1 : ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(ate));
        String sit = !v.has("entrega") ? "AGUARDANDO" : resta > 15 ? "EM" : resta >= 0 ? "VENCENDO" : "VENCIDA";
        g.addProperty("situacao", sit);
        g.addProperty("situacao_nome", nome(seed.get("situacoes"), sit));
        g.addProperty("entregue_em", str(e, "entregue_em"));
        g.addProperty("garantia_ate", ate);
        g.addProperty("resta_dias", ate.isEmpty() ? "" : String.valueOf(resta));
        return g;
    }

    private JsonObject garantias(StandIn.Req r) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject v : s.col("veiculos").all()) {
            if (!Arrays.asList("VENDIDO", "ENTREGUE").contains(str(v, "status"))) continue;
            JsonObject g = garantia(v);
            g.add("veiculo", vista(v));
            g.addProperty("cliente", str(v, "cliente"));
            g.addProperty("os", s.col("veiculos/os").all().stream().filter(o -> str(o, "veiculo_id").equals(str(v, "id"))).count());
            rows.add(g);
        }
        JsonArray sits = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("situacoes")) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            o.addProperty("qtd", rows.stream().filter(x -> str(x, "situacao").equals(str(o, "value"))).count());
            sits.add(o);
        }
        JsonObject o = new JsonObject();
        JsonArray res = new JsonArray();
        s.filtrar(r, rows).forEach(res::add);
        o.add("results", res);
        o.add("situacoes", sits);
        return o;
    }

    /** A warranty OS as the screen reads it: the vehicle, its warranty, named items and totals. */
    private JsonObject os(JsonObject os) {
        JsonObject o = os.deepCopy(), v = s.col("veiculos").get(Integer.parseInt(str(os, "veiculo_id"))), g = garantia(v);
        o.add("veiculo", vista(v));
        o.addProperty("status_nome", nome(seed.get("status_os"), str(os, "status")));
        o.addProperty("cliente", str(v, "cliente"));
        o.addProperty("situacao_garantia", str(g, "situacao_nome"));
        o.addProperty("garantia_ate", str(g, "garantia_ate"));
        o.addProperty("cobertura", str(seed.getAsJsonObject("entrega"), "cobertura"));
        JsonArray itens = new JsonArray();
        BigDecimal total = BigDecimal.ZERO;
        for (JsonObject i : lista(os, "itens")) {
            JsonObject x = i.deepCopy();
            x.addProperty("fornecedor", contato(str(i, "fornecedor")));
            x.addProperty("banco", nome(opcoes("contas-bancarias", "ba_name"), str(i, "banco")));
            x.addProperty("paga", "1".equals(str(i, "paga")));
            total = total.add(dec(i, "valor"));
            itens.add(x);
        }
        o.add("itens", itens);
        o.addProperty("total_itens", din(total));
        o.add("tipos", seed.get("tipos_os"));
        return o;
    }

    private JsonObject acaoOs(StandIn.Req r) {
        JsonObject os = s.col("veiculos/os").get(r.id()), v = s.col("veiculos").get(Integer.parseInt(str(os, "veiculo_id")));
        if (!os.has("itens")) os.add("itens", new JsonArray());
        JsonArray itens = os.getAsJsonArray("itens");
        switch (r.s("acao")) {
            case "item":
                JsonObject i = new JsonObject();
                for (Map.Entry<String, JsonElement> e : r.body.entrySet()) i.add(e.getKey().replaceFirst("^goi_", ""), e.getValue());
                i.remove("acao");
                i.addProperty("id", os.has("prox_item") ? os.get("prox_item").getAsInt() : 1);
                os.addProperty("prox_item", i.get("id").getAsInt() + 1);
                itens.add(i);
                break;
            case "remover_item":
                for (int k = itens.size() - 1; k >= 0; k--) if (str(itens.get(k).getAsJsonObject(), "id").equals(r.s("item"))) itens.remove(k);
                break;
            case "concluir":
                BigDecimal t = BigDecimal.ZERO;
                for (JsonElement e : itens) t = t.add(dec(e.getAsJsonObject(), "valor"));
                os.addProperty("status", "CONCLUIDA");
                os.addProperty("diagnostico", r.s("diagnostico"));
                os.addProperty("concluida_em", r.s("data"));
                os.addProperty("total", din(t));
                // The items become the vehicle's warranty expense, the third-party ones also payables.
                for (JsonObject it : lista(os, "itens")) {
                    if (!"TERCEIRO".equals(str(it, "tipo"))) continue;
                    boolean paga = "1".equals(str(it, "paga"));
                    Financeiro.lancar(s, r, Estoque.o("rp_rec_pay", "DESPESA", "rp_description", "OS de garantia nº " + str(os, "numero") + " · " + str(it, "descricao"),
                            "rp_amount", str(it, "valor"), "rp_expiration_date", str(it, "vencimento"), "person_company_fk", str(it, "fornecedor"),
                            "rp_paid_off", paga ? "SIM" : "NÃO", "bank_account_fk", paga ? str(it, "banco") : "", "os_garantia", r.id()));
                }
                JsonObject m = new JsonObject();
                m.addProperty("grupo", "Garantia");
                m.addProperty("valor", din(t));
                m.addProperty("os", r.id());
                if (!v.has("movimentos")) v.add("movimentos", new JsonArray());
                v.getAsJsonArray("movimentos").add(m);
                evento(v, "OS de garantia nº " + str(os, "numero") + " concluída", "R$ " + din(t), "warning");
                break;
            case "cancelar":
                os.addProperty("status", "CANCELADA");
                break;
            case "reabrir":
                StandIn.Col ls = s.col("lancamentos");
                if (ls.rows.values().stream().anyMatch(l -> str(l, "os_garantia").equals(String.valueOf(r.id())) && !str(l, "rp_payment_date").isEmpty())) {
                    throw new StandIn.Falha(400, "invalid", "Uma conta a pagar desta OS já foi paga: não é possível reabrir.");
                }
                if (ls.rows.values().removeIf(l -> str(l, "os_garantia").equals(String.valueOf(r.id())))) s.mudou(s.entidade("lancamentos"), r);
                os.addProperty("status", "ABERTA");
                os.addProperty("concluida_em", "");
                os.addProperty("total", "");
                lista(v, "movimentos").stream().filter(x -> str(x, "os").equals(String.valueOf(r.id())))
                        .forEach(x -> v.getAsJsonArray("movimentos").remove(x));
                break;
            default:
                throw new StandIn.Falha(400, "invalid", "Ação desconhecida.");
        }
        s.mudou("service_order", r);
        return os(os);
    }

    /** The deal: total, its payment parts, the balance or change, and Tabela Price financing. */
    private JsonObject simular(JsonObject b) {
        BigDecimal preco = dec(b, "preco"), desc = dec(b, "desconto"), total = preco.subtract(desc), troca = dec(b, "tr_valor");
        JsonArray linhas = new JsonArray();
        String forma = str(b, "entrada_forma");
        String[][] partes = {{"entrada", "Entrada" + (forma.isEmpty() ? "" : " (" + nome(opcoes("metodos-pagamento", "pm_name"), forma) + ")")},
                {"tr_valor", "Usado na troca"}, {"fin_valor", "Financiamento"}, {"cons_valor", "Consórcio"}};
        BigDecimal saldo = total;
        for (String[] p : partes) {
            if (dec(b, p[0]).signum() == 0) continue;
            JsonObject l = new JsonObject();
            l.addProperty("nome", p[1]);
            l.addProperty("valor", din(dec(b, p[0])));
            linhas.add(l);
            saldo = saldo.subtract(dec(b, p[0]));
        }
        // What the trade-in puts above the total goes back to the client as change.
        BigDecimal troco = saldo.signum() < 0 ? saldo.negate().min(troca) : BigDecimal.ZERO;
        JsonObject o = new JsonObject();
        o.addProperty("preco", din(preco));
        o.addProperty("desconto", din(desc));
        o.addProperty("total", din(total));
        o.add("linhas", linhas);
        o.addProperty("saldo", din(saldo.add(troco)));
        o.addProperty("parcelas_loja", str(b, "parcelas").isEmpty() ? "1" : str(b, "parcelas"));
        o.addProperty("troco", din(troco));
        BigDecimal fin = dec(b, "fin_valor");
        int prazo = str(b, "fin_prazo").isEmpty() ? 0 : Integer.parseInt(str(b, "fin_prazo"));
        JsonArray prazos = new JsonArray();
        if (fin.signum() > 0 && !str(b, "fin_taxa").isEmpty()) {
            for (int n : new int[]{12, 24, 36, 48, 60}) if (n != prazo) prazos.add(price(fin, n, str(b, "fin_taxa")));
        }
        o.add("simulacao", fin.signum() > 0 ? price(fin, prazo, str(b, "fin_taxa")) : new JsonObject());
        o.add("prazos", prazos);
        return o;
    }

    /** Tabela Price: parcela = PV·i / (1 − (1 + i)^−n), or PV/n at no interest; none without rate. */
    private static JsonObject price(BigDecimal pv, int n, String taxa) {
        JsonObject p = new JsonObject();
        p.addProperty("valor", din(pv));
        p.addProperty("prazo", String.valueOf(n));
        if (n > 0 && !taxa.isEmpty()) {
            double i = Double.parseDouble(taxa) / 100, v = pv.doubleValue();
            BigDecimal parcela = BigDecimal.valueOf(i == 0 ? v / n : v * i / (1 - Math.pow(1 + i, -n))).setScale(2, RoundingMode.HALF_UP);
            p.addProperty("parcela", din(parcela));
            p.addProperty("total", din(parcela.multiply(BigDecimal.valueOf(n))));
        }
        return p;
    }

    private static void evento(JsonObject v, String titulo, String texto, String cor) {
        if (!v.has("eventos")) v.add("eventos", new JsonArray());
        JsonObject e = new JsonObject();
        e.addProperty("titulo", titulo);
        e.addProperty("quando", LocalDateTime.now().toString().substring(0, 16));
        e.addProperty("texto", texto);
        e.addProperty("cor", cor);
        v.getAsJsonArray("eventos").add(e);
    }

    /** A generated one-colour PNG (the app uploads no photos). */
    private static StandIn.Arquivo png() {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, 0x8899AA);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", out); } catch (java.io.IOException e) { throw new IllegalStateException(e); }
        return new StandIn.Arquivo("foto.png", "image/png", out.toByteArray());
    }

    private static List<JsonObject> lista(JsonObject o, String k) {
        List<JsonObject> l = new ArrayList<>();
        if (o.has(k)) for (JsonElement e : o.getAsJsonArray(k)) l.add(e.getAsJsonObject());
        return l;
    }

    private static String nome(JsonElement opcoes, String valor) {
        for (JsonElement e : opcoes.getAsJsonArray()) if (str(e.getAsJsonObject(), "value").equals(valor)) return str(e.getAsJsonObject(), "label");
        return "";
    }

    private static String str(JsonObject o, String k) { return StandIn.str(o, k); }

    private static BigDecimal dec(JsonObject o, String k) { return str(o, k).isEmpty() ? BigDecimal.ZERO : new BigDecimal(str(o, k)); }

    private static String din(BigDecimal v) { return v.setScale(2, RoundingMode.HALF_UP).toPlainString(); }
}
