/*
 * Backend stand-in (see StandIn.java): the user's account (perfil/, assinatura/, licencas/,
 * empresa/usuarios/, empresa/logo/) and the staff back office (admin/clientes/, admin/mercadopago/,
 * admin/tarefas/). As licence server and billing it always refuses: licencas/assinar/ never activates.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

final class Conta {

    private Conta() {}

    /** The permission catalogue of conta.json. */
    private static JsonArray catalogo;

    private static final String[] MESES = {"Jan", "Fev", "Mar", "Abr", "Mai", "Jun", "Jul", "Ago", "Set", "Out", "Nov", "Dez"};

    static void rotas(StandIn s) {
        JsonObject seed = s.semear("conta.json");
        catalogo = seed.getAsJsonArray("catalogo");
        JsonArray periodos = seed.getAsJsonArray("periodos");

        // ---- perfil/ ----
        s.rota("GET", "perfil/", r -> {
            JsonObject o = new JsonObject(), u = new JsonObject();
            for (String k : new String[]{"nome", "username", "email"}) u.addProperty(k, str(r.user, k));
            o.add("user", u);
            o.addProperty("tem_foto", s.arquivos.containsKey(foto(r)));
            o.addProperty("pro_phone", str(r.user, "telefone"));
            o.addProperty("pro_position", str(r.user, "cargo"));
            return o;
        });
        s.rota("PATCH", "perfil/", r -> {
            r.user.addProperty("email", r.s("email"));
            r.user.addProperty("telefone", r.s("pro_phone"));
            r.user.addProperty("cargo", r.s("pro_position"));
            s.mudou("profile", r);
            return msg("Dados do perfil atualizados.");
        });
        s.rota("POST", "perfil/senha/", r -> {
            if (!r.s("senha_atual").equals(str(r.user, "senha"))) throw new StandIn.Falha(400, "invalid", "A senha atual está incorreta.");
            if (!r.s("nova_senha").equals(r.s("confirmar_nova"))) throw new StandIn.Falha(400, "invalid", "A confirmação não confere com a nova senha.");
            r.user.addProperty("senha", r.s("nova_senha"));
            return msg("Senha alterada com sucesso.");
        });
        s.rota("POST", "perfil/foto/", r -> {
            s.arquivos.put(foto(r), r.files.get("pro_photo"));
            s.mudou("profile", r);
            return msg("Foto atualizada.");
        });
        s.rota("GET", "perfil/foto/", r -> arquivo(s, foto(r)));

        // ---- assinatura/ ----
        s.rota("GET", "assinatura/", r -> {
            JsonObject p = empresa(s, r), o = new JsonObject();
            String pid = str(p, "id");
            o.add("partner", parceiro(p));
            o.add("subscription", ultimo(doParceiro(s, "assinaturas", pid)));
            o.add("saved_card", ultimo(doParceiro(s, "cartoes", pid)));
            JsonArray us = new JsonArray();
            for (JsonObject u : doParceiro(s, "usuarios", pid)) {
                if (!ativo(u)) continue;
                JsonObject x = new JsonObject(), nu = new JsonObject();
                nu.addProperty("nome", str(u, "nome"));
                x.add("user", nu);
                x.addProperty("pro_position", str(u, "cargo"));
                us.add(x);
            }
            o.add("usuarios_empresa", us);
            o.add("pedidos", recentes(doParceiro(s, "pedidos_licenca", pid)));
            return o;
        });
        // The stub only relabels this company's stored subscriptions as cancelled. No billing call
        // is made.
        s.rota("POST", "assinatura/cancelar/", r -> {
            for (JsonObject a : doParceiro(s, "assinaturas", str(empresa(s, r), "id"))) {
                a.addProperty("sub_status", "CANCELADA");
                a.addProperty("sub_status_label", "Cancelada");
            }
            s.mudou("subscription", r);
            return msg("Assinatura cancelada. Seu acesso continua até o fim do período pago.");
        });
        s.rota("POST", "assinatura/remover-cartao/", r -> {
            String pid = str(empresa(s, r), "id");
            s.col("cartoes").rows.values().removeIf(c -> pid.equals(str(c, "partner_id")));
            s.mudou("subscription", r);
            return msg("Cartão removido.");
        });

        // ---- licencas/ ----
        s.rota("GET", "licencas/", r -> {
            JsonObject p = empresa(s, r), o = new JsonObject();
            o.add("partner", parceiro(p));
            o.add("periodos", periodos);
            JsonArray ls = new JsonArray();
            for (JsonObject l : planos(s)) {
                JsonObject x = l.deepCopy();
                x.addProperty("permitido", !"PF".equals(str(p, "par_pf_pj")) || "PRATA".equals(str(l, "lic_code")));
                JsonArray precos = new JsonArray();
                for (JsonElement e : periodos) {
                    JsonObject pe = e.getAsJsonObject(), pr = new JsonObject();
                    pr.addProperty("codigo", str(pe, "value"));
                    pr.addProperty("preco_mensal", mensal(l, pe).toPlainString());
                    pr.addProperty("preco_total", total(l, pe).toPlainString());
                    precos.add(pr);
                }
                x.add("precos", precos);
                ls.add(x);
            }
            o.add("licencas", ls);
            o.addProperty("mercadopago_ativo", !str(mp(s), "mpc_access_token").isEmpty());
            return o;
        });
        s.rota("GET", "licencas/previa/", r -> {
            JsonObject l = null, pe = null;
            for (JsonObject x : planos(s)) if (str(x, "lic_code").equals(r.q("codigo"))) l = x;
            for (JsonElement e : periodos) if (str(e.getAsJsonObject(), "value").equals(r.q("periodo"))) pe = e.getAsJsonObject();
            if (l == null || pe == null) throw new StandIn.Falha(404, "not_found", "Plano ou período não encontrado.");
            BigDecimal preco = total(l, pe), desconto = BigDecimal.ZERO.setScale(2);
            JsonObject cupom = cupom(s, r, r.q("cupom"));
            if (cupom != null) desconto = dec(cupom, "cup_value").min(preco).setScale(2, RoundingMode.HALF_UP);
            JsonObject o = new JsonObject();
            o.addProperty("preco", preco.toPlainString());
            o.addProperty("desconto", desconto.toPlainString());
            o.addProperty("valor_final", preco.subtract(desconto).toPlainString());
            o.addProperty("cupom_valido", cupom != null);
            o.addProperty("erro", cupom == null && !r.q("cupom").trim().isEmpty() ? "Cupom inválido ou expirado." : "");
            return o;
        });
        s.rota("POST", "licencas/assinar/", r -> {
            throw new StandIn.Falha(402, "payment_required", "O servidor de licenças não confirmou o pedido: a licença não foi ativada.");
        });
        s.rota("POST", "auth/web-link/", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("url", s.url() + "/web" + r.s("next"));
            return o;
        });

        // ---- empresa/usuarios/ ----
        s.rota("GET", "empresa/usuarios/", r -> {
            JsonObject p = empresa(s, r), o = new JsonObject();
            JsonArray ativos = new JsonArray(), excluidos = new JsonArray();
            for (JsonObject u : doParceiro(s, "usuarios", str(p, "id"))) {
                JsonObject x = u.deepCopy();
                x.remove("senha");
                x.addProperty("responsavel", "true".equals(str(u, "dono")));
                x.addProperty("excluido", !ativo(u));
                if (!x.has("perfil")) x.addProperty("perfil", "PERSONALIZADO");
                for (JsonElement pf : seed.getAsJsonArray("perfis")) {
                    if (str(pf.getAsJsonObject(), "codigo").equals(str(x, "perfil"))) x.add("perfil_nome", pf.getAsJsonObject().get("nome"));
                }
                (ativo(u) ? ativos : excluidos).add(x);
            }
            int limite = str(p, "par_num_licenses").isEmpty() ? 0 : Integer.parseInt(str(p, "par_num_licenses"));
            o.addProperty("limite", limite);
            o.addProperty("vagas", Math.max(0, limite - ativos.size()));
            o.add("ativos", ativos);
            o.add("excluidos", excluidos);
            o.add("historico", recentes(doParceiro(s, "historico_usuarios", str(p, "id"))));
            o.add("perfis", seed.get("perfis"));
            o.add("catalogo", seed.get("catalogo"));
            return o;
        });
        s.rota("POST", "empresa/usuarios/", r -> {
            JsonObject u = new JsonObject();
            for (String k : new String[]{"nome", "email", "telefone", "cargo"}) u.addProperty(k, r.s(k));
            u.addProperty("username", Auth.digitos(r.s("cpf")));
            u.add("partner_id", r.user.get("partner_id"));
            u.addProperty("dono", false);
            u.add("permissoes", new JsonArray());
            s.col("usuarios").add(u);
            historico(s, r, "Usuário adicionado", u);
            s.mudou("profile", r);
            // The reply says an invite was sent, but this stub sends nothing: it only stores the
            // user record and adds a history entry.
            return msg("Convite enviado para " + r.s("email") + ".");
        });
        s.rota("POST", "empresa/usuarios/{id}/", r -> {
            JsonObject u = s.col("usuarios").get(r.id());
            String h, m;
            switch (r.s("acao")) {
                case "editar":
                    for (String k : new String[]{"nome", "telefone", "cargo"}) u.addProperty(k, r.s(k));
                    h = "Dados editados";
                    m = "Dados atualizados.";
                    break;
                case "permissoes":
                    u.addProperty("perfil", r.s("perfil"));
                    u.add("permissoes", r.body.get("permissoes"));
                    h = "Permissões alteradas";
                    m = "Permissões salvas.";
                    break;
                // No link is sent here despite the reply text; the stub only writes the history
                // entry and returns the message.
                case "senha":
                    h = "Link de senha enviado";
                    m = "Link para criar a senha enviado para " + str(u, "email") + ".";
                    break;
                case "excluir":
                    u.addProperty("ativo", false);
                    u.addProperty("excluido_em", agora());
                    u.addProperty("excluido_por", str(r.user, "nome"));
                    h = "Usuário excluído";
                    m = str(u, "nome") + " foi excluído.";
                    break;
                case "reativar":
                    u.addProperty("ativo", true);
                    h = "Usuário reativado";
                    m = str(u, "nome") + " foi reativado.";
                    break;
                case "delegar":
                    r.user.addProperty("dono", false);
                    u.addProperty("dono", true);
                    h = "Conta delegada";
                    m = str(u, "nome") + " agora é o responsável pela conta.";
                    break;
                default: throw new StandIn.Falha(400, "invalid", "Ação desconhecida.");
            }
            historico(s, r, h, u);
            s.mudou("profile", r);
            return msg(m);
        });

        // ---- empresa/logo/ ----
        s.rota("GET", "empresa/logo/", r -> arquivo(s, logo(r)));
        s.rota("POST", "empresa/logo/", r -> logo(s, r, r.files.get("logo"), "Logo enviada."));
        s.rota("DELETE", "empresa/logo/", r -> logo(s, r, null, "Logo removida."));

        // ---- admin/clientes/ ----
        s.rota("GET", "admin/clientes/", r -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject p : s.col("empresas").all()) {
                boolean exc = "1".equals(str(p, "par_deleted"));
                if (!(r.q("status").equals("ativos") && exc || r.q("status").equals("excluidos") && !exc)) rows.add(cliente(s, p));
            }
            return s.lista(r, s.filtrar(r, rows));
        });
        s.rota("GET", "admin/clientes/{id}/", r -> {
            JsonObject o = cliente(s, s.col("empresas").get(r.id()));
            JsonArray planos = new JsonArray(), us = new JsonArray();
            for (JsonObject l : planos(s)) {
                JsonObject op = new JsonObject();
                op.addProperty("value", str(l, "lic_name"));
                op.addProperty("label", str(l, "lic_name"));
                planos.add(op);
            }
            for (JsonObject u : doParceiro(s, "usuarios", r.p("id"))) {
                JsonObject x = new JsonObject(), nu = new JsonObject();
                for (String k : new String[]{"nome", "username", "email"}) nu.addProperty(k, str(u, k));
                x.add("id", u.get("id"));
                x.addProperty("pro_deleted", ativo(u) ? "0" : "1");
                x.add("user", nu);
                us.add(x);
            }
            o.add("planos", planos);
            o.add("periodos", periodos);
            o.add("usuarios", us);
            return o;
        });
        s.rota("PATCH", "admin/clientes/{id}/", r -> {
            JsonObject p = s.col("empresas").get(r.id());
            for (String k : r.body.keySet()) if (!k.equals("id")) p.add(k, r.body.get(k));
            s.mudou("partner", r);
            return cliente(s, p);
        });
        s.rota("POST", "admin/clientes/{id}/alternar-status/", r -> {
            JsonObject p = s.col("empresas").get(r.id());
            boolean desativar = !"1".equals(str(p, "par_deleted"));
            p.addProperty("par_deleted", desativar ? "1" : "0");
            s.mudou("partner", r);
            return msg("Cliente " + (desativar ? "desativado." : "reativado."));
        });
        s.rota("POST", "admin/clientes/{id}/usuarios/{uid}/alternar-status/", r -> {
            JsonObject u = s.col("usuarios").get(Integer.parseInt(r.p("uid")));
            u.addProperty("ativo", !ativo(u));
            s.mudou("profile", r);
            return msg("Usuário " + (ativo(u) ? "ativado." : "desativado."));
        });
        s.rota("GET", "admin/clientes/{id}/pedidos/", r -> {
            JsonObject o = new JsonObject();
            o.add("results", recentes(doParceiro(s, "pedidos_licenca", r.p("id"))));
            return o;
        });
        s.rota("GET", "admin/clientes/{id}/lancamentos/", r -> {
            List<JsonObject> ls = lancamentos(s, r.p("id"));
            ls.sort(Comparator.comparing((JsonObject o) -> str(o, "rp_expiration_date")).reversed());
            return s.lista(r, s.filtrar(r, ls));
        });
        s.rota("GET", "admin/clientes/{id}/financeiro/", r -> financeiro(s, r));

        // ---- admin/mercadopago/ ----
        s.rota("GET", "admin/mercadopago/", r -> mpVista(mp(s)));
        s.rota("PUT", "admin/mercadopago/", r -> {
            JsonObject m = mp(s);
            if (!r.s("mpc_access_token").isEmpty()) m.addProperty("mpc_access_token", r.s("mpc_access_token"));
            m.addProperty("mpc_public_key", r.s("mpc_public_key"));
            m.addProperty("mpc_sandbox", Boolean.parseBoolean(r.s("mpc_sandbox")));
            m.addProperty("mpc_updated_at", agora());
            return mpVista(m);
        });

        // ---- admin/tarefas/ ----
        s.rota("GET", "admin/tarefas/", r -> {
            JsonObject o = new JsonObject();
            JsonArray ts = new JsonArray();
            for (JsonObject t : s.col("tarefas").all()) {
                JsonObject x = t.deepCopy();
                x.addProperty("proximo", proximo(t));
                ts.add(x);
            }
            o.addProperty("processos_ativos", 0); // no scheduler runs beside the stand-in
            o.add("results", ts);
            return o;
        });
        s.rota("PUT", "admin/tarefas/{key}/", r -> {
            JsonObject t = tarefa(s, r.p("key"));
            t.addProperty("horario", r.s("horario"));
            t.addProperty("dias", r.s("dias"));
            t.add("ativa", r.body.get("ativa"));
            if (r.body.has("dia_semanal")) t.getAsJsonObject("opcoes").addProperty("dia_semanal", r.s("dia_semanal"));
            return msg("Agendamento de \"" + str(t, "nome") + "\" salvo.");
        });
        // Nothing is run. The stub only puts a fixed entry (status "OK", empty erro, queued at the
        // current time) at the head of the task's historico, while the reply says the task was
        // executed.
        s.rota("POST", "admin/tarefas/{key}/", r -> {
            JsonObject t = tarefa(s, r.p("key")), h = new JsonObject();
            h.addProperty("enfileirada", agora());
            h.addProperty("status", "OK");
            h.addProperty("resumo", "Executada a pedido");
            h.addProperty("erro", "");
            JsonArray novo = new JsonArray();
            novo.add(h);
            novo.addAll(t.getAsJsonArray("historico"));
            t.add("historico", novo);
            return msg("\"" + str(t, "nome") + "\" foi executada.");
        });
    }

    // ---- helpers ----

    private static String str(JsonObject o, String k) { return StandIn.str(o, k); }

    private static JsonObject msg(String m) {
        JsonObject o = new JsonObject();
        o.addProperty("message", m);
        return o;
    }

    static String agora() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
    }

    private static BigDecimal dec(JsonObject o, String k) {
        return str(o, k).isEmpty() ? BigDecimal.ZERO : new BigDecimal(str(o, k));
    }

    /** A user's permissions; the company's owner has every one of the catalogue. */
    static JsonArray permissoes(JsonObject u) {
        JsonArray p = u.has("permissoes") ? u.getAsJsonArray("permissoes").deepCopy() : new JsonArray();
        if ("true".equals(str(u, "dono"))) for (JsonElement c : catalogo) {
            JsonElement codigo = c.getAsJsonObject().get("codigo");
            if (!p.contains(codigo)) p.add(codigo);
        }
        return p;
    }

    private static boolean ativo(JsonObject u) { return !"false".equals(str(u, "ativo")); }

    /** The signed-in user's company ({} for staff, who have none). */
    private static JsonObject empresa(StandIn s, StandIn.Req r) {
        String pid = str(r.user, "partner_id");
        return pid.isEmpty() ? new JsonObject() : s.col("empresas").get(Integer.parseInt(pid));
    }

    /** The company as "partner": the licence server never reports it active. */
    private static JsonObject parceiro(JsonObject p) {
        JsonObject o = p.deepCopy();
        o.addProperty("licenca_ativa", false);
        return o;
    }

    private static List<JsonObject> doParceiro(StandIn s, String col, String pid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : s.col(col).all()) if (!pid.isEmpty() && pid.equals(str(o, "partner_id"))) out.add(o);
        return out;
    }

    private static JsonElement ultimo(List<JsonObject> l) {
        return l.isEmpty() ? com.google.gson.JsonNull.INSTANCE : l.get(l.size() - 1);
    }

    private static JsonArray recentes(List<JsonObject> l) {
        JsonArray a = new JsonArray();
        for (int i = l.size() - 1; i >= 0; i--) a.add(l.get(i));
        return a;
    }

    private static String foto(StandIn.Req r) { return "usuarios/" + str(r.user, "id") + "/pro_photo"; }

    private static String logo(StandIn.Req r) { return "empresas/" + str(r.user, "partner_id") + "/logo"; }

    private static StandIn.Arquivo arquivo(StandIn s, String chave) {
        StandIn.Arquivo a = s.arquivos.get(chave);
        if (a == null) throw new StandIn.Falha(404, "not_found", "Arquivo não encontrado.");
        return a;
    }

    /** Stores (or removes, with null) the company logo; "versao" changes every time. */
    private static JsonObject logo(StandIn s, StandIn.Req r, StandIn.Arquivo a, String m) {
        if (a == null) s.arquivos.remove(logo(r));
        else s.arquivos.put(logo(r), a);
        JsonObject p = empresa(s, r);
        p.addProperty("logo_versao", String.valueOf(dec(p, "logo_versao").intValue() + 1));
        s.mudou("partner", r);
        return msg(m);
    }

    private static void historico(StandIn s, StandIn.Req r, String acao, JsonObject alvo) {
        JsonObject h = new JsonObject();
        h.add("partner_id", r.user.get("partner_id"));
        h.addProperty("acao", acao);
        h.addProperty("alvo", str(alvo, "nome"));
        h.addProperty("por", str(r.user, "nome"));
        h.addProperty("quando", agora());
        s.col("historico_usuarios").add(h);
    }

    /** Licence plans (admin/licencas) not deleted, in display order. */
    private static List<JsonObject> planos(StandIn s) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject l : s.col("admin/licencas").all()) if (!"1".equals(str(l, "lic_deleted"))) out.add(l);
        out.sort(Comparator.comparingInt(l -> dec(l, "lic_order").intValue()));
        return out;
    }

    /** Monthly price after the period's discount. */
    private static BigDecimal mensal(JsonObject l, JsonObject periodo) {
        return dec(l, "lic_price").multiply(BigDecimal.ONE.subtract(dec(periodo, "desconto"))).setScale(2, RoundingMode.HALF_UP);
    }

    private static BigDecimal total(JsonObject l, JsonObject periodo) {
        return mensal(l, periodo).multiply(dec(periodo, "meses"));
    }

    /** An active, unexpired coupon (admin/cupons) with this code, open to anyone or to this customer. */
    private static JsonObject cupom(StandIn s, StandIn.Req r, String codigo) {
        JsonObject p = empresa(s, r);
        for (JsonObject c : s.col("admin/cupons").all()) {
            String doc = Auth.digitos(str(c, "cup_cpf_cnpj"));
            if (str(c, "cup_code").equalsIgnoreCase(codigo.trim()) && !codigo.trim().isEmpty()
                    && "true".equals(str(c, "cup_active")) && str(c, "cup_valid_until").compareTo(agora().substring(0, 16)) >= 0
                    && (doc.isEmpty() || doc.equals(Auth.digitos(str(p, "par_cpf_cnpj"))) || doc.equals(str(r.user, "username")))) return c;
        }
        return null;
    }

    /** An admin client row: the company with its active users. */
    private static JsonObject cliente(StandIn s, JsonObject p) {
        JsonObject o = p.deepCopy();
        if (!o.has("par_deleted")) o.addProperty("par_deleted", "0");
        int n = 0;
        for (JsonObject u : doParceiro(s, "usuarios", str(p, "id"))) if (ativo(u)) n++;
        o.addProperty("qtd_usuarios", n);
        o.addProperty("licenca_ativa", false);
        return o;
    }

    /** The client's lançamentos with the payment state a row shows. */
    private static List<JsonObject> lancamentos(StandIn s, String pid) {
        List<JsonObject> out = new ArrayList<>();
        String hoje = LocalDate.now().toString();
        for (JsonObject o : doParceiro(s, "lancamentos", pid)) {
            JsonObject x = o.deepCopy();
            boolean pago = "SIM".equalsIgnoreCase(str(o, "rp_paid_off")) || "true".equals(str(o, "rp_paid_off"));
            if (!x.has("situacao_pagamento")) x.addProperty("situacao_pagamento", pago ? "PAGO" : "PENDENTE");
            x.addProperty("esta_vencido", !"PAGO".equals(str(x, "situacao_pagamento"))
                    && str(o, "rp_expiration_date").compareTo(hoje) < 0);
            out.add(x);
        }
        return out;
    }

    /** The client's financial dashboard: open totals, monthly chart and latest entries of the period. */
    private static JsonObject financeiro(StandIn s, StandIn.Req r) {
        String ano = r.q("ano").isEmpty() ? String.valueOf(LocalDate.now().getYear()) : r.q("ano");
        String periodo = ano + (r.q("mes").isEmpty() ? "" : String.format("-%02d", Integer.parseInt(r.q("mes"))));
        BigDecimal[][] meses = new BigDecimal[2][12];
        for (BigDecimal[] m : meses) java.util.Arrays.fill(m, BigDecimal.ZERO);
        BigDecimal[] aberto = {BigDecimal.ZERO, BigDecimal.ZERO};
        JsonArray[] ultimas = {new JsonArray(), new JsonArray()};
        TreeSet<String> anos = new TreeSet<>(Collections.singleton(ano));
        List<JsonObject> ls = lancamentos(s, r.p("id"));
        ls.sort(Comparator.comparing((JsonObject o) -> str(o, "rp_expiration_date")).reversed());
        for (JsonObject o : ls) {
            String venc = str(o, "rp_expiration_date");
            int tipo = "RECEITA".equals(str(o, "rp_rec_pay")) ? 0 : 1;
            if (venc.length() >= 7) anos.add(venc.substring(0, 4));
            if (venc.startsWith(ano + "-")) {
                int m = Integer.parseInt(venc.substring(5, 7)) - 1;
                meses[tipo][m] = meses[tipo][m].add(dec(o, "rp_amount"));
            }
            if (!venc.startsWith(periodo)) continue;
            if (!"PAGO".equals(str(o, "situacao_pagamento"))) aberto[tipo] = aberto[tipo].add(dec(o, "rp_amount")).subtract(dec(o, "rp_valor_pago"));
            if (ultimas[tipo].size() < 5) ultimas[tipo].add(o);
        }
        JsonObject o = new JsonObject(), g = new JsonObject();
        o.addProperty("ano_selecionado", Integer.parseInt(ano));
        o.addProperty("total_a_receber", aberto[0].toPlainString());
        o.addProperty("total_a_pagar", aberto[1].toPlainString());
        o.addProperty("saldo_previsto", aberto[0].subtract(aberto[1]).toPlainString());
        JsonArray anosJ = new JsonArray(), cat = new JsonArray(), rec = new JsonArray(), desp = new JsonArray();
        anos.forEach(anosJ::add);
        for (int m = 0; m < 12; m++) {
            cat.add(MESES[m]);
            rec.add(meses[0][m].toPlainString());
            desp.add(meses[1][m].toPlainString());
        }
        g.add("categorias", cat);
        g.add("receitas", rec);
        g.add("despesas", desp);
        o.add("anos_disponiveis", anosJ);
        o.add("grafico", g);
        o.add("ultimas_receitas", ultimas[0]);
        o.add("ultimas_despesas", ultimas[1]);
        return o;
    }

    /** The Mercado Pago settings, one stored record. */
    private static JsonObject mp(StandIn s) {
        StandIn.Col c = s.col("mercadopago");
        return c.rows.isEmpty() ? c.add(new JsonObject()) : c.all().get(0);
    }

    private static JsonObject mpVista(JsonObject m) {
        String tk = str(m, "mpc_access_token");
        JsonObject o = new JsonObject();
        o.addProperty("esta_configurado", !tk.isEmpty());
        o.addProperty("token_mascarado", tk.length() > 12 ? tk.substring(0, 8) + "…" + tk.substring(tk.length() - 4) : "…");
        o.addProperty("mpc_updated_at", str(m, "mpc_updated_at"));
        o.addProperty("mpc_public_key", str(m, "mpc_public_key"));
        o.addProperty("mpc_sandbox", "true".equals(str(m, "mpc_sandbox")));
        return o;
    }

    private static JsonObject tarefa(StandIn s, String key) {
        for (JsonObject t : s.col("tarefas").all()) if (key.equals(str(t, "key"))) return t;
        throw new StandIn.Falha(404, "not_found", "Tarefa não encontrada.");
    }

    /** Next run from the time and weekday mask (0 = Monday), or "" when switched off. */
    private static String proximo(JsonObject t) {
        if (!"true".equals(str(t, "ativa"))) return "";
        LocalDateTime agora = LocalDateTime.now();
        for (int i = 0; i < 8; i++) {
            LocalDateTime d = agora.toLocalDate().plusDays(i).atTime(LocalTime.parse(str(t, "horario")));
            if (d.isAfter(agora) && str(t, "dias").contains(String.valueOf(d.getDayOfWeek().getValue() - 1))) {
                return d.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
            }
        }
        return "";
    }
}
