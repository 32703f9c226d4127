/*
 * Backend stand-in (see StandIn.java): sign-in, "me", sign-up, meta/, sync/changes/ and the
 * push token of a device.
 * As licence server it always refuses: every licenca_ativa is false.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

final class Auth {

    private Auth() {}

    static void rotas(StandIn s) {
        s.rota("POST", "auth/login/", r -> {
            JsonObject u = usuario(s, r.s("username"));
            if (u == null || !StandIn.str(u, "senha").equals(r.s("password")) || u.has("ativo") && !u.get("ativo").getAsBoolean()) {
                throw new StandIn.Falha(400, "invalid_credentials", "Usuário ou senha inválidos.");
            }
            JsonObject o = new JsonObject();
            o.addProperty("token", s.token(u.get("id").getAsInt()));
            o.add("me", me(s, u));
            return o;
        });
        s.rota("GET", "auth/me/", r -> me(s, r.user));
        s.rota("POST", "auth/logout/", r -> {
            s.tokens.remove(r.token);
            return new JsonObject();
        });

        s.rota("POST", "auth/cadastro/pf/", r -> {
            JsonObject p = new JsonObject();
            p.addProperty("par_name", r.s("nome"));
            p.addProperty("par_pf_pj", "PF");
            p.addProperty("par_cpf_cnpj", digitos(r.s("cpf")));
            s.col("empresas").add(p);
            return cadastrar(s, r.s("nome"), r.s("cpf"), r.s("email"), r.s("telefone"), "",
                    r.s("senha"), r.s("confirmar_senha"), p);
        });
        s.rota("POST", "auth/cadastro/pj/verificar/", r -> {
            String cnpj = digitos(r.s("cnpj"));
            if (cnpj.length() != 14) throw new StandIn.Falha(400, "invalid", "Informe um CNPJ com 14 dígitos.");
            JsonObject o = new JsonObject();
            o.addProperty("cnpj", cnpj);
            o.addProperty("etapa", "2a");
            for (JsonObject p : s.col("empresas").all()) {
                if (cnpj.equals(digitos(StandIn.str(p, "par_cpf_cnpj")))) {
                    o.addProperty("etapa", "2b");
                    o.add("partner", p);
                }
            }
            return o;
        });
        s.rota("POST", "auth/cadastro/pj/empresa/", r -> {
            JsonObject p = new JsonObject();
            p.addProperty("par_name", r.s("nome_empresa"));
            p.addProperty("par_company_name", r.s("nome_fantasia"));
            p.addProperty("par_cpf_cnpj", digitos(r.s("cnpj")));
            p.addProperty("par_pf_pj", "PJ");
            String[][] campos = {{"email", "email"}, {"telefone", "phone"}, {"endereco", "address_line1"}, {"cidade", "city"},
                    {"estado", "state"}, {"cep", "zip_code"}};
            for (String[] k : campos) p.addProperty("par_" + k[1], r.s(k[0]));
            return cadastrar(s, r.s("nome_usuario"), r.s("cpf_usuario"), r.s("email"), r.s("telefone_usuario"),
                    r.s("cargo"), r.s("senha"), r.s("confirmar_senha"), s.col("empresas").add(p));
        });
        s.rota("POST", "auth/cadastro/pj/usuario/", r -> {
            JsonObject p = s.col("empresas").get(Integer.parseInt(r.s("partner_id")));
            return cadastrar(s, r.s("nome_usuario"), r.s("cpf_usuario"), r.s("email"), r.s("telefone_usuario"),
                    r.s("cargo"), r.s("senha"), r.s("confirmar_senha"), p);
        });

        s.rota("GET", "meta/", r -> {
            JsonObject m = s.meta.deepCopy();
            m.add("tipos", lista(s, "tipos"));
            m.add("classificacoes", lista(s, "classificacoes"));
            m.add("metodos_pagamento", lista(s, "metodos-pagamento"));
            return m;
        });
        s.rota("GET", "sync/changes/", s::mudancas);
        s.rota("POST", "notificacoes/token/", r -> {
            JsonObject t = r.body.deepCopy();
            t.add("usuario_id", r.user.get("id"));
            t.addProperty("device", r.device);
            return s.col("notificacoes/token").add(t);
        });
    }

    private static JsonArray lista(StandIn s, String col) {
        JsonArray a = new JsonArray();
        for (JsonObject o : s.col(col).all()) a.add(o);
        return a;
    }

    static JsonObject usuario(StandIn s, String username) {
        for (JsonObject u : s.col("usuarios").all()) {
            String nome = StandIn.str(u, "username");
            if (nome.equals(username) || !digitos(username).isEmpty() && digitos(nome).equals(digitos(username))) return u;
        }
        return null;
    }

    private static JsonObject cadastrar(StandIn s, String nome, String cpf, String email, String telefone, String cargo,
                                        String senha, String confirmar, JsonObject empresa) {
        if (!senha.equals(confirmar)) throw new StandIn.Falha(400, "invalid", "As senhas não conferem.");
        if (usuario(s, cpf) != null) throw new StandIn.Falha(400, "invalid", "Já existe um usuário com este CPF.");
        JsonObject u = new JsonObject();
        u.addProperty("nome", nome);
        u.addProperty("username", digitos(cpf));
        u.addProperty("email", email);
        u.addProperty("telefone", telefone);
        u.addProperty("cargo", cargo);
        u.addProperty("senha", senha);
        u.addProperty("partner_id", empresa.get("id").getAsInt());
        boolean dono = true;
        for (JsonObject o : s.col("usuarios").all()) if (StandIn.str(o, "partner_id").equals(empresa.get("id").getAsString())) dono = false;
        u.addProperty("dono", dono);
        s.col("usuarios").add(u);
        JsonObject o = new JsonObject();
        o.addProperty("message", "Cadastro concluído! Entre com seu CPF e a senha escolhida.");
        o.addProperty("username", digitos(cpf));
        return o;
    }

    /** The "me" object: user, company, licence (always inactive), logo, permissions, modules. */
    static JsonObject me(StandIn s, JsonObject u) {
        JsonObject me = new JsonObject();
        me.addProperty("is_staff", u.has("is_staff") && u.get("is_staff").getAsBoolean());
        me.addProperty("licenca_ativa", false);
        JsonObject user = new JsonObject();
        for (String k : new String[]{"id", "nome", "username", "email", "telefone", "cargo"}) user.add(k, u.get(k));
        me.add("user", user);
        JsonObject partner = new JsonObject();
        JsonObject logo = new JsonObject();
        JsonArray modulos = new JsonArray();
        JsonElement pid = u.get("partner_id");
        if (pid != null && !pid.isJsonNull()) {
            JsonObject p = s.col("empresas").get(pid.getAsInt());
            for (Map.Entry<String, JsonElement> e : p.entrySet()) if (!e.getKey().equals("modulos")) partner.add(e.getKey(), e.getValue());
            partner.addProperty("licenca_ativa", false);
            if (p.has("modulos")) modulos = p.getAsJsonArray("modulos");
            logo.addProperty("tem", s.arquivos.containsKey("empresas/" + pid.getAsInt() + "/logo"));
            logo.addProperty("versao", StandIn.str(p, "logo_versao"));
            logo.addProperty("pode_enviar", u.has("dono") && u.get("dono").getAsBoolean());
        }
        me.add("partner", partner);
        me.add("logo", logo);
        me.add("permissoes", Conta.permissoes(u));
        me.add("modulos", modulos);
        return me;
    }

    static String digitos(String v) {
        return v == null ? "" : v.replaceAll("[^0-9]", "");
    }
}
