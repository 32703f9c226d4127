/*
 * Backend stand-in (see StandIn.java): the CRM, crm/... (summary, leads and their actions and
 * WhatsApp link, phone and name taken from a pasted conversation, indicators, settings). A lead is
 * stored with the keys the app sends plus numero, etapa/etapa_nome, vendedor_id, respondido_em (the
 * first response) and eventos; what the screens read besides is computed from those in vista().
 * The settings are record 1 of crm/configuracao; the stages are the seeded crm/etapas.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Crm {

    private final StandIn s;
    private final JsonObject seed;

    private Crm(StandIn s, JsonObject seed) { this.s = s; this.seed = seed; }

    static void rotas(StandIn s) {
        Crm c = new Crm(s, s.semear("crm.json"));
        s.rota("GET", "crm/resumo/", c::resumo);
        s.rota("GET", "crm/leads/", c::leads);
        s.rota("POST", "crm/leads/", c::novo);
        s.rota("GET", "crm/leads/{id}/", r -> c.vista(c.lead(r)));
        s.rota("POST", "crm/leads/{id}/acao/", c::acao);
        s.rota("POST", "crm/leads/{id}/whatsapp/", c::whatsapp);
        s.rota("POST", "crm/extrair/", r -> {
            String t = r.s("texto");
            Matcher tel = Pattern.compile("\\+?\\d[\\d ()-]{8,}\\d").matcher(t);
            // WhatsApp copies "[hora, data] Remetente: texto"; a sender without digits is a name.
            Matcher nome = Pattern.compile("] *([^:\\d\\n]+):").matcher(t);
            JsonObject o = new JsonObject();
            o.addProperty("telefone", tel.find() ? telefone(tel.group()) : "");
            o.addProperty("nome", nome.find() ? nome.group(1).trim() : "");
            return o;
        });
        s.rota("GET", "crm/indicadores/", c::indicadores);
        s.rota("GET", "crm/configuracao/", c::configuracao);
        s.rota("POST", "crm/configuracao/", r -> {
            for (Map.Entry<String, JsonElement> e : r.body.entrySet()) c.cfg().add(e.getKey(), e.getValue());
            s.mudou(s.entidade("crm/configuracao"), r);
            return c.configuracao(r);
        });
    }

    /** The lead side of a vehicle proposal (veiculos/{id}/proposta/ with lead_id): note, stage Proposta. */
    static void proposta(StandIn s, StandIn.Req r, String texto) {
        JsonObject l = s.col("crm/leads").get(Integer.parseInt(r.s("lead_id")));
        etapa(s, l, "PROPOSTA");
        evento(l, "Proposta", r, texto);
        s.mudou(s.entidade("crm/leads"), r);
    }

    private JsonObject cfg() { return s.col("crm/configuracao").get(1); }

    private int sla() { return Integer.parseInt(str(cfg(), "crc_sla_min")); }

    private JsonObject lead(StandIn.Req r) { return s.col("crm/leads").get(r.id()); }

    private JsonObject resumo(StandIn.Req r) {
        JsonObject o = new JsonObject(), pode = new JsonObject();
        o.add("etapas", arr(s.col("crm/etapas").all()));
        o.add("origens", seed.get("origens"));
        o.add("motivos", seed.get("motivos"));
        pode.addProperty("gerenciar", pode(r.user, "crm.gerenciar"));
        pode.addProperty("configurar", pode(r.user, "crm.configurar"));
        o.add("pode", pode);
        JsonArray vs = new JsonArray(), veics = new JsonArray(), modelos = new JsonArray();
        for (JsonObject u : vendedores(r.user)) vs.add(ref(str(u, "id")));
        o.add("vendedores", vs);
        for (JsonObject v : s.col("veiculos").all()) {
            if (str(v, "status").matches("VENDIDO|ENTREGUE|DEVOLVIDO")) continue;
            veics.add(veiculo(str(v, "id")));
        }
        o.add("veiculos", veics);
        for (JsonElement e : seed.getAsJsonArray("mensagens")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            m.remove("padrao");
            modelos.add(m);
        }
        o.add("modelos", modelos);
        o.addProperty("sla_min", sla());
        return o;
    }

    /** The account owner, or a user with the permission. */
    private static boolean pode(JsonObject u, String permissao) {
        return "true".equals(str(u, "dono")) || str(u, "permissoes").contains("\"" + permissao + "\"");
    }

    /** The users of the signed-in user's company. */
    private List<JsonObject> vendedores(JsonObject u) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject x : s.col("usuarios").all()) {
            if (!str(u, "partner_id").isEmpty() && str(u, "partner_id").equals(str(x, "partner_id"))) l.add(x);
        }
        return l;
    }

    private JsonObject ref(String userId) {
        JsonObject o = new JsonObject(), u = userId.isEmpty() ? null : s.col("usuarios").rows.get(Integer.parseInt(userId));
        if (u != null) { o.add("id", u.get("id")); o.add("nome", u.get("nome")); }
        return o;
    }

    private JsonObject veiculo(String id) {
        JsonObject o = new JsonObject(), v = id.isEmpty() ? null : s.col("veiculos").rows.get(Integer.parseInt(id));
        if (v == null) return o;
        o.add("id", v.get("id"));
        String nome = (str(v, "vei_marca") + " " + str(v, "vei_modelo") + " " + str(v, "vei_versao")).trim().replaceAll(" +", " ");
        o.addProperty("nome", str(v, "vei_placa").isEmpty() ? nome : nome + " · " + str(v, "vei_placa"));
        return o;
    }

    private JsonObject leads(StandIn.Req r) {
        String etapa = r.query.remove("etapa"), vend = r.query.remove("vendedor"), eu = str(r.user, "id");
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject x : s.col("crm/leads").all()) {
            String v = str(x, "vendedor_id"), f = vend == null ? "" : vend;
            boolean dele = f.isEmpty() ? v.isEmpty() || v.equals(eu) : f.equals("eu") ? v.equals(eu) : f.equals("fila") ? v.isEmpty() : v.equals(f);
            boolean naEtapa = etapa == null || (etapa.equals("abertos") ? aberto(x) : etapa.equals(str(x, "etapa")));
            if (dele && naEtapa) l.add(vista(x));
        }
        // One page: the screen never asks for another.
        r.query.put("page_size", String.valueOf(Math.max(1, l.size())));
        return s.lista(r, s.filtrar(r, l));
    }

    private JsonObject novo(StandIn.Req r) {
        String tel = telefone(r.s("telefone"));
        JsonObject o = new JsonObject();
        for (JsonObject x : s.col("crm/leads").all()) {
            if (!tel.isEmpty() && tel.equals(str(x, "telefone")) && aberto(x)) {
                o.add("lead", x);
                o.addProperty("duplicado", true);
                o.addProperty("detail", "Já existe um lead aberto com este telefone (nº " + str(x, "numero") + ").");
                return o;
            }
        }
        JsonObject l = r.body.deepCopy();
        l.remove("distribuir");
        l.remove("vendedor_id");
        l.addProperty("telefone", tel);
        if (r.s("chegou_em").isEmpty()) l.addProperty("chegou_em", agora());
        String vend = "";
        JsonObject c = cfg();
        if (r.s("distribuir").equals("eu")) vend = str(r.user, "id");
        else if (r.s("distribuir").equals("vendedor")) vend = r.s("vendedor_id");
        else if (str(c, "crc_distribuicao").equals("RODIZIO") && c.getAsJsonArray("crc_rodizio").size() > 0) {
            JsonArray rod = c.getAsJsonArray("crc_rodizio");
            int vez = str(c, "rodizio_vez").isEmpty() ? 0 : c.get("rodizio_vez").getAsInt();
            vend = rod.get(vez % rod.size()).getAsString();
            c.addProperty("rodizio_vez", vez + 1);
        }
        if (!vend.isEmpty()) l.addProperty("vendedor_id", vend);
        etapa(s, l, "NOVO");
        s.col("crm/leads").add(l);
        l.addProperty("numero", l.get("id").getAsInt());
        evento(l, "Lead criado", r, vend.isEmpty() ? "Na fila" : "Para " + str(ref(vend), "nome"));
        s.mudou(s.entidade("crm/leads"), r);
        o.add("lead", l);
        o.addProperty("duplicado", false);
        return o;
    }

    private JsonObject acao(StandIn.Req r) {
        JsonObject l = lead(r);
        String texto = r.s("texto");
        switch (r.s("acao")) {
            case "assumir":
                l.addProperty("vendedor_id", str(r.user, "id"));
                evento(l, "Lead assumido", r, "");
                break;
            case "contato":
            case "ligacao":
                responder(l);
                evento(l, r.s("acao").equals("contato") ? "Contato" : "Ligação", r, texto);
                break;
            case "nota":
                evento(l, "Anotação", r, texto);
                break;
            case "etapa":
                boolean perdido = r.s("etapa").equals("PERDIDO");
                etapa(s, l, r.s("etapa"));
                l.addProperty("motivo", perdido ? r.s("motivo") : "");
                l.addProperty("motivo_obs", perdido ? r.s("motivo_obs") : "");
                evento(l, "Etapa: " + str(l, "etapa_nome"), r, perdido ? nome(seed.get("motivos"), r.s("motivo")) : "");
                break;
            case "proxima":
                l.addProperty("proxima_acao", r.s("proxima_acao"));
                l.addProperty("proxima_acao_em", r.s("proxima_acao_em"));
                evento(l, "Próxima ação", r, r.s("proxima_acao"));
                break;
            case "transferir":
                l.addProperty("vendedor_id", r.s("vendedor_id"));
                evento(l, "Transferido", r, "Para " + str(ref(r.s("vendedor_id")), "nome"));
                break;
            case "nao_contatar":
                boolean nao = r.body.get("valor").getAsBoolean();
                l.addProperty("nao_contatar", nao);
                evento(l, nao ? "Cliente pediu para não ser contatado" : "Contato liberado", r, "");
                break;
            default:
                throw new StandIn.Falha(400, "invalid", "Ação desconhecida.");
        }
        s.mudou(s.entidade("crm/leads"), r);
        return vista(l);
    }

    /** previa: the template filled for the lead; else the wa.me link of the edited text (a first response). */
    private JsonObject whatsapp(StandIn.Req r) {
        JsonObject l = lead(r), o = new JsonObject(), v = vista(l);
        if (r.s("previa").equals("true")) {
            JsonObject vend = v.getAsJsonObject("vendedor"), veic = v.getAsJsonObject("veiculo");
            o.addProperty("mensagem", mensagem(r.s("modelo")).replace("{nome}", str(l, "nome"))
                    .replace("{veiculo}", veic.has("nome") ? str(veic, "nome") : str(l, "interesse"))
                    .replace("{vendedor}", str(vend.has("nome") ? vend : r.user, "nome")));
            return o;
        }
        responder(l);
        evento(l, "WhatsApp enviado", r, r.s("texto"));
        s.mudou(s.entidade("crm/leads"), r);
        o.addProperty("url", "https://wa.me/" + str(l, "telefone") + "?text="
                + URLEncoder.encode(r.s("texto"), StandardCharsets.UTF_8).replace("+", "%20"));
        return o;
    }

    private String mensagem(String codigo) {
        return cfg().has("crc_msg_" + codigo) ? str(cfg(), "crc_msg_" + codigo) : str(modelo(codigo), "padrao");
    }

    private JsonObject modelo(String codigo) {
        for (JsonElement e : seed.getAsJsonArray("mensagens")) if (str(e.getAsJsonObject(), "codigo").equals(codigo)) return e.getAsJsonObject();
        return new JsonObject();
    }

    /** The lead as the screens read it: names, phone, SLA times, due action, newest event first. */
    private JsonObject vista(JsonObject l) {
        JsonObject o = l.deepCopy();
        if (!str(l, "telefone").isEmpty()) o.addProperty("telefone_fmt", fone(str(l, "telefone")));
        o.addProperty("origem_nome", nome(seed.get("origens"), str(l, "origem")));
        o.add("veiculo", veiculo(str(l, "veiculo_id")));
        o.add("vendedor", ref(str(l, "vendedor_id")));
        o.addProperty("aberto", aberto(l));
        boolean respondido = l.has("respondido_em");
        long seg = ChronoUnit.SECONDS.between(LocalDateTime.parse(str(l, "chegou_em")),
                respondido ? LocalDateTime.parse(str(l, "respondido_em")) : LocalDateTime.now());
        if (respondido) {
            o.addProperty("tempo_resposta_seg", seg);
            o.addProperty("tempo_resposta", duracao(seg));
            o.addProperty("no_prazo", seg <= sla() * 60L);
        } else if (aberto(l)) {
            o.addProperty("esperando_seg", seg);
            o.addProperty("atrasado", seg > sla() * 60L);
        }
        o.addProperty("acao_vencida", !str(l, "proxima_acao_em").isEmpty()
                && LocalDateTime.parse(str(l, "proxima_acao_em")).isBefore(LocalDateTime.now()));
        o.addProperty("motivo_perda_nome", nome(seed.get("motivos"), str(l, "motivo")));
        List<JsonObject> ev = lista(l, "eventos");
        Collections.reverse(ev);
        o.add("eventos", arr(ev));
        return o;
    }

    private JsonObject indicadores(StandIn.Req r) {
        String ini = r.q("inicio"), fim = r.q("fim");
        // Managers see everyone's leads (or the chosen seller's); the others only their own.
        String vend = pode(r.user, "crm.gerenciar") ? r.q("vendedor") : str(r.user, "id");
        List<JsonObject> ls = new ArrayList<>();
        for (JsonObject l : s.col("crm/leads").all()) {
            String dia = str(l, "chegou_em").substring(0, 10);
            if (dia.compareTo(ini) >= 0 && dia.compareTo(fim) <= 0 && (vend.isEmpty() || vend.equals(str(l, "vendedor_id")))) ls.add(vista(l));
        }
        JsonObject o = new JsonObject();
        o.addProperty("inicio", ini);
        o.addProperty("fim", fim);
        o.addProperty("sla_min", sla());
        o.add("geral", numeros(ls));
        o.add("por_origem", grupos(ls, l -> str(l, "origem_nome")));
        o.add("por_vendedor", grupos(ls, l -> l.getAsJsonObject("vendedor").has("nome") ? str(l.getAsJsonObject("vendedor"), "nome") : "Fila"));
        JsonArray perdas = new JsonArray();
        Map<String, Integer> qtd = new LinkedHashMap<>();
        for (JsonObject l : ls) if (str(l, "etapa").equals("PERDIDO")) qtd.merge(str(l, "motivo_perda_nome"), 1, Integer::sum);
        qtd.forEach((n, q) -> {
            JsonObject p = new JsonObject();
            p.addProperty("nome", n);
            p.addProperty("qtd", q);
            perdas.add(p);
        });
        o.add("perdas", perdas);
        return o;
    }

    /** Counts, first-response times within the deadline and conversion of these leads. */
    private static JsonObject numeros(List<JsonObject> ls) {
        int resp = 0, prazo = 0, ganhos = 0, perdidos = 0;
        long soma = 0;
        for (JsonObject l : ls) {
            if (l.has("tempo_resposta_seg")) { resp++; soma += l.get("tempo_resposta_seg").getAsLong(); }
            if (l.has("no_prazo") && l.get("no_prazo").getAsBoolean()) prazo++;
            if (str(l, "etapa").equals("GANHO")) ganhos++;
            if (str(l, "etapa").equals("PERDIDO")) perdidos++;
        }
        JsonObject o = new JsonObject();
        o.addProperty("total", ls.size());
        o.addProperty("respondidos", resp);
        o.addProperty("no_prazo", prazo);
        o.addProperty("sem_resposta", ls.size() - resp);
        o.addProperty("ganhos", ganhos);
        o.addProperty("perdidos", perdidos);
        o.addProperty("abertos", ls.size() - ganhos - perdidos);
        o.addProperty("pct_prazo", pct(prazo, resp));
        o.addProperty("conversao", pct(ganhos, ls.size()));
        o.addProperty("media", resp == 0 ? "—" : duracao(soma / resp));
        return o;
    }

    private static JsonArray grupos(List<JsonObject> ls, Function<JsonObject, String> chave) {
        Map<String, List<JsonObject>> g = new LinkedHashMap<>();
        for (JsonObject l : ls) g.computeIfAbsent(chave.apply(l), k -> new ArrayList<>()).add(l);
        JsonArray a = new JsonArray();
        g.forEach((n, l) -> {
            JsonObject o = numeros(l);
            o.addProperty("nome", n);
            a.add(o);
        });
        return a;
    }

    private static String pct(int a, int b) {
        return b == 0 ? "0" : new java.math.BigDecimal(a * 100.0 / b).setScale(1, java.math.RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }

    private JsonObject configuracao(StandIn.Req r) {
        JsonObject c = cfg(), o = new JsonObject();
        for (String k : new String[]{"crc_distribuicao", "crc_sla_min", "crc_escalar_min"}) o.add(k, c.get(k));
        o.add("distribuicoes", seed.get("distribuicoes"));
        o.add("variaveis", seed.get("variaveis"));
        // The round-robin sellers in their order first, then the others.
        List<String> rod = new ArrayList<>();
        for (JsonElement e : c.getAsJsonArray("crc_rodizio")) rod.add(e.getAsString());
        List<JsonObject> us = vendedores(r.user);
        us.sort(Comparator.comparingInt(u -> rod.contains(str(u, "id")) ? rod.indexOf(str(u, "id")) : rod.size()));
        JsonArray vs = new JsonArray(), ms = new JsonArray();
        for (JsonObject u : us) {
            JsonObject v = ref(str(u, "id"));
            v.addProperty("no_rodizio", rod.contains(str(u, "id")));
            vs.add(v);
        }
        o.add("vendedores", vs);
        for (JsonElement e : seed.getAsJsonArray("mensagens")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            m.addProperty("texto", mensagem(str(m, "codigo")));
            ms.add(m);
        }
        o.add("mensagens", ms);
        return o;
    }

    private static void etapa(StandIn s, JsonObject l, String codigo) {
        l.addProperty("etapa", codigo);
        l.addProperty("etapa_nome", nome(arr(s.col("crm/etapas").all()), codigo));
    }

    private static void evento(JsonObject l, String tipo, StandIn.Req r, String texto) {
        if (!l.has("eventos")) l.add("eventos", new JsonArray());
        JsonObject e = new JsonObject();
        e.addProperty("tipo_nome", tipo);
        e.addProperty("em", agora());
        e.addProperty("por", str(r.user, "nome"));
        e.addProperty("texto", texto);
        l.getAsJsonArray("eventos").add(e);
    }

    private static void responder(JsonObject l) {
        if (!l.has("respondido_em")) l.addProperty("respondido_em", agora());
    }

    private static boolean aberto(JsonObject l) { return !str(l, "etapa").matches("GANHO|PERDIDO"); }

    private static String agora() { return LocalDateTime.now().withNano(0).toString(); }

    /** Whole minutes: "4 min", "2 h 5 min". */
    private static String duracao(long seg) {
        long m = seg / 60;
        return (m < 60 ? m : m / 60 + " h " + m % 60) + " min";
    }

    /** Digits with the country code (55 added to a 10- or 11-digit number). */
    private static String telefone(String v) {
        String d = v.replaceAll("\\D", "");
        return d.length() == 10 || d.length() == 11 ? "55" + d : d;
    }

    private static String fone(String t) {
        String d = t.startsWith("55") && t.length() > 11 ? t.substring(2) : t;
        return d.length() < 10 ? t : "(" + d.substring(0, 2) + ") " + d.substring(2, d.length() - 4) + "-" + d.substring(d.length() - 4);
    }

    private static String nome(JsonElement lista, String codigo) {
        for (JsonElement e : lista.getAsJsonArray()) if (str(e.getAsJsonObject(), "codigo").equals(codigo)) return str(e.getAsJsonObject(), "nome");
        return "";
    }

    private static List<JsonObject> lista(JsonObject o, String k) {
        List<JsonObject> l = new ArrayList<>();
        if (o.has(k)) for (JsonElement e : o.getAsJsonArray(k)) l.add(e.getAsJsonObject());
        return l;
    }

    private static JsonArray arr(List<JsonObject> l) {
        JsonArray a = new JsonArray();
        l.forEach(a::add);
        return a;
    }

    private static String str(JsonObject o, String k) { return StandIn.str(o, k); }
}
