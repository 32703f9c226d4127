/*
 * Backend stand-in (see StandIn.java): services catalogue, service orders, the appointments
 * schedule (meta, free times, clients, professionals), the sale made from an appointment and the
 * issued invoices. Not the real backend.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registers, through rotas, handlers on the StandIn s that read and change its JSON collections
 * (servicos, ordens-servico, agendamentos, agendamentos/profissionais, pessoas, vendas,
 * notas-fiscais). Replies are built by copying a stored row and adding derived fields, such as
 * item totals, liquido, hora_fim, or status_nome taken from NOMES. Every handler that writes ends
 * by calling s.mudou with the entity it touched. Saving an appointment checks the professional's
 * working bands from expediente and overlaps found by conflito. The faturar action on a service
 * order adds an NFS-e row numbered one past the NFS-e rows that already have a number.
 */
final class Servicos {

    private Servicos() {}

    private static final Map<String, String> NOMES = new HashMap<>();
    static {
        String[] p = {"AGENDADO", "Agendado", "CONFIRMADO", "Confirmado", "ATENDIMENTO", "Em atendimento",
                "CONCLUIDO", "Concluído", "FALTOU", "Faltou", "CANCELADO", "Cancelado", "ABERTA", "Aberta",
                "EXECUCAO", "Em execução", "EXECUTADA", "Executada", "FATURADA", "Faturada", "CANCELADA", "Cancelada"};
        for (int i = 0; i < p.length; i += 2) NOMES.put(p[i], p[i + 1]);
    }
    /** Free times start every this many minutes. */
    private static final int PASSO = 30;

