/*
 * Backend stand-in (see StandIn.java): the finance routes whose shape differs from plain CRUD.
 * Lançamentos are stored with the keys the app sends; every screen's figures are computed from
 * them, the bank accounts and the chart of accounts (financeiro.json). A title is PAGO when
 * rp_paid_off is set, PARCIAL after a partial payment (rp_valor_pago), else PENDENTE; an account's
 * balance is its opening balance plus the paid movements into it, less those out of it.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;

final class Financeiro {

    private static final String[] MESES = {"Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho", "Julho",
            "Agosto", "Setembro", "Outubro", "Novembro", "Dezembro"};
    private final StandIn s;
    private final JsonObject seed;

    private Financeiro(StandIn s) {
        this.s = s;
        seed = s.semear("financeiro.json");
    }

    static void rotas(StandIn s) {
        new Financeiro(s).registrar();
    }

    private void registrar() {
        s.rota("GET", "lancamentos/{id}/", r -> view(s.col("lancamentos").get(r.id())));
        s.rota("POST", "lancamentos/", this::criar);
        s.rota("PUT", "lancamentos/{id}/", r -> {
            JsonObject o = s.col("lancamentos").get(r.id());
            for (Map.Entry<String, JsonElement> e : r.body.entrySet()) if (!e.getKey().equals("id")) o.add(e.getKey(), e.getValue());
            if ("1".equals(r.s("remover_comprovante"))) {
                s.arquivos.remove(chave(o));
                o.remove("rp_receipt_file");
            }
            o.remove("remover_comprovante");
            return salvo(o, r);
        });
        s.rota("GET", "lancamentos/{id}/comprovante/", r -> {
            StandIn.Arquivo a = s.arquivos.get(chave(s.col("lancamentos").get(r.id())));
            if (a == null) throw new StandIn.Falha(404, "not_found", "Lançamento sem comprovante.");
            return a;
        });
        s.rota("POST", "lancamentos/marcar-pago/", r -> {
            int n = 0;
            for (JsonObject o : ids(r)) {
                if (!sit(o).equals("PENDENTE")) continue;
                o.addProperty("rp_paid_off", "SIM");
                o.addProperty("bank_account_fk", r.s("bank_account_fk"));
                salvo(o, r);
                n++;
            }
            return obj("updated", n);
        });
        s.rota("POST", "lancamentos/excluir/", r -> {
            List<JsonObject> l = ids(r);
            for (JsonObject o : l) s.col("lancamentos").rows.remove(o.get("id").getAsInt());
            s.mudou(s.entidade("lancamentos"), r);
            return obj("removed", l.size());
        });
        s.rota("GET", "lancamentos/{id}/baixa-parcial/", r -> {
            JsonObject o = s.col("lancamentos").get(r.id()), i = new JsonObject();
            i.addProperty("valor", dec(o, "rp_amount"));
            i.addProperty("dias_atraso", Math.max(0, ChronoUnit.DAYS.between(data(o, "rp_expiration_date"), hoje())));
            i.addProperty("descricao", descricao(o));
            i.addProperty("vencimento", StandIn.str(o, "rp_expiration_date"));
            return i;
        });
        s.rota("POST", "lancamentos/{id}/baixa-parcial/", this::baixaParcial);
        s.rota("GET", "lancamentos/recibo/", r -> documento(r, true));
        s.rota("GET", "lancamentos/autorizacao/", r -> documento(r, false));
        s.rota("POST", "lancamentos/{id}/whatsapp/", r -> {
            JsonObject o = s.col("lancamentos").get(r.id());
            JsonObject p = s.col("pessoas").rows.get(num(StandIn.str(o, "person_company_fk")));
            String fone = Auth.digitos(StandIn.str(p, "pc_phone"));
            if (fone.isEmpty()) throw new StandIn.Falha(400, "sem_telefone", "A pessoa deste lançamento não tem telefone cadastrado.");
            String msg = "recibo".equals(r.s("tipo"))
                    ? "Olá, " + StandIn.str(p, "pc_name") + "! Recebemos " + reais(dec(o, "rp_amount")) + " referente a " + descricao(o) + ". Obrigado!"
                    : "Olá, " + StandIn.str(p, "pc_name") + "! Lembramos que " + descricao(o) + " no valor de "
                    + reais(dec(o, "rp_amount")) + " vence em " + StandIn.str(o, "rp_expiration_date") + ".";
            JsonObject w = obj("mensagem", msg);
            w.addProperty("url", "https://wa.me/" + (fone.startsWith("55") ? "" : "55") + fone + "?text="
                    + java.net.URLEncoder.encode(msg, StandardCharsets.UTF_8).replace("+", "%20"));
            return w;
        });
        s.rota("GET", "plano-contas/", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject p : s.col("plano-contas").all()) {
                if (s.col("plano-contas").rows.containsKey(num(StandIn.str(p, "parent_id")))) continue;
                out.add(p);
                for (JsonObject f : s.col("plano-contas").all()) {
                    if (!StandIn.str(f, "parent_id").equals(p.get("id").getAsString())) continue;
                    JsonObject c = f.deepCopy();
                    c.addProperty("nivel", 1);
                    out.add(c);
                }
            }
            return obj("results", out);
        });
        s.rota("GET", "financeiro/controle/", this::controle);
        s.rota("GET", "dashboard/", this::dashboard);
        s.rota("GET", "agenda/", this::agenda);
        s.rota("GET", "impostos/", this::impostos);
        s.rota("POST", "impostos/{id}/{acao}/", this::impostoAcao);
        s.rota("GET", "financeiro/fluxo-caixa/", this::fluxo);
        s.rota("GET", "financeiro/resultado/", this::resultado);
        s.rota("GET", "financeiro/visao-analitica/", this::visao);
        s.rota("GET", "mei/resumo/", r -> {
            int ano = hoje().getYear();
            BigDecimal fat = soma(l -> receita(l) && ano(l, "rp_payment_date", ano, null), this::realizado);
            BigDecimal lim = new BigDecimal(StandIn.str(seed.getAsJsonObject("mei"), "limite"));
            JsonObject o = obj("ano", ano);
            o.addProperty("faturado", fat);
            o.addProperty("limite", lim);
            o.addProperty("proporcional", false);
            o.addProperty("pct", pct(fat, lim, 1));
            o.addProperty("projecao", fat.multiply(BigDecimal.valueOf(12)).divide(BigDecimal.valueOf(hoje().getMonthValue()), 2, RoundingMode.HALF_UP));
            return o;
        });
        s.rota("GET", "mei/relatorio/", this::mei);
    }

    // ---- lançamentos ----

    private Object criar(StandIn.Req r) {
        JsonObject base = r.body.deepCopy();
        base.remove("id");
        base.remove("remover_comprovante");
        base.add("partner_id", r.user.get("partner_id"));
        int n = "SIM".equals(StandIn.str(base, "rp_repeat")) ? Math.max(1, num(StandIn.str(base, "rp_num_installments"))) : 1;
        LocalDate venc = data(base, "rp_expiration_date");
        JsonObject primeiro = null;
        for (int i = 0; i < n; i++) {
            JsonObject o = base.deepCopy();
            if (n > 1) {
                o.addProperty("parcela_label", (i + 1) + "/" + n);
                o.addProperty("rp_expiration_date", proxima(venc, StandIn.str(base, "rp_repeat_frequency"), i).toString());
                o.addProperty("rp_paid_off", i == 0 && "SIM".equals(StandIn.str(base, "rp_first_install_paid_off")) ? "SIM" : "NÃO");
            }
            s.col("lancamentos").add(o);
            if (primeiro == null) primeiro = o;
            else normalizar(o);
        }
        return salvo(primeiro, r);
    }

    private static LocalDate proxima(LocalDate d, String freq, int i) {
        switch (freq) {
            case "SEMANAL": return d.plusWeeks(i);
            case "QUINZENAL": return d.plusDays(15L * i);
            case "ANUAL": return d.plusYears(i);
            default: return d.plusMonths(i);
        }
    }

    /** Keeps the uploaded receipt, stamps or clears the payment date, logs the change. */
    private JsonObject salvo(JsonObject o, StandIn.Req r) {
        for (Map.Entry<String, StandIn.Arquivo> f : r.files.entrySet()) {
            s.arquivos.put(chave(o), f.getValue());
            o.addProperty(f.getKey(), f.getValue().nome);
        }
        normalizar(o);
        s.mudou(s.entidade("lancamentos"), r);
        return view(o);
    }

    /** Stores a lançamento that another route creates for the signed-in user's company. */
    static JsonObject lancar(StandIn s, StandIn.Req r, JsonObject o) {
        o.add("partner_id", r.user.get("partner_id"));
        normalizar(s.col("lancamentos").add(o));
        s.mudou(s.entidade("lancamentos"), r);
        return o;
    }

    private static void normalizar(JsonObject o) {
        if (sit(o).equals("PENDENTE")) o.remove("rp_payment_date");
        else if (StandIn.str(o, "rp_payment_date").isEmpty())
            o.addProperty("rp_payment_date", LocalDateTime.now().withNano(0).toString());
    }

    private static String chave(JsonObject o) {
        return "lancamentos/" + o.get("id").getAsInt() + "/rp_receipt_file";
    }

    private List<JsonObject> ids(StandIn.Req r) {
        List<JsonObject> l = new ArrayList<>();
        if (r.body.has("ids")) for (JsonElement e : r.body.getAsJsonArray("ids")) {
            JsonObject o = s.col("lancamentos").rows.get(e.getAsInt());
            if (o != null) l.add(o);
        }
        return l;
    }

    private Object baixaParcial(StandIn.Req r) {
        JsonObject o = s.col("lancamentos").get(r.id());
        BigDecimal pago = dec(r.body, "valor_pago"), saldo = dec(o, "rp_amount").subtract(pago);
        BigDecimal juros = saldo.multiply(dec(r.body, "juros_pct")).multiply(BigDecimal.valueOf(num(r.s("dias_atraso"))))
                .divide(BigDecimal.valueOf(3000), 2, RoundingMode.HALF_UP);
        BigDecimal multa = saldo.multiply(dec(r.body, "multa_pct")).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        BigDecimal novo = saldo.add(juros).add(multa);
        JsonObject t = o.deepCopy();
        for (String k : new String[]{"id", "rp_receipt_file", "rp_payment_date", "parcela_label"}) t.remove(k);
        t.addProperty("rp_amount", novo);
        t.addProperty("rp_expiration_date", r.s("nova_data_vencimento"));
        t.addProperty("rp_paid_off", "NÃO");
        t.addProperty("rp_obs", r.s("obs"));
        t.addProperty("origem_id", r.id());
        s.col("lancamentos").add(t);
        o.addProperty("rp_valor_pago", pago);
        o.addProperty("bank_account_fk", r.s("bank_account_fk"));
        salvo(o, r);
        JsonObject res = obj("valor_pago", pago);
        res.addProperty("juros_valor", juros);
        res.addProperty("multa_valor", multa);
        res.addProperty("novo_valor", novo);
        return res;
    }

    /** Recibo (received from / paid to) or payment authorization, one static HTML page for all ids. */
    private Object documento(StandIn.Req r, boolean recibo) {
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(recibo ? "Recibo" : "Autorização de pagamento").append("</title></head><body>");
        for (String id : r.q("ids").split(",")) {
            JsonObject o = view(s.col("lancamentos").get(num(id)));
            String pessoa = StandIn.str(o, "person_company_name"), valor = reais(dec(o, "rp_amount"));
            h.append("<section><h2>").append(recibo ? "Recibo" : "Autorização de pagamento").append(" nº ").append(id).append("</h2><p>")
                    .append(recibo ? (receita(o) ? "Recebemos de " + pessoa : "Pagamos a " + pessoa) + " a importância de " + valor
                            : "Autorizo o pagamento de " + valor + " a " + pessoa)
                    .append(", referente a ").append(descricao(o)).append(", vencimento ")
                    .append(StandIn.str(o, "rp_expiration_date")).append(".</p></section>");
        }
        return new StandIn.Arquivo("documento.html", "text/html; charset=utf-8",
                h.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A stored lançamento as the screens read it (LancRow plus the *_id keys of the form). */
    private JsonObject view(JsonObject o) {
        JsonObject v = o.deepCopy(), p = plano(o);
        v.addProperty("type_id", StandIn.str(p, "type_id"));
        v.addProperty("account_plan_id", StandIn.str(o, "account_plan_fk"));
        v.addProperty("account_plan_name", StandIn.str(p, "ap_description"));
        v.addProperty("person_company_id", StandIn.str(o, "person_company_fk"));
        v.addProperty("person_company_name", nome("pessoas", StandIn.str(o, "person_company_fk"), "pc_name"));
        v.addProperty("project_id", StandIn.str(o, "project_fk"));
        v.addProperty("classification_id", StandIn.str(o, "classification_fk"));
        v.addProperty("payment_method_id", StandIn.str(o, "payment_method_fk"));
        v.addProperty("bank_account_id", StandIn.str(o, "bank_account_fk"));
        v.addProperty("bank_account_name", nome("contas-bancarias", StandIn.str(o, "bank_account_fk"), "ba_name"));
        v.addProperty("bank_account_destiny_id", StandIn.str(o, "transfer_dest_id"));
        v.addProperty("bank_account_destiny_name", nome("contas-bancarias", StandIn.str(o, "transfer_dest_id"), "ba_name"));
        v.addProperty("situacao_pagamento", sit(o));
        v.addProperty("esta_vencido", vencido(o));
        v.addProperty("tem_comprovante", s.arquivos.containsKey(chave(o)));
        v.addProperty("rp_receipt_filename", StandIn.str(o, "rp_receipt_file"));
        v.addProperty("ja_parcelado", o.has("parcela_label"));
        return v;
    }

    // ---- rules ----

    private static boolean pago(JsonObject o) {
        String v = StandIn.str(o, "rp_paid_off");
        return v.equals("SIM") || v.equals("true") || v.equals("1");
    }

    private static String sit(JsonObject o) {
        return pago(o) ? "PAGO" : StandIn.str(o, "rp_valor_pago").isEmpty() ? "PENDENTE" : "PARCIAL";
    }

    /** What was paid of a title: all of it, the partial payment, or nothing. */
    private BigDecimal realizado(JsonObject o) {
        return pago(o) ? dec(o, "rp_amount") : dec(o, "rp_valor_pago");
    }

    /** What is still open: the whole amount of a pending title (a partial one's rest is a new title). */
    private BigDecimal aberto(JsonObject o) {
        return sit(o).equals("PENDENTE") ? dec(o, "rp_amount") : BigDecimal.ZERO;
    }

    private boolean vencido(JsonObject o) {
        LocalDate d = data(o, "rp_expiration_date");
        return sit(o).equals("PENDENTE") && d != null && d.isBefore(hoje());
    }

    /** The finance routes' today, on the stand-in's clock. */
    private LocalDate hoje() {
        return LocalDate.now(s.relogio);
    }

    private static boolean receita(JsonObject o) {
        return "RECEITA".equals(StandIn.str(o, "rp_rec_pay"));
    }

    private JsonObject plano(JsonObject o) {
        JsonObject p = s.col("plano-contas").rows.get(num(StandIn.str(o, "account_plan_fk")));
        return p == null ? new JsonObject() : p;
    }

    private boolean transf(JsonObject o) {
        return "Transferências".equals(nome("tipos", StandIn.str(plano(o), "type_id"), "type_name"));
    }

    /**
     * Signed effect of a value of this title on one account (or on all, conta null): income in,
     * expense out; a transfer moves it from bank_account_fk to transfer_dest_id.
     */
    private BigDecimal efeito(JsonObject o, String conta, BigDecimal v) {
        String de = StandIn.str(o, "bank_account_fk");
        if (transf(o)) {
            if (conta == null) return BigDecimal.ZERO;
            return conta.equals(de) ? v.negate() : conta.equals(StandIn.str(o, "transfer_dest_id")) ? v : BigDecimal.ZERO;
        }
        if (conta != null && !conta.equals(de)) return BigDecimal.ZERO;
        return receita(o) ? v : v.negate();
    }

    private BigDecimal saldo(String conta) {
        BigDecimal t = BigDecimal.ZERO;
        for (JsonObject c : s.col("contas-bancarias").all())
            if (conta == null || conta.equals(c.get("id").getAsString())) t = t.add(dec(c, "ba_opening_balance"));
        for (JsonObject o : s.col("lancamentos").all()) t = t.add(efeito(o, conta, realizado(o)));
        return t;
    }

    private static boolean daConta(JsonObject o, String conta) {
        return conta == null || conta.equals(StandIn.str(o, "bank_account_fk")) || conta.equals(StandIn.str(o, "transfer_dest_id"));
    }

    /** Whether the date under k falls in the year (and month, when given). */
    private static boolean ano(JsonObject o, String k, int ano, Integer mes) {
        LocalDate d = data(o, k);
        return d != null && d.getYear() == ano && (mes == null || d.getMonthValue() == mes);
    }

    private List<JsonObject> lancs(Predicate<JsonObject> p) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : s.col("lancamentos").all()) if (p.test(o)) l.add(o);
        l.sort(Comparator.comparing(o -> StandIn.str(o, "rp_expiration_date")));
        return l;
    }

    private BigDecimal soma(Predicate<JsonObject> p, java.util.function.Function<JsonObject, BigDecimal> v) {
        BigDecimal t = BigDecimal.ZERO;
        for (JsonObject o : lancs(p)) t = t.add(v.apply(o));
        return t;
    }

    // ---- screens ----

    private Object controle(StandIn.Req r) {
        int ano = r.q("ano").isEmpty() ? hoje().getYear() : num(r.q("ano"));
        Integer mes = r.q("mes").isEmpty() ? null : num(r.q("mes"));
        JsonObject conta = null;
        for (JsonObject c : s.col("contas-bancarias").all()) {
            if (r.q("conta_id").isEmpty() ? "SIM".equals(StandIn.str(c, "ba_main_account")) && conta == null
                    : r.q("conta_id").equals(c.get("id").getAsString())) conta = c;
        }
        String cid = conta == null ? null : conta.get("id").getAsString();
        List<JsonObject> doPeriodo = lancs(o -> ano(o, "rp_expiration_date", ano, mes) && daConta(o, cid));
        List<JsonObject> l = lancs(o -> doPeriodo.contains(o) && (vencido(o) || !r.q("vencido").equals("1")));
        JsonObject out = obj("ano_selecionado", ano);
        out.add("conta_selecionada", conta == null ? JsonNull.INSTANCE : conta);
        out.addProperty("saldo", saldo(cid));
        out.add("anos_disponiveis", anos());
        out.addProperty("total_vencidos", lancs(o -> doPeriodo.contains(o) && vencido(o)).size());
        for (String rp : new String[]{"receitas", "despesas"}) {
            Predicate<JsonObject> doTipo = o -> l.contains(o) && !transf(o) && receita(o) == rp.equals("receitas");
            BigDecimal real = soma(doTipo, this::realizado), prev = real.add(soma(doTipo, this::aberto));
            out.addProperty(rp + "_realizadas", real);
            out.addProperty(rp + "_previstas", prev);
            out.addProperty("pct_" + rp, pct(real, prev, 0).intValue());
        }
        JsonArray tabs = new JsonArray();
        for (JsonObject t : s.col("tipos").all()) {
            String tid = t.get("id").getAsString(), nome = StandIn.str(t, "type_name");
            List<JsonObject> regs = lancs(o -> l.contains(o) && (plano(o).has("type_id") ? tid.equals(StandIn.str(plano(o), "type_id"))
                    : nome.equals(receita(o) ? "Receitas" : "Despesas")));
            JsonObject tab = obj("type_id", tid);
            tab.addProperty("type_name", nome);
            tab.addProperty("tipo_label", nome.replaceFirst("s$", ""));
            tab.addProperty("is_transferencia", nome.equals("Transferências"));
            tab.addProperty("qtd", regs.size());
            tab.addProperty("qtd_vencidos", lancs(o -> regs.contains(o) && vencido(o)).size());
            tab.addProperty("total", soma(regs::contains, o -> dec(o, "rp_amount")));
            tab.add("registros", views(regs));
            tabs.add(tab);
        }
        out.add("tabs", tabs);
        out.add("contas_bancarias", todos("contas-bancarias"));
        return out;
    }

    private Object dashboard(StandIn.Req r) {
        int ano = r.q("ano").isEmpty() ? hoje().getYear() : num(r.q("ano"));
        Integer mes = r.q("mes").isEmpty() ? null : num(r.q("mes"));
        List<JsonObject> l = lancs(o -> ano(o, "rp_expiration_date", ano, mes) && !transf(o));
        BigDecimal rec = soma(o -> l.contains(o) && receita(o), this::aberto), pag = soma(o -> l.contains(o) && !receita(o), this::aberto);
        JsonObject out = obj("ano_selecionado", ano);
        out.addProperty("total_a_receber", rec);
        out.addProperty("total_a_pagar", pag);
        out.addProperty("saldo_previsto", saldo(null).add(rec).subtract(pag));
        out.add("anos_disponiveis", anos());
        JsonArray cats = new JsonArray(), rs = new JsonArray(), ds = new JsonArray();
        for (int m = mes == null ? 1 : mes; m <= (mes == null ? 12 : mes); m++) {
            int mm = m;
            cats.add(MESES[m - 1].substring(0, 3));
            rs.add(soma(o -> l.contains(o) && receita(o) && ano(o, "rp_expiration_date", ano, mm), o -> dec(o, "rp_amount")));
            ds.add(soma(o -> l.contains(o) && !receita(o) && ano(o, "rp_expiration_date", ano, mm), o -> dec(o, "rp_amount")));
        }
        JsonObject g = new JsonObject();
        g.add("categorias", cats);
        g.add("receitas", rs);
        g.add("despesas", ds);
        out.add("grafico", g);
        for (String k : new String[]{"receitas", "despesas"}) {
            List<JsonObject> u = lancs(o -> l.contains(o) && receita(o) == k.equals("receitas"));
            u.sort(Comparator.comparing(o -> -o.get("id").getAsInt()));
            out.add("ultimas_" + k, views(u.subList(0, Math.min(5, u.size()))));
        }
        return out;
    }

    private Object agenda(StandIn.Req r) {
        YearMonth ym = YearMonth.of(num(r.q("ano")), num(r.q("mes")));
        String tipo = r.q("tipo");
        List<JsonObject> l = lancs(o -> ano(o, "rp_expiration_date", ym.getYear(), ym.getMonthValue()) && !transf(o)
                && (tipo.isEmpty() || tipo.equals(StandIn.str(o, "rp_rec_pay"))));
        JsonObject tot = new JsonObject();
        tot.addProperty("receber", soma(o -> l.contains(o) && receita(o), this::aberto));
        tot.addProperty("pagar", soma(o -> l.contains(o) && !receita(o), this::aberto));
        tot.addProperty("atrasado", soma(o -> l.contains(o) && vencido(o), this::aberto));
        Map<String, JsonObject> dias = new java.util.TreeMap<>();
        if (!tipo.equals("RECEITA")) for (JsonObject ob : s.col("impostos-obrigacoes").all()) {
            JsonObject it = imposto(ob, ym);
            dia(dias, StandIn.str(it, "vencimento")).getAsJsonArray("impostos").add(item(it));
        }
        for (JsonObject o : l) {
            JsonObject d = dia(dias, StandIn.str(o, "rp_expiration_date")), it = obj("id", o.get("id").getAsInt());
            it.addProperty("tipo", StandIn.str(o, "rp_rec_pay"));
            it.addProperty("pago", !sit(o).equals("PENDENTE"));
            it.addProperty("atrasado", vencido(o));
            it.addProperty("descricao", descricao(o));
            it.addProperty("parcela", StandIn.str(o, "parcela_label"));
            it.addProperty("pessoa", nome("pessoas", StandIn.str(o, "person_company_fk"), "pc_name"));
            it.addProperty("valor", dec(o, "rp_amount"));
            d.getAsJsonArray("itens").add(it);
            if (vencido(o)) d.addProperty("atrasados", d.get("atrasados").getAsInt() + 1);
        }
        JsonObject out = obj("hoje", hoje().toString());
        out.add("totais", tot);
        JsonArray a = new JsonArray();
        dias.values().forEach(a::add);
        out.add("dias", a);
        return out;
    }

    private static JsonObject dia(Map<String, JsonObject> dias, String data) {
        return dias.computeIfAbsent(data, k -> {
            JsonObject d = obj("data", k);
            d.addProperty("atrasados", 0);
            d.add("impostos", new JsonArray());
            d.add("itens", new JsonArray());
            return d;
        });
    }

    /** The stored due item of an obligation for a month (its tax of the month before), made on first use. */
    private JsonObject imposto(JsonObject ob, YearMonth ym) {
        String ref = String.format("%02d/%d", ym.minusMonths(1).getMonthValue(), ym.minusMonths(1).getYear());
        for (JsonObject it : s.col("impostos").all())
            if (StandIn.str(it, "obrigacao_id").equals(StandIn.str(ob, "id")) && StandIn.str(it, "referencia").equals(ref)) return it;
        JsonObject it = obj("obrigacao_id", ob.get("id").getAsInt());
        it.addProperty("nome", StandIn.str(ob, "nome"));
        it.addProperty("referencia", ref);
        it.addProperty("vencimento", ym.atDay(Math.min(ob.get("dia").getAsInt(), ym.lengthOfMonth())).toString());
        it.addProperty("plano_id", StandIn.str(ob, "plano_id"));
        it.addProperty("status", "ABERTA");
        return s.col("impostos").add(it);
    }

    private JsonObject item(JsonObject it) {
        JsonObject v = it.deepCopy();
        v.addProperty("dias", ChronoUnit.DAYS.between(hoje(), data(it, "vencimento")));
        v.addProperty("aberta", StandIn.str(it, "status").equals("ABERTA"));
        v.addProperty("status_label", Map.of("ABERTA", "Em aberto", "LANCADA", "Lançada", "PAGA", "Paga",
                "DISPENSADA", "Dispensada").get(StandIn.str(it, "status")));
        return v;
    }

    private Object impostos(StandIn.Req r) {
        JsonObject out = seed.getAsJsonObject("impostos").deepCopy();
        out.add("obrigacoes", todos("impostos-obrigacoes"));
        JsonArray v = new JsonArray();
        LocalDate limite = hoje().plusDays(60);
        for (int k = 0; k < 3; k++) for (JsonObject ob : s.col("impostos-obrigacoes").all()) {
            JsonObject it = imposto(ob, YearMonth.from(hoje()).plusMonths(k));
            if (!data(it, "vencimento").isAfter(limite)) v.add(item(it));
        }
        out.add("vencimentos", v);
        out.add("planos", opcoes("plano-contas", "ap_description", p -> "Despesas".equals(nome("tipos", StandIn.str(p, "type_id"), "type_name"))));
        out.add("contas", opcoes("contas-bancarias", "ba_name", c -> true));
        return out;
    }

    private Object impostoAcao(StandIn.Req r) {
        JsonObject it = s.col("impostos").get(r.id());
        String acao = r.p("acao");
        if (acao.equals("lancar")) {
            JsonObject o = obj("account_plan_fk", r.s("account_plan_id"));
            o.addProperty("rp_description", StandIn.str(it, "nome") + " " + StandIn.str(it, "referencia"));
            o.addProperty("rp_amount", r.s("valor"));
            o.addProperty("rp_expiration_date", StandIn.str(it, "vencimento"));
            o.addProperty("rp_rec_pay", "DESPESA");
            o.addProperty("bank_account_fk", r.s("bank_account_id"));
            o.addProperty("rp_paid_off", r.s("ja_paga").equals("true") ? "SIM" : "NÃO");
            lancar(s, r, o);
            it.addProperty("despesa_id", o.get("id").getAsInt());
            it.addProperty("despesa_valor", r.s("valor"));
        } else if (acao.equals("reabrir")) {
            it.remove("despesa_id");
            it.remove("despesa_valor");
        }
        it.addProperty("status", Map.of("lancar", "LANCADA", "pagar", "PAGA", "dispensar", "DISPENSADA", "reabrir", "ABERTA").get(acao));
        s.mudou(s.entidade("impostos"), r);
        return obj("message", StandIn.str(it, "nome") + " " + StandIn.str(item(it), "status_label").toLowerCase() + ".");
    }

    private Object fluxo(StandIn.Req r) {
        int dias = num(r.q("dias"));
        boolean semana = r.q("visao").equals("semana");
        String conta = r.q("conta_id").isEmpty() ? null : r.q("conta_id");
        LocalDate hoje = hoje(), fim = hoje.plusDays(dias);
        BigDecimal inicial = saldo(conta), corrente = inicial, ent = BigDecimal.ZERO, sai = BigDecimal.ZERO, ae = BigDecimal.ZERO, as = BigDecimal.ZERO;
        List<JsonObject> l = lancs(o -> sit(o).equals("PENDENTE") && data(o, "rp_expiration_date") != null
                && data(o, "rp_expiration_date").isBefore(fim) && efeito(o, conta, BigDecimal.ONE).signum() != 0);
        JsonArray linhas = new JsonArray(), serie = new JsonArray();
        JsonObject neg = null, menor = null;
        for (LocalDate d = hoje; d.isBefore(fim); d = d.plusDays(semana ? 7 : 1)) {
            LocalDate ini = d, ult = semana ? d.plusDays(6) : d;
            JsonObject linha = obj("data", d.toString());
            if (semana) linha.addProperty("fim", ult.toString());
            BigDecimal e = BigDecimal.ZERO, sd = BigDecimal.ZERO;
            JsonArray itens = new JsonArray();
            for (JsonObject o : l) {
                LocalDate v = data(o, "rp_expiration_date");
                if (v.isAfter(ult) || v.isBefore(ini) && !ini.equals(hoje)) continue;
                BigDecimal x = efeito(o, conta, dec(o, "rp_amount"));
                if (x.signum() > 0) e = e.add(x); else sd = sd.add(x.negate());
                if (v.isBefore(hoje)) {
                    if (x.signum() > 0) ae = ae.add(x); else as = as.add(x.negate());
                }
                JsonObject it = obj("id", o.get("id").getAsInt());
                it.addProperty("entrada", x.signum() > 0);
                it.addProperty("descricao", descricao(o));
                it.addProperty("parcela", StandIn.str(o, "parcela_label"));
                it.addProperty("pessoa", nome("pessoas", StandIn.str(o, "person_company_fk"), "pc_name"));
                it.addProperty("valor", x.abs());
                it.addProperty("atrasado", v.isBefore(hoje));
                it.addProperty("vencimento", v.toString());
                itens.add(it);
            }
            corrente = corrente.add(e).subtract(sd);
            ent = ent.add(e);
            sai = sai.add(sd);
            linha.addProperty("entradas", e);
            linha.addProperty("saidas", sd);
            linha.addProperty("saldo", corrente);
            linha.add("itens", itens);
            linhas.add(linha);
            JsonObject p = obj("data", d.toString());
            p.addProperty("saldo", corrente);
            serie.add(p);
            if (neg == null && corrente.signum() < 0) neg = p;
            if (menor == null || corrente.compareTo(menor.get("saldo").getAsBigDecimal()) < 0) menor = p;
        }
        JsonObject out = obj("saldo_inicial", inicial);
        out.add("contas", opcoes("contas-bancarias", "ba_name", c -> true));
        out.addProperty("saldo_final", corrente);
        out.addProperty("entradas", ent);
        out.addProperty("saidas", sai);
        out.add("primeiro_negativo", neg == null ? JsonNull.INSTANCE : neg);
        out.add("menor", menor == null ? JsonNull.INSTANCE : menor);
        out.addProperty("atraso_entradas", ae);
        out.addProperty("atraso_saidas", as);
        out.add("serie", serie);
        out.add("linhas", linhas);
        return out;
    }

    private Object resultado(StandIn.Req r) {
        int ano = num(r.q("ano")), mes = num(r.q("mes"));
        List<JsonObject> l = lancs(o -> ano(o, "rp_expiration_date", ano, mes) && !transf(o));
        JsonObject out = obj("nome_mes", MESES[mes - 1]);
        BigDecimal rec = soma(o -> l.contains(o) && receita(o), o -> dec(o, "rp_amount"));
        BigDecimal desp = soma(o -> l.contains(o) && !receita(o), o -> dec(o, "rp_amount"));
        out.addProperty("resultado", rec.subtract(desp));
        out.addProperty("margem", rec.signum() == 0 ? "" : pct(rec.subtract(desp), rec, 1).toPlainString());
        out.addProperty("receitas", rec);
        out.addProperty("despesas", desp);
        out.addProperty("receitas_em_aberto", soma(o -> l.contains(o) && receita(o), this::aberto));
        out.addProperty("despesas_em_aberto", soma(o -> l.contains(o) && !receita(o), this::aberto));
        Predicate<JsonObject> noCaixa = o -> !transf(o) && ano(o, "rp_payment_date", ano, mes);
        BigDecimal recebido = soma(o -> noCaixa.test(o) && receita(o), this::realizado);
        BigDecimal pagoMes = soma(o -> noCaixa.test(o) && !receita(o), this::realizado);
        JsonObject cx = obj("recebido", recebido);
        cx.addProperty("pago", pagoMes);
        cx.addProperty("saldo", recebido.subtract(pagoMes));
        out.add("caixa", cx);
        JsonArray grupos = new JsonArray();
        for (String rp : new String[]{"RECEITA", "DESPESA"}) {
            Map<String, List<JsonObject>> porPlano = new LinkedHashMap<>();
            for (JsonObject o : l) if (rp.equals(receita(o) ? "RECEITA" : "DESPESA"))
                porPlano.computeIfAbsent(StandIn.str(plano(o), "ap_description"), k -> new ArrayList<>()).add(o);
            if (porPlano.isEmpty()) continue;
            JsonObject g = obj("nome", rp.equals("RECEITA") ? "Receitas" : "Despesas");
            g.addProperty("rec_pay", rp);
            g.addProperty("total", rp.equals("RECEITA") ? rec : desp);
            JsonArray cats = new JsonArray();
            porPlano.forEach((nome, os) -> {
                JsonObject c = obj("nome", nome);
                c.addProperty("qtd", os.size());
                c.addProperty("valor", soma(os::contains, o -> dec(o, "rp_amount")));
                cats.add(c);
            });
            g.add("categorias", cats);
            grupos.add(g);
        }
        out.add("grupos", grupos);
        return out;
    }

    private Object visao(StandIn.Req r) {
        LocalDate ini = LocalDate.of(num(r.q("ano")), num(r.q("mes")), 1), fim = ini.plusDays(num(r.q("dias")) - 1);
        String k = r.q("ver").equals("pagamento") ? "rp_payment_date" : "rp_expiration_date", tipo = r.q("tipo");
        String conta = r.q("conta_id").isEmpty() ? null : r.q("conta_id");
        String busca = r.q("busca").toLowerCase(Locale.ROOT);
        List<JsonObject> l = lancs(o -> {
            LocalDate d = data(o, k);
            return d != null && !d.isBefore(ini) && !d.isAfter(fim) && daConta(o, conta)
                    && (tipo.isEmpty() || (tipo.equals("TRANSFERENCIA") ? transf(o) : !transf(o) && tipo.equals(StandIn.str(o, "rp_rec_pay"))))
                    && (!r.q("vencido").equals("1") || vencido(o)) && view(o).toString().toLowerCase(Locale.ROOT).contains(busca);
        });
        JsonObject tot = new JsonObject(), res = new JsonObject();
        for (String rp : new String[]{"RECEITA", "DESPESA"}) {
            Predicate<JsonObject> p = o -> l.contains(o) && !transf(o) && rp.equals(StandIn.str(o, "rp_rec_pay"));
            JsonObject t = obj("pago", soma(p, this::realizado));
            t.addProperty("aberto", soma(p, this::aberto));
            tot.add(rp, t);
        }
        for (String k2 : new String[]{"pago", "aberto"})
            res.addProperty(k2, tot.getAsJsonObject("RECEITA").get(k2).getAsBigDecimal().subtract(tot.getAsJsonObject("DESPESA").get(k2).getAsBigDecimal()));
        JsonObject out = obj("inicio", ini.toString());
        out.addProperty("fim", fim.toString());
        out.add("contas", opcoes("contas-bancarias", "ba_name", c -> true));
        out.add("totais", tot);
        out.add("resultado", res);
        JsonArray a = new JsonArray();
        for (JsonObject o : l) {
            JsonObject v = view(o);
            v.addProperty("nivel", 0);
            v.addProperty("no_filtro", true);
            a.add(v);
        }
        out.add("results", a);
        return out;
    }

    private Object mei(StandIn.Req r) {
        int ano = num(r.q("ano")), mes = num(r.q("mes"));
        Map<String, BigDecimal[]> porAtividade = new LinkedHashMap<>();
        BigDecimal total = BigDecimal.ZERO;
        for (JsonObject o : lancs(o -> receita(o) && !transf(o) && ano(o, "rp_payment_date", ano, mes))) {
            String at = StandIn.str(plano(o), "atividade");
            BigDecimal[] v = porAtividade.computeIfAbsent(at.isEmpty() ? "Outras receitas" : at,
                    x -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            int i = "SIM".equals(StandIn.str(o, "com_nota")) ? 1 : 0;
            v[i] = v[i].add(realizado(o));
            total = total.add(realizado(o));
        }
        JsonArray linhas = new JsonArray();
        List<String> pdf = new ArrayList<>(List.of("Relatorio mensal de receitas brutas - MEI", String.format("%02d/%d", mes, ano)));
        porAtividade.forEach((nome, v) -> {
            JsonObject l = obj("nome", nome);
            l.addProperty("sem_nota", v[0]);
            l.addProperty("com_nota", v[1]);
            l.addProperty("total", v[0].add(v[1]));
            linhas.add(l);
            pdf.add(nome + ": sem nota " + reais(v[0]) + ", com nota " + reais(v[1]) + ", total " + reais(v[0].add(v[1])));
        });
        pdf.add("Total geral: " + reais(total));
        if (r.q("pdf").equals("1")) return StandIn.pdf(String.format("relatorio-mei-%d-%02d.pdf", ano, mes), pdf.toArray(new String[0]));
        JsonObject out = new JsonObject();
        out.add("linhas", linhas);
        out.addProperty("total", total);
        return out;
    }

    // ---- small helpers ----

    private static JsonObject obj(String k, Object v) {
        JsonObject o = new JsonObject();
        o.add(k, v instanceof JsonElement ? (JsonElement) v : v instanceof Number
                ? new com.google.gson.JsonPrimitive((Number) v) : new com.google.gson.JsonPrimitive(String.valueOf(v)));
        return o;
    }

    private JsonArray todos(String col) {
        JsonArray a = new JsonArray();
        s.col(col).all().forEach(a::add);
        return a;
    }

    private JsonArray views(List<JsonObject> l) {
        JsonArray a = new JsonArray();
        for (JsonObject o : l) a.add(view(o));
        return a;
    }

    private JsonArray anos() {
        TreeSet<String> anos = new TreeSet<>(List.of(String.valueOf(hoje().getYear())));
        for (JsonObject o : s.col("lancamentos").all()) if (data(o, "rp_expiration_date") != null)
            anos.add(String.valueOf(data(o, "rp_expiration_date").getYear()));
        JsonArray a = new JsonArray();
        anos.forEach(a::add);
        return a;
    }

    private String descricao(JsonObject o) {
        String d = StandIn.str(o, "rp_description");
        return d.isEmpty() ? StandIn.str(plano(o), "ap_description") : d;
    }

    private String nome(String col, String id, String campo) {
        JsonObject o = s.col(col).rows.get(num(id));
        return StandIn.str(o, campo);
    }

    /** {id, nome} of the records of a collection. */
    private JsonArray opcoes(String col, String campo, Predicate<JsonObject> p) {
        JsonArray a = new JsonArray();
        for (JsonObject o : s.col(col).all()) {
            if (!p.test(o)) continue;
            JsonObject x = obj("id", o.get("id").getAsInt());
            x.addProperty("nome", StandIn.str(o, campo));
            a.add(x);
        }
        return a;
    }

    private static BigDecimal pct(BigDecimal parte, BigDecimal todo, int casas) {
        return todo.signum() == 0 ? BigDecimal.ZERO
                : parte.multiply(BigDecimal.valueOf(100)).divide(todo, casas, RoundingMode.HALF_UP);
    }

    private static String reais(BigDecimal v) {
        return "R$ " + v.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    static BigDecimal dec(JsonObject o, String k) {
        try {
            return new BigDecimal(StandIn.str(o, k));
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    static int num(String v) {
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static LocalDate data(JsonObject o, String k) {
        String v = StandIn.str(o, k);
        return v.length() < 10 ? null : LocalDate.parse(v.substring(0, 10));
    }
}
