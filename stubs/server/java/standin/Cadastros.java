/*
 * Backend stand-in (see StandIn.java): contacts (pessoas/, contatos/abas/, photos), projetos/ and
 * the back-office cadastros. The back office's paths serve the same collections as the app's own
 * screens: admin/pessoas/ the people, admin/parceiros/ the companies, admin/perfis/ the users,
 * admin/clientes/{id}/projetos/ the projects of that company.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

final class Cadastros {

    private Cadastros() {}

    static void rotas(StandIn s) {
        s.semear("cadastros.json");
        todos(s, "(admin/)?pessoas/(\\d+/)?", r -> pessoas(s, r));
        s.rota("GET", "pessoas/{id}/foto/", r -> {
            StandIn.Arquivo a = s.arquivos.get("pessoas/" + r.id() + "/pc_photo");
            if (a == null) throw new StandIn.Falha(404, "not_found", "Sem foto.");
            return a;
        });
        s.rota("GET", "contatos/abas/", r -> {
            JsonArray abas = new JsonArray();
            for (JsonObject c : s.col("classificacoes").all()) {
                r.query.put("partner_id", empresa(r.user));
                r.query.put("classification_id", c.get("id").getAsString());
                JsonObject a = new JsonObject();
                a.add("id", c.get("id"));
                a.add("cla_name", c.get("cla_name"));
                a.addProperty("total", s.filtrar(r, pessoas(s)).size());
                abas.add(a);
            }
            JsonObject o = new JsonObject();
            o.add("abas", abas);
            return o;
        });

        // Projects belong to a company: the user's own (projetos/) or the client's (back office).
        todos(s, "(admin/clientes/\\d+/)?projetos/(\\d+/)?", r -> {
            String empresa = r.path.startsWith("admin/") ? r.path.split("/")[2] : empresa(r.user);
            r.path = r.path.replaceFirst("^admin/clientes/\\d+/", "");
            if (r.method.equals("GET")) r.query.put("partner_fk", empresa);
            if (r.method.equals("POST")) {
                r.body.addProperty("partner_fk", empresa);
                r.body.addProperty("pro_created_at", LocalDateTime.now().withNano(0).toString());
            }
            return s.crud(r);
        });

        // A new type goes last; reordering stores the new order (meta/ lists the collection in it).
        s.rota("POST", "tipos/", r -> {
            r.body.addProperty("ordem", s.col("tipos").rows.size());
            return s.crud(r);
        });
        s.rota("POST", "tipos/reordenar/", r -> {
            StandIn.Col c = s.col("tipos");
            List<JsonObject> ordem = new ArrayList<>();
            for (JsonElement e : r.body.getAsJsonArray("ids")) ordem.add(c.get(e.getAsInt()));
            for (JsonObject o : c.all()) if (!ordem.contains(o)) ordem.add(o);
            c.rows.clear();
            for (JsonObject o : ordem) {
                o.addProperty("ordem", c.rows.size());
                c.rows.put(o.get("id").getAsInt(), o);
            }
            s.mudou(s.entidade("tipos"), r);
            return new JsonObject();
        });

        todos(s, "admin/parceiros/(\\d+/)?", r -> s.crud(apelido(r, "empresas/")));
        // Plans are written with their features as text, one per line; they are kept as lic_features.
        todos(s, "admin/licencas/(\\d+/)?", r -> {
            if (r.body.has("features_incluidas")) {
                JsonArray f = new JsonArray();
                for (String k : new String[]{"features_incluidas", "features_nao_incluidas"}) {
                    for (String t : r.s(k).split("\n")) {
                        if (t.trim().isEmpty()) continue;
                        JsonObject o = new JsonObject();
                        o.addProperty("texto", t.trim());
                        o.addProperty("incluido", k.equals("features_incluidas"));
                        f.add(o);
                    }
                    r.body.remove(k);
                }
                r.body.add("lic_features", f);
            }
            return s.crud(r);
        });

        // A profile links a user to a company: the user record's partner_id.
        s.rota("GET", "admin/perfis/usuarios-livres/", r -> {
            List<JsonObject> livres = new ArrayList<>();
            for (JsonObject u : s.col("usuarios").all()) {
                if (StandIn.str(u, "partner_id").isEmpty() && !StandIn.str(u, "is_staff").equals("true")) livres.add(perfil(s, u));
            }
            return s.lista(r, livres);
        });
        todos(s, "admin/perfis/(\\d+/)?", r -> {
            String id = r.path.replaceAll("\\D", "");
            if (r.method.equals("GET") && id.isEmpty()) {
                List<JsonObject> rows = new ArrayList<>();
                for (JsonObject u : s.col("usuarios").all()) if (!StandIn.str(u, "partner_id").isEmpty()) rows.add(perfil(s, u));
                return s.lista(r, s.filtrar(r, rows));
            }
            JsonObject u = s.col("usuarios").get(Integer.parseInt(id.isEmpty() ? r.s("user_fk") : id));
            if (r.method.equals("GET")) return perfil(s, u);
            if (r.method.equals("DELETE")) u.add("partner_id", JsonNull.INSTANCE);
            for (String k : r.body.keySet()) if (!k.equals("id")) u.add(k, r.body.get(k));
            if (r.body.has("partner_fk")) u.addProperty("partner_id", Integer.parseInt(r.s("partner_fk")));
            s.mudou(s.entidade("usuarios"), r);
            return perfil(s, u);
        });
    }

    private static void todos(StandIn s, String caminho, StandIn.Rota rota) {
        for (String m : new String[]{"GET", "POST", "PUT", "PATCH", "DELETE"}) s.rota(m, caminho, rota);
    }

    /** Serves a back-office path from the collection of another path. */
    private static StandIn.Req apelido(StandIn.Req r, String para) {
        r.path = r.path.replaceFirst("^admin/\\w+/", para);
        return r;
    }

    private static String empresa(JsonObject user) {
        return StandIn.str(user, "partner_id");
    }

    private static JsonObject achar(StandIn s, String col, String id) {
        return id.matches("\\d+") ? s.col(col).rows.get(Integer.parseInt(id)) : null;
    }

    private static Object pessoas(StandIn s, StandIn.Req r) {
        boolean admin = r.path.startsWith("admin/");
        r.path = r.path.replaceFirst("^admin/", "");
        String id = r.path.replaceAll("\\D", "");
        if (r.method.equals("GET")) {
            if (!id.isEmpty()) return pessoa(s, s.col("pessoas").get(Integer.parseInt(id)));
            if (!admin) r.query.put("partner_id", empresa(r.user));
            return s.lista(r, s.filtrar(r, pessoas(s)));
        }
        if (r.method.equals("POST") && !r.body.has("partner_fk")) r.body.addProperty("partner_fk", empresa(r.user));
        if (r.s("remover_foto").equals("1")) {
            s.arquivos.remove("pessoas/" + id + "/pc_photo");
            r.body.remove("remover_foto");
        }
        Object o = s.crud(r);
        return r.method.equals("DELETE") ? o : pessoa(s, (JsonObject) o);
    }

    /** The people as the screens read them (filtered by partner_id to the user's company). */
    private static List<JsonObject> pessoas(StandIn s) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : s.col("pessoas").all()) out.add(pessoa(s, p));
        return out;
    }

    private static JsonObject pessoa(StandIn s, JsonObject p) {
        JsonObject o = p.deepCopy();
        if (p.has("classification_fk")) {
            o.add("classification_id", p.get("classification_fk"));
            o.addProperty("classification_name", StandIn.str(achar(s, "classificacoes", StandIn.str(p, "classification_fk")), "cla_name"));
        }
        if (p.has("partner_fk")) o.add("partner_id", p.get("partner_fk"));
        List<String> end = new ArrayList<>();
        for (String k : new String[]{"pc_street", "pc_number", "pc_district", "pc_complement"}) {
            if (!StandIn.str(p, k).isEmpty()) end.add(StandIn.str(p, k));
        }
        if (!end.isEmpty()) o.addProperty("endereco", String.join(", ", end));
        o.addProperty("tem_foto", s.arquivos.containsKey("pessoas/" + p.get("id").getAsInt() + "/pc_photo"));
        return o;
    }

    private static JsonObject perfil(StandIn s, JsonObject u) {
        JsonObject o = u.deepCopy();
        o.remove("senha");
        JsonObject user = new JsonObject();
        user.add("nome", u.get("nome"));
        user.add("username", u.get("username"));
        o.add("user", user);
        o.add("user_fk", u.get("id"));
        o.add("partner_fk", u.get("partner_id"));
        o.addProperty("partner_name", StandIn.str(achar(s, "empresas", StandIn.str(u, "partner_id")), "par_name"));
        return o;
    }
}