    static void rotas(StandIn s) {
        JsonObject cfg = s.semear("servicos.json").getAsJsonObject("config");

        // ---- serviços
        s.rota("GET", "servicos/", r -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject o : s.filtrar(r, s.col("servicos").all())) {
                boolean ativo = "1".equals(str(o, "srv_ativo"));
                if (r.q("situacao").equals("todos") || ativo != r.q("situacao").equals("inativos")) rows.add(servico(s, o));
            }
            JsonObject out = s.lista(r, rows);
            out.add("grupos", array(s.col("grupos-servico").all()));
            out.addProperty("pode_editar", pode(r, "servicos.editar"));
            return out;
        });
        salvar(s, "servicos", "Serviço");
        s.rota("POST", "servicos/{id}/ativar/", r -> {
            JsonObject o = s.col("servicos").get(r.id());
            boolean ativo = !"1".equals(str(o, "srv_ativo"));
            o.addProperty("srv_ativo", ativo ? "1" : "0");
            s.mudou("service", r);
            return msg(ativo ? "Serviço ativado." : "Serviço inativado.");
        });

        // ---- ordens de serviço
        s.rota("GET", "ordens-servico/", r -> {
            String st = r.query.remove("status");
            BigDecimal aFaturar = BigDecimal.ZERO;
            for (JsonObject o : s.col("ordens-servico").all()) if (aberta(o)) aFaturar = aFaturar.add(liquido(o));
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject o : s.filtrar(r, s.col("ordens-servico").all())) {
                if ("TODAS".equals(st) || str(o, "status").equals(st) || "ABERTAS".equals(st) && aberta(o)) rows.add(ordem(s, o, r));
            }
            JsonObject out = s.lista(r, rows);
            out.addProperty("a_faturar", aFaturar.toPlainString());
            return out;
        });
        s.rota("GET", "ordens-servico/{id}/", r -> ordem(s, s.col("ordens-servico").get(r.id()), r));
        s.rota("POST", "ordens-servico/{id}/acao/", r -> {
            JsonObject o = s.col("ordens-servico").get(r.id());
            JsonObject d = r.body.has("descricoes") ? r.body.getAsJsonObject("descricoes") : new JsonObject();
            for (JsonElement e : o.getAsJsonArray("itens")) {
                JsonObject it = e.getAsJsonObject();
                if (d.has(str(it, "id"))) it.addProperty("descricao", str(d, str(it, "id")));
            }
            if (r.body.has("obs")) o.addProperty("obs", r.s("obs"));
            String[][] acoes = {{"iniciar", "EXECUCAO", "iniciada", "Execução iniciada."},
                    {"executar", "EXECUTADA", "executada", "OS marcada como executada."},
                    {"faturar", "FATURADA", "faturada", "OS faturada."},
                    {"cancelar", "CANCELADA", "cancelada", "OS cancelada."}};
            String message = "Descrições salvas.";
            for (String[] a : acoes) {
                if (!a[0].equals(r.s("acao"))) continue;
                o.addProperty("status", a[1]);
                o.addProperty(a[2] + "_em", agora());
                o.addProperty(a[2] + "_por", str(r.user, "nome"));
                message = a[3];
            }
            if (r.s("acao").equals("cancelar")) o.addProperty("motivo_cancelamento", r.s("motivo"));
            if (r.s("acao").equals("iniciar") && !r.s("responsavel_id").isEmpty()) {
                o.addProperty("responsavel", str(s.col("agendamentos/profissionais").get(Integer.parseInt(r.s("responsavel_id"))), "prof_nome"));
            }
            if (r.s("acao").equals("faturar")) message += " NFS-e nº " + faturar(s, cfg, o, r) + " emitida.";
            s.mudou("service_order", r);
            JsonObject out = msg(message);
            out.add("ordem", ordem(s, o, r));
            return out;
        });
        s.rota("GET", "ordens-servico/{id}/pdf/", r -> {
            JsonObject o = ordem(s, s.col("ordens-servico").get(r.id()), r);
            List<String> l = new ArrayList<>(List.of("OS no " + str(o, "numero") + " - " + str(o, "status_nome"),
                    "Cliente: " + str(o, "cliente")));
            for (JsonElement e : o.getAsJsonArray("itens")) {
                JsonObject it = e.getAsJsonObject();
                l.add(str(it, "servico") + " " + str(it, "quantidade") + " x " + str(it, "preco") + " = " + str(it, "total"));
            }
            l.add("Total: " + str(o, "liquido"));
            return StandIn.pdf("os-" + str(o, "numero") + ".pdf", l.toArray(new String[0]));
        });

        // ---- agendamentos: {id} routes first, so the fixed paths below (registered later) win
        s.rota("GET", "agendamentos/{id}/", r -> agendamento(s, cfg, s.col("agendamentos").get(r.id())));
        s.rota("PUT", "agendamentos/{id}/", r -> gravar(s, cfg, r, s.col("agendamentos").get(r.id())));
        s.rota("POST", "agendamentos/", r -> gravar(s, cfg, r, null));
        s.rota("GET", "agendamentos/", r -> {
            List<JsonObject> rows = s.filtrar(r, s.col("agendamentos").all());
            rows.sort(Comparator.comparing(a -> quando(a)));
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject a : rows) out.add(agendamento(s, cfg, a));
            return s.lista(r, out);
        });
        s.rota("POST", "agendamentos/{id}/situacao/", r -> {
            JsonObject a = s.col("agendamentos").get(r.id());
            a.addProperty("status", r.s("situacao"));
            if (!r.s("motivo").isEmpty()) a.addProperty("motivo", r.s("motivo"));
            historico(a, r, NOMES.getOrDefault(r.s("situacao"), r.s("situacao")), r.s("motivo"));
            s.mudou("appointment", r);
            JsonObject out = msg("Situação alterada: " + NOMES.getOrDefault(r.s("situacao"), r.s("situacao")) + ".");
            out.add("agendamento", agendamento(s, cfg, a));
            return out;
        });
        s.rota("POST", "agendamentos/{id}/whatsapp/", r -> {
            JsonObject a = s.col("agendamentos").get(r.id()), v = agendamento(s, cfg, a);
            String quando = data(str(v, "dia")) + " às " + str(v, "hora");
            String texto = "Olá, " + str(v, "cliente") + "! " + (r.s("tipo").equals("cancelamento")
                    ? "Seu agendamento de " + quando + " foi cancelado."
                    : (r.s("tipo").equals("lembrete") ? "Lembrete: " : "Confirmamos ") + "seu agendamento em " + quando + ".");
            a.addProperty("lembrete_whatsapp", agora());
            historico(a, r, "WhatsApp: " + r.s("tipo"), "");
            s.mudou("appointment", r);
            String tel = str(v, "telefone").replaceAll("\\D", "");
            JsonObject out = new JsonObject();
            out.addProperty("url", "https://wa.me/" + (tel.length() <= 11 ? "55" : "") + tel + "?text="
                    + URLEncoder.encode(texto, StandardCharsets.UTF_8).replace("+", "%20"));
            return out;
        });
        s.rota("POST", "agendamentos/{id}/email/", r -> {
            JsonObject a = s.col("agendamentos").get(r.id());
            a.addProperty("lembrete_email", agora());
            historico(a, r, "E-mail: " + r.s("tipo"), str(a, "cliente_email"));
            s.mudou("appointment", r);
            return msg("E-mail enviado para " + str(a, "cliente_email") + ".");
        });
        s.rota("GET", "agendamentos/{id}/pdf/", r -> {
            JsonObject v = agendamento(s, cfg, s.col("agendamentos").get(r.id()));
            List<String> nomes = new ArrayList<>();
            for (JsonElement e : v.getAsJsonArray("servicos")) nomes.add(str(e.getAsJsonObject(), "nome"));
            return StandIn.pdf("agendamento-" + str(v, "numero") + ".pdf", "Agendamento no " + str(v, "numero"),
                    "Cliente: " + str(v, "cliente"), "Data: " + data(str(v, "dia")) + " " + str(v, "hora") + "-" + str(v, "hora_fim"),
                    "Servicos: " + String.join(", ", nomes), "Profissional: " + str(v, "profissional"),
                    "Valor: " + str(v, "valor"), "Situacao: " + str(v, "status_nome"));
        });
        s.rota("GET", "agendamentos/meta/", r -> {
            JsonObject m = new JsonObject(), config = new JsonObject(), pode = new JsonObject();
            config.add("rotulo_referencia", cfg.get("rotulo_referencia"));
            m.add("config", config);
            JsonArray profs = new JsonArray();
            for (JsonObject p : s.col("agendamentos/profissionais").all()) if (bool(p, "prof_ativo")) profs.add(profissional(s, p));
            m.add("profissionais", profs);
            JsonArray servs = new JsonArray();
            for (JsonObject o : s.col("servicos").all()) if ("1".equals(str(o, "srv_ativo"))) servs.add(servico(s, o));
            m.add("servicos", servs);
            pode.addProperty("editar", pode(r, "agenda.editar"));
            pode.addProperty("cancelar", pode(r, "agenda.cancelar"));
            m.add("pode", pode);
            return m;
        });
        s.rota("GET", "agendamentos/horarios/", r -> {
            int dur = r.q("duracao").isEmpty() ? PASSO : Integer.parseInt(r.q("duracao"));
            String dia = r.q("data");
            LocalDateTime agora = LocalDateTime.now();
            JsonArray livres = new JsonArray();
            for (int[] f : expediente(s, cfg, r.q("profissional"), dia)) {
                for (int m = f[0]; m + dur <= f[1]; m += PASSO) {
                    boolean passou = dia.equals(agora.toLocalDate().toString()) && m <= agora.getHour() * 60 + agora.getMinute();
                    if (!passou && conflito(s, r.q("profissional"), dia, m, dur, r.q("excluir")) == null) livres.add(hm(m));
                }
            }
            JsonObject out = new JsonObject();
            out.add("horarios", livres);
            return out;
        });
        s.rota("GET", "agendamentos/clientes/", r -> {
            Set<String> ids = new LinkedHashSet<>();
            if (r.q("buscar").isEmpty()) for (JsonObject a : s.col("agendamentos").all()) ids.add(str(a, "cliente_id"));
            else for (JsonObject p : s.col("pessoas").all()) ids.add(str(p, "id"));
            List<JsonObject> rows = new ArrayList<>();
            for (String id : ids) rows.add(cliente(s, id));
            return s.lista(r, s.filtrar(r, rows));
        });
        s.rota("GET", "agendamentos/clientes/{id}/", r -> {
            JsonObject c = cliente(s, r.p("id")), totais = new JsonObject();
            List<JsonObject> ags = new ArrayList<>();
            for (JsonObject a : s.col("agendamentos").all()) if (str(a, "cliente_id").equals(r.p("id"))) ags.add(a);
            ags.sort(Comparator.comparing((JsonObject a) -> quando(a)).reversed());
            JsonArray lista = new JsonArray();
            for (JsonObject a : ags) lista.add(agendamento(s, cfg, a));
            for (String st : new String[]{"CONCLUIDO", "FALTOU", "CANCELADO"}) {
                totais.addProperty(st, ags.stream().filter(a -> str(a, "status").equals(st)).count());
            }
            c.add("totais", totais);
            c.add("agendamentos", lista);
            return c;
        });
        s.rota("GET", "agendamentos/profissionais/", r -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject p : s.col("agendamentos/profissionais").all()) rows.add(profissional(s, p));
            JsonObject out = s.lista(r, rows);
            JsonArray usuarios = new JsonArray(), servs = new JsonArray();
            for (JsonObject u : s.col("usuarios").all()) {
                if (str(u, "partner_id").equals(str(r.user, "partner_id"))) {
                    usuarios.add(obj("id", str(u, "id"), "nome", str(u, "nome") + " (" + str(u, "username") + ")"));
                }
            }
            for (JsonObject o : s.col("servicos").all()) if ("1".equals(str(o, "srv_ativo"))) servs.add(obj("id", str(o, "id"), "nome", str(o, "srv_nome")));
            out.add("usuarios", usuarios);
            out.add("cores", cfg.get("cores"));
            out.add("servicos", servs);
            out.add("horario_empresa", cfg.get("horario_empresa"));
            return out;
        });
        salvar(s, "agendamentos/profissionais", "Profissional");

        // ---- venda gerada de um agendamento
        s.rota("POST", "vendas/", r -> {
            JsonObject v = r.body.deepCopy();
            v.remove("id");
            s.col("vendas").add(v);
            v.addProperty("numero", str(v, "id"));
            if (!r.s("agendamento_id").isEmpty()) {
                JsonObject a = s.col("agendamentos").get(Integer.parseInt(r.s("agendamento_id")));
                a.addProperty("venda_id", str(v, "id"));
                a.addProperty("venda_numero", str(v, "numero"));
                historico(a, r, "Venda gerada", "Venda nº " + str(v, "numero"));
                s.mudou("appointment", r);
            }
            s.mudou("sale", r);
            JsonObject out = msg("Venda nº " + str(v, "numero") + " gravada.");
            out.add("venda", v);
            return out;
        });

        // ---- notas fiscais emitidas (serviços em notas-fiscais/{id}/, produtos em notas-fiscais/produtos/{id}/)
        s.rota("GET", "notas-fiscais/", r -> {
            if (r.q("tipo").equals("TODAS")) r.query.remove("tipo");
            return s.lista(r, s.filtrar(r, s.col("notas-fiscais").all()));
        });
        for (String b : new String[]{"notas-fiscais/", "notas-fiscais/produtos/"}) {
            s.rota("GET", b + "{id}/pdf/", r -> {
                JsonObject n = s.col("notas-fiscais").get(r.id());
                return StandIn.pdf("nota-" + r.id() + ".pdf", str(n, "tipo_nome") + " no " + str(n, "numero"),
                        "Tomador: " + str(n, "tomador"), "Emissao: " + str(n, "emissao"), "Valor: " + str(n, "valor"),
                        "Chave: " + str(n, "chave"));
            });
            s.rota("GET", b + "{id}/xml/", r -> {
                JsonObject n = s.col("notas-fiscais").get(r.id());
                String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><nfeProc><NFe><infNFe Id=\"NFe" + str(n, "chave")
                        + "\"><ide><mod>" + str(n, "tipo") + "</mod><nNF>" + str(n, "numero") + "</nNF></ide><dest><xNome>"
                        + str(n, "tomador") + "</xNome></dest><total><vNF>" + str(n, "valor") + "</vNF></total></infNFe></NFe></nfeProc>";
                return new StandIn.Arquivo(str(n, "chave") + "-procNFe.xml", "application/xml", xml.getBytes(StandardCharsets.UTF_8));
            });
            s.rota("GET", b + "{id}/compartilhar/", r -> {
                JsonObject n = s.col("notas-fiscais").get(r.id());
                String tel = str(n, "tomador_telefone").replaceAll("\\D", "");
                return obj("telefone", (tel.length() <= 11 ? "55" : "") + tel, "mensagem", "Olá! Segue a " + str(n, "tipo_nome")
                        + " nº " + str(n, "numero") + " no valor de R$ " + str(n, "valor") + ".");
            });
            s.rota("POST", b + "{id}/compartilhar/", r -> {
                s.col("notas-fiscais").get(r.id()).addProperty("enviada_para", r.s("email"));
                return msg("Nota enviada para " + r.s("email") + ".");
            });
        }
    }

    /** POST col/, PUT and DELETE col/{id}/ as the generic store does them, answering {"message"}. */
    private static void salvar(StandIn s, String col, String nome) {
        s.rota("POST", col + "/", r -> {
            JsonObject o = r.body.deepCopy();
            o.remove("id");
            s.col(col).add(o);
            s.mudou(s.entidade(col), r);
            return msg(nome + " cadastrado.");
        });
        s.rota("PUT", col + "/{id}/", r -> {
            JsonObject o = s.col(col).get(r.id());
            for (Map.Entry<String, JsonElement> e : r.body.entrySet()) if (!e.getKey().equals("id")) o.add(e.getKey(), e.getValue());
            s.mudou(s.entidade(col), r);
            return msg(nome + " atualizado.");
        });
        s.rota("DELETE", col + "/{id}/", r -> {
            s.col(col).get(r.id());
            s.col(col).rows.remove(r.id());
            s.mudou(s.entidade(col), r);
            return msg(nome + " excluído.");
        });
    }

    private static JsonObject servico(StandIn s, JsonObject o) {
        JsonObject g = s.col("grupos-servico").rows.get(num(str(o, "service_tax_group_fk")));
        JsonObject v = obj("id", str(o, "id"), "nome", str(o, "srv_nome"), "descricao", str(o, "srv_descricao"),
                "preco", str(o, "srv_preco"), "grupo_id", str(o, "service_tax_group_fk"), "grupo", g == null ? "" : str(g, "nome"));
        v.addProperty("duracao", duracao(o));
        v.addProperty("ativo", "1".equals(str(o, "srv_ativo")));
        return v;
    }

    private static int duracao(JsonObject servico) {
        return str(servico, "srv_duracao").isEmpty() ? 30 : Integer.parseInt(str(servico, "srv_duracao"));
    }

    // ---- ordens de serviço

    private static boolean aberta(JsonObject o) {
        return List.of("ABERTA", "EXECUCAO", "EXECUTADA").contains(str(o, "status"));
    }

    /** Sum of the lines (quantity × price) less the discount. */
    private static BigDecimal liquido(JsonObject o) {
        BigDecimal soma = BigDecimal.ZERO;
        for (JsonElement e : o.getAsJsonArray("itens")) soma = soma.add(dec(e.getAsJsonObject(), "quantidade").multiply(dec(e.getAsJsonObject(), "preco")));
        return soma.subtract(dec(o, "desconto"));
    }

    private static JsonObject ordem(StandIn s, JsonObject o, StandIn.Req r) {
        JsonObject v = o.deepCopy();
        for (JsonElement e : v.getAsJsonArray("itens")) {
            JsonObject it = e.getAsJsonObject();
            it.addProperty("total", dec(it, "quantidade").multiply(dec(it, "preco")).toPlainString());
        }
        v.addProperty("liquido", liquido(o).toPlainString());
        v.addProperty("status_nome", NOMES.get(str(o, "status")));
        JsonArray notas = new JsonArray(), resp = new JsonArray();
        for (JsonObject n : s.col("notas-fiscais").all()) {
            if (str(n, "os_id").equals(str(o, "id"))) notas.add(obj("numero", str(n, "numero"), "status_nome", str(n, "status_nome")));
        }
        for (JsonObject p : s.col("agendamentos/profissionais").all()) resp.add(obj("id", str(p, "id"), "nome", str(p, "prof_nome")));
        v.add("notas", notas);
        v.add("responsaveis", resp);
        JsonObject pode = new JsonObject();
        for (String k : new String[]{"executar", "faturar", "cancelar"}) pode.addProperty(k, pode(r, "servicos." + k));
        v.add("pode", pode);
        return v;
    }

    /** Invoicing issues the order's NFS-e (ISS at the seed's rate); returns its number. */
    private static String faturar(StandIn s, JsonObject cfg, JsonObject o, StandIn.Req r) {
        long numero = 1 + s.col("notas-fiscais").all().stream().filter(n -> str(n, "tipo").equals("NFSE") && !str(n, "numero").isEmpty()).count();
        BigDecimal valor = liquido(o);
        JsonObject n = obj("tipo", "NFSE", "tipo_nome", "NFS-e", "numero", String.valueOf(numero), "status", "AUTORIZADA",
                "status_nome", "Autorizada", "emissao", LocalDate.now().toString(), "competencia", LocalDate.now().toString(),
                "valor", valor.toPlainString(), "tomador", str(o, "cliente"), "tomador_email", str(o, "email"),
                "tomador_telefone", str(o, "telefone"), "os_id", str(o, "id"));
        n.addProperty("valor_iss", valor.multiply(dec(cfg, "aliquota_iss")).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP).toPlainString());
        n.addProperty("iss_retido", false);
        n.addProperty("compartilhavel", true);
        n.addProperty("teste", false);
        s.col("notas-fiscais").add(n);
        s.mudou(s.entidade("notas-fiscais"), r);
        return String.valueOf(numero);
    }

    // ---- agendamentos

    /** Creates (a == null) or edits an appointment; warnings answer 409 "confirm" unless "forcar". */
    private static JsonObject gravar(StandIn s, JsonObject cfg, StandIn.Req r, JsonObject a) {
        String prof = r.s("profissional_id"), dia = r.s("data");
        int ini = min(r.s("hora")), dur = duracao(s, r.body);
        if (!bool(r.body, "forcar")) {
            JsonArray avisos = new JsonArray();
            boolean dentro = false;
            for (int[] f : expediente(s, cfg, prof, dia)) dentro |= ini >= f[0] && ini + dur <= f[1];
            if (!dentro) avisos.add("Fora do expediente do profissional neste dia.");
            JsonObject c = conflito(s, prof, dia, ini, dur, a == null ? "" : str(a, "id"));
            if (c != null) avisos.add("Conflito com o agendamento nº " + str(c, "numero") + " (" + str(c, "cliente_nome") + ") às " + str(c, "hora") + ".");
            if (avisos.size() > 0) {
                StandIn.Falha f = new StandIn.Falha(409, "confirm", "Confirme o agendamento.");
                f.corpo.add("avisos", avisos);
                throw f;
            }
        }
        JsonObject b = r.body.deepCopy();
        b.remove("id");
        b.remove("forcar");
        if (r.s("cliente_id").isEmpty()) {
            JsonObject p = obj("pc_name", r.s("cliente_nome"), "pc_phone", r.s("cliente_telefone"), "pc_email", r.s("cliente_email"),
                    "pc_whatsapp", bool(r.body, "cliente_whatsapp") ? r.s("cliente_telefone") : "",
                    "classification_fk", "1", "classification_id", "1");
            s.col("pessoas").add(p);
            s.mudou(s.entidade("pessoas"), r);
            b.addProperty("cliente_id", str(p, "id"));
        }
        boolean novo = a == null;
        if (novo) {
            a = s.col("agendamentos").add(obj("status", "AGENDADO", "criado_por", str(r.user, "nome"), "criado_em", agora()));
            a.addProperty("numero", str(a, "id"));
        }
        for (Map.Entry<String, JsonElement> e : b.entrySet()) a.add(e.getKey(), e.getValue());
        historico(a, r, novo ? "Agendado" : "Alterado", data(dia) + " às " + str(a, "hora"));
        s.mudou("appointment", r);
        JsonObject out = msg("Agendamento gravado.");
        out.addProperty("email", !r.s("cliente_email").isEmpty());
        out.add("agendamento", agendamento(s, cfg, a));
        return out;
    }

    /** The appointment as the screens read it (dia, hora_fim, services with prices, valor, names). */
    private static JsonObject agendamento(StandIn s, JsonObject cfg, JsonObject a) {
        JsonObject v = a.deepCopy();
        JsonArray servs = new JsonArray();
        BigDecimal valor = BigDecimal.ZERO;
        for (JsonObject o : servicosDe(s, a)) {
            servs.add(servico(s, o));
            valor = valor.add(dec(o, "srv_preco"));
        }
        v.add("servicos", servs);
        v.addProperty("valor", valor.toPlainString());
        v.addProperty("dia", str(a, "data"));
        v.addProperty("hora_fim", hm(min(str(a, "hora")) + duracao(s, a)));
        v.addProperty("cliente", str(a, "cliente_nome"));
        v.addProperty("telefone", str(a, "cliente_telefone"));
        v.addProperty("email", str(a, "cliente_email"));
        v.add("whatsapp", a.get("cliente_whatsapp"));
        JsonObject p = s.col("agendamentos/profissionais").rows.get(num(str(a, "profissional_id")));
        v.addProperty("profissional", p == null ? "" : str(p, "prof_nome"));
        v.addProperty("status_nome", NOMES.get(str(a, "status")));
        v.addProperty("rotulo_referencia", str(cfg, "rotulo_referencia"));
        v.add("cliente_faltas", cliente(s, str(a, "cliente_id")).get("faltas"));
        return v;
    }

    private static JsonObject profissional(StandIn s, JsonObject p) {
        JsonObject u = s.col("usuarios").rows.get(num(str(p, "user_id")));
        JsonObject v = obj("id", str(p, "id"), "nome", str(p, "prof_nome"), "telefone", str(p, "prof_telefone"),
                "email", str(p, "prof_email"), "user_id", str(p, "user_id"), "usuario", u == null ? "" : str(u, "username"),
                "cor", str(p, "prof_cor"));
        v.addProperty("ativo", bool(p, "prof_ativo"));
        JsonArray ids = new JsonArray(), nomes = new JsonArray();
        for (JsonObject o : servicosDe(s, p)) {
            ids.add(str(o, "id"));
            nomes.add(str(o, "srv_nome"));
        }
        v.add("servicos", ids);
        v.add("servicos_nomes", nomes);
        v.add("horarios", p.has("horarios") ? p.get("horarios") : new JsonObject());
        return v;
    }

    private static List<JsonObject> servicosDe(StandIn s, JsonObject a) {
        List<JsonObject> out = new ArrayList<>();
        if (a.has("servicos")) for (JsonElement e : a.getAsJsonArray("servicos")) {
            JsonObject o = s.col("servicos").rows.get(e.getAsInt());
            if (o != null) out.add(o);
        }
        return out;
    }

    /** Minutes the appointment takes: its services' durations, 30 without any. */
    private static int duracao(StandIn s, JsonObject a) {
        int dur = 0;
        for (JsonObject o : servicosDe(s, a)) dur += duracao(o);
        return dur == 0 ? 30 : dur;
    }

    /** Working bands [start, end] in minutes: the professional's own week, or the company's. */
    private static List<int[]> expediente(StandIn s, JsonObject cfg, String prof, String dia) {
        List<int[]> out = new ArrayList<>();
        if (dia.length() < 10) return out;
        JsonObject h = cfg.getAsJsonObject("horario_empresa");
        JsonObject p = s.col("agendamentos/profissionais").rows.get(num(prof));
        if (p != null && p.has("horarios") && p.getAsJsonObject("horarios").size() > 0) h = p.getAsJsonObject("horarios");
        String d = String.valueOf(LocalDate.parse(dia.substring(0, 10)).getDayOfWeek().getValue() - 1);
        if (h.has(d)) for (JsonElement f : h.getAsJsonArray(d)) {
            out.add(new int[]{min(f.getAsJsonArray().get(0).getAsString()), min(f.getAsJsonArray().get(1).getAsString())});
        }
        return out;
    }

    /** The professional's non-cancelled appointment that day overlapping [ini, ini + dur), other than excluir. */
    private static JsonObject conflito(StandIn s, String prof, String dia, int ini, int dur, String excluir) {
        for (JsonObject a : s.col("agendamentos").all()) {
            if (!str(a, "data").equals(dia) || !str(a, "profissional_id").equals(prof)
                    || str(a, "status").equals("CANCELADO") || str(a, "id").equals(excluir)) continue;
            int i = min(str(a, "hora"));
            if (i < ini + dur && ini < i + duracao(s, a)) return a;
        }
        return null;
    }

    /** A client (person) with the schedule's counts: total, concluidos, faltas and the next open visit. */
    private static JsonObject cliente(StandIn s, String id) {
        JsonObject p = s.col("pessoas").rows.getOrDefault(num(id), new JsonObject());
        JsonObject c = obj("id", id, "nome", str(p, "pc_name"), "telefone", str(p, "pc_phone"), "email", str(p, "pc_email"));
        c.addProperty("whatsapp", !str(p, "pc_whatsapp").isEmpty());
        int total = 0, concluidos = 0, faltas = 0;
        String proximo = "", agora = agora();
        for (JsonObject a : s.col("agendamentos").all()) {
            if (!str(a, "cliente_id").equals(id)) continue;
            total++;
            if (str(a, "status").equals("CONCLUIDO")) concluidos++;
            if (str(a, "status").equals("FALTOU")) faltas++;
            boolean aberto = List.of("AGENDADO", "CONFIRMADO", "ATENDIMENTO").contains(str(a, "status"));
            if (aberto && quando(a).compareTo(agora) >= 0 && (proximo.isEmpty() || quando(a).compareTo(proximo) < 0)) proximo = quando(a);
        }
        c.addProperty("total", total);
        c.addProperty("concluidos", concluidos);
        c.addProperty("faltas", faltas);
        c.addProperty("proximo", proximo);
        return c;
    }

    private static void historico(JsonObject a, StandIn.Req r, String acao, String detalhe) {
        if (!a.has("historico")) a.add("historico", new JsonArray());
        a.getAsJsonArray("historico").add(obj("acao", acao, "quando", agora(), "usuario", str(r.user, "nome"), "detalhe", detalhe));
    }

    // ---- small helpers

    private static String quando(JsonObject a) { return str(a, "data") + "T" + hm(min(str(a, "hora"))); }

    private static int min(String h) {
        String[] p = h.split(":");
        return p.length < 2 ? 0 : Integer.parseInt(p[0].trim()) * 60 + Integer.parseInt(p[1].trim());
    }

    private static String hm(int m) { return String.format("%02d:%02d", m / 60, m % 60); }

    private static String data(String iso) {
        return iso.length() < 10 ? iso : LocalDate.parse(iso.substring(0, 10)).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    private static String agora() { return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString(); }

    /** The company's owner, or a user with the permission. */
    private static boolean pode(StandIn.Req r, String p) {
        return "true".equals(str(r.user, "dono")) || r.user.has("permissoes") && r.user.getAsJsonArray("permissoes").contains(new JsonPrimitive(p));
    }

    private static boolean bool(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() && (o.get(k).getAsJsonPrimitive().isBoolean() ? o.get(k).getAsBoolean() : "1".equals(str(o, k)));
    }

    private static Integer num(String v) { return v.matches("\\d+") ? Integer.valueOf(v) : -1; }

    private static BigDecimal dec(JsonObject o, String k) { return str(o, k).isEmpty() ? BigDecimal.ZERO : new BigDecimal(str(o, k)); }

    private static String str(JsonObject o, String k) { return StandIn.str(o, k); }

    private static JsonObject msg(String m) { return obj("message", m); }

    private static JsonObject obj(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return o;
    }

    private static JsonArray array(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        rows.forEach(a::add);
        return a;
    }
}
